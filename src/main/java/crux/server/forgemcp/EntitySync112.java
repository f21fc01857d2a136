package crux.server.forgemcp;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Push and jump cuts for 1.12.2: cancels the motion impulse a non-player
 * living entity gets on an entity collision tick, and the start of a
 * non-player jump. Also counts block changes for the srvtest blockchg digest.
 */
public final class EntitySync112 {
    private EntitySync112() {}

    /** The enable switch, on unless CRUX_PUSH_SYNC is "off". */
    public static volatile boolean ON = !"off".equalsIgnoreCase(
            System.getenv("CRUX_PUSH_SYNC"));

    /**
     * A single static slot, so only one thread is tracked as the collider at a time.
     */
    private static Thread collider;

    /** Marks the current thread as resolving a collision, so impulse cuts land
     *  only on collision ticks. */
    public static void collideBegin() { collider = Thread.currentThread(); }

    public static void collideEnd() {
        // Only the thread that began the collision clears the mark.
        if (collider == Thread.currentThread()) collider = null;
    }

    /**
     * The counters are plain longs; increments from several threads are not atomic.
     */
    public static long pushCut;

    /** Counts of cancelled impulses and jumps. */
    public static long jumpCut;

    /** The impulse cut: a start edge on a non-player living entity during a collision. */
    public static boolean impulse(boolean v, boolean old, boolean living, boolean player) {
        // A start edge is v true while old was false; any other input is returned unchanged.
        if (v && !old && living && !player && ON && collider == Thread.currentThread()) {
            pushCut++;
            return false;
        }
        return v;
    }

    /** The jump cut: a start edge on a non-player. */
    public static boolean jump(boolean v, boolean old, boolean player) {
        if (v && !old && ON && !player) {
            jumpCut++;
            return false;
        }
        return v;
    }

    private static final ConcurrentHashMap<String, long[]> KINDS =
            new ConcurrentHashMap<>();
    private static long printedAt;

    /** Counts block changes sent to clients (flag 2) by block kind, "~" marking
     *  a change within the same kind, and prints the top ten every ten seconds. */
    public static void blockStat(Object old, Object now, int flags) {
        if ((flags & 2) == 0) return;
        String n = String.valueOf(now);
        // The kind is the state's text up to '[', e.g. "minecraft:stone[variant=granite]" gives
        // "minecraft:stone". The '[' after each kind keeps "minecraft:stone" from matching
        // "minecraft:stonebrick".
        int b = n.indexOf('[');
        String k = join(b > 0 ? n.substring(0, b) : n,
                (String.valueOf(old) + "[").regionMatches(0, n + "[", 0, (b > 0 ? b : n.length()) + 1) ? "~" : "");
        KINDS.computeIfAbsent(k, x -> new long[1])[0]++;
        long t = System.currentTimeMillis();
        // Prints at most once per ten seconds; printedAt is shared without locking.
        if (t - printedAt < 10000L) return;
        printedAt = t;
        StringBuilder s = new StringBuilder();
        KINDS.entrySet().stream().sorted((x, y) ->
                Long.compare(y.getValue()[0], x.getValue()[0])).limit(10)
                .forEach(e -> s.append(' ').append(e.getKey()).append('=').append(e.getValue()[0]));
        System.out.println(statLine(String.valueOf(s)));
    }

    private static String join(String kind, String mark) { return kind + mark; }
    private static String statLine(String s) { return "[Crux] srvtest blockchg" + s; }
}
