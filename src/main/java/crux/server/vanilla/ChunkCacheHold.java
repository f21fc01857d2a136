package crux.server.vanilla;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Registry of chunk cache handlers currently holding a player's writes, plus the
 *  switch that turns the chunk cache off after an error. */
public final class ChunkCacheHold {
    private ChunkCacheHold() {}

    static final Map<UUID, ChunkCacheNetty> HOLDS = new ConcurrentHashMap<>();
    public static volatile boolean broken;

    /** Unexpected error: turn the chunk cache off and release every held handler
     *  so players don't hang. */
    public static void fail(Throwable t) {
        // Only the first failure logs and releases holds; later calls return at once.
        if (broken) return;
        broken = true;
        CruxVanilla.INSTANCE.log("[Crux] chunk cache off: " + t);
        // The concurrent map tolerates handlers removing themselves while this loop runs.
        for (UUID id : HOLDS.keySet()) release(id);
    }

    /** Release a held player's queued writes. */
    public static void release(UUID id) {
        ChunkCacheNetty n = HOLDS.get(id);
        // Not a timeout, so the player stays marked as returning.
        if (n != null) n.release(false);
    }

    /** Player left mid-hold: release the hold. */
    public static void left(UUID id) { release(id); }
}
