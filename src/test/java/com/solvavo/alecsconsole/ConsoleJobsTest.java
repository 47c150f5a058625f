/*
 * Drives the plug-in end to end through TestServer. Each test starts a server with an optional
 * config.json and runs console lines such as /console, log, set, click and enter. It then reads
 * widget values back from the text client by selector. Effects of run can be read at once, because
 * run waits for the world to go idle after each line. Anything that depends on the plug-in's
 * timers or worker threads is checked with await or awaitTrue, which poll for up to ten seconds.
 * Every test closes its server with try-with-resources, so pages and threads cannot carry over
 * into the next test.
 */
package com.solvavo.alecsconsole;

import static com.solvavo.alecsconsole.TestServer.awaitTrue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.logger.HytaleLogger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;

/** One test for each job of the plug-in, driven through the stand-in server as an operator would. */
class ConsoleJobsTest {
    @Test
    void startClampsAndSavesConfigAndStopUndoesIt() throws Exception {
        // PageSize 1000 is above its cap, and a blank ClientLogDirectory counts as unset. Starting
        // must therefore rewrite config.json with PageSize clamped to 500, the absent LiveCapacity
        // filled in as 5000 and the directory key dropped, and it must log a warning.
        TestServer server = new TestServer("{\"PageSize\": 1000, \"ClientLogDirectory\": \"  \"}");
        // try (server) closes the variable declared outside the block, so the same object can
        // still be asked afterwards whether its client is open.
        try (server) {
            String config = Files.readString(TestServer.CONFIG);
            assertTrue(config.contains("\"PageSize\": 500"), config);
            assertTrue(config.contains("\"LiveCapacity\": 5000"), config);
            assertFalse(config.contains("ClientLogDirectory"), config);
            String log = Files.readString(TestServer.serverLog());
            assertTrue(log.contains(" WARNING] [AlecsConsole] Some Alec's Console settings were outside"), log);
            assertTrue(log.contains(" INFO] [AlecsConsole] Alec's Console is ready. Use /console."), log);
            server.run("/console");
            assertTrue(server.client().isOpen());
        }
        // Closing the server must close the player's page and end every thread whose name starts
        // with alecs-console; awaitTrue polls because those threads finish asynchronously.
        assertFalse(server.client().isOpen());
        awaitTrue(() -> Thread.getAllStackTraces().keySet().stream()
            .noneMatch(thread -> thread.getName().startsWith("alecs-console")));
    }

    @Test
    void consoleCommandOpensThePage() throws Exception {
        // A null config writes no config.json, so the page opens with default settings.
        try (TestServer server = new TestServer(null)) {
            server.run("/console");
            assertEquals("Live", server.value("#Status.Text"));
            assertEquals("LIVE", server.value("#Source.Value"));
            assertTrue(server.value("#Level.Entries").contains("\"WARNING\""));
            assertEquals("Pause", server.value("#Pause.Text"));
            // The plug-in's own startup message is the newest live record, so it is row 0 when the
            // page first opens.
            assertEquals("Alec's Console is ready. Use /console.", server.value("#Rows[0] #Message.Text"));
            // No line the client received may contain ERROR, so opening the page must raise
            // nothing.
            assertTrue(server.client().lines().stream().noneMatch(line -> line.contains("ERROR")));
        }
    }

    @Test
    void liveTailShowsEachRecordNewestFirstWithinCapacity() throws Exception {
        // LiveCapacity 100 is the lower clamp, so the 120 bulk records below overflow the live
        // store.
        try (TestServer server = new TestServer("{\"LiveCapacity\": 100}")) {
            server.run("/console", "log WARNING Universe hello");
            // The new record reaches the page through the plug-in's timers, so the row is polled
            // for rather than read straight after run.
            server.await("#Rows[0] #Message.Text", "hello");
            assertEquals("WARNING", server.value("#Rows[0] #Level.Text"));
            assertEquals("Universe", server.value("#Rows[0] #Logger.Text"));
            assertEquals("#ffb86c", server.value("#Rows[0] #Message.Style.TextColor"));
            HytaleLogger.get("Universe").at(Level.SEVERE).log("first line\nsecond line");
            // A multi-line message shows only its first line, followed by a space and an ellipsis.
            server.await("#Rows[0] #Message.Text", "first line …");
            assertEquals("hello", server.value("#Rows[1] #Message.Text"));
            for (int index = 0; index < 120; index++) HytaleLogger.get("Bulk").atInfo().log("bulk " + index);
            server.await("#Rows[0] #Message.Text", "bulk 119");
            // Worked example: only the newest 100 records are kept, and bulk 0 to 119 alone are
            // 120, so row 0 is bulk 119, row 99 is bulk 20 and row 100 does not exist; hello and
            // the two-line record have been evicted.
            assertEquals("bulk 20", server.value("#Rows[99] #Message.Text"));
            assertNull(server.value("#Rows[100] #Message.Text"));
        }
    }

