package crux.server.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Per-chunk record of block edits made since the server started, outside world generation: one bit per
 *  16-block section, by dimension id and chunk. */
public final class ChunkEdits {
    private static final Map<Integer, Map<Long, Integer>> DIMS = new ConcurrentHashMap<>();

    private ChunkEdits() {}

    /** A block at height y in chunk cx,cz was changed. */
    public static void edit(int dim, int cx, int cz, int y) {
        DIMS.computeIfAbsent(dim, d -> new ConcurrentHashMap<>()).merge(ChunkCache.key(cx, cz), 1 << (y >> 4), (a, b) -> a | b);
    }

    /** The chunk's edited sections as a bit mask, or null when it has no edits. */
    public static Integer get(int dim, int cx, int cz) {
        Map<Long, Integer> m = DIMS.get(dim);
        return m == null ? null : m.get(ChunkCache.key(cx, cz));
    }
}
