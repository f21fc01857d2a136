// Stand-in for Minecraft 1.12.2's NBTTagString (SRG names).
package net.minecraft.nbt;

public class NBTTagString extends NBTBase {
    private final String data;

    public NBTTagString(String data) { this.data = data; }

    public String func_150285_a_() { return data; }
    @Override public String toString() { return "\"" + data.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
}
