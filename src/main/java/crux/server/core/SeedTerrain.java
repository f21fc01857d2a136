package crux.server.core;

import crux.server.CruxServerCore;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.BitSet;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;

import xyz.wagyourtail.jvmdg.j11.NestHost;
import xyz.wagyourtail.jvmdg.j11.NestMembers;

@NestMembers({SeedTerrain.Masked.class, SeedTerrain.Work.class, SeedTerrain.Result.class,
        SeedTerrain.Edges.class, SeedTerrain.Tables.class})
/** Seed-based terrain masking: for capable players, hidden blocks (ores, infested stone) in served chunks are
 * replaced by their stock equivalents, and only the ones that are exposed are revealed individually. */
public final class SeedTerrain {
    /** Hidden block → what stands there instead in masked terrain. */
    private static final String[][] HIDE = {
            {"minecraft:coal_ore", "minecraft:stone"}, {"minecraft:iron_ore", "minecraft:stone"},
            {"minecraft:copper_ore", "minecraft:stone"}, {"minecraft:gold_ore", "minecraft:stone"},
            {"minecraft:redstone_ore[lit=false]", "minecraft:stone"}, {"minecraft:redstone_ore[lit=true]", "minecraft:stone"},
            {"minecraft:lapis_ore", "minecraft:stone"}, {"minecraft:diamond_ore", "minecraft:stone"},
            {"minecraft:emerald_ore", "minecraft:stone"}, {"minecraft:infested_stone", "minecraft:stone"},
            {"minecraft:deepslate_coal_ore", "minecraft:deepslate[axis=y]"}, {"minecraft:deepslate_iron_ore", "minecraft:deepslate[axis=y]"},
            {"minecraft:deepslate_copper_ore", "minecraft:deepslate[axis=y]"}, {"minecraft:deepslate_gold_ore", "minecraft:deepslate[axis=y]"},
            {"minecraft:deepslate_redstone_ore[lit=false]", "minecraft:deepslate[axis=y]"},
            {"minecraft:deepslate_redstone_ore[lit=true]", "minecraft:deepslate[axis=y]"},
            {"minecraft:deepslate_lapis_ore", "minecraft:deepslate[axis=y]"}, {"minecraft:deepslate_diamond_ore", "minecraft:deepslate[axis=y]"},
            {"minecraft:deepslate_emerald_ore", "minecraft:deepslate[axis=y]"},
            {"minecraft:infested_deepslate[axis=x]", "minecraft:deepslate[axis=y]"},
            {"minecraft:infested_deepslate[axis=y]", "minecraft:deepslate[axis=y]"},
            {"minecraft:infested_deepslate[axis=z]", "minecraft:deepslate[axis=y]"},
            {"minecraft:nether_gold_ore", "minecraft:netherrack"}, {"minecraft:nether_quartz_ore", "minecraft:netherrack"},
            {"minecraft:ancient_debris", "minecraft:netherrack"},
            {"minecraft:lit_redstone_ore", "minecraft:stone"}, {"minecraft:quartz_ore", "minecraft:netherrack"},
            {"minecraft:monster_egg[variant=stone]", "minecraft:stone"},
    };

    /** Block classes merged for the class hash; every member maps to the group's first state. */
    private static final String[][] GROUPS = {
            {"minecraft:stone", "minecraft:granite", "minecraft:diorite", "minecraft:andesite",
                    "minecraft:stone[variant=granite]", "minecraft:stone[variant=diorite]", "minecraft:stone[variant=andesite]"},
            {"minecraft:deepslate[axis=y]", "minecraft:deepslate[axis=x]", "minecraft:deepslate[axis=z]", "minecraft:tuff"},
            {"minecraft:netherrack", "minecraft:basalt[axis=y]", "minecraft:basalt[axis=x]", "minecraft:basalt[axis=z]", "minecraft:blackstone"},
    };

    /** Further blocks that count as cover around a hidden block. */
    private static final String[] COVER = {
            "minecraft:dirt", "minecraft:coarse_dirt", "minecraft:rooted_dirt", "minecraft:gravel", "minecraft:sand",
            "minecraft:red_sand", "minecraft:sandstone", "minecraft:red_sandstone", "minecraft:clay",
            "minecraft:grass_block[snowy=false]", "minecraft:grass_block[snowy=true]", "minecraft:mycelium[snowy=false]",
            "minecraft:mycelium[snowy=true]", "minecraft:podzol[snowy=false]", "minecraft:podzol[snowy=true]",
            "minecraft:calcite", "minecraft:dripstone_block", "minecraft:smooth_basalt", "minecraft:amethyst_block",
            "minecraft:bedrock", "minecraft:obsidian", "minecraft:terracotta", "minecraft:white_terracotta",
            "minecraft:orange_terracotta", "minecraft:yellow_terracotta", "minecraft:brown_terracotta",
            "minecraft:red_terracotta", "minecraft:light_gray_terracotta", "minecraft:packed_ice",
            "minecraft:snow_block", "minecraft:soul_sand", "minecraft:soul_soil", "minecraft:magma_block",
            "minecraft:end_stone", "minecraft:mud", "minecraft:moss_block", "minecraft:cobblestone",
            "minecraft:mossy_cobblestone", "minecraft:glowstone", "minecraft:grass",
            "minecraft:stained_hardened_clay", "minecraft:hardened_clay", "minecraft:sandstone[type=sandstone]",
    };

