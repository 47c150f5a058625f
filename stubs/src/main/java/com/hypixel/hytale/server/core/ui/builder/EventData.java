// Stand-in for the Hytale server, not the real API: the keys an event binding sends. A key that
// starts with '@' carries the client's current value of the selector named in its value.
package com.hypixel.hytale.server.core.ui.builder;

import com.google.gson.JsonObject;

public final class EventData {
    private final JsonObject data = new JsonObject();

    public static EventData of(String key, String value) {
        return new EventData().append(key, value);
    }

    public EventData append(String key, String value) {
        data.addProperty(key, value);
        return this;
    }

    String toJson() {
        return data.toString();
    }
}
