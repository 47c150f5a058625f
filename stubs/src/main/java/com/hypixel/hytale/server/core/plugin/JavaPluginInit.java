// Stand-in for the Hytale server, not the real API: what the server hands a plug-in it loads.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.command.system.CommandRegistry;

import java.nio.file.Path;

public final class JavaPluginInit {
    private final String name;
    private final Path dataFolder;
    private final CommandRegistry commandRegistry;

    public JavaPluginInit(String name, Path dataFolder, CommandRegistry commandRegistry) {
        this.name = name;
        this.dataFolder = dataFolder;
        this.commandRegistry = commandRegistry;
    }

    public String getName() {
        return name;
    }

    public Path getDataFolder() {
        return dataFolder;
    }

    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }
}
