// Stand-in for the Hytale server, not the real one: opens the server log, loads the plug-ins in
// ./mods, lets one player join world "default" and reads console lines (see README.md).
package com.solvavo.hytalestub;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.logger.backend.HytaleLoggerBackend;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.logging.Level;

/**
 * Wires a command registry, plug-in manager, world and TextClient; main loads the mods, joins a
 * player, then feeds each standard-input line to command, waiting for the world thread to go idle
 * and pausing between lines. Slash lines run registered commands with the player's context; click,
 * enter and set fire the client's Activating, Validating or ValueChanged binding, and set first
 * stores the typed value. Page events and the close line run on the world thread through the
 * player's PageManager, so join must precede them. close acts once: plug-ins, then world, then
 * log.
 */
public final class StubServer implements AutoCloseable {
    /** Lines read from standard input are taken this far apart, as if typed, so timers run between. */
    private static final long TYPING_PACE_MS = 400;

    private final PrintStream out;
    private final CommandRegistry commands = new CommandRegistry();
    private final PluginManager plugins;
    private final World world = new World("default");
    private final TextClient client;
    private PlayerRef player;
    private boolean stopped;

    /** Starts in the folder: its logs/ gets the server log, its mods/ holds the plug-ins. */
    public StubServer(Path folder, PrintStream out) throws IOException {
        this.out = out;
        HytaleLoggerBackend.openLogFile(folder);
        plugins = new PluginManager(folder.resolve("mods"), commands);
        client = new TextClient(out, plugins::document);
    }

    public static void main(String[] args) throws Exception {
        try (StubServer server = new StubServer(Path.of(""), System.out)) {
            server.plugins().loadMods();
            server.join("Operator");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null && server.command(line)) {
                server.world.awaitIdle();
                Thread.sleep(TYPING_PACE_MS);
            }
        }
    }

    public PluginManager plugins() {
        return plugins;
    }

    public TextClient client() {
        return client;
    }

    public World world() {
        return world;
    }

    /** The page manager of the player who joined. */
    public PageManager pageManager() {
        return playerStore().getComponent(player.getReference(), Player.getComponentType()).getPageManager();
    }

    public void join(String name) {
        Store<EntityStore> store = world.getEntityStore();
        Ref<EntityStore> ref = store.addEntity();
        store.putComponent(ref, Player.getComponentType(), new Player(new PageManager(client)));
        player = new PlayerRef(ref);
        out.println("[server] " + name + " joined world default");
    }

    /** Runs one console line; false for stop. */
    public boolean command(String line) {
        String[] words = line.strip().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        if (words[0].startsWith("/")) {
            if (!commands.execute(words[0].substring(1), new CommandContext(player))) {
                out.println("[server] Unknown command: " + words[0]);
            }
            return true;
        }
        switch (words[0]) {
            case "" -> { }
            case "click" -> fire(CustomUIEventBindingType.Activating, rest);
            case "enter" -> fire(CustomUIEventBindingType.Validating, rest);
            case "set" -> {
                String[] target = rest.split("\\s+", 2);
                client.type(target[0], target.length > 1 ? target[1] : "");
                fire(CustomUIEventBindingType.ValueChanged, target[0]);
            }
            case "close" -> world.execute(() -> pageManager().dismiss(player.getReference(), playerStore()));
            case "log" -> log(rest.split("\\s+", 3));
            case "stop" -> {
                return false;
            }
            default -> out.println("[server] Unknown console line: " + line);
        }
        return true;
    }

    /** Shuts every plug-in down, lets the world finish its queue, and closes the server log. */
    @Override
    public void close() throws IOException, InterruptedException {
        if (stopped) return;
        stopped = true;
        plugins.shutdownAll();
        world.stop();
        HytaleLoggerBackend.closeLogFile();
        out.println("[server] stopped");
    }

    private void fire(CustomUIEventBindingType type, String selector) {
        String data = client.fire(type, selector);
        if (data == null) {
            out.println("[server] No " + type + " event on " + selector);
            return;
        }
        world.execute(() -> pageManager().handleEvent(player.getReference(), playerStore(), data));
    }

    private void log(String[] words) {
        Level level;
        try {
            level = words.length < 2 ? null : Level.parse(words[0]);
        } catch (IllegalArgumentException exception) {
            level = null;
        }
        if (level == null) {
            out.println("[server] Usage: log <LEVEL> <logger> <message>");
            return;
        }
        HytaleLogger.get(words[1]).at(level).log(words.length > 2 ? words[2] : "");
    }

    private Store<EntityStore> playerStore() {
        return player.getReference().getStore();
    }
}
