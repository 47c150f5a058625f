// Stand-in for the Hytale server, not the real API: one choice of a dropdown.
package com.hypixel.hytale.server.core.ui;

public record DropdownEntryInfo(LocalizableString label, String value) {
}
