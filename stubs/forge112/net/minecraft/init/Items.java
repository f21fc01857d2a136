// Stand-in for Minecraft 1.12.2's Items (SRG names).
package net.minecraft.init;

import net.minecraft.item.Item;

public class Items {
    public static final Item field_151121_aF = Item.func_111206_d("paper");
}
