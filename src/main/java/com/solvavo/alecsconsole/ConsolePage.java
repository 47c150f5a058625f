/*
 * Drives a per-player log console page that shows either a live, filtered tail of captured log
 * entries or the results of searching a chosen server or client log file. Player input arrives in
 * handleDataEvent, which changes filter, paging, pause and selection state and then pushes either
 * a controls-only update or a full row redraw through sendUpdate; sendUpdate applies it on the
 * world's thread only while this page is still the player's open custom page. Live entries come in
 * through flushLive, which advances a sequence cursor over the live store, while file searches and
 * file-list refreshes are handed to the manager and come back through applySearchResult and
 * applyFileOptions. Debounce, search and file-refresh generation counters let those late callbacks
 * be dropped once newer work or cancellation has happened. The public entry points synchronize on
 * the page, so callbacks from other threads never interleave with event handling.
 */
package com.solvavo.alecsconsole;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPage;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;
import com.hypixel.hytale.server.core.ui.LocalizableString;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.annotation.Nonnull;

/** Per-player console page. */
public final class ConsolePage extends InteractiveCustomUIPage<ConsoleEventData> {
    private static final String LAYOUT = "Pages/AlecsConsole.ui";
    private static final String ROW_LAYOUT = "Pages/AlecsConsoleRow.ui";
    private static final String SOURCE_LIVE = "LIVE";
    private static final String SOURCE_SERVER = "SERVER";
    private static final String SOURCE_CLIENT = "CLIENT";
    /**
     * Selection caps: a multi-select holds at most this many rows, and the copied selection text
     * is cut to the character cap, including the truncation marker.
     */
    private static final int MAX_SELECTED_ROWS = 200;
    private static final int MAX_SELECTED_CHARS = 20_000;
    private static final int MAX_ROW_MESSAGE_CHARS = 1_000;
    private static final int MAX_LOGGER_CHOICES = 250;
    private static final String SELECTION_TRUNCATED = "… (selection truncated)";

    private final ConsolePageManager manager;
    private final LiveLogStore liveStore;
    private final AlecsConsoleConfig config;
    /**
     * Entries drawn on the current page, keyed by sequence; selectRow resolves a clicked row only
     * through this map, so only a row that is currently shown can be selected.
     */
    private final Map<Long, LogEntry> renderedRows = new LinkedHashMap<>();
    private final LinkedHashMap<Long, LogEntry> selectedRows = new LinkedHashMap<>();
    /**
     * Filter matches kept newest first, both when flushLive adds to the front and when
     * rebuildLiveRows walks the snapshot backwards.
     */
    private final ArrayDeque<LogEntry> liveMatches = new ArrayDeque<>();
    /**
     * Every recent entry, whether or not it matches the filter, oldest first and capped at the
     * live capacity; it bounds how far back liveMatches reaches and feeds liveLoggerCounts.
     */
    private final ArrayDeque<LogEntry> liveWindow = new ArrayDeque<>();
    /**
     * Number of entries per logger name in liveWindow; a name is removed when its count would drop
     * to zero, so the logger dropdown lists only loggers still in the window.
     */
    private final Map<String, Integer> liveLoggerCounts = new HashMap<>();
    private List<LogFileCatalog.Option> fileOptions;
    private List<LogEntry> historicalRows = List.of();
    private List<LogEntry> pausedSnapshot = List.of();

    private String source = SOURCE_LIVE;
    private String catalogId;
    private String logger = LogFilter.ALL_LOGGERS;
    /**
     * Integer.MIN_VALUE stands for ALL and Integer.MAX_VALUE for OFF; levelValue and levelName map
     * these both ways.
     */
    private int minimumLevel = Integer.MIN_VALUE;
    private String searchText = "";
    /**
     * Text typed but not yet applied; it becomes searchText only on a debounced apply or an
     * explicit submit.
     */
    private String pendingSearchText = "";
    private boolean paused, multiSelect, selectionTruncated;
    /**
     * Volatile because sendUpdate reads it without the page lock and again inside the world-thread
     * task.
     */
    private volatile boolean canceled;
    /**
     * Sequence of the newest live entry already delivered or counted as unseen; flushLive reads
     * only entries after it.
     */
    private long lastDeliveredSequence;
    private long unseen, debounceGeneration, searchGeneration, fileRefreshGeneration;
    /**
     * Size of the list the page index refers to; setControlState derives the page count from it,
     * so it must be set before the controls are written.
     */
    private int pageIndex, displayedRowCount;
    private String status = "Live";

