/*
 * Passes a log entry only if its level is at least the minimum, its logger matches exactly or the
 * filter is ALL, and its search text contains the filter text.
 */
package com.solvavo.alecsconsole;

import java.util.Locale;

public record LogFilter(int minimumLevel, String loggerName, String text) {
    public static final String ALL_LOGGERS = "ALL";

    public LogFilter {
        loggerName = normalizeLogger(loggerName);
        // Null or blank text becomes empty, which turns the text check off; Locale.ROOT keeps
        // lowercasing independent of the default locale.
        text = text == null ? "" : text.strip().toLowerCase(Locale.ROOT);
    }

    public boolean matches(LogEntry entry) {
        return entry.levelValue() >= minimumLevel
                && (ALL_LOGGERS.equals(loggerName) || loggerName.equals(entry.loggerName()))
                && (text.isEmpty() || entry.searchText().contains(text));
    }

    private static String normalizeLogger(String loggerName) {
        // A null name becomes empty, so the filter then accepts only entries whose logger name
        // equals the empty string.
        return loggerName == null ? "" : loggerName;
    }
}
