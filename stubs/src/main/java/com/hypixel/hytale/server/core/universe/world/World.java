// Stand-in for the Hytale server, not the real API: a world with its entity store and its one thread.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public final class World {
    private final HytaleLogger logger;
    private final Store<EntityStore> entityStore = new Store<>(new EntityStore(this));
    // Tasks handed in after stop() are dropped, as the world no longer ticks.
    private final ThreadPoolExecutor thread;

    public World(String name) {
        logger = HytaleLogger.get("World|" + name);
        thread = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
            runnable -> new Thread(runnable, "WorldThread - " + name), new ThreadPoolExecutor.DiscardPolicy());
    }

    public Store<EntityStore> getEntityStore() {
        return entityStore;
    }

    /** Runs the task on the world's thread, after those handed in before it. */
    public void execute(Runnable task) {
        thread.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException exception) {
                logger.at(Level.SEVERE).withCause(exception).log("World task failed");
            }
        });
    }

    /** Waits until the world thread has nothing queued, including tasks that tasks handed in. */
    public void awaitIdle() throws InterruptedException {
        boolean[] idle = new boolean[1];
        do {
            CountDownLatch ran = new CountDownLatch(1);
            execute(() -> {
                idle[0] = thread.getQueue().isEmpty();
                ran.countDown();
            });
            ran.await();
        } while (!idle[0]);
    }

    /** Runs what is queued, then stops the thread. */
    public void stop() throws InterruptedException {
        thread.shutdown();
        thread.awaitTermination(10, TimeUnit.SECONDS);
    }
}