    private final Crux crux;
    /** Lookup tables, built once on first use and then read-only. */
    @NestHost(SeedTerrain.class)
    static final class Tables {
        final int[] cls, hide;     // block id → class id; hidden id → stock id (-1 = not hidden)
        final BitSet cover = new BitSet();
        /** The same mappings as {@code "<from>:<to>,…"} text for the client. */
        final String clsPairs, hidePairs;
        Tables(int[] cls, int[] hide, String clsPairs, String hidePairs) {
            this.cls = cls; this.hide = hide; this.clsPairs = clsPairs; this.hidePairs = hidePairs;
        }
    }
    private volatile Tables tables;
    private final Map<UUID, String> capable = new ConcurrentHashMap<>();
    /** Digest of the host's world generator fingerprint, taken on first use. */
    private volatile String fingerprint;

    SeedTerrain(Crux crux) { this.crux = crux; }

    // Double-checked lazy init on the volatile field. Empty tables are cached as the marker for no
    // hidden block, so build() runs once, and callers get null.
    Tables tables() {
        Tables t = tables;
        if (t != null) return t.cls.length == 0 ? null : t;
        synchronized (this) {
            if (tables != null) return tables.cls.length == 0 ? null : tables;
            tables = t = build();
        }
        return t.cls.length == 0 ? null : t;
    }

    /** Resolves {@link #HIDE}, {@link #GROUPS} and {@link #COVER} to state ids; empty tables when no hidden
     * block exists in this registry. */
    private Tables build() {
        Map<Integer, Integer> cls = new java.util.LinkedHashMap<>(), hide = new java.util.LinkedHashMap<>();
        int max = 0;
        for (String[] g : GROUPS) {
            // A group whose canonical state is missing from the registry is skipped entirely.
            int to = id(g[0]);                         // first state is the canonical one
            if (to < 0) continue;
            for (String n : g) { int id = id(n); if (id >= 0 && id != to) cls.put(id, to); max = Math.max(max, id); }
        }
        for (String[] h : HIDE) {
            int from = id(h[0]), to = id(h[1]);
            if (from < 0 || to < 0) continue;
            hide.put(from, to);
            // A hidden block gets the class of its replacement, so swapping a hidden block for its
            // stock block leaves the class hash unchanged. Masked and real terrain therefore hash
            // alike.
            Integer c = cls.get(to);                   // a hidden block hashes as the class of its replacement
            cls.put(from, c != null ? c : to);
            max = Math.max(max, Math.max(from, to));
        }
        // no hidden block exists here → nothing to mask
        if (hide.isEmpty()) return new Tables(new int[0], new int[0], "", "");
        // Sized to the largest id seen so any mapped id can be used as an index. Unmapped ids map
        // to themselves, and hide holds -1 for them.
        int[] c = new int[max + 1], hd = new int[max + 1];
        for (int i = 0; i <= max; i++) { c[i] = i; hd[i] = -1; }
        cls.forEach((k, v) -> c[k] = v);
        hide.forEach((k, v) -> hd[k] = v);
        Tables t = new Tables(c, hd, pairs(cls), pairs(hide));
        // Cover holds the group stones, the hidden blocks themselves, and COVER. A hidden block
        // next to another hidden block is therefore not exposed by it.
        for (String[] g : GROUPS) for (String n : g) set(t.cover, id(n));
        for (String[] h : HIDE) set(t.cover, id(h[0]));
        for (String n : COVER) set(t.cover, id(n));
        return t;
    }
    private static void set(BitSet b, int id) { if (id >= 0) b.set(id); }
    /** {@code "<from>:<to>,…"} form of a mapping. */
    private static String pairs(Map<Integer, Integer> m) {
        StringBuilder sb = new StringBuilder();
        // Follows the insertion order of the map, for example "5:1,7:1".
        m.forEach((k, v) -> sb.append(sb.length() == 0 ? "" : ",").append(k).append(':').append(v));
        return sb.toString();
    }

    /** Enabled by policy, with chunk caching on, a known chunk layout and at least one hidden block. */
    public boolean on() { return crux.policy.seedTerrain() && crux.chunks.on() && crux.host.chunkLayout() != 0 && tables() != null; }

    /** Registers a capable player and, when the dimension is known, sends its seed info. */
    void capable(CPlayer p, String dim) {
        // Registers the player before a dimension is known, so the first dimension() call sends
        // the seed info.
        capable.put(p.id(), "");
        if (dim != null) dimension(p, dim);
    }

    /** Sends the seed info of a capable player's new dimension, once per change. */
    void dimension(CPlayer p, String dim) {
        String was = capable.get(p.id());
        if (was == null || was.equals(dim)) return;
        // Recorded even when the feature is off, so this dimension's info is only sent after
        // another dimension change.
        capable.put(p.id(), dim);
        if (!on()) return;
        String[] info = crux.host.seedInfo(dim);
        // Without seed info for the dimension, nothing is sent to the player.
        if (info == null) { if (ChunkCache.TESTING) crux.host.log(noneInfo(dim)); return; }
        Tables t = tables();
        if (fingerprint == null) { Fingerprint f = crux.host.fingerprint(); if (f != null) fingerprint = f.digest(); }
        String msg = seedInfoJson(q(dim), q(info[0]), q(info[1]), "true".equals(info[2]), q(info.length > 3 ? info[3] : ""),
                crux.host.chunkLayout(), q(t.clsPairs), q(t.hidePairs), q(fingerprint));
        // Counts only payloads the host accepted.
        if (crux.host.apiPayload(p, msg.getBytes(StandardCharsets.UTF_8))) sentInfo.incrementAndGet();
        if (ChunkCache.TESTING) crux.host.log(presetInfo(dim, info[1]));
    }

