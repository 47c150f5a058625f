/*
 * Builds LogEntry values from live LogRecords or from parsed file records through create, which
 * turns null text into empty strings and caps the message. create also precomputes lower-cased
 * search text joining the display time, raw epoch milliseconds, extra prefix text, level, logger
 * and message. Matching across all of these fields can then work on one lowercase string.
 */
package com.solvavo.alecsconsole;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Immutable normalized representation of one log record.
 *
 * <p>Messages longer than {@link #MAX_MESSAGE_CHARS} are cut and marked with
 * {@link #TRUNCATION_MARKER}.</p>
 */
public record LogEntry(
    long sequence,
    long epochMillis,
    int levelValue,
    String levelName,
    String loggerName,
    String message,
    String searchText) {

  static final int MAX_MESSAGE_CHARS = 20_000;
  /**
   * The leading newline puts the marker on its own line after the kept text.
   */
  static final String TRUNCATION_MARKER = "\n[truncated]";

  /**
   * Formats hours, minutes and seconds in the JVM's default zone.
   */
  private static final DateTimeFormatter TIME_FORMAT =
      DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());

  static LogEntry fromRecord(long sequence, LogRecord record) {
    Objects.requireNonNull(record, "record");
    Level level = record.getLevel();
    String levelName = level == null ? "" : level.getName();
    int levelValue = level == null ? 0 : level.intValue();
    // getMessage is used as is, so any format parameters of the record are not filled in.
    String loggerName = Objects.requireNonNullElse(record.getLoggerName(), "");
    return create(sequence, record.getMillis(), levelValue, levelName, loggerName,
        record.getMessage(), "");
  }

  static LogEntry create(
      long sequence,
      long epochMillis,
      int levelValue,
      String levelName,
      String loggerName,
      String message,
      String extraSearchText) {
    String normalizedLevel = Objects.requireNonNullElse(levelName, "");
    String normalizedLogger = Objects.requireNonNullElse(loggerName, "");
    String boundedMessage = boundedMessage(message);
    // Both the formatted time and the raw milliseconds are included, so either form can be found.
    String searchText = (displayTime(epochMillis) + " " + epochMillis + " "
        + Objects.requireNonNullElse(extraSearchText, "") + " " + normalizedLevel + " "
        + normalizedLogger + " " + boundedMessage).toLowerCase(Locale.ROOT);
    return new LogEntry(sequence, epochMillis, levelValue, normalizedLevel, normalizedLogger,
        boundedMessage, searchText);
  }

  /**
   * Zero or negative times, such as those of headerless file records, show as dashes instead of a
   * 1970 time.
   */
  static String displayTime(long epochMillis) {
    return epochMillis <= 0L ? "--:--:--" : TIME_FORMAT.format(Instant.ofEpochMilli(epochMillis));
  }

  private static String boundedMessage(String message) {
    String value = Objects.requireNonNullElse(message, "");
    if (value.length() <= MAX_MESSAGE_CHARS) return value;
    // Example: a 20,005-char message keeps 20,000 chars plus the 12-char marker, so the result can
    // exceed MAX_MESSAGE_CHARS by the marker's length.
    return value.substring(0, MAX_MESSAGE_CHARS) + TRUNCATION_MARKER;
  }
}
