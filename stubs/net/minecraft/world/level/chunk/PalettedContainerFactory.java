// Stand-in for Minecraft's PalettedContainerFactory: empty block and biome containers of a level.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public record PalettedContainerFactory(Holder<Biome> biome) {
    public PalettedContainer<BlockState> createForBlockStates() { return new PalettedContainer<>(4, Blocks.AIR.defaultBlockState()); }
    public PalettedContainer<Holder<Biome>> createForBiomes() { return new PalettedContainer<>(2, biome); }
}