    boolean capable(UUID player) { return capable.containsKey(player); }
    void quit(UUID player) { capable.remove(player); masked.remove(player); cleared.remove(player); }

    /** Set by the host's decoration sandbox: decoration then no longer depends on chunk order. */
    public static volatile boolean sandboxHook;
    /** Set once the host's feature order hook runs. */
    public volatile boolean orderHook;
    /** Testing only: feature steps seen by the order hook. */
    public final AtomicLong genCalls = new AtomicLong();

    /** A capable player is online and the feature is on. */
    public boolean anyGuest() { return !capable.isEmpty() && on(); }
    /** Chunk sends to capable players follow the decoration order: the order hook runs and no sandbox does. */
    public boolean ordering() { return orderHook && !sandboxHook && anyGuest(); }

    /** How long a decorated chunk keeps its place in the send order. */
    private static final long ORDER_NANOS = 2_000_000_000L;
    // Strictly increasing nanoTime, so two decorations never tie.
    private final AtomicLong orderClock = new AtomicLong(Long.MIN_VALUE);
    // per-dimension decoration time by chunk, bounded like the edges
    private final Map<String, Map<Long, Long>> order = new ConcurrentHashMap<>();
    // per player: the chunks cleared for sending in their current dimension
    private final Map<UUID, Masked> cleared = new ConcurrentHashMap<>();

    /** A chunk's features are about to be placed. */
    public void decorated(String dim, int cx, int cz) {
        order.computeIfAbsent(dim, k -> Collections.synchronizedMap(new java.util.LinkedHashMap<Long, Long>() {
            @Override protected boolean removeEldestEntry(Map.Entry<Long, Long> e) { return size() > EDGE_LIMIT; }
        })).put(key(cx, cz), orderClock.accumulateAndGet(System.nanoTime(), (a, b) -> Math.max(a + 1, b)));
    }

