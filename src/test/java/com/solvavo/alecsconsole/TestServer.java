package com.solvavo.alecsconsole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.solvavo.hytalestub.StubServer;
import com.solvavo.hytalestub.TextClient;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * The stand-in server in the tests' working folder (target/test-server, where the plug-in reads
 * logs/), with the plug-in loaded by the manifest.json on the class path and one player joined.
 */
final class TestServer implements AutoCloseable {
    static final Path CONFIG = Path.of("mods", "Solvavo_AlecsConsole", "config.json");
    static final Path CLIENT_LOGS = Path.of("client-logs");
    private final StubServer server;

    /** config is written as config.json before the plug-in starts, unless null. */
    TestServer(String config) throws Exception {
        for (String folder : new String[] {"logs", "mods", CLIENT_LOGS.toString()}) deleteTree(Path.of(folder));
        if (config != null) {
            Files.createDirectories(CONFIG.getParent());
            Files.writeString(CONFIG, config);
        }
        server = new StubServer(Path.of(""), System.out);
        server.plugins().load(getClass().getClassLoader());
        server.join("Tester");
    }

    /** Runs console lines, each after the world has handled the one before. */
    void run(String... lines) throws InterruptedException {
        for (String line : lines) {
            server.command(line);
            server.world().awaitIdle();
        }
    }

    TextClient client() {
        return server.client();
    }

    String value(String selector) {
        return server.client().value(selector);
    }

    InteractiveCustomUIPage<?> page() {
        return server.pageManager().getCustomPage();
    }

    /** Waits for the plug-in's timers and workers to make the client show the value. */
    void await(String selector, String expected) throws InterruptedException {
        waitFor(() -> Objects.equals(expected, value(selector)));
        assertEquals(expected, value(selector));
    }

    static void awaitTrue(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition);
        assertTrue(condition.getAsBoolean(), "timed out");
    }

    /** Waits up to ten seconds; the caller asserts, so a failure shows what was there instead. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < deadline) Thread.sleep(20);
    }

    static Path serverLog() throws IOException {
        try (Stream<Path> files = Files.list(Path.of("logs"))) {
            return files.filter(path -> path.toString().endsWith("_server.log")).max(Comparator.naturalOrder()).orElseThrow();
        }
    }

    @Override
    public void close() throws Exception {
        server.close();
    }

    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
        }
    }
}
