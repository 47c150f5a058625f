// Stand-in for the Hytale server, not the real API: collects the event bindings of one page update.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBinding;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps bindings in call order, storing each data's JSON; getEvents returns them in an array.
 */
public final class UIEventBuilder {
    public static final CustomUIEventBinding[] EMPTY_EVENT_BINDING_ARRAY = new CustomUIEventBinding[0];
    private final List<CustomUIEventBinding> events = new ArrayList<>();

    public UIEventBuilder addEventBinding(CustomUIEventBindingType type, String selector, EventData data,
                                          boolean locksInterface) {
        events.add(new CustomUIEventBinding(type, selector, data.toJson(), locksInterface));
        return this;
    }

    public CustomUIEventBinding[] getEvents() {
        return events.toArray(EMPTY_EVENT_BINDING_ARRAY);
    }
}
