// Stand-in for Minecraft 1.12.2's JsonToNBT (SRG names): reads the SNBT the stand-in tags print, with gson's lenient reader.
package net.minecraft.nbt;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Map;

public class JsonToNBT {
    public static NBTTagCompound func_180713_a(String json) throws NBTException {
        try {
            return (NBTTagCompound) tag(JsonParser.parseString(json));
        } catch (RuntimeException e) {
            throw new NBTException(e.getMessage());
        }
    }

    private static NBTBase tag(JsonElement e) {
        if (e.isJsonObject()) {
            NBTTagCompound c = new NBTTagCompound();
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) c.func_74782_a(m.getKey(), tag(m.getValue()));
            return c;
        }
        if (e.isJsonArray()) {
            NBTTagList l = new NBTTagList();
            for (JsonElement x : e.getAsJsonArray()) l.func_74742_a(tag(x));
            return l;
        }
        String s = e.getAsString();
        // Only b-suffixed numbers parse as numbers; the game also reads ints, longs and doubles.
        return s.matches("-?\\d+b") ? new NBTTagByte(Byte.parseByte(s.substring(0, s.length() - 1))) : new NBTTagString(s);
    }
}
