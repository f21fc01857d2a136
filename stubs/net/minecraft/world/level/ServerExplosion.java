// Stand-in for Minecraft's ServerExplosion: the blocks within its radius are listed, then removed.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public class ServerExplosion {
    private final ServerLevel level;
    private final Vec3 center;
    private final float radius;

    public ServerExplosion(ServerLevel level, Vec3 center, float radius) {
        this.level = level;
        this.center = center;
        this.radius = radius;
    }

    public void explode() { interactWithBlocks(calculateExplodedPositions()); }

    /**
     * Every non-air block in the sphere goes, bedrock too, with no rays, blast resistance or
     * randomness as in Minecraft's explosions.
     */
    private List<BlockPos> calculateExplodedPositions() {
        List<BlockPos> list = new ArrayList<>();
        int r = (int) radius, cx = (int) Math.floor(center.x()), cy = (int) Math.floor(center.y()), cz = (int) Math.floor(center.z());
        for (int x = -r; x <= r; x++) for (int y = -r; y <= r; y++) for (int z = -r; z <= r; z++) {
            BlockPos p = new BlockPos(cx + x, cy + y, cz + z);
            if (x * x + y * y + z * z <= radius * radius && !level.getBlockState(p).isAir()) list.add(p);
        }
        return list;
    }

    private void interactWithBlocks(List<BlockPos> blocks) {
        for (BlockPos p : blocks) level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
    }
}
