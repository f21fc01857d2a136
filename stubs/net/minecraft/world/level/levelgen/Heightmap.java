// Stand-in for Minecraft's Heightmap: the first free y of each column (raw data holds one value per column).
package net.minecraft.world.level.levelgen;

import java.util.Arrays;
import java.util.Set;

import net.minecraft.core.BlockPos;

import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
    private final Types type;
    private final int minY;
    /**
     * One absolute y per long, while Minecraft packs y minus min y into bit storage, so raw data
     * differs.
     */
    private long[] data = new long[256];

    public Heightmap(ChunkAccess chunk, Types type) {
        this.type = type;
        this.minY = chunk.getMinY();
        Arrays.fill(data, minY);
    }

    public static void primeHeightmaps(ChunkAccess chunk, Set<Types> types) {
        for (Types t : types) {
            Heightmap h = chunk.getOrCreateHeightmapUnprimed(t);
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
                int y = chunk.getMinY() + chunk.getHeight() - 1;
                while (y >= chunk.getMinY() && !t.blocks(chunk.getSection(chunk.getSectionIndex(y)).getBlockState(x, y & 15, z))) y--;
                h.data[x + z * 16] = y + 1;
            }
        }
    }

    /** After a block change at (x, y, z) in chunk-local x and z. */
    public void update(ChunkAccess chunk, int x, int y, int z, BlockState state) {
        int first = getFirstAvailable(x, z);
        if (type.blocks(state)) { if (y >= first) data[x + z * 16] = y + 1; return; }
        if (y != first - 1) return;
        while (y > minY && !type.blocks(chunk.getBlockState(new BlockPos(chunk.getPos().getMinBlockX() + x, y - 1, chunk.getPos().getMinBlockZ() + z)))) y--;
        data[x + z * 16] = y;
    }

    public int getFirstAvailable(int x, int z) { return (int) data[x + z * 16]; }
    public long[] getRawData() { return data; }
    public void setRawData(long[] data) { this.data = data; }

    public enum Types {
        WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES;

        /**
         * Any non-air block blocks here, while Minecraft's ocean-floor and motion-blocking types
         * test motion and fluid instead.
         */
        boolean blocks(BlockState s) { return !s.isAir() && !(this == MOTION_BLOCKING_NO_LEAVES && s.getBlock() instanceof LeavesBlock); }
    }
}
