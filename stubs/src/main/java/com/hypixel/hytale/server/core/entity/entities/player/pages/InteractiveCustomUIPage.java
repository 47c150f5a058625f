// Stand-in for the Hytale server, not the real API: a custom page whose client events arrive as T.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPage;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public abstract class InteractiveCustomUIPage<T> {
    protected final PlayerRef playerRef;
    protected final CustomPageLifetime lifetime;
    private final BuilderCodec<T> eventDataCodec;

    public InteractiveCustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime, BuilderCodec<T> eventDataCodec) {
        this.playerRef = playerRef;
        this.lifetime = lifetime;
        this.eventDataCodec = eventDataCodec;
    }

    public abstract void build(Ref<EntityStore> ref, UICommandBuilder commands, UIEventBuilder events,
                               Store<EntityStore> store);

    /** The player closed the page. */
    public void onDismiss(Ref<EntityStore> ref, Store<EntityStore> store) {
    }

    public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, T data) {
    }

    void handleEvent(Ref<EntityStore> ref, Store<EntityStore> store, JsonObject data) {
        handleDataEvent(ref, store, eventDataCodec.decode(data));
    }

    protected void sendUpdate(UICommandBuilder commands, UIEventBuilder events, boolean clear) {
        PageManager pageManager = pageManager();
        if (pageManager == null) return;
        pageManager.updateCustomPage(new CustomPage(getClass().getName(), false, clear, lifetime,
            commands == null ? UICommandBuilder.EMPTY_COMMAND_ARRAY : commands.getCommands(),
            events == null ? UIEventBuilder.EMPTY_EVENT_BINDING_ARRAY : events.getEvents()));
    }

    /** Closes this page if it is the player's current one. */
    public void close() {
        PageManager pageManager = pageManager();
        if (pageManager != null && pageManager.getCustomPage() == this) pageManager.closeCustomPage();
    }

    private PageManager pageManager() {
        Ref<EntityStore> ref = playerRef.getReference();
        Player player = ref == null ? null : ref.getStore().getComponent(ref, Player.getComponentType());
        return player == null ? null : player.getPageManager();
    }
}
