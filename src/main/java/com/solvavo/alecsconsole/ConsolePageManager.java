/*
 * Owns the set of open console pages and the two background threads that serve them. One scheduler
 * thread flushes live log lines into every open page every 250 ms and also runs the per-page
 * search debounce timers. One file thread with a 16-slot queue performs catalog refreshes and disk
 * searches. Per-page maps track at most one debounce timer and one file task per page, and a newer
 * one replaces the older. openFor opens a page on the player's world thread, pageDismissed drops
 * all of that page's work, and close shuts everything down once.
 */
package com.solvavo.alecsconsole;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ConsolePageManager implements AutoCloseable {
    private final LiveLogStore liveStore;
    private final AlecsConsoleConfig config;
    private final LogFileCatalog catalog;
    /**
     * The scheduler removes cancelled tasks from its queue at once, so frequent debounce
     * replacement does not leave dead entries behind.
     */
    private final ScheduledThreadPoolExecutor scheduler = createScheduler();
    /**
     * One worker and a bounded queue of 16 mean a seventeenth waiting task is refused by
     * AbortPolicy. submitFileWork turns that refusal into applyFileWorkRejected on the page. The
     * daemon thread does not keep the JVM alive.
     */
    private final ThreadPoolExecutor fileExecutor = new ThreadPoolExecutor(
        1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(16), runnable -> {
            Thread thread = new Thread(runnable, "alecs-console-files");
            thread.setDaemon(true);
            return thread;
        }, new ThreadPoolExecutor.AbortPolicy());
    private final Set<ConsolePage> pages = ConcurrentHashMap.newKeySet();
    private final Map<ConsolePage, ScheduledFuture<?>> debounceTasks = new ConcurrentHashMap<>();
    private final Map<ConsolePage, Future<?>> fileTasks = new ConcurrentHashMap<>();
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Guarded by this object's monitor, which both start and close hold while touching it.
     */
    private ScheduledFuture<?> liveTask;

    private static ScheduledThreadPoolExecutor createScheduler() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, "alecs-console-live");
            thread.setDaemon(true);
            return thread;
        });
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    public ConsolePageManager(LiveLogStore liveStore, AlecsConsoleConfig config,
        LogFileCatalog catalog) {
        this.liveStore = liveStore;
        this.config = config;
        this.catalog = catalog;
    }

    public synchronized void start() {
        // Repeated start calls, or a start after close, do nothing.
        if (liveTask != null || closed.get()) {
            return;
        }
        // With a fixed delay, the next flush starts 250 ms after the previous one ends, so a slow
        // flush never overlaps itself.
        liveTask = scheduler.scheduleWithFixedDelay(this::flushPages, 250, 250,
            TimeUnit.MILLISECONDS);
    }

    public void openFor(PlayerRef playerRef) {
        if (closed.get()) {
            return;
        }
        Ref<EntityStore> ref = playerRef.getReference();
        // A null reference leaves the player without an entity to show a page on, so nothing
        // opens.
        if (ref == null) {
            return;
        }
        Store<EntityStore> store = ref.getStore();
        // Component access and page opening happen on the world's own thread. closed and ref
        // validity are checked again there, because the manager may close or the player may leave
        // before the task runs.
        store.getExternalData().getWorld().execute(() -> {
            if (closed.get() || !ref.isValid()) {
                return;
            }
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player == null) {
                return;
            }
            ConsolePage page = new ConsolePage(playerRef, this, liveStore, config, List.of());
            player.getPageManager().openCustomPage(ref, store, page);
            // The page is tracked only after it is opened, and then a file list refresh is queued
            // under a fresh generation from the page.
            pages.add(page);
            refreshFiles(page, page.beginFileRefresh());
        });
    }

    void pageDismissed(ConsolePage page) {
        pages.remove(page);
        // The debounce timer and the file task are cancelled and the page's own cancelPendingWork
        // is called, so no queued job targets the dismissed page afterwards.
        ScheduledFuture<?> debounce = debounceTasks.remove(page);
        if (debounce != null) {
            debounce.cancel(false);
        }
        cancelFileWork(page);
        page.cancelPendingWork();
    }

    void scheduleDebounce(ConsolePage page, long generation) {
        // put swaps in the new timer, and cancelling the one it returns means only the last change
        // inside the window fires. With 300 ms and changes at 0, 100 and 200 ms, the text is
        // applied once, at about 500 ms.
        ScheduledFuture<?> previous = debounceTasks.put(page, scheduler.schedule(() ->
            page.applyDebouncedText(generation), config.getSearchDebounceMs(),
            TimeUnit.MILLISECONDS));
        if (previous != null) {
            previous.cancel(false);
        }
    }

    void submitFileSearch(ConsolePage page, String catalogId, LogFilter filter, long generation) {
        submitFileWork(page, () -> {
            LogFileCatalog.Option option = catalog.resolve(catalogId).orElse(null);
            // A catalog id that cannot be resolved produces an empty FAILED result instead of an
            // exception, and the page still receives a result.
            HytaleLogReader.SearchResult result = option == null
                ? new HytaleLogReader.SearchResult(
                    List.of(), 0L, false,
                    HytaleLogReader.Status.FAILED, "Log file is unavailable")
                : HytaleLogReader.search(
                    option.path(), option.allowedRoot(), filter,
                    config.getDiskResultLimit(), () -> !page.isSearchCurrent(generation));
            page.applySearchResult(generation, result);
        });
    }

    List<LogFileCatalog.Option> refreshFiles() {
        return catalog.refresh();
    }

    void refreshFiles(ConsolePage page, long generation) {
        submitFileWork(page, () -> page.applyFileOptions(generation, refreshFiles()));
    }

    void cancelFileWork(ConsolePage page) {
        Future<?> task = fileTasks.remove(page);
        if (task != null) {
            // cancel(true) interrupts a running task, and purge then drops cancelled tasks from
            // the queue so they stop taking up any of the 16 slots.
            task.cancel(true);
            fileExecutor.purge();
        }
    }

    private void submitFileWork(ConsolePage page, Runnable work) {
        if (closed.get()) {
            return;
        }
        // Any earlier file task for this page is cancelled first, so each page keeps at most one
        // tracked file job.
        cancelFileWork(page);
        FutureTask<Void> task = new FutureTask<>(() -> {
            work.run();
            return null;
        }) {
            @Override
            protected void done() {
                // done runs on completion, failure or cancellation. The two-argument remove
                // deletes the entry only if it still maps to this task, so a newer task for the
                // same page keeps its entry.
                fileTasks.remove(page, this);
            }
        };
        fileTasks.put(page, task);
        try {
            fileExecutor.execute(task);
        } catch (RejectedExecutionException exception) {
            // When the queue is full, the map entry is undone, the task is cancelled, and the page
            // is told the work was refused.
            fileTasks.remove(page, task);
            task.cancel(false);
            page.applyFileWorkRejected();
        }
    }

    private void flushPages() {
        if (closed.get()) {
            return;
        }
        // Iterating a concurrent key set tolerates pages being added or removed while the loop
        // runs.
        for (ConsolePage page : pages) {
            try {
                page.flushLive();
            } catch (RuntimeException ignored) {
                // A failing page must not stop the others from flushing.
            }
        }
    }

    @Override
    public void close() {
        // compareAndSet lets only the first close call proceed, even when calls are repeated or
        // concurrent.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        synchronized (this) {
            if (liveTask != null) {
                liveTask.cancel(false);
                liveTask = null;
            }
        }
        // Pages are closed before their timers and file tasks are cancelled. shutdownNow then
        // interrupts any running work and discards queued tasks on both threads.
        for (ConsolePage page : pages) {
            page.closePage();
        }
        pages.clear();
        for (ScheduledFuture<?> task : debounceTasks.values()) {
            task.cancel(false);
        }
        debounceTasks.clear();
        for (Future<?> task : fileTasks.values()) {
            task.cancel(true);
        }
        fileTasks.clear();
        scheduler.shutdownNow();
        fileExecutor.shutdownNow();
    }
}
