/*
 * Registers a player-only command named console whose only action is to pass the calling player's
 * reference to the shared ConsolePageManager, which opens the console page for that player.
 */
package com.solvavo.alecsconsole;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/** /console: opens the console page for the player who typed it. */
public final class OpenConsoleCommand extends AbstractPlayerCommand {
    private final ConsolePageManager manager;

    public OpenConsoleCommand(ConsolePageManager manager) {
        super("console", "Opens Alec's Console");
        this.manager = manager;
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // The store, entity ref and world arguments go unused; opening the page is left wholly to
        // the manager, keyed by the player reference.
        manager.openFor(playerRef);
    }
}
