// Stand-in for Minecraft's ChunkStatus (the steps the stand-in generator takes).
package net.minecraft.world.level.chunk.status;

import java.util.EnumSet;
import java.util.Locale;

import net.minecraft.world.level.levelgen.Heightmap;

public enum ChunkStatus {
    /**
     * Minecraft's ChunkStatus has more steps, among them biomes, surface, carvers and spawn.
     */
    EMPTY, STRUCTURE_STARTS, NOISE, FEATURES, LIGHT, FULL;

    public EnumSet<Heightmap.Types> heightmapsAfter() {
        return isOrAfter(FEATURES)
            ? EnumSet.of(Heightmap.Types.WORLD_SURFACE, Heightmap.Types.OCEAN_FLOOR, Heightmap.Types.MOTION_BLOCKING, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES)
            : EnumSet.of(Heightmap.Types.WORLD_SURFACE_WG, Heightmap.Types.OCEAN_FLOOR_WG);
    }

    public boolean isOrAfter(ChunkStatus other) { return ordinal() >= other.ordinal(); }

    @Override public String toString() { return "minecraft:" + name().toLowerCase(Locale.ROOT); }
}
