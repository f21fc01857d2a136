// Stand-in for Minecraft's GenerationChunkHolder: a chunk position and its chunk so far, if any.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;

public class GenerationChunkHolder {
    private final ChunkPos pos;
    private final ChunkAccess chunk;

    public GenerationChunkHolder(ChunkPos pos, ChunkAccess chunk) { this.pos = pos; this.chunk = chunk; }

    public ChunkPos getPos() { return pos; }
    public ChunkAccess getLatestChunk() { return chunk; }
}
