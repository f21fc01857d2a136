// Stand-in for Minecraft's ChunkTrackingView: the square of chunks a player sees.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public interface ChunkTrackingView {
    boolean contains(int x, int z);

    static ChunkTrackingView of(ChunkPos center, int viewDistance) {
        // A square test here; Minecraft's tracking view is roughly circular.
        return (x, z) -> Math.abs(x - center.x()) <= viewDistance && Math.abs(z - center.z()) <= viewDistance;
    }
}
