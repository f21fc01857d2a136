// Stand-in for Minecraft's WorldGenRegion: the chunks around one being generated.
package net.minecraft.server.level;

import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class WorldGenRegion {
    private final ServerLevel level;
    private final StaticCache2D<GenerationChunkHolder> cache;
    private final ChunkAccess center;

    public WorldGenRegion(ServerLevel level, StaticCache2D<GenerationChunkHolder> cache, ChunkAccess center) {
        this.level = level;
        this.cache = cache;
        this.center = center;
    }

    public ServerLevel getLevel() { return level; }
    public ChunkPos getCenter() { return center.getPos(); }

    /**
     * The status is ignored, so the latest chunk comes back at any stage; Minecraft returns only a
     * chunk at the requested status.
     */
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        ChunkAccess c = cache.get(x, z).getLatestChunk();
        if (c == null && load) throw new IllegalStateException("Requested chunk unavailable during world generation: " + x + ", " + z);
        return c;
    }
}
