/*
 * Keeps a chunk's decoration from writing straight into its neighbors. begin snapshots the chunk's
 * sections and sets a thread-local context. While decoration runs, regionChunk hands out the real
 * chunk for the center and a private ProtoChunk box for each ring neighbor; under V2 it hands out
 * a structure-starts-only chunk for anything farther out. end compares each box with the sections
 * it was built from and turns the differences into a Spill. A spill is applied at once if its
 * target is already lit, and otherwise queued (optionally computed on a background pool). light
 * waits for background spills, sorts the queued ones by order, filters each through keep and
 * writes the survivors with put. Per-dimension maps live in Dim, sweep evicts stale entries, and
 * environment variables switch the variants.
 */
package crux.server.vanilla;

import crux.server.core.ChunkCache;
import crux.server.core.SeedTerrain;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.ProtoChunkTicks;
import net.minecraft.world.ticks.SavedTick;
import net.minecraft.world.ticks.ScheduledTick;

/**
 * While a chunk is decorated during FEATURES, every neighbor within one chunk of it is handed to
 * vanilla as a private ProtoChunk built from that neighbor's snapshot. At the end the writes into
 * each box are diffed into a spill, which is applied once the neighbor reaches light.
 */
public final class DecoSandbox {
    /** Default ON. Set CRUX_SANDBOX=off to fall back to vanilla decoration. */
    public static final boolean ON = !"off".equalsIgnoreCase(System.getenv("CRUX_SANDBOX"));

    static {
        // Runs once, at class load; the hook flag on SeedTerrain is set only when ON is true and
        // is otherwise left as it was.
        if (ON) SeedTerrain.sandboxHook = true;
    }

    static final int FAR = 1;

    /**
     * Replaces the default activity check when set; a supplier that throws counts as active.
     */
    public static volatile BooleanSupplier policy;

    /**
     * Defaults to true; while true, active() enables the sandbox only when a guest is present or
     * nobody is online.
     */
    static final boolean IDLE_OFF = !"off".equalsIgnoreCase(System.getenv("CRUX_SANDBOX_IDLEOFF"));
    /** CRUX_SANDBOX_TRACE=x:y:z (or x,y,z) -- traces one block position through the sandbox. */
    private static final int[] TRACE = trace();
    /** Distinct call stacks that read past the neighbor ring, each printed once. */
    private static final Set<String> FAR_WHO = ConcurrentHashMap.newKeySet();
    /** CRUX_SANDBOX_HASHLOG=on -- per-chunk block hashes logged at begin, box, end, spill and light. */
    private static final boolean HASHLOG = "on".equals(System.getenv("CRUX_SANDBOX_HASHLOG"));
    /** CRUX_SANDBOX_INDUMP=dir -- dumps the block ids of every chunk entering decoration into dir. */
    private static final String INDUMP = System.getenv("CRUX_SANDBOX_INDUMP");

    /**
     * Weak keys let a Dim go once its ServerLevel is no longer reachable; the synchronized wrapper
     * covers computeIfAbsent and get from worker threads, and stat locks on this map to iterate
     * its values.
     */
    private static final Map<ServerLevel, Dim> DIMS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * The chunk being decorated on this thread.
     */
    private static final ThreadLocal<Ctx> CTX = new ThreadLocal<>();

    /**
     * When true, ring boxes start from a plain clone of the source array and swap in a Tracked
     * copy of a section only when that section is first fetched.
     */
    static final boolean LAZY = !"off".equalsIgnoreCase(System.getenv("CRUX_SANDBOX_LAZY"));
    /**
     * When true, each ring box is given heightmaps primed from its source sections through
     * heights().
     */
    static final boolean HM_CACHE = !"off".equalsIgnoreCase(System.getenv("CRUX_SANDBOX_HM"));
    /**
     * The order of this array fixes the layout of cached heightmaps: row i of a long[][] in Dim.hm
     * holds the raw data for HM_TYPES[i].
     */
    private static final Heightmap.Types[] HM_TYPES = ChunkStatus.FEATURES.heightmapsAfter().toArray(new Heightmap.Types[0]);
    /** CRUX_SANDBOX_NOAPPLY=on -- spills are computed but never applied. */
    static final boolean NO_APPLY = "on".equalsIgnoreCase(System.getenv("CRUX_SANDBOX_NOAPPLY"));

    /** Per-dimension live state. */
    private static final class Dim {
        /** pre-decoration copy of each chunk's sections, the base for neighbor boxes. */
        final Map<Long, LevelChunkSection[]> snap = new ConcurrentHashMap<>();
        /** heightmaps derived from a snapshot, cached per chunk. */
        final Map<Long, long[][]> hm = new ConcurrentHashMap<>();
        /** spills waiting for the target chunk to reach light. */
        final Map<Long, List<Spill>> pending = new ConcurrentHashMap<>();
        /**
         * Background spill futures for each target chunk; light waits for them before reading that
         * chunk's pending list.
         */
        final Map<Long, List<CompletableFuture<Void>>> inflight = new ConcurrentHashMap<>();
        /**
         * Milliseconds when a key first got a snapshot or a pending spill; sweep evicts keys whose
         * time is more than two minutes old.
         */
        final Map<Long, Long> born = new ConcurrentHashMap<>();

        /**
         * prune treats a key present here as finished.
         */
        final Map<Long, Long> done = new ConcurrentHashMap<>();
        /**
         * Counts sweep calls since the last full pass, which happens each time the count reaches
         * 256.
         */
        int sinceSweep;
    }