    ConsolePage(PlayerRef playerRef, ConsolePageManager manager, LiveLogStore liveStore,
                AlecsConsoleConfig config, List<LogFileCatalog.Option> fileOptions) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, ConsoleEventData.CODEC);
        this.manager = manager;
        this.liveStore = liveStore;
        this.config = config;
        this.fileOptions = List.copyOf(fileOptions);
        // Starting the cursor at the store's latest sequence means the first flush reads only
        // entries captured after the page opened; build fills the earlier ones through
        // rebuildLiveRows.
        this.lastDeliveredSequence = liveStore.latestSequence();
    }

    @Override
    public synchronized void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commands,
                                   @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        commands.append(LAYOUT);
        bindStaticEvents(events);
        commands.set("#SearchText.Value", searchText);
        // Rows are computed before setControlState because rebuildLiveRows refreshes
        // displayedRowCount and the logger counts that the controls show.
        List<LogEntry> rows = SOURCE_LIVE.equals(source) ? rebuildLiveRows() : currentRows();
        setControlState(commands);
        renderRows(commands, events, rows);
    }

    @Override
    public void onDismiss(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        manager.pageDismissed(this);
    }

    @Override
    protected void sendUpdate(UICommandBuilder commands, UIEventBuilder events, boolean clear) {
        // Once canceled, no further updates are queued.
        if (canceled) return;
        Ref<EntityStore> ref = playerRef.getReference();
        // Without an entity reference there is no store or world to run the update on, so it is
        // dropped.
        if (ref == null) return;
        Store<EntityStore> store = ref.getStore();
        store.getExternalData().getWorld().execute(() -> {
            // Checked again because the page may have been canceled, or the entity removed,
            // between queueing and running.
            if (canceled || !ref.isValid()) return;
            Player player = store.getComponent(ref, Player.getComponentType());
            // An update from a page that is no longer the player's open custom page is dropped
            // rather than applied to whatever is open now.
            if (player == null || player.getPageManager().getCustomPage() != this) return;
            player.getPageManager().updateCustomPage(new CustomPage(getClass().getName(), false, clear, lifetime,
                    commands == null ? UICommandBuilder.EMPTY_COMMAND_ARRAY : commands.getCommands(),
                    events == null ? UIEventBuilder.EMPTY_EVENT_BINDING_ARRAY : events.getEvents()));
        });
    }

    @Override
    public synchronized void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                             @Nonnull ConsoleEventData data) {
        ConsoleEventData.Action action = data.action();
        if (action == null || canceled) return;
        switch (action) {
            case SourceChanged -> changeSource(data.value());
            case FileChanged -> {
                invalidateHistoricalWork();
                // The file dropdown binding sends its value under CatalogId; Value is only a
                // fallback.
                catalogId = data.catalogId() == null ? data.value() : data.catalogId();
                historicalRows = List.of();
                selectedRows.clear();
                selectionTruncated = false;
                displayedRowCount = 0;
                pageIndex = 0;
                status = "Ready to search";
                // Clears the old file's rows right away, before the new search starts.
                updateRowsAndControls(List.of());
                submitHistoricalSearch();
            }
            case LevelChanged -> {
                minimumLevel = levelValue(data.value());
                refreshForFilterChange();
            }
            case LoggerChanged -> {
                logger = data.value() == null ? LogFilter.ALL_LOGGERS : data.value();
                refreshForFilterChange();
            }
            case SearchTextChanged -> {
                pendingSearchText = data.value() == null ? "" : data.value();
                // Each keystroke takes a new generation; applyDebouncedText ignores any generation
                // but the newest, so only the last text typed gets applied.
                long generation = ++debounceGeneration;
                manager.scheduleDebounce(this, generation);
            }
            case SearchSubmitted -> {
                // A submit with no value keeps whatever text was last typed.
                if (data.value() != null) pendingSearchText = data.value();
                searchText = pendingSearchText;
                // In live mode this applies the text at once instead of starting a file search.
                submitHistoricalSearch();
            }
            case PauseToggled -> togglePause();
            case MultiSelectToggled -> {
                multiSelect = !multiSelect;
                updateControlsOnly();
            }
            case RowSelected -> selectRow(data.parsedRowSequence());
            case ClearSelection -> {
                selectedRows.clear();
                selectionTruncated = false;
                updateRowsAndControls(currentRows());
            }
            case PreviousPage -> changePage(-1);
            case NextPage -> changePage(1);
            case RefreshFiles -> refreshFiles();
        }
    }

    public synchronized void flushLive() {
        if (canceled || !SOURCE_LIVE.equals(source)) return;
        long latestCaptured = liveStore.latestSequence();
        // Nothing new since the last delivery.
        if (latestCaptured <= lastDeliveredSequence) return;
        // While paused, new entries are only counted and the cursor is moved past them; they are
        // not drawn now. Unpausing rebuilds from the store. For example, cursor 100 and latest 112
        // add 12 to unseen.
        if (paused) {
            unseen += latestCaptured - lastDeliveredSequence;
            lastDeliveredSequence = latestCaptured;
            updateControlsOnly();
            return;
        }

        List<LogEntry> incoming = liveStore.snapshotAfter(lastDeliveredSequence, config.getLiveCapacity());
        if (incoming.isEmpty()) return;
        lastDeliveredSequence = incoming.get(incoming.size() - 1).sequence();
        unseen = 0;
        // New entries arrive at the front, so the view jumps back to the first page.
        pageIndex = 0;
        LogFilter activeFilter = filter();
        for (LogEntry entry : incoming) {
            appendLiveWindow(entry);
            if (activeFilter.matches(entry)) liveMatches.addFirst(entry);
        }
        // Drops matches older than the oldest entry still in the window. For example, if the
        // window holds sequences 601 to 1100, any match below 601 is removed from the old end; an
        // empty window removes every match.
        long oldestRetained = liveWindow.isEmpty() ? Long.MAX_VALUE : liveWindow.getFirst().sequence();
        while (!liveMatches.isEmpty() && liveMatches.getLast().sequence() < oldestRetained) {
            liveMatches.removeLast();
        }
        displayedRowCount = liveMatches.size();
        updateRowsAndControls(page(new ArrayList<>(liveMatches)));
    }

    public synchronized void applyDebouncedText(long generation) {
        // Ignores a stale generation, and does nothing outside live mode, where file searches
        // apply text only on submit.
        if (canceled || generation != debounceGeneration || !SOURCE_LIVE.equals(source)) return;
        searchText = pendingSearchText;
        pageIndex = 0;
        updateRowsAndControls(rebuildLiveRows());
    }

    public synchronized void applySearchResult(long generation, HytaleLogReader.SearchResult result) {
        // Ignores results for an older search, for a canceled page, or for a search that was
        // itself canceled.
        if (!isSearchCurrent(generation) || result.status() == HytaleLogReader.Status.CANCELED) return;
        historicalRows = result.newestFirst();
        selectedRows.clear();
        selectionTruncated = false;
        displayedRowCount = historicalRows.size();
        pageIndex = 0;
        // For example, 5000 total matches capped to 1000 kept rows shows "5000 matches (showing
        // newest 1000)".
        status = switch (result.status()) {
            case COMPLETE -> result.capped()
                    ? result.totalMatches() + " matches (showing newest " + historicalRows.size() + ")"
                    : result.totalMatches() + " matches";
            case FAILED -> "Unavailable: " + result.detail();
            case CANCELED -> "Search canceled";
        };
        updateRowsAndControls(currentRows());
    }

    /**
     * Returns a new generation; applyFileOptions accepts only the options tagged with the most
     * recent one.
     */
    synchronized long beginFileRefresh() {
        return ++fileRefreshGeneration;
    }

    synchronized void applyFileOptions(long generation, List<LogFileCatalog.Option> options) {
        if (canceled || generation != fileRefreshGeneration) return;
        String previousCatalogId = catalogId;
        fileOptions = List.copyOf(options);
        // Keeps the current file if it is still listed for this source; otherwise picks the first
        // visible file, or null.
        chooseFirstFile();
        // If the chosen file changed, bumping searchGeneration discards any search still running
        // for the old file, and its rows are cleared.
        if (!Objects.equals(previousCatalogId, catalogId)) {
            searchGeneration++;
            historicalRows = List.of();
            selectedRows.clear();
            selectionTruncated = false;
            displayedRowCount = 0;
        }
        status = "Files refreshed";
        updateControlsOnly();
    }

    synchronized void applyFileWorkRejected() {
        if (canceled) return;
        status = "File worker is busy; try again";
        updateControlsOnly();
    }

    /**
     * Sets canceled and bumps the generations so every queued callback fails its checks, then
     * releases the buffered rows.
     */
    public synchronized void cancelPendingWork() {
        canceled = true;
        debounceGeneration++;
        searchGeneration++;
        renderedRows.clear();
        selectedRows.clear();
        liveMatches.clear();
        liveWindow.clear();
        liveLoggerCounts.clear();
        pausedSnapshot = List.of();
    }

    /**
     * Not synchronized itself; cancelPendingWork takes the lock, and the close runs on the world
     * thread only if this page is still the open one.
     */
    void closePage() {
        cancelPendingWork();
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null) return;
        Store<EntityStore> store = ref.getStore();
        store.getExternalData().getWorld().execute(() -> {
            if (!ref.isValid()) return;
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player != null && player.getPageManager().getCustomPage() == this) close();
        });
    }

    synchronized boolean isSearchCurrent(long generation) {
        return !canceled && generation == searchGeneration;
    }

    private void changeSource(String value) {
        invalidateHistoricalWork();
        // Null or unknown values fall back to live mode.
        source = switch (value == null ? "" : value) {
            case SOURCE_SERVER -> SOURCE_SERVER;
            case SOURCE_CLIENT -> SOURCE_CLIENT;
            default -> SOURCE_LIVE;
        };
        pageIndex = 0;
        historicalRows = List.of();
        pausedSnapshot = List.of();
        paused = false;
        unseen = 0;
        selectedRows.clear();
        selectionTruncated = false;
        status = SOURCE_LIVE.equals(source) ? "Live" : "Choose a file, then Search";
        // Visible file options depend on the source, so the selected file is chosen again for the
        // new source.
        chooseFirstFile();
        if (SOURCE_LIVE.equals(source)) updateRowsAndControls(rebuildLiveRows());
        else {
            displayedRowCount = 0;
            // With no options yet, a file-list refresh is requested; catalogId stays null here, so
            // no search starts until files arrive and one is chosen.
            if (fileOptions.isEmpty()) {
                status = "Refreshing files…";
                manager.refreshFiles(this, beginFileRefresh());
            } else if (catalogId == null) {
                status = "No log files available";
            }
            updateRowsAndControls(List.of());
            if (catalogId != null) submitHistoricalSearch();
        }
    }

    private void refreshForFilterChange() {
        pageIndex = 0;
        if (SOURCE_LIVE.equals(source)) updateRowsAndControls(rebuildLiveRows());
        else {
            // File-source filters take effect only when the player presses Search.
            status = "Filters changed · Search to apply";
            updateControlsOnly();
        }
    }

    private void submitHistoricalSearch() {
        if (SOURCE_LIVE.equals(source)) {
            // A fresh debounce generation applies the text at once and also makes any pending
            // debounced apply stale.
            long generation = ++debounceGeneration;
            applyDebouncedText(generation);
            return;
        }
        if (catalogId == null || catalogId.isBlank()) {
            status = "No log file available";
            updateControlsOnly();
            return;
        }
        // Bumping this discards a file-list refresh still in flight, so it cannot change the file
        // under the search just started.
        fileRefreshGeneration++;
        long generation = ++searchGeneration;
        status = "Searching…";
        updateControlsOnly();
        manager.submitFileSearch(this, catalogId, filter(), generation);
    }

    private void togglePause() {
        if (!SOURCE_LIVE.equals(source)) return;
        paused = !paused;
        if (paused) {
            // Freezes the newest entries; rebuilds while paused reuse this snapshot instead of the
            // store.
            pausedSnapshot = liveStore.snapshotNewest(config.getLiveCapacity());
            // The cursor sits at the frozen snapshot's newest entry, so unseen counts only entries
            // captured after it.
            lastDeliveredSequence = pausedSnapshot.isEmpty()
                    ? liveStore.latestSequence()
                    : pausedSnapshot.get(pausedSnapshot.size() - 1).sequence();
            updateControlsOnly();
        } else {
            pausedSnapshot = List.of();
            unseen = 0;
            pageIndex = 0;
            updateRowsAndControls(rebuildLiveRows());
        }
    }

    private void selectRow(Long sequence) {
        if (sequence == null) return;
        LogEntry entry = renderedRows.get(sequence);
        if (entry == null) return;
        // Single-select replaces the selection; multi-select toggles the clicked row and sets the
        // truncated flag when a new row would exceed the cap.
        if (!multiSelect) {
            selectedRows.clear();
            selectedRows.put(sequence, entry);
            selectionTruncated = false;
        } else if (selectedRows.containsKey(sequence)) {
            selectedRows.remove(sequence);
            // For example, with 200 rows selected, a click on a new row sets the flag, and
            // removing any row brings the count to 199 and clears it.
            if (selectedRows.size() < MAX_SELECTED_ROWS) selectionTruncated = false;
        } else if (selectedRows.size() < MAX_SELECTED_ROWS) {
            selectedRows.put(sequence, entry);
        } else {
            selectionTruncated = true;
        }
        updateRowsAndControls(currentRows());
    }

    private void changePage(int delta) {
        List<LogEntry> rows = SOURCE_LIVE.equals(source) ? new ArrayList<>(liveMatches) : historicalRows;
        displayedRowCount = rows.size();
        int pageCount = pageCount(rows.size());
        // Clamps to the valid range. For example, with page size 50 and 120 rows there are 3
        // pages, so Next from index 2 stays at 2.
        pageIndex = Math.max(0, Math.min(Math.max(0, pageCount - 1), pageIndex + delta));
        updateRowsAndControls(page(rows));
    }

    private void refreshFiles() {
        invalidateHistoricalWork();
        status = "Refreshing files…";
        updateControlsOnly();
        manager.refreshFiles(this, beginFileRefresh());
    }

    private void chooseFirstFile() {
        List<LogFileCatalog.Option> available = visibleFileOptions();
        boolean selectionStillExists = available.stream().anyMatch(option -> option.id().equals(catalogId));
        if (!selectionStillExists) catalogId = available.isEmpty() ? null : available.get(0).id();
    }

    private List<LogEntry> currentRows() {
        return SOURCE_LIVE.equals(source) ? liveRows() : page(historicalRows);
    }

    private List<LogEntry> liveRows() {
        // Re-pages the existing matches without re-reading the store or re-filtering.
        displayedRowCount = liveMatches.size();
        return page(new ArrayList<>(liveMatches));
    }

    /**
     * Rebuilds the window, logger counts and matches from scratch against the current filter, from
     * the frozen snapshot while paused or from the store's newest entries otherwise.
     */
    private List<LogEntry> rebuildLiveRows() {
        List<LogEntry> snapshot = paused ? pausedSnapshot : liveStore.snapshotNewest(config.getLiveCapacity());
        liveMatches.clear();
        liveWindow.clear();
        liveLoggerCounts.clear();
        LogFilter filter = filter();
        // The window takes the snapshot in order, so it stays oldest first like flushLive's
        // appends.
        for (LogEntry entry : snapshot) appendLiveWindow(entry);
        // Walking backwards makes liveMatches newest first.
        for (int index = snapshot.size() - 1; index >= 0; index--) {
            LogEntry entry = snapshot.get(index);
            if (filter.matches(entry)) liveMatches.addLast(entry);
        }
        // Moves the delivery cursor up to the snapshot's newest entry, so the next flush only picks
        // up entries captured after it. It never moves back: while paused, entries after the frozen
        // snapshot are already counted as unseen.
        if (!snapshot.isEmpty()) lastDeliveredSequence = Math.max(lastDeliveredSequence, snapshot.get(snapshot.size() - 1).sequence());
        displayedRowCount = liveMatches.size();
        return page(new ArrayList<>(liveMatches));
    }

    private void appendLiveWindow(LogEntry entry) {
        liveWindow.addLast(entry);
        liveLoggerCounts.merge(entry.loggerName(), 1, Integer::sum);
        // Evicts the oldest entries beyond the live capacity and decrements their logger's count.
        while (liveWindow.size() > config.getLiveCapacity()) {
            LogEntry evicted = liveWindow.removeFirst();
            liveLoggerCounts.computeIfPresent(evicted.loggerName(),
                    (name, count) -> count == 1 ? null : count - 1);
        }
    }

    private void invalidateHistoricalWork() {
        searchGeneration++;
        fileRefreshGeneration++;
        manager.cancelFileWork(this);
    }

    private List<LogEntry> page(List<LogEntry> rows) {
        // The start is clamped so a page index past the end yields an empty list. For example, 120
        // rows, page size 50 and index 2 give rows 100 to 119.
        int start = Math.min(rows.size(), pageIndex * config.getPageSize());
        int end = Math.min(rows.size(), start + config.getPageSize());
        // Returns a subList view of the given list; the live paths pass a fresh copy of
        // liveMatches.
        return rows.subList(start, end);
    }

    private int pageCount(int rowCount) {
        // Rounds up with at least one page, so an empty list shows "Page 1 / 1"; 101 rows at 50
        // per page give 3.
        return Math.max(1, (rowCount + config.getPageSize() - 1) / config.getPageSize());
    }

    private LogFilter filter() {
        return new LogFilter(minimumLevel, logger, searchText);
    }

    private void updateRowsAndControls(List<LogEntry> rows) {
        UICommandBuilder commands = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        setControlState(commands);
        renderRows(commands, events, rows);
        sendUpdate(commands, events, false);
    }

    private void updateControlsOnly() {
        UICommandBuilder commands = new UICommandBuilder();
        setControlState(commands);
        // Sends no event bindings; sendUpdate substitutes an empty binding array for the null.
        sendUpdate(commands, null, false);
    }

    private void setControlState(UICommandBuilder commands) {
        commands.set("#Source.Entries", sourceEntries());
        commands.set("#Source.Value", source);
        commands.set("#File.Entries", fileEntries());
        commands.set("#File.Value", catalogId == null ? "" : catalogId);
        commands.set("#FileControls.Visible", !SOURCE_LIVE.equals(source));
        commands.set("#Level.Entries", levelEntries());
        commands.set("#Level.Value", levelName(minimumLevel));
        commands.set("#Logger.Entries", loggerEntries());
        commands.set("#Logger.Value", logger);
        commands.set("#Pause.Text", paused ? "Follow" : "Pause");
        commands.set("#MultiSelect.Text", multiSelect ? "Multi: on" : "Multi: off");
        commands.set("#Status.Text", liveStatus());
        commands.set("#Page.Text", "Page " + (pageIndex + 1) + " / " + pageCount(displayedRowCount));
        commands.set("#Previous.Disabled", pageIndex <= 0);
        commands.set("#Next.Disabled", (pageIndex + 1) >= pageCount(displayedRowCount));
        commands.set("#Selected.Value", selectedText());
    }

    private String liveStatus() {
        // In live mode the status text comes only from the pause state and the unseen count; the
        // status field is used for file sources.
        if (!SOURCE_LIVE.equals(source)) return status;
        return paused && unseen > 0 ? "Paused · " + unseen + " new"
                : paused ? "Paused" : "Live";
    }

    private void renderRows(UICommandBuilder commands, UIEventBuilder events, List<LogEntry> rows) {
        // The rows are cleared and appended again in order, so the index in each "#Rows[i]"
        // selector matches the row's position in the list.
        commands.clear("#Rows");
        renderedRows.clear();
        for (int index = 0; index < rows.size(); index++) {
            LogEntry entry = rows.get(index);
            renderedRows.put(entry.sequence(), entry);
            commands.append("#Rows", ROW_LAYOUT);
            String row = "#Rows[" + index + "] ";
            commands.set(row + "#Timestamp.Text", displayTime(entry));
            commands.set(row + "#Level.Text", entry.levelName());
            commands.set(row + "#Logger.Text", entry.loggerName());
            commands.set(row + "#Message.Text", firstLine(entry.message()));
            commands.set(row + "#Level.Style.TextColor", levelColor(entry.levelValue()));
            commands.set(row + "#Message.Style.TextColor", levelColor(entry.levelValue()));
            commands.set(row + "#Selection.Visible", selectedRows.containsKey(entry.sequence()));
            // Each row sends its sequence as text; handleDataEvent passes data.parsedRowSequence()
            // to selectRow, which looks the row up in renderedRows.
            events.addEventBinding(CustomUIEventBindingType.Activating, "#Rows[" + index + "]",
                    new EventData().append("Action", "RowSelected")
                            .append("RowSequence", Long.toString(entry.sequence())), false);
        }
    }

    private void bindStaticEvents(UIEventBuilder events) {
        // Each value binding sends the action name plus the element's Value under the given key
        // prefixed with "@".
        bindValue(events, "#Source", "SourceChanged", "Value");
        bindValue(events, "#File", "FileChanged", "CatalogId");
        bindValue(events, "#Level", "LevelChanged", "Value");
        bindValue(events, "#Logger", "LoggerChanged", "Value");
        bindValue(events, "#SearchText", "SearchTextChanged", "Value");
        // A search is submitted both by the Search button and by validating the text field.
        bindSubmit(events, CustomUIEventBindingType.Activating, "#Search");
        bindSubmit(events, CustomUIEventBindingType.Validating, "#SearchText");
        bindAction(events, "#Pause", "PauseToggled");
        bindAction(events, "#MultiSelect", "MultiSelectToggled");
        bindAction(events, "#ClearSelection", "ClearSelection");
        bindAction(events, "#Previous", "PreviousPage");
        bindAction(events, "#Next", "NextPage");
        bindAction(events, "#RefreshFiles", "RefreshFiles");
    }

    private static void bindValue(UIEventBuilder events, String selector, String action, String key) {
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, selector,
                new EventData().append("Action", action).append("@" + key, selector + ".Value"), false);
    }

    private static void bindSubmit(UIEventBuilder events, CustomUIEventBindingType type, String selector) {
        events.addEventBinding(type, selector,
                new EventData().append("Action", "SearchSubmitted").append("@Value", "#SearchText.Value"), false);
    }

    private static void bindAction(UIEventBuilder events, String selector, String action) {
        events.addEventBinding(CustomUIEventBindingType.Activating, selector,
                EventData.of("Action", action), false);
    }

    private List<DropdownEntryInfo> sourceEntries() {
        return List.of(entry("Live", SOURCE_LIVE), entry("Server logs", SOURCE_SERVER),
                entry("Client logs (same host)", SOURCE_CLIENT));
    }

    private List<DropdownEntryInfo> fileEntries() {
        return visibleFileOptions().stream()
                .map(option -> entry(option.displayName(), option.id()))
                .toList();
    }

    private List<LogFileCatalog.Option> visibleFileOptions() {
        if (SOURCE_LIVE.equals(source)) return List.of();
        // The client source lists only CLIENT files; the server source lists every file that is
        // not CLIENT.
        return fileOptions.stream()
                .filter(option -> SOURCE_CLIENT.equals(source)
                        ? option.source() == LogFileCatalog.Source.CLIENT
                        : option.source() != LogFileCatalog.Source.CLIENT)
                .toList();
    }

    private List<DropdownEntryInfo> levelEntries() {
        return List.of(entry("ALL", "ALL"), entry("SEVERE", "SEVERE"), entry("WARNING", "WARNING"),
                entry("INFO", "INFO"), entry("CONFIG", "CONFIG"), entry("FINE", "FINE"),
                entry("FINER", "FINER"), entry("FINEST", "FINEST"), entry("OFF", "OFF"));
    }

    private List<DropdownEntryInfo> loggerEntries() {
        Set<String> names = new TreeSet<>();
        // In live mode up to MAX_LOGGER_CHOICES names are taken alphabetically from the window;
        // for files, every logger in the results is used. The TreeSet removes duplicates and
        // sorts.
        if (SOURCE_LIVE.equals(source)) liveLoggerCounts.keySet().stream().sorted()
                .limit(MAX_LOGGER_CHOICES).forEach(names::add);
        else for (LogEntry entry : historicalRows) names.add(entry.loggerName());
        // The selected logger is always included, so the dropdown keeps its current value even
        // after that logger leaves the window.
        names.add(logger);
        ArrayList<DropdownEntryInfo> entries = new ArrayList<>(names.size() + 1);
        entries.add(entry("ALL", LogFilter.ALL_LOGGERS));
        for (String name : names) {
            // The ALL sentinel is already first in the list and is skipped here; an empty name
            // gets a readable label.
            if (!LogFilter.ALL_LOGGERS.equals(name)) entries.add(entry(name.isEmpty() ? "(unnamed)" : name, name));
        }
        return entries;
    }

    private String selectedText() {
        List<LogEntry> displayOrder = new ArrayList<>(selectedRows.values());
        // Shown newest first by sequence, not in the order the rows were clicked.
        displayOrder.sort(Comparator.comparingLong(LogEntry::sequence).reversed());
        return selectedText(displayOrder, selectionTruncated);
    }

    /**
     * Joins each entry's full text, one per line, until the row cap or the character cap is
     * reached, then appends the truncation marker and stops.
     */
    static String selectedText(List<LogEntry> displayOrder, boolean alreadyTruncated) {
        StringBuilder text = new StringBuilder();
        int count = 0;
        for (LogEntry entry : displayOrder) {
            String line = fullText(entry);
            if (count < MAX_SELECTED_ROWS
                    && text.length() + line.length() + 1 <= MAX_SELECTED_CHARS) {
                if (!text.isEmpty()) text.append('\n');
                text.append(line);
                count++;
                continue;
            }
            // The marker is 23 characters, so contentLimit is 20000 - 23 - 1 = 19976. For example,
            // with 19900 characters kept and a 500-character next line, a newline and 75
            // characters are added to reach 19976, then a newline and the marker bring the total
            // to exactly 20000.
            int contentLimit = MAX_SELECTED_CHARS - SELECTION_TRUNCATED.length() - 1;
            // Only the character cap keeps part of the next line; at the row cap none of it is kept.
            if (count < MAX_SELECTED_ROWS) {
                if (!text.isEmpty() && text.length() < contentLimit) text.append('\n');
                if (text.length() < contentLimit) {
                    text.append(line, 0, Math.min(line.length(), contentLimit - text.length()));
                }
            }
            appendSelectionMarker(text);
            break;
        }
        // A selection already flagged as truncated by selectRow still gets the marker even when
        // the rows it holds fit.
        if (alreadyTruncated && text.indexOf(SELECTION_TRUNCATED) < 0) appendSelectionMarker(text);
        return text.toString();
    }

    private static void appendSelectionMarker(StringBuilder text) {
        int contentLimit = MAX_SELECTED_CHARS - SELECTION_TRUNCATED.length() - 1;
        // Trims the text so that the newline plus the marker never take it past
        // MAX_SELECTED_CHARS.
        if (text.length() > contentLimit) text.setLength(contentLimit);
        if (!text.isEmpty()) text.append('\n');
        text.append(SELECTION_TRUNCATED);
    }

    private static DropdownEntryInfo entry(String label, String value) {
        return new DropdownEntryInfo(LocalizableString.fromString(label), value);
    }

    private static String displayTime(LogEntry entry) {
        return LogEntry.displayTime(entry.epochMillis());
    }

    /**
     * Keeps the text before the first newline, at most MAX_ROW_MESSAGE_CHARS characters, and adds
     * " …" when anything was cut: "abc\ndef" becomes "abc …", and an empty message is returned as
     * is.
     */
    static String firstLine(String message) {
        int newline = message.indexOf('\n');
        int end = newline < 0 ? message.length() : newline;
        end = Math.min(end, MAX_ROW_MESSAGE_CHARS);
        return end == message.length() ? message : message.substring(0, end) + " …";
    }

    private static String fullText(LogEntry entry) {
        return "[" + displayTime(entry) + "][" + entry.levelName() + "][" + entry.loggerName()
                + "] " + entry.message();
    }

    private static String levelColor(int value) {
        // Thresholds use java.util.logging level values; anything below CONFIG, such as FINE, gets
        // the last color.
        if (value >= Level.SEVERE.intValue()) return "#ff6666";
        if (value >= Level.WARNING.intValue()) return "#ffb86c";
        if (value >= Level.INFO.intValue()) return "#e6e6e6";
        if (value >= Level.CONFIG.intValue()) return "#9aa5b1";
        return "#8be9fd";
    }

    private static int levelValue(String value) {
        // ALL and null map to the lowest value, OFF to the highest; any other text is parsed by
        // Level.parse.
        if (value == null || "ALL".equals(value)) return Integer.MIN_VALUE;
        if ("OFF".equals(value)) return Integer.MAX_VALUE;
        try {
            return Level.parse(value).intValue();
        } catch (IllegalArgumentException exception) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Values reach here only from levelValue, so they are the two sentinels or the value of a
     * parsed Level, which Level.parse turns back into a name.
     */
    private static String levelName(int value) {
        if (value == Integer.MIN_VALUE) return "ALL";
        if (value == Integer.MAX_VALUE) return "OFF";
        return Level.parse(Integer.toString(value)).getName();
    }
}
