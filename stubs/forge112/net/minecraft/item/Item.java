// Stand-in for Minecraft 1.12.2's Item (SRG names): a registry of a few plain items.
package net.minecraft.item;

import net.minecraft.util.ResourceLocation;
import net.minecraft.util.registry.RegistryNamespaced;

public class Item {
    public static final RegistryNamespaced<ResourceLocation, Item> field_150901_e = new RegistryNamespaced<>();

    static {
        String[] names = {"air", "paper", "stone", "diamond"};
        for (int i = 0; i < names.length; i++) field_150901_e.func_177775_a(i, new ResourceLocation(names[i]), new Item());
    }

    /**
     * Names only; the game also accepts numeric ids.
     */
    public static Item func_111206_d(String id) { return field_150901_e.func_82594_a(new ResourceLocation(id)); }
}
