// Stand-in for the Hytale server, not the real API: a reference to one entity of a store.
package com.hypixel.hytale.component;

public final class Ref<ECS_TYPE> {
    private final Store<ECS_TYPE> store;

    Ref(Store<ECS_TYPE> store) {
        this.store = store;
    }

    public Store<ECS_TYPE> getStore() {
        return store;
    }

    /** False once the entity has left its store. */
    public boolean isValid() {
        return store.contains(this);
    }
}
