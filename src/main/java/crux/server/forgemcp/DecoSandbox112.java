/*
 * Hook pairs raise and lower one counter in a per-thread array. Nested or recursive generation,
 * decoration and ticks therefore stay counted until the outermost call returns. edit sums the
 * three counters and reports to ChunkEdits only when the sum is zero. It passes values read
 * through the chunk and through the position's func_177956_o. The other hooks hand vanilla's own
 * result straight back.
 */
package crux.server.forgemcp;

import crux.server.core.ChunkEdits;

import net.minecraft.util.math.BlockPos;
import net.minecraft.world.chunk.Chunk;

/**
 * The static hooks Sandbox112Transformer puts into the 1.12.2 world classes. Parameters are Objects so
 * that loading this class loads no game class. It tracks per thread whether chunk generation,
 * decoration (populate) or block ticks are running, and records every other block set as an edit in
 * ChunkEdits. Decoration itself runs as in vanilla: neighbours are not boxed, ticks, structures and
 * liquids are left alone.
 */
public final class DecoSandbox112 {
    private DecoSandbox112() {}

    /** Nesting depth on this thread: [0] generation, [1] decoration, [2] block ticks. */
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[3]);

    /** Called from the mod's constructor so the class is loaded before the first hook runs. */
    public static void touch() {}

    /** Whether this thread is decorating a chunk. */
    public static boolean populating() { return DEPTH.get()[1] > 0; }

    /**
     * Each before/after pair must bracket the same call on the same thread, since the counts live
     * per thread and edit trusts their sum.
     */
    public static void genBefore() { DEPTH.get()[0]++; }
    public static void genAfter() { DEPTH.get()[0]--; }
    /**
     * The chunk argument is not read; only the decoration depth changes.
     */
    public static void begin(Object chunk) { DEPTH.get()[1]++; }
    public static void end() { DEPTH.get()[1]--; }
    public static void tickIn() { DEPTH.get()[2]++; }
    public static void tickOut() { DEPTH.get()[2]--; }

    /** Chunk.setBlockState: a set outside generation, decoration and block ticks is an edit of that chunk. */
    public static void edit(Object chunk, Object pos) {
        int[] d = DEPTH.get();
        // A set made while any of the three is running on this thread belongs to that work and is
        // not recorded.
        if (d[0] + d[1] + d[2] > 0) return;
        Chunk c = (Chunk) chunk;
        ChunkEdits.edit(c.func_177412_p().field_73011_w.func_186058_p().func_186068_a(), c.field_76635_g, c.field_76647_h,
                ((BlockPos) pos).func_177956_o());
    }

    /** The flags a liquid sets blocks with: 2, as in vanilla. */
    public static int quietLiquid() { return 2; }

    /** World.getChunk: the chunk vanilla found. */
    public static Object chunk(Object chunk, Object world, int x, int z) { return chunk; }

    /** WorldServer.updateBlockTick: never skipped. */
    public static boolean noTick(Object world, Object pos, Object block) { return false; }

    /** StructureStart.generateStructure: never skipped. */
    public static boolean structGen(Object start, Object world, Object random, Object box) { return false; }

    /**
     * Does nothing, so the tree is built as vanilla builds it.
     */
    public static void bigTree(Object tree) {}
}
