// Stand-in for Minecraft's ChunkStatusTasks: the generation steps the stand-in chunk source runs in order.
package net.minecraft.world.level.chunk.status;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;

public final class ChunkStatusTasks {
    private ChunkStatusTasks() {}

    public static CompletableFuture<ChunkAccess> buildTerrain(WorldGenContext ctx, ChunkStep step, StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        return ctx.generator().fillFromNoise(chunk).thenApply(c -> done(c, ChunkStatus.NOISE));
    }

    /**
     * Places no features here and only primes the heightmaps and sets the status.
     */
    public static CompletableFuture<ChunkAccess> generateFeatures(WorldGenContext ctx, ChunkStep step, StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        Heightmap.primeHeightmaps(chunk, ChunkStatus.FEATURES.heightmapsAfter());
        return CompletableFuture.completedFuture(done(chunk, ChunkStatus.FEATURES));
    }

    /**
     * Only records LIGHT here, while Minecraft's task runs the light engine on the chunk.
     */
    public static CompletableFuture<ChunkAccess> light(WorldGenContext ctx, ChunkStep step, StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        return CompletableFuture.completedFuture(done(chunk, ChunkStatus.LIGHT));
    }

    private static ChunkAccess done(ChunkAccess chunk, ChunkStatus status) {
        if (chunk instanceof ProtoChunk p) p.setPersistedStatus(status);
        return chunk;
    }
}
