// Stand-in for Minecraft 1.12.2's IntHashMap (SRG names): values by int key.
package net.minecraft.util;

import java.util.HashMap;
import java.util.Map;

public class IntHashMap<V> {
    private final Map<Integer, V> map = new HashMap<>();

    /**
     * Nothing can add keys, so this always gives null.
     */
    public V func_76041_a(int key) { return map.get(key); }
}
