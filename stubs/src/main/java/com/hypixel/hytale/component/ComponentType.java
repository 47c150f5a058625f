// Stand-in for the Hytale server, not the real API: the key of one kind of component in a store.
package com.hypixel.hytale.component;

public final class ComponentType<ECS_TYPE, T> {
}
