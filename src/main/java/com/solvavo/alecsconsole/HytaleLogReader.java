/*
 * Scans a Hytale server or client log file line by line and returns the newest entries that pass a
 * LogFilter, together with a count of every match. search opens the file only after confirming
 * that it resolves inside an allowed root and ends in .log. It then reads bounded lines through
 * readLine. Each line that parseLine recognises starts a new ParsedRecord, and later unrecognised
 * lines are appended to it as continuation text. A record becomes a LogEntry and is filtered only
 * when the next record starts or the file ends. Cancellation is polled between lines and every
 * 4096 characters inside a line, and a cancel or failure discards all partial results.
 */
package com.solvavo.alecsconsole;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HytaleLogReader {
  /**
   * Both CANCELED and FAILED results carry an empty entry list and a zero match count.
   */
  public enum Status {
    COMPLETE, CANCELED, FAILED
  }

  /**
   * newestFirst holds at most resultLimit entries, newest first, while totalMatches counts every
   * matching record. capped is true when more records matched than were kept.
   */
  public record SearchResult(List<LogEntry> newestFirst, long totalMatches, boolean capped, Status status, String detail) {
    /**
     * The list is copied so later changes by the caller don't reach the result; a null list or
     * detail becomes empty.
     */
    public SearchResult {
      newestFirst = newestFirst == null ? List.of() : List.copyOf(newestFirst);
      detail = detail == null ? "" : detail;
    }
  }

  /**
   * Lines and assembled messages are held to the same cap LogEntry applies, marker included, so
   * entries built here are never cut a second time.
   */
  private static final int MAX_PENDING_TEXT_CHARS = LogEntry.MAX_MESSAGE_CHARS;
  private static final DateTimeFormatter TIMESTAMP_FORMAT =
      DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
  /**
   * Client stamps use dashes and a fraction of 1 to 9 digits; the true flag makes the parser
   * expect the decimal point before the fraction.
   */
  private static final DateTimeFormatter CLIENT_TIMESTAMP_FORMAT = new DateTimeFormatterBuilder()
      .appendPattern("yyyy-MM-dd HH:mm:ss")
      .appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true)
      .toFormatter();
  /**
   * Matches "[timestamp level] [logger] message". The level runs up to the closing bracket and may
   * keep trailing spaces, which parse trims.
   */
  private static final Pattern PREFIX = Pattern.compile(
      "^\\[(?<timestamp>\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2})\\s+(?<level>[^]]+)]\\s+"
          + "\\[(?<logger>[^]]*)]\\s*(?<message>.*)$");
  /**
   * Matches pipe-separated client lines. The logger may be empty, and the message takes the rest
   * of the line, further pipes included.
   */
  private static final Pattern CLIENT_PREFIX = Pattern.compile(
      "^(?<timestamp>\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{1,9})\\|(?<level>[^|]*)\\|"
          + "(?<logger>[^|]*)\\|(?<message>.*)$");

  private HytaleLogReader() {
  }

  /**
   * The file's own directory becomes the allowed root. A null path gives a null root, which
   * openLog turns into a FAILED result.
   */
  public static SearchResult search(Path path, LogFilter filter, int resultLimit, BooleanSupplier cancelled) {
    Path normalized = path == null ? null : path.toAbsolutePath().normalize();
    Path parent = normalized == null ? null : normalized.getParent();
    return search(path, parent, filter, resultLimit, cancelled);
  }

  public static SearchResult search(
      Path path,
      Path allowedRoot,
      LogFilter filter,
      int resultLimit,
      BooleanSupplier cancelled) {
    // filter is the only argument checked up front; a null path or root surfaces as a FAILED
    // result instead.
    Objects.requireNonNull(filter, "filter");
    // A negative limit counts as zero: matches are still counted, but none are kept.
    int retentionLimit = Math.max(0, resultLimit);
    ArrayDeque<LogEntry> newestMatches = new ArrayDeque<>(Math.max(1, retentionLimit));
    // Single-element arrays let the helper methods update these counters and the pending record in
    // place.
    long[] sequence = new long[] {0L};
    long[] totalMatches = new long[] {0L};
    // The pending record can't be filtered yet, because further continuation lines may still
    // belong to its message.
    ParsedRecord[] pending = new ParsedRecord[1];

    try (BufferedReader reader = openLog(path, allowedRoot)) {
      BoundedLine boundedLine;
      while ((boundedLine = readLine(reader, cancelled)) != null) {
        // Checked once per line; a cancel throws away every match gathered so far.
        if (isCancelled(cancelled)) {
          return canceledResult();
        }
        String line = boundedLine.text();
        ParsedRecord parsed = parseLine(line);
        if (parsed != null) {
          // A new prefix closes the previous record, so that record is built and filtered now.
          if (pending[0] != null) {
            appendMatch(pending[0], filter, retentionLimit, newestMatches, sequence, totalMatches);
          }
          pending[0] = parsed;
          // readLine already cut the text before parsing, so the flag is applied to the newly
          // created record.
          if (boundedLine.truncated()) pending[0].markTruncated();
        } else if (pending[0] != null) {
          pending[0].appendLine(line);
          if (boundedLine.truncated()) pending[0].markTruncated();
        } else {
          // Text before the first prefixed line becomes a headerless record with time 0 and an
          // empty level and logger, and it still goes through the filter.
          appendRawLine(pending, line, boundedLine.truncated());
        }
      }
      if (isCancelled(cancelled)) return canceledResult();
      // The last record has no following prefix to close it, so it is emitted here.
      if (pending[0] != null) {
        appendMatch(pending[0], filter, retentionLimit, newestMatches, sequence, totalMatches);
      }
    } catch (IOException | RuntimeException exception) {
      // readLine throws InterruptedIOException on a cancel, so an exception raised while cancelled
      // is reported as CANCELED rather than FAILED.
      if (isCancelled(cancelled) || Thread.currentThread().isInterrupted()) {
        return canceledResult();
      }
      // The exception's simple class name is used when it has no message, so detail is never
      // blank.
      String detail = exception.getMessage();
      return new SearchResult(List.of(), 0L, false, Status.FAILED,
          detail == null || detail.isBlank() ? exception.getClass().getSimpleName() : detail);
    }

    // The deque is oldest first, so reversing it gives newest first. Example: with limit 2 and
    // matches A, B, C, the deque keeps B and C and returns C then B, with total 3 and capped true.
    ArrayList<LogEntry> newestFirst = new ArrayList<>(newestMatches);
    Collections.reverse(newestFirst);
    return new SearchResult(newestFirst, totalMatches[0], totalMatches[0] > newestFirst.size(),
        Status.COMPLETE, "");
  }

  /**
   * Server stamps carry no zone and are read as UTC. A stamp that fits the pattern but is not a
   * real date, such as month 13, makes the line count as unprefixed.
   */
  private static ParsedRecord parse(Matcher matcher) {
    String timestamp = matcher.group("timestamp");
    final long epochMillis;
    try {
      epochMillis = LocalDateTime.parse(timestamp, TIMESTAMP_FORMAT)
          .toInstant(ZoneOffset.UTC)
          .toEpochMilli();
    } catch (DateTimeParseException ignored) {
      return null;
    }
    String levelName = matcher.group("level").trim();
    String loggerName = matcher.group("logger");
    // prefixText keeps the raw stamp, level and logger so they become part of the entry's search
    // text.
    String prefixText = timestamp + " " + levelName + " [" + loggerName + "]";
    return new ParsedRecord(epochMillis, levelName, loggerName, prefixText, matcher.group("message"));
  }

  /**
   * Tries the server format first, then the client format; null means the line continues the
   * current record.
   */
  private static ParsedRecord parseLine(String line) {
    Matcher server = PREFIX.matcher(line);
    if (server.matches()) return parse(server);
    Matcher client = CLIENT_PREFIX.matcher(line);
    if (!client.matches()) return null;
    String timestamp = client.group("timestamp");
    final long epochMillis;
    try {
      // Unlike server stamps, client stamps are read in the JVM's default zone.
      epochMillis = LocalDateTime.parse(timestamp, CLIENT_TIMESTAMP_FORMAT)
          .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    } catch (DateTimeParseException ignored) {
      return null;
    }
    String levelName = client.group("level").trim();
    String loggerName = client.group("logger");
    String prefixText = timestamp + " " + levelName + " [" + loggerName + "]";
    return new ParsedRecord(epochMillis, levelName, loggerName, prefixText, client.group("message"));
  }

  /**
   * Both paths are resolved through links before the containment check, so a link leading outside
   * the root is refused. A missing file fails in toRealPath with an IOException.
   */
  private static BufferedReader openLog(Path path, Path allowedRoot) throws IOException {
    if (allowedRoot == null) throw new IOException("No allowed log root was supplied");
    Path canonicalRoot = allowedRoot.toRealPath();
    Path canonical = path.toRealPath();
    if (!canonical.startsWith(canonicalRoot)) {
      throw new IOException("Log path is outside the allowed root");
    }
    String fileName = canonical.getFileName() == null
        ? "" : canonical.getFileName().toString().toLowerCase(Locale.ROOT);
    // The check uses the resolved name lower-cased, so a name ending in .LOG also passes.
    if (!fileName.endsWith(".log")) throw new IOException("Only .log files can be searched");
    // The file is decoded as UTF-8, and NOFOLLOW_LINKS makes the open fail if the file itself is a
    // symbolic link.
    return new BufferedReader(new InputStreamReader(Files.newInputStream(
        path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS), StandardCharsets.UTF_8));
  }

  /**
   * Starts a headerless record if none is pending; otherwise the line is added as continuation
   * text.
   */
  private static void appendRawLine(ParsedRecord[] pending, String line, boolean lineTruncated) {
    if (pending[0] == null) {
      pending[0] = new ParsedRecord(0L, "", "", "", line);
    } else {
      pending[0].appendLine(line);
    }
    if (lineTruncated) pending[0].markTruncated();
  }

  /**
   * Every closed record takes the next sequence number whether or not it matches, so sequences
   * follow record order in the file. Only matches raise the total, and a full deque drops its
   * oldest entry, keeping the newest retentionLimit matches.
   */
  private static void appendMatch(
      ParsedRecord parsed,
      LogFilter filter,
      int retentionLimit,
      ArrayDeque<LogEntry> newestMatches,
      long[] sequence,
      long[] totalMatches) {
    sequence[0]++;
    LogEntry entry = LogEntry.create(sequence[0], parsed.epochMillis,
        levelValue(parsed.levelName), parsed.levelName, parsed.loggerName,
        parsed.message.toString(), parsed.prefixText);
    if (!filter.matches(entry)) return;
    totalMatches[0]++;
    // With a zero limit nothing is stored, but the total has already been counted.
    if (retentionLimit == 0) return;
    if (newestMatches.size() == retentionLimit) newestMatches.removeFirst();
    newestMatches.addLast(entry);
  }

  /**
   * Maps file level names onto java.util.logging values: WARN to 900, ERROR and FATAL to 1000,
   * DEBUG to 500, TRACE to 400. Other names go to Level.parse, which accepts its own names or an
   * integer; anything else becomes 0.
   */
  private static int levelValue(String levelName) {
    if ("WARN".equalsIgnoreCase(levelName)) return Level.WARNING.intValue();
    if ("ERROR".equalsIgnoreCase(levelName) || "FATAL".equalsIgnoreCase(levelName)) {
      return Level.SEVERE.intValue();
    }
    if ("DEBUG".equalsIgnoreCase(levelName)) return Level.FINE.intValue();
    if ("TRACE".equalsIgnoreCase(levelName)) return Level.FINER.intValue();
    try {
      return Level.parse(levelName).intValue();
    } catch (IllegalArgumentException ignored) {
      return 0;
    }
  }

  /**
   * An interrupted thread counts as cancelled, and with a null supplier only interruption can
   * cancel.
   */
  private static boolean isCancelled(BooleanSupplier cancelled) {
    return Thread.currentThread().isInterrupted() || (cancelled != null && cancelled.getAsBoolean());
  }

  private static SearchResult canceledResult() {
    return new SearchResult(List.of(), 0L, false, Status.CANCELED, "Search canceled");
  }

  /**
   * Reads one character at a time. Characters past the cap are dropped and only flagged, while
   * reading continues to the newline. Returns null only at end of file with nothing read, so a
   * blank line yields empty text. A trailing carriage return is removed so CRLF files read like LF
   * files.
   */
  private static BoundedLine readLine(BufferedReader reader, BooleanSupplier cancelled)
      throws IOException {
    StringBuilder text = new StringBuilder(Math.min(4096, MAX_PENDING_TEXT_CHARS));
    boolean sawCharacter = false;
    boolean truncated = false;
    int readCount = 0;
    int value;
    while ((value = reader.read()) != -1) {
      sawCharacter = true;
      if (value == '\n') break;
      if (text.length() < MAX_PENDING_TEXT_CHARS) text.append((char) value);
      else truncated = true;
      // The mask fires every 4096 characters, so even a huge single line can be stopped; search
      // turns the throw into a CANCELED result.
      if ((++readCount & 0xFFF) == 0 && isCancelled(cancelled)) {
        throw new InterruptedIOException("Search canceled");
      }
    }
    if (!sawCharacter && value == -1) return null;
    int length = text.length();
    if (length > 0 && text.charAt(length - 1) == '\r') text.setLength(length - 1);
    return new BoundedLine(text.toString(), truncated);
  }

  private record BoundedLine(String text, boolean truncated) {
  }

  /**
   * Header fields are fixed from the first line, and the message grows with continuation lines.
   * Once truncated is set, later text is ignored, and the message ends with the marker without
   * exceeding the cap.
   */
  private static final class ParsedRecord {
    private final long epochMillis;
    private final String levelName;
    private final String loggerName;
    private final String prefixText;
    private final StringBuilder message = new StringBuilder();
    private boolean truncated;

    private ParsedRecord(
        long epochMillis,
        String levelName,
        String loggerName,
        String prefixText,
        String message) {
      this.epochMillis = epochMillis;
      this.levelName = levelName;
      this.loggerName = loggerName;
      this.prefixText = prefixText;
      appendText(message);
    }

    /**
     * The joining newline also counts toward the cap.
     */
    private void appendLine(String line) {
      appendText("\n");
      appendText(line);
    }

    private void appendText(String text) {
      if (truncated || text == null || text.isEmpty()) return;
      int remaining = MAX_PENDING_TEXT_CHARS - message.length();
      if (text.length() <= remaining) {
        message.append(text);
        return;
      }
      // Example: with 19,995 chars held and a cap of 20,000, a 20-char text keeps 5 chars, then
      // markTruncated cuts the content to 19,988 chars so the marker fits the cap too.
      if (remaining > 0) message.append(text, 0, remaining);
      markTruncated();
    }

    private void markTruncated() {
      // The marker is appended at most once, even when both a long line and the message cap
      // trigger.
      if (truncated) return;
      // Room left for content once the marker fits; Math.max guards against a marker longer than
      // the cap.
      int contentLimit = Math.max(0, MAX_PENDING_TEXT_CHARS - LogEntry.TRUNCATION_MARKER.length());
      if (message.length() > contentLimit) message.setLength(contentLimit);
      message.append(LogEntry.TRUNCATION_MARKER);
      truncated = true;
    }
  }
}
