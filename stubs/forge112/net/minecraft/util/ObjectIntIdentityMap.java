// Stand-in for Minecraft 1.12.2's ObjectIntIdentityMap (SRG names): numeric ids by object identity.
package net.minecraft.util;

import java.util.IdentityHashMap;
import java.util.Map;

public class ObjectIntIdentityMap<T> {
    private final Map<T, Integer> ids = new IdentityHashMap<>();

    public void func_148746_a(T key, int value) { ids.put(key, value); }
    public int func_148747_b(T key) { Integer i = ids.get(key); return i == null ? -1 : i; }
}
