/*
 * Holds the console's tunable limits and an optional client log directory, and persists them
 * through a builder codec that maps each field to a keyed entry. Fields start at the defaults
 * declared below, and the codec's setters overwrite them with stored values. validate is meant to
 * run after loading. It pulls every number into its supported range and turns a blank directory
 * into null.
 */
package com.solvavo.alecsconsole;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.Objects;

/** Persisted operator-tunable settings for Alec's Console. */
public final class AlecsConsoleConfig {
    /**
     * Each append pairs a stored key with a setter and a getter, and add closes that entry. The
     * key strings are the persisted names, so renaming one would stop saved values from reaching
     * that field.
     */
    public static final BuilderCodec<AlecsConsoleConfig> CODEC =
        BuilderCodec.builder(AlecsConsoleConfig.class, AlecsConsoleConfig::new)
            .append(new KeyedCodec<>("LiveCapacity", Codec.INTEGER),
                (config, value) -> config.liveCapacity = value,
                config -> config.liveCapacity)
            .add()
            .append(new KeyedCodec<>("PageSize", Codec.INTEGER),
                (config, value) -> config.pageSize = value,
                config -> config.pageSize)
            .add()
            .append(new KeyedCodec<>("SearchDebounceMs", Codec.INTEGER),
                (config, value) -> config.searchDebounceMs = value,
                config -> config.searchDebounceMs)
            .add()
            .append(new KeyedCodec<>("DiskResultLimit", Codec.INTEGER),
                (config, value) -> config.diskResultLimit = value,
                config -> config.diskResultLimit)
            .add()
            .append(new KeyedCodec<>("ClientLogDirectory", Codec.STRING),
                (config, value) -> config.clientLogDirectory = value,
                config -> config.clientLogDirectory)
            .add()
            .build();

    /**
     * Every default already lies inside the range validate enforces, so validate leaves a fresh
     * instance unchanged and returns false.
     */
    private int liveCapacity = 5_000;
    private int pageSize = 200;
    private int searchDebounceMs = 300;
    private int diskResultLimit = 2_000;
    /**
     * Null means no client log directory is set, and validate also maps blank text to null.
     */
    private String clientLogDirectory;

    public int getLiveCapacity() {
        return liveCapacity;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getSearchDebounceMs() {
        return searchDebounceMs;
    }

    public int getDiskResultLimit() {
        return diskResultLimit;
    }

    public String getClientLogDirectory() {
        return clientLogDirectory;
    }

    /** Clamps values to supported limits; returns true if any setting was changed. */
    public boolean validate() {
        // The original values are captured first so the return value can report any change. For
        // example, a stored PageSize of 1000 becomes 500 and the method returns true.
        int originalLiveCapacity = liveCapacity;
        int originalPageSize = pageSize;
        int originalSearchDebounceMs = searchDebounceMs;
        int originalDiskResultLimit = diskResultLimit;
        String originalClientLogDirectory = clientLogDirectory;
        liveCapacity = clamp(liveCapacity, 100, 50_000);
        pageSize = clamp(pageSize, 25, 500);
        searchDebounceMs = clamp(searchDebounceMs, 100, 2_000);
        diskResultLimit = clamp(diskResultLimit, 100, 20_000);
        clientLogDirectory = blankToNull(clientLogDirectory);
        // Objects.equals is used for the directory because either side may be null.
        return originalLiveCapacity != liveCapacity
            || originalPageSize != pageSize
            || originalSearchDebounceMs != searchDebounceMs
            || originalDiskResultLimit != diskResultLimit
            || !Objects.equals(originalClientLogDirectory, clientLogDirectory);
    }

    /**
     * Bounds value to the range from minimum to maximum, so clamp(10, 25, 500) gives 25 and
     * clamp(900, 25, 500) gives 500.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Whitespace-only text such as three spaces counts as blank and becomes null.
     */
    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value;
    }
}
