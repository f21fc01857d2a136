// Stand-in for Minecraft's Items: a block item per block, plus the plain items the mod's panels show.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.Blocks;

public final class Items {
    /** path -> item, in registration order */
    public static final Map<String, Item> ALL = new LinkedHashMap<>();
    public static final Item AIR = new Item();

    static {
        ALL.put("air", AIR);
        Blocks.ALL.forEach((path, b) -> { if (b != Blocks.AIR) ALL.put(path, new BlockItem(b)); });
        for (String path : ("paper book writable_book clock compass spyglass chest arrow player_head feather bell tnt "
                + "ender_pearl name_tag golden_axe amethyst_shard leather_boots red_wool red_concrete diamond").split(" "))
            ALL.put(path, new Item());
    }

    private Items() {}
}
