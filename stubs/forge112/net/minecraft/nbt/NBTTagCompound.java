// Stand-in for Minecraft 1.12.2's NBTTagCompound (SRG names): named tags, printed as SNBT.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

public class NBTTagCompound extends NBTBase {
    private final Map<String, NBTBase> tags = new LinkedHashMap<>();

    public void func_74782_a(String key, NBTBase value) { tags.put(key, value); }
    public NBTBase func_74781_a(String key) { return tags.get(key); }

    @Override public String toString() {
        StringJoiner j = new StringJoiner(",", "{", "}");
        // Keys print unquoted always; the game quotes unusual keys.
        tags.forEach((k, v) -> j.add(k + ":" + v));
        return j.toString();
    }
}
