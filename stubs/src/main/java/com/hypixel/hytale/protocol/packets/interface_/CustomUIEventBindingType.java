// Stand-in for the Hytale server, not the real API: the client events a page can bind.
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomUIEventBindingType {
    Activating, ValueChanged, Validating
}
