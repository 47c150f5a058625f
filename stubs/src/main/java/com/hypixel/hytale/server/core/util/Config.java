// Stand-in for the Hytale server, not the real API: a plug-in's config.json, read and written with
// its codec.
package com.hypixel.hytale.server.core.util;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

public final class Config<T> {
    private final Path file;
    private final BuilderCodec<T> codec;
    private T value;

    public Config(Path file, BuilderCodec<T> codec) {
        this.file = file;
        this.codec = codec;
    }

    /** Reads the file on the first call (defaults when there is none), then returns that instance. */
    public synchronized T get() {
        if (value == null) {
            try {
                value = codec.decode(Files.exists(file)
                    ? JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
                    : new JsonObject());
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return value;
    }

    public synchronized CompletableFuture<Void> save() {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(codec.encode(get())),
                StandardCharsets.UTF_8);
            return CompletableFuture.completedFuture(null);
        } catch (IOException exception) {
            return CompletableFuture.failedFuture(exception);
        }
    }
}
