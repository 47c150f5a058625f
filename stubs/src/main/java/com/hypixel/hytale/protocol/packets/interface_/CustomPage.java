// Stand-in for the Hytale server, not the real API: the packet that shows or updates a custom page.
package com.hypixel.hytale.protocol.packets.interface_;

public record CustomPage(String key, boolean isInitial, boolean clear, CustomPageLifetime lifetime,
                         CustomUICommand[] commands, CustomUIEventBinding[] events) {
}
