// Stand-in for the Hytale server, not the real API: a codec for a JSON object whose keys fill the
// fields of a new instance.
package com.hypixel.hytale.codec.builder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class BuilderCodec<T> implements Codec<T> {
    private final Supplier<T> supplier;
    private final List<Field<T, ?>> fields;

    private BuilderCodec(Supplier<T> supplier, List<Field<T, ?>> fields) {
        this.supplier = supplier;
        this.fields = List.copyOf(fields);
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> supplier) {
        return new Builder<>(supplier);
    }

    /** A new instance from the supplier, with the setter of each key present and not null called. */
    @Override
    public T decode(JsonElement json) {
        T instance = supplier.get();
        JsonObject object = json.getAsJsonObject();
        for (Field<T, ?> field : fields) {
            field.decodeInto(instance, object.get(field.codec.getKey()));
        }
        return instance;
    }

    @Override
    public JsonElement encode(T value) {
        JsonObject object = new JsonObject();
        for (Field<T, ?> field : fields) {
            JsonElement element = field.encodeFrom(value);
            if (element != null) object.add(field.codec.getKey(), element);
        }
        return object;
    }

    private record Field<T, F>(KeyedCodec<F> codec, BiConsumer<T, F> setter, Function<T, F> getter) {
        void decodeInto(T instance, JsonElement element) {
            if (element != null && !element.isJsonNull()) setter.accept(instance, codec.getCodec().decode(element));
        }

        JsonElement encodeFrom(T instance) {
            F value = getter.apply(instance);
            return value == null ? null : codec.getCodec().encode(value);
        }
    }

    public static final class Builder<T> {
        private final Supplier<T> supplier;
        private final List<Field<T, ?>> fields = new ArrayList<>();

        private Builder(Supplier<T> supplier) {
            this.supplier = supplier;
        }

        public <F> FieldBuilder<T> append(KeyedCodec<F> codec, BiConsumer<T, F> setter, Function<T, F> getter) {
            return new FieldBuilder<>(addField(codec, setter, getter));
        }

        public <F> Builder<T> addField(KeyedCodec<F> codec, BiConsumer<T, F> setter, Function<T, F> getter) {
            fields.add(new Field<>(codec, setter, getter));
            return this;
        }

        public BuilderCodec<T> build() {
            return new BuilderCodec<>(supplier, fields);
        }
    }

    /** What append returns: add() goes back to the builder. */
    public static final class FieldBuilder<T> {
        private final Builder<T> builder;

        private FieldBuilder(Builder<T> builder) {
            this.builder = builder;
        }

        public Builder<T> add() {
            return builder;
        }
    }
}