    /**
     * Splits on comma or colon into block x, y, z; unset, blank, fewer than three parts or
     * non-numeric input all give null, and null turns every trace check off.
     */
    private static int[] trace() {
        String v = System.getenv("CRUX_SANDBOX_TRACE");
        if (v == null) return null;
        if (v.isBlank()) return null;
        try { String[] a = v.split("[,:]"); return new int[]{Integer.parseInt(a[0].trim()), Integer.parseInt(a[1].trim()), Integer.parseInt(a[2].trim())}; } catch (RuntimeException e) { return null; }
    }

    /**
     * Compares chunk coordinates (block >> 4) on both axes; r 0 means exactly the traced chunk and
     * r 1 its 3x3 area, e.g. block x 35 is chunk 2, so cx 3 passes with r 1.
     */
    private static boolean traced(int cx, int cz, int r) { return TRACE != null && Math.abs((TRACE[0] >> 4) - cx) <= r && Math.abs((TRACE[2] >> 4) - cz) <= r; }

    /**
     * Section index is (y >> 4) minus the lowest section, e.g. y -60 with minSec -4 gives -4 - -4
     * = 0; a missing array or section, or an index out of range, prints "-".
     */
    private static String at(LevelChunkSection[] s, int minSec) {
        int i = (TRACE[1] >> 4) - minSec;
        if (s == null || i < 0 || i >= s.length || s[i] == null) return "-";
        return String.valueOf(s[i].getBlockState(TRACE[0] & 15, TRACE[1] & 15, TRACE[2] & 15)).replace("Block{minecraft:", "").replace("}", "");
    }

    /**
     * Folds block ids with a multiplier of 31 in the index order y<<8|z<<4|x; null sections add
     * nothing. The value is only written to trace lines so runs can be compared.
     */
    private static long blockHash(LevelChunkSection[] s) {
        long h = 1125899906842597L;
        for (LevelChunkSection sec : s) { if (sec == null) continue; for (int i = 0; i < 4096; i++) h = h * 31 + Block.getId(sec.getBlockState(i & 15, i >> 8, (i >> 4) & 15)); }
        return h;
    }

    /**
     * Writes the section count, then 4096 ints per section in y<<8|z<<4|x order, with zeros for a
     * null section; an existing file is never overwritten, and any failure is swallowed.
     */
    private static void inDump(ChunkAccess chunk, int x, int z) {
        try {
            LevelChunkSection[] s = chunk.getSections();
            java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(4 + s.length * 4096 * 4);
            b.putInt(s.length);
            for (LevelChunkSection sec : s) for (int i = 0; i < 4096; i++) b.putInt(sec == null ? 0 : Block.getId(sec.getBlockState(i & 15, i >> 8, (i >> 4) & 15)));
            Path p = Path.of(INDUMP, "in_" + x + "_" + z + ".bin");
            if (!Files.exists(p)) Files.write(p, b.array());
        } catch (Exception e) { /* dump is best-effort */ }
    }

    /**
     * Each line carries the current milliseconds modulo one million and the thread name, so
     * interleaved worker output can be ordered.
     */
    private static void tr(String m) { System.out.println("[Crux] trace " + (System.currentTimeMillis() % 1000000) + " " + Thread.currentThread().getName() + " " + m); }

    /**
     * State for one decoration, created in beginInner, reachable through CTX while features run
     * and consumed by endInner; every map is keyed by key(x, z).
     */
    private static final class Ctx {
        final Dim d;
        final ServerLevel level;
        final int cx, cz;
        /** One private box per touched neighbor, reused for every touch while decorating. */
        final Map<Long, ProtoChunk> boxes = new HashMap<>();
        /**
         * The section array each ring box was built from, which spillOf uses as the baseline for
         * the comparison.
         */
        final Map<Long, LevelChunkSection[]> base = new HashMap<>();
        /**
         * The real chunk behind each box; endInner checks its status to decide between applying
         * now and queueing.
         */
        final Map<Long, ChunkAccess> live = new HashMap<>();
        /**
         * Set at the end of begin, so end can add the time spent in features alone to tFeat.
         */
        long tf;
        /** Section-on-demand copies for lazily boxed neighbors. */
        final Map<Long, Lazy> lazy = new HashMap<>();
        /** Read-only boxes past the neighbor ring. */
        final Map<Long, ProtoChunk> far = new HashMap<>();
        /**
         * The real chunk being decorated, used for its own hash and trace after the boxes are
         * diffed.
         */
        ChunkAccess self;
        /** Seed-only stand-ins for chunks past the neighbor ring (V2). */
        final Map<Long, ProtoChunk> beyond = new HashMap<>();
        /** Distinct far chunks read while decorating (HASHLOG). */
        final Set<Long> farReads = new HashSet<>();

        /**
         * Maps start empty; regionChunk fills them one neighbor at a time.
         */
        Ctx(Dim d, ServerLevel level, int cx, int cz) { this.d = d; this.level = level; this.cx = cx; this.cz = cz; }
    }

    private DecoSandbox() {}

    /**
     * Puts x in the high 32 bits and z in the low 32 with its sign bits masked, e.g. x 1, z -1
     * gives 0x00000001FFFFFFFF; (int)(k >> 32) and (int)k recover both.
     */
    private static long key(int x, int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }

    /**
     * Copies each section so the snapshot does not follow later writes; every entry of s must be
     * non-null.
     */
    private static LevelChunkSection[] copy(LevelChunkSection[] s) {
        LevelChunkSection[] c = new LevelChunkSection[s.length];
        for (int i = 0; i < s.length; i++) c[i] = s[i].copy();
        return c;
    }

    /**
     * Section copy that records every written position in a 4096-bit set.
     */
    private static final class Tracked extends LevelChunkSection {
        /**
         * One bit per block, at index y<<8|z<<4|x, the layout spillOf decodes; e.g. x 3, y 2, z 1
         * is 512+16+3 = 531. A bit is set on every write, even one that leaves the state
         * unchanged.
         */
        final BitSet wrote = new BitSet(4096);

