// Stand-in for the Hytale server, not the real API: who ran a command.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.universe.PlayerRef;

public final class CommandContext {
    private final PlayerRef sender;

    public CommandContext(PlayerRef sender) {
        this.sender = sender;
    }

    public PlayerRef getSender() {
        return sender;
    }
}
