// Stand-in for Minecraft's NoiseBasedChunkGenerator; the stand-in fills flat layers, bottom first, up to y 63.
package net.minecraft.world.level.levelgen;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<?> settings;
    /** the block of each layer, and the y it reaches up to */
    private final Block[] layers;
    private final int[] tops;

    public NoiseBasedChunkGenerator(Holder<?> settings, Block[] layers, int[] tops) {
        this.settings = settings;
        this.layers = layers;
        this.tops = tops;
    }

    public Holder<?> generatorSettings() { return settings; }

    /**
     * The settings holder is not read here, while Minecraft's generation follows its noise
     * settings.
     */
    @Override public CompletableFuture<ChunkAccess> fillFromNoise(ChunkAccess chunk) {
        int y = chunk.getMinY();
        for (int i = 0; i < layers.length; i++)
            for (; y <= tops[i]; y++)
                for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++)
                    chunk.setBlockState(new BlockPos(chunk.getPos().getMinBlockX() + x, y, chunk.getPos().getMinBlockZ() + z), layers[i].defaultBlockState(), 0);
        return CompletableFuture.completedFuture(chunk);
    }
}
