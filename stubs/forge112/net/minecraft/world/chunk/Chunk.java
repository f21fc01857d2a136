// Stand-in for Minecraft 1.12.2's Chunk (SRG names): position, world and populated flag; blocks live in the stand-in World.
package net.minecraft.world.chunk;

import net.minecraft.world.World;

public class Chunk {
    public final int field_76635_g, field_76647_h;
    private final World world;
    private boolean isTerrainPopulated;

    public Chunk(World world, int x, int z) {
        this.world = world;
        field_76635_g = x;
        field_76647_h = z;
    }

    public World func_177412_p() { return world; }
    public boolean func_177419_t() { return isTerrainPopulated; }
    public void func_177446_d(boolean populated) { isTerrainPopulated = populated; }
}