        /**
         * Copies both the block and the biome containers, so writes into a box never reach the
         * section it was copied from.
         */
        Tracked(LevelChunkSection s) { super(s.getStates().copy(), s.getBiomes().copy()); }

        @Override
        public BlockState setBlockState(int x, int y, int z, BlockState state) {
            wrote.set((y << 8) | (z << 4) | x);
            return super.setBlockState(x, y, z, state);
        }

        @Override
        public BlockState setBlockState(int x, int y, int z, BlockState state, boolean checkThreading) {
            wrote.set((y << 8) | (z << 4) | x);
            return super.setBlockState(x, y, z, state, checkThreading);
        }
    }

    /**
     * Eager variant used when LAZY is off: every section becomes a Tracked copy up front.
     */
    private static LevelChunkSection[] copyForWrite(LevelChunkSection[] s) {
        LevelChunkSection[] c = new LevelChunkSection[s.length];
        for (int i = 0; i < s.length; i++) c[i] = new Tracked(s[i]);
        return c;
    }

    /**
     * Gives a neighbor box the heightmaps primed from its source sections, cached per chunk.
     */
    private static void heights(Ctx c, long k, ChunkAccess got, LevelChunkSection[] src, ProtoChunk b) {
        try {
            // Cached rows are shared between boxes of the same chunk within a dimension until
            // light removes the key.
            long[][] h = c.d.hm.get(k);
            if (h == null) {
                // Primes a throwaway ProtoChunk over a clone of the array, so the box's own
                // heightmaps are never computed from its writes.
                ProtoChunk t = new ProtoChunk(got.getPos(), UpgradeData.EMPTY, src.clone(), new ProtoChunkTicks(), new ProtoChunkTicks(), c.level, c.level.palettedContainerFactory(), null);
                Heightmap.primeHeightmaps(t, EnumSet.copyOf(Arrays.asList(HM_TYPES)));
                h = new long[HM_TYPES.length][];
                for (int i = 0; i < HM_TYPES.length; i++) h[i] = t.getOrCreateHeightmapUnprimed(HM_TYPES[i]).getRawData().clone();
                // Past 4096 cached chunks, the whole cache is emptied rather than trimmed one
                // entry at a time.
                if (c.d.hm.size() > 4096) c.d.hm.clear();
                c.d.hm.put(k, h);
            }
            // Each box gets private clones, so writes during decoration cannot alter the cached
            // rows.
            for (int i = 0; i < HM_TYPES.length; i++) b.setHeightmap(HM_TYPES[i], h[i].clone());
        } catch (RuntimeException e) { /* heightmaps stay unset */ }
    }

    /** Tracked section copies made on first access. */
    static final class Lazy {
        /**
         * The sections the box was built from; they are never written.
         */
        final LevelChunkSection[] src;
        /**
         * Tracked copies by index; an entry stays null until that section is first fetched.
         */
        final LevelChunkSection[] mine;
        boolean all;

        Lazy(LevelChunkSection[] src) { this.src = src; this.mine = new LevelChunkSection[src.length]; }

        /**
         * The first call for an index makes the Tracked copy, and later calls return that same
         * copy, so every write to the section is recorded in one BitSet.
         */
        LevelChunkSection get(int i) {
            LevelChunkSection m = mine[i];
            if (m == null) mine[i] = m = new Tracked(src[i]);
            return m;
        }

        /**
         * Forces copies of all sections once; the flag keeps later calls from walking the array
         * again.
         */
        LevelChunkSection[] all() { if (!all) { for (int i = 0; i < mine.length; i++) get(i); all = true; } return mine; }

        /**
         * Returns null for a section that was never fetched, which tells spillOf the section is
         * unchanged and can be skipped.
         */
        LevelChunkSection touched(int i) { return mine[i]; }
    }

    /** Test hook: records when a chunk finished features. */
    public static void featDone(ChunkAccess chunk) {
        if (!ChunkCache.TESTING) return;
        // Capped at 20000 entries; lightSeen removes an entry when its chunk is lit.
        if (FEAT_DONE.size() < 20000)
            FEAT_DONE.put(key(chunk.getPos().getMinBlockX() >> 4, chunk.getPos().getMinBlockZ() >> 4), System.currentTimeMillis());
    }

    /** Test hook: measures the wait from features to light, logged every 500 chunks. */
    public static void lightSeen(ChunkAccess chunk) {
        if (!ChunkCache.TESTING) return;
        // The chunk x and z come from the minimum block coordinates shifted by 4; chunks that
        // never passed featDone are ignored.
        Long t = FEAT_DONE.remove(key(chunk.getPos().getMinBlockX() >> 4, chunk.getPos().getMinBlockZ() >> 4));
        if (t == null) return;
        long w = System.currentTimeMillis() - t;
        waitMs.addAndGet(w);
        waitMax.accumulateAndGet(w, Math::max);
        // The average is integer milliseconds: the total wait divided by the count.
        if (waitN.incrementAndGet() % 500 == 0) System.out.println("[Crux] srvtest sbwait n " + waitN.get() + " avgMs " + (waitMs.get() / waitN.get()) + " maxMs " + waitMax.get() + " sandbox " + ON + " noApply " + NO_APPLY);
    }

    /** Aggregates feature time over all chunks. */
    public static void featAll(long ns) { tAll.addAndGet(ns); nAll.incrementAndGet(); }
    /** Timing totals in nanoseconds. */
    static final AtomicLong tBegin = new AtomicLong(), tFeat = new AtomicLong(), tEnd = new AtomicLong(), tLight = new AtomicLong(), tAll = new AtomicLong(), nAll = new AtomicLong();
    public static final ThreadLocal<Long> T0 = new ThreadLocal<>();
    private static final ConcurrentHashMap<Long, Long> FEAT_DONE = new ConcurrentHashMap<>();
    private static final AtomicLong waitMs = new AtomicLong(), waitN = new AtomicLong(), waitMax = new AtomicLong();

