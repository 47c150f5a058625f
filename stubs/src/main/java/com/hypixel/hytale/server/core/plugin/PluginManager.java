// Stand-in for the Hytale server, not the real API: loads plug-ins by their manifest.json, runs
// their setup() and shutdown(), and finds the UI documents they ship.
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Stream;

public final class PluginManager {
    private static final HytaleLogger LOGGER = HytaleLogger.get("PluginManager");
    private final Path modsFolder;
    private final CommandRegistry commandRegistry;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<ClassLoader> loaders = new ArrayList<>();

    public PluginManager(Path modsFolder, CommandRegistry commandRegistry) {
        this.modsFolder = modsFolder;
        this.commandRegistry = commandRegistry;
    }

    /** Loads and sets up every jar in the mods folder. */
    public void loadMods() throws IOException {
        if (!Files.isDirectory(modsFolder)) return;
        List<Path> jars;
        try (Stream<Path> files = Files.list(modsFolder)) {
            jars = files.filter(path -> path.toString().endsWith(".jar")).sorted().toList();
        }
        for (Path jar : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()},
                PluginManager.class.getClassLoader());
            load(loader, loader.findResource("manifest.json"));
        }
    }

    /** Loads the plug-in whose manifest.json the loader finds, as tests have it on their class path. */
    public void load(ClassLoader loader) {
        load(loader, loader.getResource("manifest.json"));
    }

    private void load(ClassLoader loader, URL manifestUrl) {
        try {
            if (manifestUrl == null) throw new IOException("no manifest.json");
            JsonObject manifest;
            try (Reader reader = new InputStreamReader(manifestUrl.openStream(), StandardCharsets.UTF_8)) {
                manifest = JsonParser.parseReader(reader).getAsJsonObject();
            }
            String name = manifest.get("Name").getAsString();
            Path dataFolder = modsFolder.resolve(manifest.get("Group").getAsString() + "_" + name);
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(manifest.get("Main").getAsString())
                .getConstructor(JavaPluginInit.class)
                .newInstance(new JavaPluginInit(name, dataFolder, commandRegistry));
            loaders.add(loader);
            plugins.add(plugin);
            plugin.setup();
        } catch (Exception exception) {
            LOGGER.at(Level.SEVERE).withCause(exception).log("Could not load plug-in from " + manifestUrl);
        }
    }

    public void shutdownAll() {
        for (JavaPlugin plugin : plugins) {
            try {
                plugin.shutdown();
            } catch (RuntimeException exception) {
                LOGGER.at(Level.SEVERE).withCause(exception).log("Plug-in shutdown failed");
            }
        }
        plugins.clear();
    }

    /** The text of Common/UI/Custom/<path> from the first plug-in that ships it, or null. */
    public String document(String path) {
        for (ClassLoader loader : loaders) {
            try (InputStream in = loader.getResourceAsStream("Common/UI/Custom/" + path)) {
                if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException ignored) {
                // An unreadable document counts as missing.
            }
        }
        return null;
    }
}
