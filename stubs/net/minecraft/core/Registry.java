// Stand-in for Minecraft's Registry: ids to values both ways; unknown ids give the default value, if any.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Registry<T> implements HolderLookup<T>, Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final T defaultValue;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key, T defaultValue) { this.key = key; this.defaultValue = defaultValue; }

    /**
     * A repeated id replaces the earlier value here, unlike Minecraft's registries, which reject
     * duplicate keys.
     */
    public <V extends T> V register(Identifier id, V value) {
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }
    public T getValue(Identifier id) { return byId.getOrDefault(id, defaultValue); }
    /**
     * An unregistered value gives null, while Minecraft's defaulted registries give the default's
     * id.
     */
    public Identifier getKey(T value) { return byValue.get(value); }
    @Override public Optional<T> getOptional(Identifier id) { return Optional.ofNullable(byId.get(id)); }
    public Set<Identifier> keySet() { return Collections.unmodifiableSet(byId.keySet()); }
    @Override public Iterator<T> iterator() { return Collections.unmodifiableCollection(byId.values()).iterator(); }

    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Set<Map.Entry<ResourceKey<T>, T>> out = new LinkedHashSet<>();
        for (Map.Entry<Identifier, T> e : byId.entrySet()) out.add(Map.entry(new ResourceKey<>(key.identifier(), e.getKey()), e.getValue()));
        return out;
    }
}
