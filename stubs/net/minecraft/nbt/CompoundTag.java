// Stand-in for Minecraft's CompoundTag (string and int values).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag {
    private final Map<String, Object> tags = new LinkedHashMap<>();

    public void putString(String key, String value) { tags.put(key, value); }
    public void putInt(String key, int value) { tags.put(key, value); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public String getStringOr(String key, String fallback) { return tags.get(key) instanceof String s ? s : fallback; }
    public int getIntOr(String key, int fallback) { return tags.get(key) instanceof Integer i ? i : fallback; }

    public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        c.tags.putAll(tags);
        return c;
    }

    @Override public String toString() { return tags.toString(); }
}