    /** Whether a pending chunk must wait for the player: a neighbour decorated before it, less than ORDER_NANOS
     * ago, is not cleared yet. A chunk that needn't wait is cleared. */
    public boolean waitFor(UUID player, String dim, int cx, int cz) {
        Map<Long, Long> o = order.get(dim);
        Long mine = o == null ? null : o.get(key(cx, cz));
        if (mine == null || !capable(player)) return false;
        Masked m = cleared.computeIfAbsent(player, k -> new Masked());
        long now = System.nanoTime();
        synchronized (m) {
            // As with masked chunks, a dimension change forgets the earlier ones.
            if (!dim.equals(m.dim)) { m.dim = dim; m.chunks.clear(); }
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                Long n = o.get(key(cx + dx, cz + dz));
                if (n != null && n - mine < 0 && now - n < ORDER_NANOS && !m.chunks.containsKey(key(cx + dx, cz + dz))) return true;
            }
            m.chunks.put(key(cx, cz), Boolean.TRUE);
        }
        return false;
    }

    /** Shapes are only taken while measuring, with a capable player online. */
    public boolean wantShapes() { return ChunkCache.TESTING && anyGuest(); }
    /** Testing only: logs the hash of a chunk's terrain before decoration. */
    public void shape(String dim, int cx, int cz, byte[] sections) { crux.host.log(shapeLog(dim, cx, cz, ChunkCache.hash(sections, 0, sections.length))); }

    /** The chunk's class hash, or null when it can't be decoded. */
    Long classHash(byte[] b, int off, int len, int layout) {
        Tables t = tables();
        if (t == null || layout == 0) return null;
        // Malformed chunk data surfaces as these exceptions and yields no hash.
        try { return ChunkHash.of(b, off, len, layout, t.cls, null); } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) { return null; }
    }

    /** A chunk's four border faces as cover bits per (y, along) row, kept so later neighbours can check against it. */
    @NestHost(SeedTerrain.class)
    static final class Edges {
        /**
         * Row index is y * 16 + along, where along is z for the west and east faces and x for the
         * north and south faces. Index f ^ 1 is always the opposite face.
         */
        final long[][] face = new long[4][];   // 0:WEST x=0  1:EAST x=15  2:NORTH z=0  3:SOUTH z=15 — 1 = cover
        int height;
        /** Hidden blocks at this border whose neighbour wasn't known yet: [sectionY, index, id]. */
        final List<int[]>[] pending = new List[4];
        @SuppressWarnings("unchecked") Edges() {}
        /**
         * Word row >>> 6 holds the row, and Java uses only the low 6 bits of row in the shift. For
         * example, row 130 is word 2, bit 2. Rows past the stored height read as not cover.
         */
        boolean covers(int f, int row) { long[] w = face[f]; int i = row >>> 6; return i < w.length && (w[i] & (1L << row)) != 0; }
    }
    // per-dimension LRU of chunk edges, bounded
    private static final int EDGE_LIMIT = 8192;
    private final Map<String, Map<Long, Edges>> edges = new ConcurrentHashMap<>();

    private Map<Long, Edges> edges(String dim) {
        // Access-ordered map that evicts the least recently used entry past EDGE_LIMIT. Blocks
        // still pending in an evicted entry are never revealed late.
        return edges.computeIfAbsent(dim, k -> Collections.<Long, Edges>synchronizedMap(new java.util.LinkedHashMap<Long, Edges>(256, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<Long, Edges> e) { return size() > EDGE_LIMIT; }
        }));
    }

    /** Largest share of sections that may differ from the client's expectation and still be patched. */
    private static final double PATCH_SHARE = 0.4;

    /** {@code CRUX_SEED_LIGHTPATCH=off} disables light patches. */
    static final boolean LIGHT_PATCH = !"off".equals(System.getenv("CRUX_SEED_LIGHTPATCH"));

    @NestHost(SeedTerrain.class)
    static final class Result { Long classHash; boolean use; String ores = "", patch = ""; int patched; }

    /** Per-thread scratch for decoding a chunk's sections. */
    @NestHost(SeedTerrain.class)
    static final class Work implements ChunkHash.Sections {
        /**
         * A nested call on the same thread must not overwrite the live pass's scratch arrays.
         */
        boolean busy; // set while in use; a re-entrant call gets fresh scratch
        int[][] pool = new int[32][];           // scratch ints, reused across chunks
        int used;
        int[] idx = new int[32];                // section indices of the current chunk
        int[][] secs = new int[32][];           // their decoded arrays
        int n;
        @Override public int[] buffer() {
            // Doubles the pool when exhausted. Each buffer holds one 16 by 16 by 16 section.
            if (used == pool.length) pool = Arrays.copyOf(pool, used * 2);
            int[] a = pool[used];
            if (a == null) pool[used] = a = new int[4096];
            used++;
            return a;
        }
        @Override public void section(int index, int[] ids) {
            // Grows both arrays together so idx[k] and secs[k] stay paired.
            if (n == idx.length) { idx = Arrays.copyOf(idx, n * 2); secs = Arrays.copyOf(secs, n * 2); }
            idx[n] = index; secs[n++] = ids;
        }
    }
    private static final ThreadLocal<Work> WORK = ThreadLocal.withInitial(Work::new);

    Result process(UUID player, String dim, int cx, int cz, byte[] b, int off, int len, int layout, Long want, int[] wantSecs) {
        Result res = new Result();
        Tables t = tables();
        if (t == null) return res;
        Work w = WORK.get();
        // Falls back to fresh scratch on a re-entrant call so the outer pass keeps its arrays.
        if (w.busy) w = new Work();   // re-entrancy fallback: fresh scratch, the live pass keeps its own
        w.busy = true;
        try { return process(w, t, res, player, dim, cx, cz, b, off, len, layout, want, wantSecs); }
        finally { w.busy = false; }
    }

    private Result process(Work w, Tables t, Result res, UUID player, String dim, int cx, int cz,
                           byte[] b, int off, int len, int layout, Long want, int[] wantSecs) {
        // Pool arrays are reused, so the decoded sections of this chunk are only valid until the
        // next call on this thread.
        w.used = 0; w.n = 0;
        try { res.classHash = ChunkHash.of(b, off, len, layout, t.cls, w); }
        catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) { return res; }   // undecodable chunk: nothing masked
        int secN = w.n;
        // Takes the last reported section as the highest, so sections are expected in ascending Y
        // order.
        int top = secN == 0 ? 0 : w.idx[secN - 1];
        // Sections that were not decoded stay null.
        int[][] byY = new int[top + 1][];   // decoded sections by Y index
        for (int i = 0; i < secN; i++) byY[w.idx[i]] = w.secs[i];
        // Height in blocks, counted from the lowest section.
        int height = (top + 1) * 16;
        Map<Long, Edges> em = edges(dim);
        Edges mine = new Edges(); mine.height = height;
        // Allocates one bit per (y, along) row, rounded up to whole longs. For example, a height
        // of 384 gives 6144 rows, which is 96 words.
        for (int f = 0; f < 4; f++) mine.face[f] = new long[height * 16 + 63 >>> 6];
        BitSet cv = t.cover;
        for (int sy = 0; sy <= top; sy++) {            // this chunk's border faces
            int[] s = byY[sy];
            if (s == null) continue;
            for (int y = 0; y < 16; y++) {
                int yb = y << 8;
                for (int a = 0; a < 16; a++) {
                    int row = (sy * 16 + y) * 16 + a;
                    long bit = 1L << row;
                    int wi = row >>> 6;
                    int id;
                    // Section index is y << 8 | z << 4 | x. With a as the along coordinate, this
                    // line reads x = 0, the next x = 15, then z = 0 and z = 15.
                    if ((id = s[yb | a << 4]) >= 0 && cv.get(id)) mine.face[0][wi] |= bit;
                    if ((id = s[yb | a << 4 | 15]) >= 0 && cv.get(id)) mine.face[1][wi] |= bit;
                    if ((id = s[yb | a]) >= 0 && cv.get(id)) mine.face[2][wi] |= bit;
                    if ((id = s[yb | 0xf0 | a]) >= 0 && cv.get(id)) mine.face[3][wi] |= bit;
                }
            }
        }
        // Same order as the faces: west, east, north, south.
        Edges[] nb = { em.get(key(cx - 1, cz)), em.get(key(cx + 1, cz)), em.get(key(cx, cz - 1)), em.get(key(cx, cz + 1)) };
        // sections whose hash differs from the client's expectation get patched
        BitSet patch = new BitSet(), lightPatch = new BitSet();
        ChunkHash.Light light = null;
        // wantSecs holds either one block hash per section, or those followed by light hashes,
        // giving secN * 2 + 2 entries in all.
        if (want != null && wantSecs != null && secN > 0
                && (wantSecs.length == secN || wantSecs.length == secN * 2 + 2)) {
            // patch is indexed by section Y, while wantSecs is indexed by position in decode
            // order.
            for (int i = 0; i < secN; i++) if (ChunkHash.sectionHash(w.secs[i], t.cls) != wantSecs[i]) patch.set(w.idx[i]);
            // light hashes follow the block hashes when the client sent them
            if (wantSecs.length == secN * 2 + 2 && LIGHT_PATCH) {
                try { light = ChunkHash.light(b, off, len, layout); } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) { light = null; }
                // Light is patched only when its section count agrees. Otherwise only the block
                // hashes are used.
                if (light != null && light.sections == secN) {
                    int[] lh = light.hashes();
                    for (int i = 0; i < lh.length; i++) if (lh[i] != wantSecs[secN + i]) lightPatch.set(i);
                } else light = null;   // section count mismatch: no light patch
            }
            // With 24 sections, at most 9 may differ, since the limit is 9.6. An exact whole-chunk
            // match needs no patch.
            if (res.classHash.longValue() == want.longValue() && patch.isEmpty() && lightPatch.isEmpty()) res.use = true;
            else if (patch.cardinality() <= secN * PATCH_SHARE) res.use = true;
            else { patch.clear(); lightPatch.clear(); }   // too different: not masked
        } else if (want != null && res.classHash.longValue() == want.longValue()) res.use = true;   // no section hashes: whole-chunk match only
        // find the hidden blocks that are exposed, within this chunk or against known neighbours
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n = 0;
        Map<Integer, BitSet> shownIn = new java.util.HashMap<>();   // exposed blocks inside patched sections
        for (int sy = 0; sy <= top && res.use; sy++) {
            int[] s = byY[sy];
            if (s == null) continue;
            for (int i = 0; i < 4096; i++) {
                int id = s[i];
                // Ids outside the hide table are never hidden.
                if (id < 0 || id >= t.hide.length || t.hide[id] < 0) continue;   // not a hidden block
                int x = i & 15, z = (i >> 4) & 15, y = i >> 8, ay = sy * 16 + y;
                // Above and below are checked across sections through at(). Neighbours past the x
                // and z borders are left to the edge checks below.
                boolean shown = !at(t, byY, top, x, ay + 1, z) || !at(t, byY, top, x, ay - 1, z)
                        || (x > 0 && !at(t, byY, top, x - 1, ay, z)) || (x < 15 && !at(t, byY, top, x + 1, ay, z))
                        || (z > 0 && !at(t, byY, top, x, ay, z - 1)) || (z < 15 && !at(t, byY, top, x, ay, z + 1));
                // Only faces the block actually touches are checked.
                for (int f = 0; f < 4 && !shown; f++) {
                    if ((f == 0 && x != 0) || (f == 1 && x != 15) || (f == 2 && z != 0) || (f == 3 && z != 15)) continue;
                    Edges o = nb[f];
                    int along = f < 2 ? z : x;
                    // A missing or shorter neighbour defers the decision. The block waits in
                    // pending until that neighbour is processed.
                    if (o == null || ay >= o.height) {             // neighbour not known yet: decided when it arrives
                        if (mine.pending[f] == null) mine.pending[f] = new ArrayList<>();
                        mine.pending[f].add(new int[]{ sy, i, id });
                    } else if (!o.covers(f ^ 1, ay * 16 + along)) shown = true;   // exposed on the neighbour's side
                }
                if (shown) {
                    // Inside a patched section, an exposed block is kept as is in the patch
                    // instead of being sent as a reveal.
                    if (patch.get(sy)) shownIn.computeIfAbsent(sy, k -> new BitSet(4096)).set(i);  // the patch will carry it
                    else { vi(out, sy); vi(out, i); vi(out, id); n++; }
                }
            }
        }
        // Stored only after its pending lists are filled, so a neighbour processed afterwards sees
        // them.
        em.put(key(cx, cz), mine);
        for (int f = 0; f < 4; f++) {                  // neighbours' pending blocks that this chunk exposes
            Edges o = nb[f];
            int opp = f ^ 1;   // the neighbour's face toward this chunk
            if (o != null && o.pending[opp] != null) {
                List<int[]> late = new ArrayList<>();
                // Pending entries above this chunk's height are dropped with the rest when the
                // list is cleared.
                synchronized (o) {
                    for (int[] e : o.pending[opp]) {
                        int i = e[1], x = i & 15, z = (i >> 4) & 15, ay = e[0] * 16 + (i >> 8);
                        int along = f < 2 ? z : x;
                        // The neighbour's block is exposed when this chunk's facing column is not
                        // cover at that row.
                        if (ay < height && !mine.covers(f, ay * 16 + along)) late.add(e);
                    }
                    o.pending[opp] = null;
                }
                if (!late.isEmpty()) {
                    int ox = cx + (f == 0 ? -1 : f == 1 ? 1 : 0), oz = cz + (f == 2 ? -1 : f == 3 ? 1 : 0);
                    // Goes only to players who have that neighbour chunk masked in this dimension.
                    send(dim, ox, oz, late, revealedLate);
                }
            }
        }
        // Reports whether the chunk matched with no patch at all.
        if (want != null) crux.terrain.natural(dim, cx, cz, res.use && patch.isEmpty() && lightPatch.isEmpty());
        if (!res.use) return res;
        // Only chunks sent masked are remembered, so only their players receive later reveals.
        mark(player, dim, cx, cz);
        if (n > 0) {
            byte[] body = out.toByteArray();
            // Prefixes the entry count expected by the reader.
            ByteArrayOutputStream all = new ByteArrayOutputStream(body.length + 4);
            vi(all, n);
            all.write(body, 0, body.length);
            revealed.addAndGet(n);
            res.ores = Base64.getEncoder().encodeToString(all.toByteArray());
        }
        if (!patch.isEmpty() || !lightPatch.isEmpty()) {
            // Payload, all counts and ids as varints: section count, per section its Y, run count and (id, length)
            // runs with unexposed hidden blocks replaced; then light section count, per section its index, a state
            // byte and the 2048-byte arrays whose state is 1. Deflated and base64-encoded.
            ByteArrayOutputStream p = new ByteArrayOutputStream();
            vi(p, patch.cardinality());
            for (int sy = patch.nextSetBit(0); sy >= 0; sy = patch.nextSetBit(sy + 1)) {
                int[] s = byY[sy];
                BitSet shown = shownIn.get(sy);
                vi(p, sy);
                ByteArrayOutputStream runs = new ByteArrayOutputStream();
                int count = 0, run = -1, rl = 0;
                for (int i = 0; i < 4096; i++) {
                    // A section that was not decoded is written as id 0 throughout.
                    int id = s == null ? 0 : s[i];
                    // Hidden blocks not exposed are replaced with their stock block.
                    if (id >= 0 && id < t.hide.length && t.hide[id] >= 0 && (shown == null || !shown.get(i))) id = t.hide[id];
                    if (id == run) rl++;
                    else {
                        if (rl > 0) { vi(runs, run); vi(runs, rl); count++; }
                        run = id; rl = 1;
                    }
                }
                // Flushes the last run, which the loop leaves open.
                vi(runs, run); vi(runs, rl); count++;
                vi(p, count);
                byte[] rb = runs.toByteArray();
                p.write(rb, 0, rb.length);
            }
            int blockEnd = p.size();
            vi(p, lightPatch.cardinality());
            for (int i = lightPatch.nextSetBit(0); i >= 0; i = lightPatch.nextSetBit(i + 1)) {
                int ss = light.state(0, i), bs = light.state(1, i);
                vi(p, i);                            // light section index
                // One byte holds both light states. A state of 1 means a 2048-byte array follows.
                p.write(ss | (bs << 2));             // sky state | block state << 2; 1 = array follows
                if (ss == 1) p.write(light.data(0, i), 0, 2048);
                if (bs == 1) p.write(light.data(1, i), 0, 2048);
            }
            lightSections.addAndGet(lightPatch.cardinality());
            res.patch = Base64.getEncoder().encodeToString(deflate(p.toByteArray()));
            if (ChunkCache.TESTING) {
                byte[] all = p.toByteArray();
                patchBlockZ.addAndGet(deflate(Arrays.copyOf(all, blockEnd)).length);
                patchLightZ.addAndGet(deflate(Arrays.copyOfRange(all, blockEnd, all.length)).length);
                (patch.isEmpty() ? patchOnlyLight : lightPatch.isEmpty() ? patchOnlyBlock : patchBoth).incrementAndGet();
            }
            // a patch of two thirds or more of the compressed chunk isn't worth it: not masked
            if ((long) res.patch.length() * 3 >= deflatedSize(b, off, len) * 2L) {
                res.use = false;
                res.patch = null;
                // The reveals counted above are not sent; the caller's real() drops the mark.
                revealed.addAndGet(-n);
                bigPatch.incrementAndGet();
                return res;
            }
            res.patched = patch.cardinality();
            patchedSections.addAndGet(res.patched);
            patchedChunks.incrementAndGet();
            patchBytes.addAndGet(res.patch.length());
        }
        return res;
    }

    /** Compressed size of the raw chunk bytes at the default level. */
    static int deflatedSize(byte[] raw, int off, int len) {
        // Counts the compressed size without keeping the output.
        java.util.zip.Deflater d = new java.util.zip.Deflater(java.util.zip.Deflater.DEFAULT_COMPRESSION);
        try {
            d.setInput(raw, off, len);
            d.finish();
            byte[] buf = new byte[16384];
            int n = 0;
            while (!d.finished()) n += d.deflate(buf);
            return n;
        } finally { d.end(); }
    }

    /** Deflates a patch payload at best speed. */
    private static byte[] deflate(byte[] raw) {
        java.util.zip.Deflater d = new java.util.zip.Deflater(java.util.zip.Deflater.BEST_SPEED);
        try {
            d.setInput(raw);
            d.finish();
            ByteArrayOutputStream o = new ByteArrayOutputStream(raw.length / 2 + 64);
            byte[] buf = new byte[8192];
            while (!d.finished()) o.write(buf, 0, d.deflate(buf));
            return o.toByteArray();
        } finally { d.end(); }
    }

    /** Whether the block at (x, ay, z) is cover; below the world counts as cover, above or in a missing section
     * as not. */
    private static boolean at(Tables t, int[][] byY, int top, int x, int ay, int z) {
        // Below the world counts as cover, so the bottom layer is not exposed downward. Above the
        // top section, or in a missing section, counts as open.
        if (ay < 0) return true;                  // below the world
        int sy = ay >> 4;
        if (sy > top) return false;
        int[] s = byY[sy];
        if (s == null) return false;
        int id = s[((ay & 15) << 8) | (z << 4) | x];
        return id >= 0 && t.cover.get(id);
    }

    /** Remembers a chunk sent masked to the player; a dimension change forgets the earlier ones. */
    private void mark(UUID player, String dim, int cx, int cz) {
        Masked m = masked.computeIfAbsent(player, k -> new Masked());
        synchronized (m) {
            // A dimension change forgets every earlier chunk, so reveals only reach chunks in the
            // current dimension.
            if (!dim.equals(m.dim)) { m.dim = dim; m.chunks.clear(); }
            m.chunks.put(key(cx, cz), Boolean.TRUE);
        }
    }

    /** The player got the real chunk: it is no longer masked for them. */
    void real(UUID player, int cx, int cz) {
        Masked m = masked.get(player);
        if (m == null) return;
        synchronized (m) { m.chunks.remove(key(cx, cz)); }
    }

    /** Chunks sent masked to one player, in one dimension, LRU-bounded. */
    @NestHost(SeedTerrain.class)
    static final class Masked {
        String dim;
        /**
         * Keeps at most 6000 chunks per player, dropping the least recently used.
         */
        final Map<Long, Boolean> chunks = new java.util.LinkedHashMap<Long, Boolean>(256, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<Long, Boolean> e) { return size() > 6000; }
        };
        Masked() {}
    }
    private final Map<UUID, Masked> masked = new ConcurrentHashMap<>();

    private void send(String dim, int cx, int cz, List<int[]> list, AtomicLong counter) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        vi(out, list.size());
        for (int[] e : list) { vi(out, e[0]); vi(out, e[1]); vi(out, e[2]); }
        byte[] msg = coverJson(cx, cz, Base64.getEncoder().encodeToString(out.toByteArray())).getBytes(StandardCharsets.UTF_8);
        long k = key(cx, cz);
        for (Map.Entry<UUID, Masked> e : masked.entrySet()) {
            Masked m = e.getValue();
            boolean has;
            // Checked under the player's lock, since mark() and real() change the map
            // concurrently.
            synchronized (m) { has = dim.equals(m.dim) && m.chunks.containsKey(k); }
            if (!has) continue;
            CPlayer p = crux.host.player(e.getKey());
            if (p != null && crux.host.apiPayload(p, msg)) counter.addAndGet(list.size());
        }
    }

    /** A block changed: reveals the hidden blocks next to it, if a player has that neighbourhood masked. */
    public void changed(String world, String dim, int x, int y, int z) {
        // Nothing is looked up unless a player has this chunk or a bordering chunk masked.
        if (masked.isEmpty() || !anyMasked(dim, x, z)) return;
        Tables t = tables();
        if (t == null) return;
        int here = crux.host.blockIdAt(world, x, y, z);
        // The neighbours stay covered on this side when the new block is still cover.
        if (here >= 0 && t.cover.get(here)) return;   // still cover: nothing exposed
        int[][] dirs = {{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}};
        Map<Long, List<int[]>> by = new java.util.HashMap<>();
        for (int[] o : dirs) {
            int nx = x + o[0], ny = y + o[1], nz = z + o[2];
            int id = crux.host.blockIdAt(world, nx, ny, nz);
            if (id < 0 || id >= t.hide.length || t.hide[id] < 0) continue;   // not a hidden block
            // The section index is counted from minY, while the in-section y comes from the
            // absolute y. The two agree when minY is a multiple of 16.
            int sy = Math.floorDiv(ny - crux.host.minY(world), 16);
            int i = (Math.floorMod(ny, 16) << 8) | (Math.floorMod(nz, 16) << 4) | Math.floorMod(nx, 16);
            by.computeIfAbsent(key(nx >> 4, nz >> 4), k -> new ArrayList<>()).add(new int[]{ sy, i, id });
        }
        by.forEach((k, list) -> send(dim, (int)(k >> 32), (int)(long) k, list, revealedDug));
    }

    private boolean anyMasked(String dim, int x, int z) {
        // A change on a chunk border can expose a hidden block in the chunk next to it.
        int cx = x >> 4, cz = z >> 4, lx = x & 15, lz = z & 15;
        for (Masked m : masked.values()) synchronized (m) {
            if (!dim.equals(m.dim)) continue;
            if (m.chunks.containsKey(key(cx, cz))) return true;
            if ((lx == 0 && m.chunks.containsKey(key(cx - 1, cz))) || (lx == 15 && m.chunks.containsKey(key(cx + 1, cz)))
                    || (lz == 0 && m.chunks.containsKey(key(cx, cz - 1))) || (lz == 15 && m.chunks.containsKey(key(cx, cz + 1)))) return true;
        }
        return false;
    }

    /** Whether a pack may change worldgen: any {@code data/<ns>/worldgen}, {@code dimension} or
     * {@code dimension_type} entry. A pack that can't be read counts as changing it. */
    public static boolean changesWorldgen(Path pack) {
        try {
            if (Files.isDirectory(pack))
                try (java.util.stream.Stream<Path> w = Files.walk(pack, 4)) {
                    // Depth 4 reaches data/<ns>/worldgen. Windows separators are normalised first.
                    return w.anyMatch(f -> worldgenPath(pack.relativize(f).toString().replace('\\', '/')));
                }
            if (Files.isRegularFile(pack)) try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(pack.toFile())) {
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); )
                    if (worldgenPath(e.nextElement().getName())) return true;
                return false;
            }
        } catch (java.io.IOException | RuntimeException e) { return true; }
        return false;   // no pack at all
    }

    private static boolean worldgenPath(String p) {
        String[] t = p.split("/");
        return t.length >= 3 && t[0].equals("data")
                && (t[2].equals("worldgen") || t[2].equals("dimension") || t[2].equals("dimension_type"));
    }
    /** Registry state id, cached and bounded. */
    private final Map<String, Integer> ids = new ConcurrentHashMap<>();
    private int id(String state) {
        if (state == null) return -1;
        Integer v = ids.get(state);
        // Negative lookups are cached too. Past 50000 entries, new states are looked up on every
        // call.
        if (v == null) { v = crux.host.blockId(state); if (ids.size() < 50000) ids.put(state, v); }
        return v;
    }

    // Packs x into the high 32 bits and z into the low 32. Masking z stops a negative z from
    // sign-extending over x, so key(-1, 2) is 0xFFFFFFFF00000002. It is unpacked as (int) (k >>
    // 32) and (int) k.
    private static long key(int x, int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }
    // Unsigned varint with 7 bits per byte, low bits first, and the high bit set on every byte
    // except the last. For example, 300 is written as 0xAC 0x02. Negative values always take 5
    // bytes because of the unsigned shift.
    static void vi(ByteArrayOutputStream o, int v) { while ((v & ~0x7F) != 0) { o.write((v & 0x7F) | 0x80); v >>>= 7; } o.write(v); }
    // A null string is quoted as an empty string.
    private static String q(String s) { return CruxServerCore.quote(s == null ? "" : s); }

    public final AtomicLong usedMasked = new AtomicLong();
    public final AtomicLong revealed = new AtomicLong(), revealedLate = new AtomicLong(), revealedDug = new AtomicLong(), sentInfo = new AtomicLong();
    public final AtomicLong patchedChunks = new AtomicLong(), patchedSections = new AtomicLong(), patchBytes = new AtomicLong(), bigPatch = new AtomicLong();
    /** Testing only: deflated size of the block and light parts of patches. */
    public final AtomicLong patchBlockZ = new AtomicLong(), patchLightZ = new AtomicLong();
    /** Testing only: patched chunks by what they patch. */
    public final AtomicLong patchOnlyLight = new AtomicLong(), patchOnlyBlock = new AtomicLong(), patchBoth = new AtomicLong();
    /** Light sections patched. */
    public final AtomicLong lightSections = new AtomicLong();

    String stat() {
        return statLine(sentInfo.get(), usedMasked.get(), patchedChunks.get(), patchedSections.get(),
                lightSections.get(), patchBytes.get() / 1024, bigPatch.get(), patchBlockZ.get() / 1024,
                patchLightZ.get() / 1024, patchOnlyLight.get(), patchOnlyBlock.get(), patchBoth.get(),
                revealed.get(), revealedLate.get(), revealedDug.get());
    }

    static Set<String> names() {
        Set<String> s = new LinkedHashSet<>();
        for (String[] h : HIDE) s.add(h[0]);
        return s;
    }

    private static String noneInfo(String dim) { return "srvtest seed info none " + dim; }
    private static String seedInfoJson(String dim, String seed, String preset, boolean structures, String version, int layout, String clsPairs, String hidePairs, String fingerprint) { return "{\"t\":\"sg\",\"d\":" + dim + ",\"s\":" + seed + ",\"p\":" + preset + ",\"st\":" + structures + ",\"v\":" + version + ",\"l\":" + layout + ",\"cl\":" + clsPairs + ",\"hd\":" + hidePairs + ",\"f\":" + fingerprint + "}"; }
    private static String shapeLog(String dim, int cx, int cz, long hash) { return "srvtest seed shape " + dim + " " + cx + " " + cz + " " + Long.toHexString(hash); }
    private static String presetInfo(String dim, String preset) { return "srvtest seed info " + dim + " preset " + preset; }
    private static String coverJson(int cx, int cz, String ores) { return "{\"t\":\"co\",\"x\":" + cx + ",\"z\":" + cz + ",\"o\":\"" + ores + "\"}"; }
    private static String statLine(long sentInfo, long usedMasked, long patched, long sections, long light, long patchKB, long bigPatch, long patchBlockKB, long patchLightKB, long onlyLight, long onlyBlock, long both, long revealed, long late, long dug) { return "seed info " + sentInfo + " usedMasked " + usedMasked + " patched " + patched + " sections " + sections + " light " + light + " patchKB " + patchKB + " bigPatch " + bigPatch + " patchBlockKB " + patchBlockKB + " patchLightKB " + patchLightKB + " onlyLight " + onlyLight + " onlyBlock " + onlyBlock + " both " + both + " revealed " + revealed + " late " + late + " dug " + dug; }
}