    @Test
    void levelLoggerAndTextFiltersNarrowTheLiveRows() throws Exception {
        // SearchDebounceMs 2000 is the upper clamp, so typed search text takes two seconds to
        // apply, which leaves time to read the rows before and after.
        try (TestServer server = new TestServer("{\"SearchDebounceMs\": 2000}")) {
            server.run("/console", "log INFO Alpha first match", "log WARNING Beta second");
            server.await("#Rows[0] #Message.Text", "second");
            // The logger dropdown gains each logger name seen in the live records.
            assertTrue(server.value("#Logger.Entries").contains("\"Alpha\""));
            // run waits for the world to go idle, so the level filter is already applied when the
            // rows are read.
            server.run("set #Level WARNING");
            assertEquals("second", server.value("#Rows[0] #Message.Text"));
            assertNull(server.value("#Rows[1] #Message.Text"));
            server.run("set #Level ALL", "set #Logger Alpha");
            assertEquals("first match", server.value("#Rows[0] #Message.Text"));
            assertNull(server.value("#Rows[1] #Message.Text"));
            server.run("set #Logger ALL", "set #SearchText SECOND");
            // Right after typing, the debounce has not fired and both rows still show; the await
            // then waits for the row without SECOND, matched ignoring case, to drop out.
            assertEquals("first match", server.value("#Rows[1] #Message.Text"));
            server.await("#Rows[1] #Message.Text", null);
            assertEquals("second", server.value("#Rows[0] #Message.Text"));
            // Enter applies at once, well before the debounce would.
            server.run("set #SearchText first", "enter #SearchText");
            assertEquals("first match", server.value("#Rows[0] #Message.Text"));
            assertNull(server.value("#Rows[1] #Message.Text"));
        }
    }

    @Test
    void pauseCountsNewEntriesAndFollowRebuilds() throws Exception {
        try (TestServer server = new TestServer(null)) {
            server.run("/console", "log INFO Test one");
            server.await("#Rows[0] #Message.Text", "one");
            // Pausing freezes the shown rows and turns the button label into Follow.
            server.run("click #Pause");
            assertEquals("Follow", server.value("#Pause.Text"));
            server.run("log INFO Test two", "log INFO Test three");
            // The two records logged while paused are counted in the status but not shown.
            server.await("#Status.Text", "Paused · 2 new");
            assertEquals("one", server.value("#Rows[0] #Message.Text"));
            // A filter change while paused must not count the same entries again.
            server.run("set #Level INFO", "log INFO Test four");
            // Three, not five: the two earlier records plus four, even though the filter change
            // rebuilt the view.
            server.await("#Status.Text", "Paused · 3 new");
            server.run("click #Pause");
            assertEquals("Pause", server.value("#Pause.Text"));
            assertEquals("Live", server.value("#Status.Text"));
            // Following again shows the newest matching record, which arrived while paused.
            assertEquals("four", server.value("#Rows[0] #Message.Text"));
        }
    }

    @Test
    void previousAndNextMoveThroughPages() throws Exception {
        try (TestServer server = new TestServer("{\"PageSize\": 25}")) {
            server.run("/console");
            for (int index = 0; index < 30; index++) HytaleLogger.get("Test").atInfo().log("line " + index);
            server.await("#Rows[0] #Message.Text", "line 29");
            // PageSize 25 is the lower clamp; 30 lines plus the startup record make 31 rows, more
            // than one page.
            assertEquals("Page 1 / 2", server.value("#Page.Text"));
            assertEquals("true", server.value("#Previous.Disabled"));
            assertEquals("false", server.value("#Next.Disabled"));
            server.run("click #Next");
            assertEquals("Page 2 / 2", server.value("#Page.Text"));
            assertEquals("line 4", server.value("#Rows[0] #Message.Text"));
            assertNull(server.value("#Rows[6] #Message.Text"));
            assertEquals("false", server.value("#Previous.Disabled"));
            assertEquals("true", server.value("#Next.Disabled"));
            server.run("click #Previous");
            assertEquals("Page 1 / 2", server.value("#Page.Text"));
            assertEquals("line 29", server.value("#Rows[0] #Message.Text"));
        }
    }

    @Test
    void clickedRowsFillTheCopyableSelection() throws Exception {
        try (TestServer server = new TestServer(null)) {
            server.run("/console", "log INFO Test older", "log WARNING Test newer");
            server.await("#Rows[0] #Message.Text", "newer");
            // In single-select mode each click replaces the selection, so only the last clicked
            // row, the older INFO one, is copied, in the form [hh:mm:ss][LEVEL][Logger] message.
            server.run("click #Rows[0]", "click #Rows[1]");
            assertTrue(server.value("#Selected.Value").matches("\\[[0-9:]{8}]\\[INFO]\\[Test] older"));
            assertEquals("true", server.value("#Rows[1] #Selection.Visible"));
            assertEquals("false", server.value("#Rows[0] #Selection.Visible"));
            // With multi-select on, a click adds to the selection; the copied text puts the newer
            // row first, although it was clicked second.
            server.run("click #MultiSelect", "click #Rows[0]");
            assertEquals("Multi: on", server.value("#MultiSelect.Text"));
            assertTrue(server.value("#Selected.Value").matches(".*\\[WARNING]\\[Test] newer\n.*\\[INFO]\\[Test] older"));
            server.run("click #ClearSelection");
            assertEquals("", server.value("#Selected.Value"));
        }
    }

