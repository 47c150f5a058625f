/*
 * Carries one UI event decoded by the codec: an action name, a value, a row sequence and a catalog
 * id, all kept as raw strings. The accessors convert on demand and turn unknown action names or
 * non-numeric sequences into null instead of throwing. Callers therefore have to treat null as
 * malformed or missing input.
 */
package com.solvavo.alecsconsole;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public final class ConsoleEventData {
    static final BuilderCodec<ConsoleEventData> CODEC =
        BuilderCodec.builder(ConsoleEventData.class, ConsoleEventData::new)
            .addField(new KeyedCodec<>("Action", Codec.STRING),
                (data, value) -> data.action = value,
                data -> data.action)
            .addField(new KeyedCodec<>("@Value", Codec.STRING),
                (data, value) -> data.value = value,
                data -> data.value)
            .addField(new KeyedCodec<>("RowSequence", Codec.STRING),
                (data, value) -> data.rowSequence = value,
                data -> data.rowSequence)
            .addField(new KeyedCodec<>("@CatalogId", Codec.STRING),
                (data, value) -> data.catalogId = value,
                data -> data.catalogId)
            .build();

    /**
     * Constant names must match incoming Action strings exactly, including case, because parse
     * relies on valueOf.
     */
    enum Action {
        SourceChanged, FileChanged, LevelChanged, LoggerChanged, SearchTextChanged,
        SearchSubmitted, PauseToggled, MultiSelectToggled, RowSelected, ClearSelection,
        PreviousPage, NextPage, RefreshFiles;

        /**
         * A null or unrecognised name, such as "nextPage" in the wrong case, yields null rather
         * than an exception.
         */
        static Action parse(String value) {
            if (value == null) {
                return null;
            }
            try {
                return Action.valueOf(value);
            } catch (IllegalArgumentException exception) {
                return null;
            }
        }
    }

    private String action;
    private String value;
    private String rowSequence;
    private String catalogId;

    /**
     * The constructor is private, so instances come only from the codec's factory.
     */
    private ConsoleEventData() {
    }

    Action action() {
        return Action.parse(action);
    }

    String value() {
        return value;
    }

    String catalogId() {
        return catalogId;
    }

    /**
     * A boxed Long is returned so that an absent or unparseable value such as "12x" yields null,
     * while "42" yields 42.
     */
    Long parsedRowSequence() {
        if (rowSequence == null) {
            return null;
        }
        try {
            return Long.parseLong(rowSequence);
        } catch (NumberFormatException exception) {
            return null;
        }
    }
}
