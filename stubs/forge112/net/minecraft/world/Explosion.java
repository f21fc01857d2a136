// Stand-in for Minecraft 1.12.2's Explosion (SRG names): lists the blocks within its size, lets Forge's Detonate event see the list, then removes them.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.ExplosionEvent;

public class Explosion {
    private final World world;
    private final int x, y, z;
    private final float size;
    private final List<BlockPos> affectedBlockPositions = new ArrayList<>();

    public Explosion(World world, double x, double y, double z, float size) {
        this.world = world;
        this.x = (int) Math.floor(x);
        this.y = (int) Math.floor(y);
        this.z = (int) Math.floor(z);
        this.size = size;
    }

    public void func_77278_a() {
        IBlockState air = Block.func_149684_b("air").func_176223_P();
        int r = (int) size;
        for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
            BlockPos p = new BlockPos(x + dx, y + dy, z + dz);
            // Takes every non-air block in the sphere; the game traces rays and weighs blast
            // resistance.
            if (dx * dx + dy * dy + dz * dz <= size * size && world.func_180495_p(p) != air) affectedBlockPositions.add(p);
        }
        // No entities are found or hurt here.
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(world, this, new ArrayList<>()));
    }

    public void func_77279_a(boolean spawnParticles) {
        // Only sets air: no drops, sounds or particles, whatever the argument.
        for (BlockPos p : affectedBlockPositions) world.func_180501_a(p, Block.func_149684_b("air").func_176223_P(), 3);
    }

    public List<BlockPos> func_180343_e() { return affectedBlockPositions; }
}
