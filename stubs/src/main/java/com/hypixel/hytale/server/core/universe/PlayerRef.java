// Stand-in for the Hytale server, not the real API: a connected player and their entity, if any.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class PlayerRef {
    private final Ref<EntityStore> reference;

    public PlayerRef(Ref<EntityStore> reference) {
        this.reference = reference;
    }

    /** The player's entity, or null when they are in no world. */
    public Ref<EntityStore> getReference() {
        return reference;
    }
}
