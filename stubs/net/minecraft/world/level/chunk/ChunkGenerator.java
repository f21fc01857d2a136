// Stand-in for Minecraft's ChunkGenerator.
package net.minecraft.world.level.chunk;

import java.util.concurrent.CompletableFuture;

public abstract class ChunkGenerator {
    public abstract CompletableFuture<ChunkAccess> fillFromNoise(ChunkAccess chunk);
}
