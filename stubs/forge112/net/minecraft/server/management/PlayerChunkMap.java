// Stand-in for Minecraft 1.12.2's PlayerChunkMap (SRG names): the chunks players watch (none, as players do not move here).
package net.minecraft.server.management;

import java.util.HashMap;
import java.util.Map;

public class PlayerChunkMap {
    private final Map<Long, PlayerChunkMapEntry> entries = new HashMap<>();

    public boolean func_152621_a(int x, int z) { return entries.containsKey((long) x << 32 | z & 0xffffffffL); }
    public PlayerChunkMapEntry func_187301_b(int x, int z) { return entries.get((long) x << 32 | z & 0xffffffffL); }
}