    /** Starts sandboxing the chunk about to be decorated; returns the context for end, or null. */
    public static Object begin(ServerLevel level, ChunkAccess chunk) {
        // Time is added to tBegin only when a context is returned, so skipped chunks are not
        // counted.
        long tb0 = System.nanoTime();
        Object r = beginInner(level, chunk);
        long tb1 = System.nanoTime();
        // tf marks the end of begin, so tFeat measures decoration alone.
        if (r != null) { tBegin.addAndGet(tb1 - tb0); ((Ctx) r).tf = tb1; }
        return r;
    }

    private static Object beginInner(ServerLevel level, ChunkAccess chunk) {
        if (!ON) return null;
        if (!active()) return null;
        Dim d = DIMS.computeIfAbsent(level, l -> new Dim());
        int x = chunk.getPos().x(), z = chunk.getPos().z();

        // Under V2 the real chunk's worldgen heightmaps are primed before it is snapshotted.
        if (V2) Heightmap.primeHeightmaps(chunk,
                EnumSet.of(Heightmap.Types.WORLD_SURFACE_WG, Heightmap.Types.OCEAN_FLOOR_WG));
        long k = key(x, z);
        // Taken before features run, so a neighbor decorated later boxes this chunk in its
        // pre-decoration state; a second begin for the same key replaces the snapshot.
        d.snap.put(k, copy(chunk.getSections()));
        d.born.put(k, System.currentTimeMillis());
        // Runs on the decorating thread on every begin; sweep itself only does a full pass every
        // 256th call.
        sweep(d);
        Ctx c = new Ctx(d, level, x, z);
        // Must be set before decoration starts: regionChunk only sandboxes lookups made on this
        // thread while CTX holds the context.
        CTX.set(c);
        c.self = chunk;
        // Folds each heightmap's type ordinal and raw-data hash into one value, and logs it with
        // the block hash and the counts of starts and references.
        if (HASHLOG) { long hm = 0; StringBuilder types = new StringBuilder(); for (Map.Entry<Heightmap.Types, Heightmap> e : chunk.getHeightmaps()) { int hh = Arrays.hashCode(e.getValue().getRawData()); hm = hm * 31 + e.getKey().ordinal() * 1000003L + hh; types.append(e.getKey().ordinal()).append(':').append(hh).append(','); } tr("inhm " + x + " " + z + " " + types); tr("inhash " + x + " " + z + " " + blockHash(chunk.getSections()) + "h" + hm + "s" + chunk.getAllStarts().size() + "r" + chunk.getAllReferences().size()); }
        if (traced(x, z, 1)) tr("begin " + x + "," + z + (traced(x, z, 0) ? " own=" + at(chunk.getSections(), level.getMinSectionY()) : ""));
        if (INDUMP != null) inDump(chunk, x, z);
        decorated.incrementAndGet();
        return c;
    }

    /**
     * The policy, when set, decides alone, and an exception from it means active. Otherwise, a
     * missing instance or an exception means active, seedTerrain off means inactive, and the rest
     * follows IDLE_OFF.
     */
    private static boolean active() {
        BooleanSupplier p = policy;
        if (p != null) { try { return p.getAsBoolean(); } catch (Throwable t) { return true; } }
        CruxVanilla v = CruxVanilla.INSTANCE;
        try {
            if (v == null || v.crux == null) return true;
            if (!v.crux.policy.seedTerrain()) return false;
            return !IDLE_OFF || v.crux.seed.anyGuest() || v.nobodyOnline();
        } catch (Throwable t) { return true; }
    }

    /** The writes one decoration made into a neighbor. Positions are packed as
     * (section << 12 | y << 8 | z << 4 | x); states and base hold the new and prior block states. */
    private record Spill(int order, int[] at, BlockState[] states, BlockState[] base, List<CompoundTag> blockEntities,
                         ShortList[] post, List<SavedTick<Block>> blockTicks, List<SavedTick<Fluid>> fluidTicks) {
    }

