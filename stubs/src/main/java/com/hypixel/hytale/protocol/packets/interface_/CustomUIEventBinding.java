// Stand-in for the Hytale server, not the real API: an element's event and the data it sends.
package com.hypixel.hytale.protocol.packets.interface_;

/** data is the JSON object sent when the event fires. */
public record CustomUIEventBinding(CustomUIEventBindingType type, String selector, String data,
                                   boolean locksInterface) {
}
