// Stand-in for the Hytale server, not the real API: collects the changes of one page update.
package com.hypixel.hytale.server.core.ui.builder;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.hypixel.hytale.protocol.packets.interface_.CustomUICommand;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;

import java.util.ArrayList;
import java.util.List;

public final class UICommandBuilder {
    public static final CustomUICommand[] EMPTY_COMMAND_ARRAY = new CustomUICommand[0];
    private static final Gson GSON = new Gson();
    private final List<CustomUICommand> commands = new ArrayList<>();

    /** Appends a document (a path under Common/UI/Custom/) to the page root. */
    public UICommandBuilder append(String document) {
        return append(null, document);
    }

    public UICommandBuilder append(String selector, String document) {
        commands.add(new CustomUICommand(CustomUICommand.Type.Append, selector, document, null));
        return this;
    }

    public UICommandBuilder set(String selector, String value) {
        return setJson(selector, GSON.toJson(value));
    }

    public UICommandBuilder set(String selector, boolean value) {
        return setJson(selector, Boolean.toString(value));
    }

    public UICommandBuilder set(String selector, List<DropdownEntryInfo> entries) {
        JsonArray array = new JsonArray();
        for (DropdownEntryInfo entry : entries) {
            JsonObject object = new JsonObject();
            object.addProperty("Label", entry.label().text());
            object.addProperty("Value", entry.value());
            array.add(object);
        }
        return setJson(selector, array.toString());
    }

    /** Removes what was appended under the selector. */
    public UICommandBuilder clear(String selector) {
        commands.add(new CustomUICommand(CustomUICommand.Type.Clear, selector, null, null));
        return this;
    }

    public CustomUICommand[] getCommands() {
        return commands.toArray(EMPTY_COMMAND_ARRAY);
    }

    private UICommandBuilder setJson(String selector, String json) {
        commands.add(new CustomUICommand(CustomUICommand.Type.Set, selector, null, json));
        return this;
    }
}
