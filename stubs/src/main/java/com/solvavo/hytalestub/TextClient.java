// Stand-in for the Hytale client, not the real one: prints each page command it is sent as one
// line, checks documents and element ids, keeps values and event bindings, and makes the data that
// a fired binding sends.
package com.solvavo.hytalestub;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.hypixel.hytale.protocol.packets.interface_.CustomPage;
import com.hypixel.hytale.protocol.packets.interface_.CustomUICommand;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBinding;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;

import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TextClient {
    /** An element declaration in a UI document, such as "Label #Status {". */
    private static final Pattern DECLARATION = Pattern.compile("\\b[A-Z]\\w*\\s+#(\\w+)\\s*\\{");
    /** One step of a selector, such as "#Rows[3]". */
    private static final Pattern STEP = Pattern.compile("#(\\w+)(?:\\[(\\d+)])?");
    private static final int KEPT_LINES = 5_000;

    private final PrintStream out;
    private final Function<String, String> documents;
    private final Set<String> pageIds = new HashSet<>();
    /** The ids of each document appended under a container selector, in order. */
    private final Map<String, List<Set<String>>> children = new HashMap<>();
    private final Map<String, String> values = new HashMap<>();
    private final Map<String, CustomUIEventBinding> bindings = new HashMap<>();
    private final ArrayDeque<String> lines = new ArrayDeque<>();
    private boolean open;

    /** documents gives the text of a UI document by its path, or null when none ships it. */
    public TextClient(PrintStream out, Function<String, String> documents) {
        this.out = out;
        this.documents = documents;
    }

    public synchronized void show(CustomPage page) {
        if (page.clear()) reset();
        open = true;
        for (CustomUICommand command : page.commands()) apply(command);
        for (CustomUIEventBinding binding : page.events()) {
            bindings.put(binding.type() + " " + binding.selector(), binding);
        }
    }

    public synchronized void close() {
        reset();
        open = false;
        print("[ui] page closed");
    }

    /** What the player typed into an element: its Value. */
    public synchronized void type(String selector, String value) {
        values.put(selector + ".Value", value);
    }

    /** The JSON that the binding of that type on the selector sends, or null when there is none. */
    public synchronized String fire(CustomUIEventBindingType type, String selector) {
        CustomUIEventBinding binding = bindings.get(type + " " + selector);
        if (binding == null) return null;
        JsonObject data = JsonParser.parseString(binding.data()).getAsJsonObject();
        for (String key : new ArrayList<>(data.keySet())) {
            if (!key.startsWith("@")) continue;
            String value = values.get(data.get(key).getAsString());
            data.add(key, value == null ? JsonNull.INSTANCE : new JsonPrimitive(value));
        }
        return data.toString();
    }

    public synchronized boolean isOpen() {
        return open;
    }

    /** The last value the page set or the player typed, such as value("#Status.Text"). */
    public synchronized String value(String selector) {
        return values.get(selector);
    }

    /** The lines printed so far, oldest first (the last few thousand). */
    public synchronized List<String> lines() {
        return List.copyOf(lines);
    }

    private void reset() {
        pageIds.clear();
        children.clear();
        values.clear();
        bindings.clear();
    }

    private void apply(CustomUICommand command) {
        String selector = command.selector();
        switch (command.type()) {
            case Append -> {
                print("[ui] append " + (selector == null ? "" : selector + " ") + command.document());
                String document = documents.apply(command.document());
                if (document == null) {
                    print("[ui] ERROR missing document " + command.document());
                    return;
                }
                Set<String> ids = new HashSet<>();
                Matcher declaration = DECLARATION.matcher(document);
                while (declaration.find()) ids.add(declaration.group(1));
                if (selector == null) pageIds.addAll(ids);
                else if (declared(selector)) children.computeIfAbsent(selector, key -> new ArrayList<>()).add(ids);
            }
            case Set -> {
                JsonElement value = JsonParser.parseString(command.data());
                String text = value.isJsonPrimitive() ? value.getAsString() : value.toString();
                print("[ui] set " + selector + " = " + text);
                if (declared(selector)) values.put(selector, text);
            }
            case Clear -> {
                print("[ui] clear " + selector);
                children.remove(selector);
                values.keySet().removeIf(key -> key.startsWith(selector + "["));
                bindings.values().removeIf(binding -> binding.selector().startsWith(selector + "["));
            }
        }
    }

    /** Whether each element id on the selector's path is declared where it is looked up; prints why not. */
    private boolean declared(String selector) {
        Set<String> scope = pageIds;
        Matcher step = STEP.matcher(selector);
        while (step.find()) {
            if (!scope.contains(step.group(1))) {
                print("[ui] ERROR no element #" + step.group(1) + " for " + selector);
                return false;
            }
            if (step.group(2) == null) continue;
            List<Set<String>> appended = children.getOrDefault(selector.substring(0, step.end(1)), List.of());
            int index = Integer.parseInt(step.group(2));
            if (index >= appended.size()) {
                print("[ui] ERROR no element " + step.group() + " for " + selector);
                return false;
            }
            scope = appended.get(index);
        }
        return true;
    }

    private void print(String line) {
        out.println(line);
        lines.addLast(line);
        if (lines.size() > KEPT_LINES) lines.removeFirst();
    }
}
