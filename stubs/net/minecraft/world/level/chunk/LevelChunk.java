// Stand-in for Minecraft's LevelChunk: a generated chunk, made from its ProtoChunk.
package net.minecraft.world.level.chunk;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.ProtoChunkTicks;

public class LevelChunk extends ChunkAccess {
    private final ProtoChunkTicks<Block> blockTicks;
    private final ProtoChunkTicks<Fluid> fluidTicks;

    public LevelChunk(ServerLevel level, ProtoChunk proto) {
        super(proto.getPos(), level, level.palettedContainerFactory(), proto.getSections());
        proto.getHeightmaps().forEach(e -> heightmaps.put(e.getKey(), e.getValue()));
        pendingBlockEntities.putAll(proto.getBlockEntityNbts());
        System.arraycopy(proto.getPostProcessing(), 0, postProcessing, 0, postProcessing.length);
        setAllStarts(proto.getAllStarts());
        setAllReferences(proto.getAllReferences());
        // Keeps the proto chunk's tick lists as they are, while Minecraft's LevelChunk holds its
        // ticks in LevelChunkTicks.
        this.blockTicks = proto.getBlockTicks();
        this.fluidTicks = proto.getFluidTicks();
    }

    @Override public ChunkStatus getPersistedStatus() { return ChunkStatus.FULL; }
    @Override public ProtoChunkTicks<Block> getBlockTicks() { return blockTicks; }
    @Override public ProtoChunkTicks<Fluid> getFluidTicks() { return fluidTicks; }
}
