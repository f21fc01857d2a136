// Stand-in for Minecraft 1.12.2's WorldProvider (SRG names).
package net.minecraft.world;

public class WorldProvider {
    private final DimensionType type;

    public WorldProvider(DimensionType type) { this.type = type; }

    public DimensionType func_186058_p() { return type; }
}
