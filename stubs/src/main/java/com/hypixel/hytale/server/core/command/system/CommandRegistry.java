// Stand-in for the Hytale server, not the real API: the registered commands, by name.
package com.hypixel.hytale.server.core.command.system;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CommandRegistry {
    private final Map<String, AbstractCommand> commands = new ConcurrentHashMap<>();

    public void registerCommand(AbstractCommand command) {
        commands.put(command.getName(), command);
    }

    /** Runs the named command; false when no command has that name. */
    public boolean execute(String name, CommandContext context) {
        AbstractCommand command = commands.get(name);
        if (command == null) return false;
        command.execute(context);
        return true;
    }
}
