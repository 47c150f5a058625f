// Stand-in for the Hytale server, not the real API: a named command.
package com.hypixel.hytale.server.core.command.system;

public abstract class AbstractCommand {
    private final String name;

    protected AbstractCommand(String name, String description) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    protected abstract void execute(CommandContext context);
}