    public static ChunkAccess regionChunk(ChunkAccess got, int x, int z, ChunkPos center) {
        // The center is returned first, so it stays the real chunk even when no context is set.
        if (center != null && x == center.x() && z == center.z()) return got;
        Ctx c = CTX.get();
        if (c == null || got == null || center == null) return got;
        // Only a region centered on this thread's own chunk is sandboxed; other regions see real
        // chunks.
        if (center.x() != c.cx || center.z() != c.cz) return got;
        // For each distinct far chunk read, logs it and a compact stack of non-crux frames; each
        // distinct stack is printed once across all threads.
        if (HASHLOG && (Math.abs(x - c.cx) > 1 || Math.abs(z - c.cz) > 1) && c.farReads.add(key(x, z))) { tr("farread " + c.cx + " " + c.cz + " " + x + " " + z + " " + got.getPersistedStatus() + " " + blockHash(got.getSections())); StringBuilder who = new StringBuilder(); for (StackTraceElement e : new Throwable().getStackTrace()) { String n = e.getClassName(); if (!n.startsWith("crux.") && who.length() < 600) who.append(n.substring(n.lastIndexOf('.') + 1)).append('.').append(e.getMethodName()).append(' '); } if (FAR_WHO.add(who.toString())) tr("farwho " + who); }
        if (x == c.cx && z == c.cz) return got; // own chunk: the real one
        // Ring membership is Chebyshev distance 1, i.e. the eight neighbors.
        if (Math.abs(x - c.cx) > 1 || Math.abs(z - c.cz) > 1) return V2 ? beyond(c, got, x, z) : got; // past the ring: seed-only stand-in under V2
        long k = key(x, z);
        // A neighbor touched again returns the same box, so all writes from one decoration build
        // up in one place.
        ProtoChunk b = c.boxes.get(k);
        if (b != null) return b; // repeat touch
        boolean far = Math.abs(x - c.cx) > 1 || Math.abs(z - c.cz) > 1;
        // A neighbor that has begun decoration but not yet been lit has a snapshot; otherwise its
        // current live sections are the source.
        LevelChunkSection[] src = c.d.snap.get(k);
        if (src == null) { if (far) return got; src = got.getSections(); }
        Lazy lz = far || !LAZY ? null : new Lazy(src);
        // Lazy boxes start from a clone of the source array, so untouched indices still point at
        // source sections; eager boxes copy every section as Tracked.
        LevelChunkSection[] work = far ? src : (lz != null ? src.clone() : copyForWrite(src));
        if (!far) c.base.put(k, src);
        if (HASHLOG && !far) tr("boxhash " + c.cx + " " + c.cz + " " + x + " " + z + " " + blockHash(src) + " " + (c.d.snap.get(k) == src ? "snap" : "live"));
        if (traced(x, z, 0)) tr("box " + x + "," + z + " for " + c.cx + "," + c.cz + " src=" + (c.d.snap.get(k) == src ? "snap" : "live") + " " + at(src, c.level.getMinSectionY()) + " status=" + got.getPersistedStatus());
        // A lazy box swaps a tracked copy into its section array on first access.
        b = lz == null ? new ProtoChunk(got.getPos(), UpgradeData.EMPTY, work, new ProtoChunkTicks(), new ProtoChunkTicks(), c.level, c.level.palettedContainerFactory(), null)
                : new ProtoChunk(got.getPos(), UpgradeData.EMPTY, work, new ProtoChunkTicks(), new ProtoChunkTicks(), c.level, c.level.palettedContainerFactory(), null) {
                    // Swaps the tracked copy into the box's own array on first access, so later
                    // reads through either path see the written copy.
                    @Override public LevelChunkSection getSection(int i) { if (lz == null) return super.getSection(i); LevelChunkSection m = lz.get(i); LevelChunkSection[] f = super.getSections(); if (f[i] != m) f[i] = m; return m; }
                    @Override public LevelChunkSection[] getSections() { return super.getSections(); }
                };
        if (lz != null) c.lazy.put(k, lz);
        // Status FEATURES lets vanilla accept the box as a chunk it may decorate into.
        b.setPersistedStatus(ChunkStatus.FEATURES);
        if (!far && HM_CACHE) heights(c, k, got, src, b);
        // Structure starts and references are taken from the real chunk so structure placement
        // inside the box matches the real neighbor.
        b.setAllStarts(got.getAllStarts());
        b.setAllReferences(got.getAllReferences());
        if (far) { c.far.put(k, b); return b; }
        c.boxes.put(k, b);
        c.live.put(k, got); // the real chunk the spill is meant for
        // Counts boxes actually created; repeat touches return before this point.
        boxes.incrementAndGet();
        return b;
    }

    /** CRUX_SANDBOX_V2=off disables the seed-only stand-ins past the neighbor ring and the heightmap
     * priming at begin. */
    static final boolean V2 = !"off".equalsIgnoreCase(System.getenv("CRUX_SANDBOX_V2"));
    private static ChunkAccess beyond(Ctx c, ChunkAccess got, int x, int z) {
        long k = key(x, z);
        ProtoChunk e = c.beyond.get(k);
        if (e != null) return e;
        e = new ProtoChunk(got.getPos(), UpgradeData.EMPTY, null, new ProtoChunkTicks(), new ProtoChunkTicks(), c.level, c.level.palettedContainerFactory(), null);
        e.setPersistedStatus(ChunkStatus.STRUCTURE_STARTS);
        e.setAllStarts(got.getAllStarts());
        // No references, only structure starts.
        c.beyond.put(k, e);
        return e;
    }

    /** CRUX_SANDBOX_ASYNCEND=on computes spills over an unchanged snapshot on a background pool. */
    static final boolean ASYNC_END = "on".equalsIgnoreCase(System.getenv("CRUX_SANDBOX_ASYNCEND"));
    /**
     * Two daemon threads, so pending diff tasks do not keep the JVM alive at shutdown.
     */
    private static final java.util.concurrent.ExecutorService END_POOL = java.util.concurrent.Executors.newFixedThreadPool(2,
        r -> { Thread t = new Thread(r, "Crux-SandboxEnd"); t.setDaemon(true); return t; });

    public static void end(Object o) {
        long te0 = System.nanoTime();
        // tFeat gets the time from the end of begin to the start of end.
        if (o != null) tFeat.addAndGet(te0 - ((Ctx) o).tf);
        endInner(o);
        if (o != null) tEnd.addAndGet(System.nanoTime() - te0);
    }

