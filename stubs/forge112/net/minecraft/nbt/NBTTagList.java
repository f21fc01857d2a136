// Stand-in for Minecraft 1.12.2's NBTTagList (SRG names).
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class NBTTagList extends NBTBase {
    private final List<NBTBase> list = new ArrayList<>();

    /**
     * Keeps mixed types, unlike the game.
     */
    public void func_74742_a(NBTBase tag) { list.add(tag); }
    @Override public String toString() { return list.toString().replace(", ", ","); }
}
