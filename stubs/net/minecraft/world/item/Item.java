// Stand-in for Minecraft's Item.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;

public class Item {
    /**
     * Fixed at 64 here; Minecraft's reads the item's stack-size component.
     */
    public int getDefaultMaxStackSize() { return 64; }

    @Override public String toString() { return String.valueOf(BuiltInRegistries.ITEM.getKey(this)); }
}