    private static void endInner(Object o) {
        Ctx c = (Ctx) o;
        if (c == null) return;
        // Cleared only if the thread-local still holds this context, so ending an older context
        // does not drop a newer one.
        if (CTX.get() == c) CTX.remove();
        long t0 = System.nanoTime();
        for (Map.Entry<Long, ProtoChunk> e : c.boxes.entrySet()) {
            long k = e.getKey();
            ProtoChunk b = e.getValue();
            LevelChunkSection[] base = c.base.get(k);
            ChunkAccess target = c.live.get(k);
            // A target already at LIGHT or later will not run light again, so its spill has to be
            // applied now.
            boolean lateT = target != null && target.getPersistedStatus().isOrAfter(ChunkStatus.LIGHT);
            // Background diffing is used only while the snapshot is still the same array the box
            // was built from.
            if (ASYNC_END && !lateT && c.d.snap.get(k) == base) {
                // The pending list and birth time are created before the task is submitted; if the
                // list is gone by the time the task finishes, its spill is discarded.
                c.d.pending.computeIfAbsent(k, kk -> Collections.synchronizedList(new ArrayList<>()));
                c.d.born.putIfAbsent(k, System.currentTimeMillis());
                CompletableFuture<Void> f = CompletableFuture.runAsync(() -> {
                    Spill s1 = spillOf(c, k, b, base);
                    if (s1 == null) return;
                    spilled.incrementAndGet();
                    List<Spill> l = c.d.pending.get(k);
                    if (l != null) l.add(s1);
                }, END_POOL);
                // Registering the future lets light wait for it, up to ten seconds, before it
                // reads pending.
                c.d.inflight.computeIfAbsent(k, kk -> Collections.synchronizedList(new ArrayList<>())).add(f);
                continue;
            }
            Spill s = spillOf(c, k, b, base);
            if (s == null) continue;
            spilled.incrementAndGet();
            if (lateT) {
                // Target is already past light: apply now.
                late.incrementAndGet();
                // With no taken map, keep judges each entry only against the target's current
                // blocks and its own rank.
                keep(target, s, rank((int) (k >> 32), (int) k), null);
                put(c.level, target, s);
            } else {
                // The list is synchronized because decorations on other threads may add spills for
                // the same neighbor at the same time.
                c.d.pending.computeIfAbsent(k, kk -> Collections.synchronizedList(new ArrayList<>())).add(s);
                c.d.born.putIfAbsent(k, System.currentTimeMillis());
            }
        }
        if (HASHLOG) tr("ownhash " + c.cx + " " + c.cz + " " + blockHash(c.self.getSections()));
        if (traced(c.cx, c.cz, 0)) tr("end own " + c.cx + "," + c.cz + " " + at(c.self.getSections(), c.level.getMinSectionY()));
        diffNs.addAndGet(System.nanoTime() - t0);
    }

    /**
     * Returns null when the box changed nothing that has to be replayed: no blocks, block
     * entities, post-processing or ticks.
     */
    private static Spill spillOf(Ctx c, long k, ProtoChunk b, LevelChunkSection[] base) {
        int nx = (int) (k >> 32), nz = (int) k;
        // Without RANK, the order is the decorator's slot in the neighbor's 3x3 area, e.g.
        // decorator 5,5 and neighbor 4,6 give (5-4+1)*3 + (5-6+1) = 6.
        int order = RANK ? rank(c.cx, c.cz) : (c.cx - nx + 1) * 3 + (c.cz - nz + 1);
        List<Integer> at = new ArrayList<>();
        List<BlockState> st = new ArrayList<>(), bs = new ArrayList<>();
        for (int i = 0; i < base.length; i++) {
            Lazy lz = c.lazy.get(k);
            // For a lazy box only fetched sections are examined; untouched ones come back null and
            // are skipped.
            LevelChunkSection a = base[i], w = lz != null ? lz.touched(i) : b.getSection(i);
            if (w == null) continue;
            // A section without a write set is scanned in full, all 4096 positions.
            BitSet wrote = w instanceof Tracked t ? t.wrote : null; // untracked section => full scan
            if (wrote != null && wrote.isEmpty()) continue;
            for (int p = wrote == null ? 0 : wrote.nextSetBit(0); p >= 0 && p < 4096; p = wrote == null ? p + 1 : wrote.nextSetBit(p + 1)) {
                BlockState state = w.getBlockState(p & 15, p >> 8, (p >> 4) & 15);
                // Identity comparison works because block states are shared canonical instances.
                if (state != a.getBlockState(p & 15, p >> 8, (p >> 4) & 15)) {
                    // Packs the section index above the 12-bit position, e.g. section 3, position
                    // 531 gives 12288+531 = 12819.
                    at.add(i << 12 | p);
                    st.add(state);
                    bs.add(a.getBlockState(p & 15, p >> 8, (p >> 4) & 15));
                }
            }
        }
        List<CompoundTag> be = new ArrayList<>();
        // Merges positions that have pending block-entity NBT with positions of live block
        // entities, so each is saved once.
        Set<BlockPos> bePos = new HashSet<>(b.getBlockEntityNbts().keySet());
        bePos.addAll(b.getBlockEntities().keySet());
        for (BlockPos p : bePos) {
            CompoundTag t = b.getBlockEntityNbtForSaving(p, c.level.registryAccess());
            if (t != null) be.add(t);
        }
        ShortList[] post = b.getPostProcessing();
        boolean anyPost = false;
        for (ShortList s : post) anyPost |= s != null && !s.isEmpty();
        // The casts hold because every box is built with ProtoChunkTicks for both block and fluid
        // ticks.
        List<SavedTick<Block>> bt = new ArrayList<>(((ProtoChunkTicks<Block>) b.getBlockTicks()).scheduledTicks());
        List<SavedTick<Fluid>> ft = new ArrayList<>(((ProtoChunkTicks<Fluid>) b.getFluidTicks()).scheduledTicks());
        if (at.isEmpty() && be.isEmpty() && !anyPost && bt.isEmpty() && ft.isEmpty()) return null;
        int[] ai = new int[at.size()];
        for (int i = 0; i < ai.length; i++) ai[i] = at.get(i);
        ShortList[] pc = new ShortList[post.length];
        // Non-empty post-processing lists are copied; empty or missing ones stay null, and put
        // skips nulls.
        for (int i = 0; i < post.length; i++) if (post[i] != null && !post[i].isEmpty()) pc[i] = new ShortArrayList(post[i]);
        Spill s = new Spill(order, ai, st.toArray(new BlockState[0]), bs.toArray(new BlockState[0]), be, pc, bt, ft);
        if (HASHLOG) tr("spillhash " + c.cx + " " + c.cz + " " + nx + " " + nz + " " + Arrays.hashCode(ai) + "/" + Arrays.hashCode(s.states()) + "/" + ai.length);
        if (traced(nx, nz, 0)) {
            // Packs the traced block the same way as the positions in the spill, so the two can be
            // compared directly.
            int want = ((TRACE[1] >> 4) - c.level.getMinSectionY()) << 12 | ((TRACE[1] & 15) << 8) | ((TRACE[2] & 15) << 4) | (TRACE[0] & 15);
            String hit = "none";
            for (int i = 0; i < ai.length; i++) if (ai[i] == want) hit = String.valueOf(s.states()[i]);
            tr("spill " + c.cx + "," + c.cz + " -> " + nx + "," + nz + " order " + order + " at=" + hit + " box=" + at(b.getSections(), c.level.getMinSectionY()) + " base=" + at(base, c.level.getMinSectionY()));
        }
        return s;
    }

