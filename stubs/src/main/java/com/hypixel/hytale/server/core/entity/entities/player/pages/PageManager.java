// Stand-in for the Hytale server, not the real API: a player's current custom page and their client.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.google.gson.JsonParser;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPage;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.solvavo.hytalestub.TextClient;

public final class PageManager {
    private final TextClient client;
    private volatile InteractiveCustomUIPage<?> customPage;

    public PageManager(TextClient client) {
        this.client = client;
    }

    /** Builds the page with fresh builders, makes it current and sends it to the client. */
    public void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, InteractiveCustomUIPage<?> page) {
        UICommandBuilder commands = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        page.build(ref, commands, events, store);
        customPage = page;
        client.show(new CustomPage(page.getClass().getName(), true, true, page.lifetime,
            commands.getCommands(), events.getEvents()));
    }

    public InteractiveCustomUIPage<?> getCustomPage() {
        return customPage;
    }

    public void updateCustomPage(CustomPage page) {
        client.show(page);
    }

    void closeCustomPage() {
        customPage = null;
        client.close();
    }

    /** The player dismissed the page: it stops being current, then hears of it. */
    public void dismiss(Ref<EntityStore> ref, Store<EntityStore> store) {
        InteractiveCustomUIPage<?> page = customPage;
        if (page == null) return;
        closeCustomPage();
        page.onDismiss(ref, store);
    }

    /** A client event, as the JSON object its binding sent, for the current page. */
    public void handleEvent(Ref<EntityStore> ref, Store<EntityStore> store, String data) {
        InteractiveCustomUIPage<?> page = customPage;
        if (page != null) page.handleEvent(ref, store, JsonParser.parseString(data).getAsJsonObject());
    }
}
