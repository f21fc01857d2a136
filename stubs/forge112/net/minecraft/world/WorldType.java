// Stand-in for Minecraft 1.12.2's WorldType (SRG names).
package net.minecraft.world;

public class WorldType {
    public static final WorldType field_77137_b = new WorldType(), field_77135_d = new WorldType(), field_151360_e = new WorldType();
}
