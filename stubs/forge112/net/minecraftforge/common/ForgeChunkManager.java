// Stand-in for Forge 1.12.2's ForgeChunkManager: chunks kept loaded by mod tickets, per world.
package net.minecraftforge.common;

import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.SetMultimap;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.math.ChunkPos;
import net.minecraft.world.World;

public class ForgeChunkManager {
    /**
     * Nothing forces chunks here, so every world's map comes back empty.
     */
    private static final Map<World, SetMultimap<ChunkPos, Ticket>> forcedChunks = new WeakHashMap<>();

    public static ImmutableSetMultimap<ChunkPos, Ticket> getPersistentChunksFor(World world) {
        SetMultimap<ChunkPos, Ticket> m = forcedChunks.get(world);
        return m == null ? ImmutableSetMultimap.of() : ImmutableSetMultimap.copyOf(m);
    }

    public static class Ticket {
    }
}
