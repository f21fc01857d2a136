// Stand-in for Minecraft's LevelChunkSection: 16x16x16 block states and 4x4x4 biomes.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private final PalettedContainerRO<Holder<Biome>> biomes;
    private short nonEmptyBlockCount;

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainerRO<Holder<Biome>> biomes) {
        this.states = states;
        this.biomes = biomes;
        for (int i = 0; i < 4096; i++) if (!getBlockState(i & 15, i >> 8, (i >> 4) & 15).isAir()) nonEmptyBlockCount++;
    }

    public LevelChunkSection(PalettedContainerFactory factory) { this(factory.createForBlockStates(), factory.createForBiomes()); }

    public BlockState getBlockState(int x, int y, int z) { return states.get(x, y, z); }

    public BlockState setBlockState(int x, int y, int z, BlockState state) { return setBlockState(x, y, z, state, true); }

    /**
     * checkThreading is ignored here, while Minecraft's section uses it to choose a checked or an
     * unchecked container write.
     */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean checkThreading) {
        BlockState old = states.getAndSet(x, y, z, state);
        if (!old.isAir()) nonEmptyBlockCount--;
        if (!state.isAir()) nonEmptyBlockCount++;
        return old;
    }

    public boolean hasOnlyAir() { return nonEmptyBlockCount == 0; }
    public PalettedContainer<BlockState> getStates() { return states; }
    public PalettedContainerRO<Holder<Biome>> getBiomes() { return biomes; }
    public LevelChunkSection copy() { return new LevelChunkSection(states.copy(), biomes.copy()); }

    public void write(FriendlyByteBuf buf) {
        buf.writeShort(nonEmptyBlockCount);
        // Only block states are written here, while Minecraft's section also writes its biome
        // container.
        states.write(buf, Block::getId);
    }
}
