// Stand-in for Minecraft 1.12.2's RegistryNamespaced (SRG names): objects by name and names by object.
package net.minecraft.util.registry;

import java.util.HashMap;
import java.util.Map;

public class RegistryNamespaced<K, V> {
    private final Map<K, V> byName = new HashMap<>();
    private final Map<V, K> names = new HashMap<>();

    /**
     * Ignores the id, which the game keeps for lookups by number.
     */
    public void func_177775_a(int id, K key, V value) { byName.put(key, value); names.put(value, key); }
    public V func_82594_a(K name) { return byName.get(name); }
    public K func_177774_c(V value) { return names.get(value); }
}
