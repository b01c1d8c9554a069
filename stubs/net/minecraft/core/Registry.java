// Stand-in for Minecraft 1.21.1's net.minecraft.core.Registry (not the game): values by ResourceLocation, in registration order.
package net.minecraft.core;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceLocation getKey(T value);

    T get(ResourceLocation id);

    Set<ResourceLocation> keySet();

    boolean containsKey(ResourceLocation id);

    // Stand-in: adds a value under an id (ids and values are unique).
    <V extends T> V register(ResourceLocation id, V value);

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        return registry.register(id, value);
    }
}
