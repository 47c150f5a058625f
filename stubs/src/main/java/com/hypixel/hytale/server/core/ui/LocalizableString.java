// Stand-in for the Hytale server, not the real API: text shown to a player.
package com.hypixel.hytale.server.core.ui;

public record LocalizableString(String text) {
    public static LocalizableString fromString(String text) {
        return new LocalizableString(text);
    }
}
