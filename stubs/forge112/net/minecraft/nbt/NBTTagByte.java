// Stand-in for Minecraft 1.12.2's NBTTagByte (SRG names).
package net.minecraft.nbt;

public class NBTTagByte extends NBTBase {
    private final byte data;

    public NBTTagByte(byte data) { this.data = data; }

    public byte func_150290_f() { return data; }
    @Override public String toString() { return data + "b"; }
}
