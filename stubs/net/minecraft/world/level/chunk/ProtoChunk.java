// Stand-in for Minecraft's ProtoChunk: a chunk while it is being generated.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.blending.BlendingData;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.ProtoChunkTicks;

public class ProtoChunk extends ChunkAccess {
    private volatile ChunkStatus status = ChunkStatus.EMPTY;
    private final ProtoChunkTicks<Block> blockTicks;
    private final ProtoChunkTicks<Fluid> fluidTicks;

    /**
     * upgradeData and blending are dropped here, while Minecraft's ProtoChunk keeps both.
     */
    public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelChunkSection[] sections, ProtoChunkTicks<Block> blockTicks,
                      ProtoChunkTicks<Fluid> fluidTicks, LevelHeightAccessor height, PalettedContainerFactory factory, BlendingData blending) {
        super(pos, height, factory, sections);
        this.blockTicks = blockTicks;
        this.fluidTicks = fluidTicks;
    }

    @Override public ChunkStatus getPersistedStatus() { return status; }
    public void setPersistedStatus(ChunkStatus status) { this.status = status; }
    @Override public ProtoChunkTicks<Block> getBlockTicks() { return blockTicks; }
    @Override public ProtoChunkTicks<Fluid> getFluidTicks() { return fluidTicks; }
}
