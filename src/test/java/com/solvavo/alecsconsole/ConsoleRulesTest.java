/*
 * Unit tests that call the plug-in's classes directly, without a server. They cover config
 * clamping through the config codec, LogFilter matching, LiveLogStore eviction and snapshots, and
 * ConsolePage's static text helpers. Each test checks exact boundary values, so a change to a
 * limit or cap fails here.
 */
package com.solvavo.alecsconsole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

/** The rules the live jobs rest on: settings, filters, the live store and the selection caps. */
class ConsoleRulesTest {
    /**
     * The final line selectedText appends when it stops early.
     */
    private static final String MARKER = "… (selection truncated)";

    @Test
    void validateClampsSettingsToTheirLimits() {
        // Every value is below its floor, and a whitespace-only directory must come back as null.
        AlecsConsoleConfig low = AlecsConsoleConfig.CODEC.decode(JsonParser.parseString(
            "{\"LiveCapacity\": 1, \"PageSize\": 1, \"SearchDebounceMs\": 1, \"DiskResultLimit\": 1,"
                + " \"ClientLogDirectory\": \" \"}"));
        // validate reports true when it changed a value.
        assertTrue(low.validate());
        assertEquals(List.of(100, 25, 100, 100), List.of(low.getLiveCapacity(), low.getPageSize(),
            low.getSearchDebounceMs(), low.getDiskResultLimit()));
        assertNull(low.getClientLogDirectory());
        AlecsConsoleConfig high = AlecsConsoleConfig.CODEC.decode(JsonParser.parseString(
            "{\"LiveCapacity\": 99999, \"PageSize\": 999, \"SearchDebounceMs\": 9999, \"DiskResultLimit\": 99999}"));
        assertTrue(high.validate());
        assertEquals(List.of(50_000, 500, 2_000, 20_000), List.of(high.getLiveCapacity(), high.getPageSize(),
            high.getSearchDebounceMs(), high.getDiskResultLimit()));
        // A second validate finds nothing left to change, and the defaults are already in range.
        assertFalse(high.validate());
        assertFalse(new AlecsConsoleConfig().validate());
    }

    @Test
    void filterMatchesLevelLoggerAndTextIgnoringCase() {
        LogEntry entry = LogEntry.create(1, 1_000, 900, "WARNING", "Net", "Lost Connection", "");
        // The level test is inclusive: 900 passes a 900 threshold and fails a 1000 one; null or
        // empty text applies no text test.
        assertTrue(new LogFilter(900, LogFilter.ALL_LOGGERS, null).matches(entry));
        assertFalse(new LogFilter(1000, LogFilter.ALL_LOGGERS, "").matches(entry));
        // Text is trimmed and compared ignoring case, so "  CONNECTION " matches "Lost
        // Connection".
        assertTrue(new LogFilter(Integer.MIN_VALUE, "Net", "  CONNECTION ").matches(entry));
        assertFalse(new LogFilter(Integer.MIN_VALUE, "Other", "").matches(entry));
        // A null logger matches nothing, unlike ALL_LOGGERS.
        assertFalse(new LogFilter(Integer.MIN_VALUE, null, "").matches(entry));
        assertFalse(new LogFilter(Integer.MIN_VALUE, LogFilter.ALL_LOGGERS, "refused").matches(entry));
    }

    @Test
    void liveStoreEvictsTheOldestAndKeepsSequencesRising() {
        // Worked example: capacity 2 with a, b and c appended keeps b and c, while the sequence
        // has reached 3.
        LiveLogStore store = new LiveLogStore(2);
        for (String message : new String[] {"a", "b", "c"}) store.append(new LogRecord(Level.INFO, message));
        assertEquals(2, store.size());
        assertEquals(3, store.latestSequence());
        assertEquals(List.of("b", "c"), messages(store.snapshotNewest(5)));
        assertEquals(List.of("c"), messages(store.snapshotNewest(1)));
        assertEquals(List.of(), store.snapshotNewest(0));
        // snapshotAfter(2, 10) gives only c, the entry after sequence 2; snapshotAfter(0, 1) gives
        // b, the oldest entry still held, because a was evicted.
        assertEquals(List.of("c"), messages(store.snapshotAfter(2, 10)));
        assertEquals(List.of("b"), messages(store.snapshotAfter(0, 1)));
        assertThrows(NullPointerException.class, () -> store.append(null));
        // A rejected null append leaves the sequence unchanged.
        assertEquals(3, store.latestSequence());
        // Capacity must be positive.
        assertThrows(IllegalArgumentException.class, () -> new LiveLogStore(0));
    }

    @Test
    void selectedTextIsCappedByRowsAndCharacters() {
        List<LogEntry> many = new ArrayList<>();
        for (int index = 0; index < 250; index++) many.add(LogEntry.create(index, 0, 800, "INFO", "L", "m" + index, ""));
        String rows = ConsolePage.selectedText(many, false);
        // Worked example: 250 rows are cut to 200, plus the marker line, so 201 lines.
        assertEquals(201, rows.split("\n").length);
        assertTrue(rows.startsWith("[--:--:--][INFO][L] m0\n") && rows.endsWith("] m199\n" + MARKER), rows);

        String big = "x".repeat(15_000);
        String chars = ConsolePage.selectedText(List.of(
            LogEntry.create(1, 0, 800, "INFO", "L", big, ""), LogEntry.create(2, 0, 800, "INFO", "L", big, "")), false);
        // Two 15,000-character messages exceed the 20,000-character cap, so the text is cut to
        // exactly 20,000 characters, marker included.
        assertEquals(20_000, chars.length());
        assertTrue(chars.endsWith("xx\n" + MARKER));

        // Passing true adds the marker even for a single row, far below both caps.
        assertEquals("[--:--:--][INFO][L] m0\n" + MARKER, ConsolePage.selectedText(many.subList(0, 1), true));
    }

    @Test
    void firstLineKeepsOneLineOfAtMostAThousandCharacters() {
        assertEquals("plain", ConsolePage.firstLine("plain"));
        assertEquals("top …", ConsolePage.firstLine("top\nrest"));
        // Past 1,000 characters the first 1,000 are kept and " …" is appended, the same suffix a
        // line break produces.
        assertEquals("y".repeat(1_000) + " …", ConsolePage.firstLine("y".repeat(1_500)));
    }

    private static List<String> messages(List<LogEntry> entries) {
        return entries.stream().map(LogEntry::message).toList();
    }
}
