/*
 * Tests the disk side against files in a JUnit temporary folder. HytaleLogReader.search must parse
 * both server and client line formats, keep the newest matches up to a limit, honour a cancel
 * check, and refuse paths outside its root or files not ending in .log. LogFileCatalog must list
 * log files by id and resolve only files that still exist.
 */
package com.solvavo.alecsconsole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reading and listing log files on disk. */
class LogFilesTest {
    /**
     * A threshold of Integer.MIN_VALUE passes every level, and empty text applies no text test.
     */
    private static final LogFilter ALL = new LogFilter(Integer.MIN_VALUE, LogFilter.ALL_LOGGERS, "");

    @TempDir
    Path root;

    @Test
    void readerParsesServerAndClientLinesJoiningContinuations() throws Exception {
        // Mixes a headerless line, the bracketed server format, a tab-indented continuation and
        // the pipe-separated client format, with both CRLF and LF endings.
        Path file = Files.writeString(root.resolve("mixed.log"), "preamble\r\n"
            + "[2026/12/17 10:00:00 INFO] [Boot] started\r\n"
            + "[2026/12/17 10:00:01 SEVERE] [Net] failed\r\n\tat Foo.bar\r\n"
            + "2026-12-17 10:00:02.25|warn|Client|client line\n");
        // The last argument is the cancel check; returning false lets the search finish.
        HytaleLogReader.SearchResult result = HytaleLogReader.search(file, root, ALL, 10, () -> false);
        assertEquals(HytaleLogReader.Status.COMPLETE, result.status());
        List<LogEntry> entries = result.newestFirst();
        // Text before any header becomes its own entry, with level 0 and an empty logger; the
        // continuation joins the SEVERE entry after a newline with the CR removed; lowercase warn
        // maps to 900.
        assertEquals(List.of("client line", "failed\n\tat Foo.bar", "started", "preamble"),
            entries.stream().map(LogEntry::message).toList());
        assertEquals(List.of(900, 1000, 800, 0), entries.stream().map(LogEntry::levelValue).toList());
        assertEquals(List.of("Client", "Net", "Boot", ""), entries.stream().map(LogEntry::loggerName).toList());
        // The test expects server timestamps to be read as UTC.
        assertEquals(Instant.parse("2026-12-17T10:00:00Z").toEpochMilli(), entries.get(2).epochMillis());
        // Text inside continuation lines is searched, ignoring case, and a logger of "ALL" passes
        // every logger.
        assertEquals(1, HytaleLogReader.search(file, root,
            new LogFilter(Level.SEVERE.intValue(), "ALL", "foo.BAR"), 10, () -> false).totalMatches());
    }

    @Test
    void readerKeepsTheNewestMatchesUpToTheLimitAndCutsLongLines() throws Exception {
        String prefix = "[2026/12/17 10:00:03 INFO] [Big] ";
        String longLine = prefix + "z".repeat(25_000) + "\n";
        Path file = Files.writeString(root.resolve("server.log"), "[2026/12/17 10:00:00 INFO] [A] one\n"
            + "[2026/12/17 10:00:01 INFO] [A] two\n" + longLine);
        HytaleLogReader.SearchResult result = HytaleLogReader.search(file, root, ALL, 2, () -> false);
        // Worked example: three matches with a limit of 2 keep the two newest, the long line and
        // two, and report the result as capped.
        assertEquals(3, result.totalMatches());
        assertTrue(result.capped());
        // The line, prefix included, is cut at the cap; the marker tells so.
        assertEquals("z".repeat(LogEntry.MAX_MESSAGE_CHARS - prefix.length()) + LogEntry.TRUNCATION_MARKER,
            result.newestFirst().get(0).message());
        assertEquals("two", result.newestFirst().get(1).message());
        // A cancel check that returns true yields CANCELED.
        assertEquals(HytaleLogReader.Status.CANCELED, HytaleLogReader.search(file, root, ALL, 2, () -> true).status());
    }

    @Test
    void readerRefusesFilesOutsideItsRootOrNotEndingInLog() throws Exception {
        Path inner = Files.createDirectory(root.resolve("inner"));
        Path outside = Files.writeString(root.resolve("outside.log"), "x\n");
        Path text = Files.writeString(inner.resolve("notes.txt"), "x\n");
        // outside.log lies in root, not under the inner root passed in, so it is refused.
        HytaleLogReader.SearchResult escaped = HytaleLogReader.search(outside, inner, ALL, 10, () -> false);
        assertEquals(HytaleLogReader.Status.FAILED, escaped.status());
        assertEquals("Log path is outside the allowed root", escaped.detail());
        // A file within the root is still refused unless its name ends in .log.
        assertEquals("Only .log files can be searched",
            HytaleLogReader.search(text, inner, ALL, 10, () -> false).detail());
    }

    @Test
    void catalogListsServerAndClientLogsAndDropsVanishedFiles() throws Exception {
        Path logs = Files.createDirectory(root.resolve("logs"));
        Files.setLastModifiedTime(Files.writeString(logs.resolve("a_server.log"), ""),
            FileTime.from(Instant.parse("2020-01-01T00:00:00Z")));
        Files.writeString(logs.resolve("b_server.log"), "");
        Files.writeString(logs.resolve("notes.log"), "");
        Path configured = Files.createDirectory(root.resolve("client"));
        Path game = Files.writeString(configured.resolve("game.log"), "");
        Path appData = root.resolve("appdata");
        Files.createDirectories(appData.resolve("Hytale/UserData/Logs"));
        Files.writeString(appData.resolve("Hytale/UserData/Logs/client.log"), "");

        // Server logs come from logs; client logs come from the configured folder and from
        // Hytale/UserData/Logs under the given app-data folder.
        LogFileCatalog catalog = new LogFileCatalog(logs, configured.toString(), appData);
        // Order: the newest _server.log is current, older ones are previous, then the client logs,
        // the user-data one before the configured one; notes.log is dropped because it lacks the
        // _server.log ending.
        assertEquals(List.of("CURRENT_SERVER:server:b_server.log", "PREVIOUS_SERVER:server:a_server.log",
                "CLIENT:user-data:client.log", "CLIENT:configured:game.log"),
            catalog.refresh().stream().map(LogFileCatalog.Option::id).toList());
        assertEquals("Current server · b_server.log",
            catalog.resolve("CURRENT_SERVER:server:b_server.log").orElseThrow().displayName());
        Files.delete(game);
        // resolve checks that the file still exists.
        assertEquals(Optional.empty(), catalog.resolve("CLIENT:configured:game.log"));
        Files.writeString(game, "");
        // Once dropped, the id stays unresolvable even after the file is recreated.
        assertEquals(Optional.empty(), catalog.resolve("CLIENT:configured:game.log"));
        // An unknown id gives an empty Optional, not an exception.
        assertEquals(Optional.empty(), catalog.resolve("unknown"));
    }
}
