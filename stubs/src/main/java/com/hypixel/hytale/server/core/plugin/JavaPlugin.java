// Stand-in for the Hytale server, not the real API: the base class of a plug-in's main class.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.util.Config;

public abstract class JavaPlugin {
    private final JavaPluginInit init;
    private final HytaleLogger logger;

    public JavaPlugin(JavaPluginInit init) {
        this.init = init;
        this.logger = HytaleLogger.get(init.getName());
    }

    /** Called by the server after loading. */
    protected void setup() {
    }

    /** Called by the server when it stops. */
    protected void shutdown() {
    }

    protected <T> Config<T> withConfig(BuilderCodec<T> codec) {
        return new Config<>(init.getDataFolder().resolve("config.json"), codec);
    }

    public HytaleLogger getLogger() {
        return logger;
    }

    public CommandRegistry getCommandRegistry() {
        return init.getCommandRegistry();
    }
}
