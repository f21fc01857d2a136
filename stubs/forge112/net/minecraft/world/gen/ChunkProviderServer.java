// Stand-in for Minecraft 1.12.2's ChunkProviderServer (SRG names): loaded and saved chunks; a new chunk is empty and populated.
package net.minecraft.world.gen;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;

public class ChunkProviderServer {
    private final IChunkGenerator chunkGenerator;
    private final WorldServer world;
    private final Map<Long, Chunk> loaded = new HashMap<>();
    private final Set<Long> saved = new HashSet<>();

    public ChunkProviderServer(WorldServer world, IChunkGenerator generator) { this.world = world; chunkGenerator = generator; }

    private static long key(int x, int z) { return (long) x << 32 | z & 0xffffffffL; }

    public boolean func_191062_e(int x, int z) { return loaded.containsKey(key(x, z)) || saved.contains(key(x, z)); }
    public Chunk func_186026_b(int x, int z) { return loaded.get(key(x, z)); }

    public Chunk func_186028_c(int x, int z) {
        Chunk c = loaded.get(key(x, z));
        if (c != null || !saved.contains(key(x, z))) return c;
        loaded.put(key(x, z), c = new Chunk(world, x, z));
        c.func_177446_d(true);
        return c;
    }

    public Chunk func_186025_d(int x, int z) {
        Chunk c = func_186028_c(x, z);
        if (c != null) return c;
        saved.add(key(x, z));
        return func_186028_c(x, z);
    }

    /**
     * Unloads at once; the game only queues the chunk, keeps spawn chunks, and drops it on a later
     * tick.
     */
    public void func_189549_a(Chunk c) {
        if (loaded.remove(key(c.field_76635_g, c.field_76647_h)) != null) saved.add(key(c.field_76635_g, c.field_76647_h));
    }
}
