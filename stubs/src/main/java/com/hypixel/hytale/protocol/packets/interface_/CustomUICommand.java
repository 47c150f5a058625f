// Stand-in for the Hytale server, not the real API: one change to the client's page.
package com.hypixel.hytale.protocol.packets.interface_;

/** selector is null for a document appended to the page root; data is the JSON of a set value. */
public record CustomUICommand(Type type, String selector, String document, String data) {
    public enum Type {
        Append, Set, Clear
    }
}