    /** Ends the sandbox of the chunk being decorated on this thread, if any. */
    public static void endCurrent() {
        Ctx c = CTX.get();
        if (c != null) end(c);
    }

    /** CRUX_SANDBOX_RANK: "stone" (default), "off", or any other value for plain rank order. */
    static final String RANK_MODE = System.getenv("CRUX_SANDBOX_RANK") == null ? "stone" : System.getenv("CRUX_SANDBOX_RANK").toLowerCase(java.util.Locale.ROOT);
    static final boolean RANK = !"off".equals(RANK_MODE);
    static final boolean STONE = "stone".equals(RANK_MODE);
    /**
     * Mixes x and z with large odd multipliers and xor-shift steps, then keeps the top 31 bits, so
     * the result is non-negative and fixed for each chunk position.
     */
    static int rank(int x, int z) {
        long h = x * -7046029254386353131L + z * -4417276706812531889L; // hash of the chunk position
        h ^= h >>> 31; h *= -4658895280553007687L; h ^= h >>> 29;
        return (int) (h >>> 33);
    }
    private static boolean stone(BlockState b) { return b.is(BlockTags.BASE_STONE_OVERWORLD) || b.is(BlockTags.BASE_STONE_NETHER); }

    /** Drops spill entries that lose to what the chunk now holds or to an earlier spill in this replay. */
    private static void keep(ChunkAccess chunk, Spill s, int own, Int2IntOpenHashMap taken) {
        // With ranking off, every entry is kept and later spills simply overwrite earlier ones.
        if (!RANK) return;
        LevelChunkSection[] secs = chunk.getSections();
        for (int i = 0; i < s.at.length; i++) {
            int a = s.at[i], sec = a >> 12, p = a & 4095;
            if (a < 0) continue; // already dropped
            // cur is null when the section index is beyond the chunk's sections; changed means the
            // chunk no longer holds the state the box started from.
            BlockState cur = sec < secs.length ? secs[sec].getBlockState(p & 15, p >> 8, (p >> 4) & 15) : null, prior = s.base[i];
            boolean changed = cur != null && cur != prior, win;
            // An earlier spill in this replay that kept the position owns it at its order;
            // otherwise the chunk's own rank applies.
            int owner = (taken != null && taken.containsKey(a)) ? taken.get(a) : own; // rank of the position's current owner
            if (STONE) {
                // Unchanged positions always win. When the owner ranks below this spill, it wins
                // only if both the current and the prior state are stone; otherwise it wins unless
                // both its new state and the prior state are stone.
                win = !changed || (owner < s.order ? stone(cur) && stone(prior) : !(stone(s.states[i]) && stone(prior)));
            } else {
                // In the plain mode, an entry wins only if no earlier spill in this replay took
                // the position and either the chunk's rank is at least this spill's order or the
                // position is unchanged.
                win = (taken == null || !taken.containsKey(a)) && (own >= s.order || !changed);
            }
            // A losing entry is marked -1 so put skips it; a winner records its order as the new
            // owner.
            if (!win) s.at[i] = -1;
            else if (taken != null) taken.put(a, s.order);
        }
    }

    /** Applies the pending spills for a chunk reaching light. */
    public static void light(ServerLevel level, ChunkAccess chunk) {
        // The time is added to tLight even when nothing is applied.
        long tl0 = System.nanoTime();
        lightInner(level, chunk);
        tLight.addAndGet(System.nanoTime() - tl0);
    }

    private static void lightInner(ServerLevel level, ChunkAccess chunk) {
        if (!ON) return;
        Dim d = DIMS.get(level);
        if (d == null) return;
        long k = key(chunk.getPos().x(), chunk.getPos().z());
        // From now on, boxes of this chunk are built from its live sections, and its birth time no
        // longer counts toward sweeping.
        d.snap.remove(k);
        d.hm.remove(k);
        d.born.remove(k);
        // Wait for this chunk's background spills before applying.
        List<CompletableFuture<Void>> fl = d.inflight.remove(k);
        if (fl != null) {
            List<CompletableFuture<Void>> copy;
            // Copied under the list's own lock because other threads may still add futures to it.
            synchronized (fl) { copy = new ArrayList<>(fl); }
            for (CompletableFuture<Void> f : copy) {
                try { f.get(10, java.util.concurrent.TimeUnit.SECONDS); } catch (Exception e) { /* gives up after the timeout */ }
            }
        }
        List<Spill> l = d.pending.remove(k);
        // With NO_APPLY, the pending spills are removed above and then thrown away.
        if (NO_APPLY) l = null;
        if (l == null) { if (HASHLOG) tr("lighthash " + chunk.getPos().x() + " " + chunk.getPos().z() + " " + blockHash(chunk.getSections())); return; }
        List<Spill> sorted;
        synchronized (l) { sorted = new ArrayList<>(l); }
        // Ascending order, so lower-ordered spills are judged and written first and become owners
        // in taken.
        sorted.sort((a, b) -> Integer.compare(a.order, b.order));
        if (traced(chunk.getPos().x(), chunk.getPos().z(), 0)) tr("light before " + at(chunk.getSections(), level.getMinSectionY()) + " spills " + sorted.size());
        int own = rank(chunk.getPos().x(), chunk.getPos().z());
        Int2IntOpenHashMap taken = new Int2IntOpenHashMap();
        // keep has to run before each put, since put skips exactly the entries keep marked -1.
        for (Spill s : sorted) { keep(chunk, s, own, taken); put(level, chunk, s); }
        if (traced(chunk.getPos().x(), chunk.getPos().z(), 0)) tr("light after " + at(chunk.getSections(), level.getMinSectionY()));
        if (HASHLOG) tr("lighthash " + chunk.getPos().x() + " " + chunk.getPos().z() + " " + blockHash(chunk.getSections()));
    }

