/*
 * Wires the console into the server. setup loads and clamps the settings, writes them back, and
 * builds a live log store shared by the capture subscriber and the page manager. It then
 * subscribes the capture to the logger backend, registers the console command and starts the
 * manager's periodic flush. shutdown reverses this: it unsubscribes the capture first and then
 * closes the manager.
 */
package com.solvavo.alecsconsole;

import com.hypixel.hytale.logger.backend.HytaleLoggerBackend;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.util.Config;

import java.util.logging.Level;

import javax.annotation.Nonnull;

public final class AlecsConsolePlugin extends JavaPlugin {
    private final Config<AlecsConsoleConfig> config = withConfig(AlecsConsoleConfig.CODEC);
    private LogCaptureSubscriber subscriber;
    private ConsolePageManager pageManager;

    public AlecsConsolePlugin(@Nonnull JavaPluginInit init) {
        super(init);
    }

    @Override
    protected void setup() {
        AlecsConsoleConfig settings = config.get();
        // When nothing was loaded, defaults are used.
        if (settings == null) {
            settings = new AlecsConsoleConfig();
        }
        if (settings.validate()) {
            getLogger().at(Level.WARNING).log(
                "Some Alec's Console settings were outside supported limits and were clamped.");
        }
        try {
            // Saving writes any clamped values back, and join blocks setup until the write
            // finishes. A runtime failure is only logged, because the validated settings are
            // already in memory.
            config.save().join();
        } catch (RuntimeException exception) {
            getLogger().at(Level.WARNING).withCause(exception).log(
                "Could not save Alec's Console config; using the in-memory settings.");
        }

        LiveLogStore liveStore = new LiveLogStore(settings.getLiveCapacity());
        LogCaptureSubscriber capture = new LogCaptureSubscriber(liveStore);
        ConsolePageManager manager = new ConsolePageManager(
            liveStore, settings, new LogFileCatalog(settings.getClientLogDirectory()));
        // Both fields are assigned before the capture is subscribed, so shutdown can always find
        // what setup has hooked up.
        subscriber = capture;
        pageManager = manager;
        HytaleLoggerBackend.subscribe(capture);
        getCommandRegistry().registerCommand(new OpenConsoleCommand(manager));
        manager.start();
        getLogger().atInfo().log("Alec's Console is ready. Use /console.");
    }

    @Override
    protected void shutdown() {
        // Each field is read and then nulled before its resource is released, so a second shutdown
        // finds nothing to release.
        LogCaptureSubscriber capture = subscriber;
        subscriber = null;
        if (capture != null) {
            HytaleLoggerBackend.unsubscribe(capture);
        }
        ConsolePageManager manager = pageManager;
        pageManager = null;
        if (manager != null) {
            manager.close();
        }
    }
}