    @Test
    void sourceAndFileDropdownsListTheLogFiles() throws Exception {
        try (TestServer server = new TestServer("{\"ClientLogDirectory\": \"client-logs\"}")) {
            // Only names ending in _server.log are listed as server logs, and the one with the old
            // timestamp is labelled Previous server; notes.log and the client's game.log must not
            // appear under SERVER.
            Path old = Files.writeString(Path.of("logs", "2020-01-01_00-00-00_server.log"), "");
            Files.setLastModifiedTime(old, FileTime.from(Instant.parse("2020-01-01T00:00:00Z")));
            Files.writeString(Path.of("logs", "notes.log"), "");
            Files.createDirectories(TestServer.CLIENT_LOGS);
            Files.writeString(TestServer.CLIENT_LOGS.resolve("game.log"), "");
            server.run("/console", "set #Source SERVER");
            String current = TestServer.serverLog().getFileName().toString();
            // The file list is filled asynchronously, so it is polled for.
            awaitTrue(() -> server.value("#File.Entries").contains("Current server · " + current));
            String files = server.value("#File.Entries");
            assertTrue(files.contains("Previous server · 2020-01-01_00-00-00_server.log"), files);
            assertFalse(files.contains("notes.log") || files.contains("game.log"), files);
            assertEquals("true", server.value("#FileControls.Visible"));
            server.run("set #Source CLIENT");
            assertTrue(server.value("#File.Entries").contains("Client · game.log"));
            Files.writeString(TestServer.CLIENT_LOGS.resolve("later.log"), "");
            // Refresh picks up a file created after the last listing.
            server.run("click #RefreshFiles");
            awaitTrue(() -> server.value("#File.Entries").contains("Client · later.log"));
        }
    }

    @Test
    void searchingAFileShowsItsNewestMatches() throws Exception {
        try (TestServer server = new TestServer("{\"ClientLogDirectory\": \"client-logs\", \"DiskResultLimit\": 100}")) {
            StringBuilder log = new StringBuilder();
            for (int index = 0; index < 150; index++) log.append("2026-12-17 10:00:00.5|INFO|Client|line ").append(index).append('\n');
            // The indented line has no timestamp header, so it is joined to the ERROR record as a
            // continuation; that is why the row shows the first line and an ellipsis.
            log.append("2026-12-17 10:00:01.25|ERROR|Net|lost connection\n  caused by timeout\n");
            Files.createDirectories(TestServer.CLIENT_LOGS);
            Path file = Files.writeString(TestServer.CLIENT_LOGS.resolve("game.log"), log);
            server.run("/console", "set #Source CLIENT");
            awaitTrue(() -> server.value("#File.Entries").contains("Client · game.log"));
            server.run("click #Search");
            server.await("#Status.Text", "151 matches (showing newest 100)");
            assertEquals("lost connection …", server.value("#Rows[0] #Message.Text"));
            assertEquals("ERROR", server.value("#Rows[0] #Level.Text"));
            assertEquals("line 51", server.value("#Rows[99] #Message.Text"));
            // The ERROR record passes the SEVERE threshold, and only its continuation contains
            // timeout (matched ignoring case), so one match remains.
            server.run("set #Level SEVERE", "set #SearchText TIMEOUT", "click #Search");
            server.await("#Status.Text", "1 matches");
            Files.delete(file);
            // Searching a deleted file must report it as unavailable in the status line.
            server.run("click #Search");
            server.await("#Status.Text", "Unavailable: Log file is unavailable");
        }
    }

    @Test
    void dismissingThePageStopsItsWorkAndConsoleOpensAFreshOne() throws Exception {
        try (TestServer server = new TestServer(null)) {
            // The typed text starts a debounced search that has not yet fired, so search 0 still
            // counts as current.
            server.run("/console", "set #SearchText pending");
            ConsolePage page = (ConsolePage) server.page();
            assertTrue(page.isSearchCurrent(0));
            server.run("close");
            assertFalse(server.client().isOpen());
            // Closing the page must invalidate its pending search, so a late debounce cannot act
            // on the dismissed page.
            assertFalse(page.isSearchCurrent(0));
            server.run("/console");
            // /console builds a new page rather than reusing the old one, so the search text and
            // status start fresh.
            assertNotSame(page, server.page());
            assertEquals("", server.value("#SearchText.Value"));
            assertEquals("Live", server.value("#Status.Text"));
        }
    }
}