    private static void put(ServerLevel level, ChunkAccess chunk, Spill s) {
        // Converts each packed position back to world coordinates using the chunk's minimum
        // section and minimum block x and z.
        int minSec = chunk.getMinSectionY(), bx = chunk.getPos().getMinBlockX(), bz = chunk.getPos().getMinBlockZ();
        for (int i = 0; i < s.at.length; i++) {
            if (s.at[i] < 0) continue; // dropped by keep
            int sec = s.at[i] >> 12, p = s.at[i] & 4095;
            // flags 0: no block updates for the replayed writes
            chunk.setBlockState(new BlockPos(bx + (p & 15), (minSec + sec << 4) + (p >> 8), bz + ((p >> 4) & 15)), s.states[i], 0);
        }
        for (CompoundTag t : s.blockEntities) chunk.setBlockEntityNbt(t);
        // Lists are added only for section indexes the target chunk actually has.
        for (int i = 0; i < s.post.length && i < chunk.getSections().length; i++)
            if (s.post[i] != null) chunk.addPackedPostProcess(s.post[i], i);
        // Ticks are rescheduled only on ProtoChunk targets, each with trigger time 0 and sub-tick
        // order 0.
        if (chunk instanceof ProtoChunk) {
            for (SavedTick<Block> t : s.blockTicks) chunk.getBlockTicks().schedule(new ScheduledTick(t.type(), t.pos(), 0, t.priority(), 0));
            for (SavedTick<Fluid> t : s.fluidTicks) chunk.getFluidTicks().schedule(new ScheduledTick(t.type(), t.pos(), 0, t.priority(), 0));
        }
        applied.incrementAndGet();
    }

    /** Drops the snapshots of the nine chunks around cx,cz whose whole neighborhood is done. */
    private static void prune(Dim d, int cx, int cz) {
        // For each of the nine chunks around cx, cz that still has a snapshot, checks all nine
        // chunks around it in done and removes the snapshot only if every one is present.
        for (int mx = cx - 1; mx <= cx + 1; mx++)
            for (int mz = cz - 1; mz <= cz + 1; mz++) {
                long m = key(mx, mz);
                if (!d.snap.containsKey(m)) continue;
                boolean all = true;
                for (int x = mx - 1; x <= mx + 1 && all; x++)
                    for (int z = mz - 1; z <= mz + 1; z++)
                        if (!d.done.containsKey(key(x, z))) { all = false; break; }
                if (all) d.snap.remove(m);
            }
    }

    /**
     * Every 256 calls, evicts the state of chunks first seen more than two minutes ago.
     */
    private static void sweep(Dim d) {
        // Counted once per begin, so a full pass happens on every 256th call for a dimension.
        if (++d.sinceSweep < 256) return;
        d.sinceSweep = 0;
        // Any entry born more than two minutes ago counts as stale.
        long old = System.currentTimeMillis() - 120_000;
        for (Map.Entry<Long, Long> e : d.born.entrySet()) {
            if (e.getValue() >= old) continue;
            // Removing while iterating is allowed by ConcurrentHashMap's weakly consistent
            // iterators.
            d.born.remove(e.getKey());
            d.snap.remove(e.getKey());
            d.pending.remove(e.getKey());
            d.inflight.remove(e.getKey());
            swept.incrementAndGet();
        }
    }

    // Counters reported by stat().
    static final AtomicLong decorated = new AtomicLong(), boxes = new AtomicLong(), spilled = new AtomicLong(),
        applied = new AtomicLong(), late = new AtomicLong(), diffNs = new AtomicLong(), swept = new AtomicLong();

    /**
     * Locks DIMS while summing the maps, since iterating a synchronized map's values requires
     * holding its lock.
     */
    public static String stat() {
        long n = decorated.get();
        int snaps, pend;
        synchronized (DIMS) {
            snaps = 0; pend = 0;
            for (Dim d : DIMS.values()) { snaps += d.snap.size(); pend += d.pending.size(); }
        }
        // diffMs is the integer microseconds per decoration divided by 1000, e.g. 5,000,000 ns
        // over 2 decorations gives 2500 us and prints 2.5.
        return " sandbox deco " + n + " boxes " + boxes.get() + " spills " + spilled.get() + " applied " + applied.get() + " late " + late.get()
            + " diffMs " + ((double) (n == 0 ? 0 : diffNs.get() / n / 1000) / 1000) + " snaps " + snaps + " pending " + pend + " swept " + swept.get()
            + " msBegin " + (tBegin.get()/1000000) + " msFeat " + (tFeat.get()/1000000) + " msEnd " + (tEnd.get()/1000000) + " msLight " + (tLight.get()/1000000)
            + " featAll " + nAll.get() + " msAll " + (tAll.get()/1000000);
    }
}
