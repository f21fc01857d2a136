// Stand-in for Minecraft's BlockTags (members are listed in Blocks).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> BASE_STONE_OVERWORLD = create("base_stone_overworld");
    public static final TagKey<Block> BASE_STONE_NETHER = create("base_stone_nether");

    private BlockTags() {}

    private static TagKey<Block> create(String path) { return new TagKey<>(Registries.BLOCK, Identifier.withDefaultNamespace(path)); }
}
