// Stand-in for Minecraft 1.21.1's net.minecraft.core.MappedRegistry (not the game): a registry kept in two maps; with a
// default key (as the game's defaulted registries), unknown ids give the default value and unknown values that key.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    public MappedRegistry(String defaultKey) {
        this.defaultKey = defaultKey == null ? null : ResourceLocation.parse(defaultKey);
    }

    @Override
    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        if (byId.containsKey(id) || byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate key '" + id + "' to registry");
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    @Override public ResourceLocation getDefaultKey() { return defaultKey; }
    @Override public ResourceLocation getKey(T value) { return byValue.getOrDefault(value, defaultKey); }
    @Override public T get(ResourceLocation id) { return byId.getOrDefault(id, defaultKey == null ? null : byId.get(defaultKey)); }
    @Override public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byId.keySet()); }
    @Override public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }
    @Override public Iterator<T> iterator() { return Collections.unmodifiableCollection(byId.values()).iterator(); }
}
