// Stand-in for Minecraft's Blocks: the few blocks the stand-in game knows, and their tags.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;

public final class Blocks {
    /** path -> block, in registration order */
    public static final Map<String, Block> ALL = new LinkedHashMap<>();
    public static final Block AIR = reg("air", new Block());
    public static final Block STONE = reg("stone", new Block());
    public static final Block DEEPSLATE = reg("deepslate", new RotatedPillarBlock());
    public static final Block DIRT = reg("dirt", new Block());
    public static final Block GRASS_BLOCK = reg("grass_block", new Block());
    public static final Block BEDROCK = reg("bedrock", new Block());
    public static final Block NETHERRACK = reg("netherrack", new Block());
    public static final Block OAK_LEAVES = reg("oak_leaves", new LeavesBlock());
    static { // the ores, and the stone that hides them
        for (String ore : "coal iron copper gold lapis diamond emerald".split(" ")) {
            reg(ore + "_ore", new Block());
            reg("deepslate_" + ore + "_ore", new Block());
        }
        reg("redstone_ore", new RedStoneOreBlock());
        reg("deepslate_redstone_ore", new RedStoneOreBlock());
        reg("infested_stone", new Block());
        reg("infested_deepslate", new RotatedPillarBlock());
        reg("nether_gold_ore", new Block());
        reg("nether_quartz_ore", new Block());
        reg("ancient_debris", new Block());
    }
    /**
     * Minecraft's base_stone_overworld also holds granite, diorite, andesite and tuff, and its
     * base_stone_nether holds basalt and blackstone too.
     */
    public static final Map<TagKey<Block>, Set<Block>> TAGS = Map.of(
        BlockTags.BASE_STONE_OVERWORLD, Set.of(STONE, DEEPSLATE),
        BlockTags.BASE_STONE_NETHER, Set.of(NETHERRACK));

    private Blocks() {}

    private static Block reg(String path, Block b) {
        ALL.put(path, b);
        return b;
    }
}
