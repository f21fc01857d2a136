// Stand-in for Minecraft 1.12.2's WorldInfo (SRG names): a default-type world with structures on.
package net.minecraft.world.storage;

import net.minecraft.world.WorldType;

public class WorldInfo {
    private final long randomSeed;

    public WorldInfo(long seed) { randomSeed = seed; }

    public long func_76063_b() { return randomSeed; }
    public WorldType func_76067_t() { return WorldType.field_77137_b; }
    public String func_82571_y() { return ""; }
    public boolean func_76089_r() { return true; }
}
