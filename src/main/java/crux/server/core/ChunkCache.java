package crux.server.core;

import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_base.J_N_F_Files;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import xyz.wagyourtail.jvmdg.j11.NestHost;
import xyz.wagyourtail.jvmdg.j11.NestMembers;

/** Per-player chunk cache: tracks the chunk hashes each client reports having,
 *  so a chunk the client already holds is replaced by a small "cc" notice
 *  instead of the real chunk data. {@code crux.srvtest} enables verbose stats. */
@NestMembers(ChunkCache.Seen.class)
public final class ChunkCache {
    /** Memory bound per player; overflow just demotes some chunks to uncached. */
    private static final int MAX_PER_PLAYER = 20_000;

    private final Crux crux;
    private final Map<UUID, Seen> seen = new ConcurrentHashMap<>();
    private volatile String serverId;
    /** Test/dev knob: cache the server owner too. */
    private static final boolean LOCAL_TOO = Boolean.getBoolean("crux.srvtest") || Boolean.getBoolean("crux.cc.local");
    /** Player connected from a loopback address (and local caching not forced on)? */
    public static boolean ownerLocal(String ip) {
        // When local caching is forced on, no address counts as owner-local.
        return ip != null && !LOCAL_TOO
                && (ip.equals("127.0.0.1") || ip.equals("0:0:0:0:0:0:0:1") || ip.equals("::1"));
    }

    /** Measuring mode (stats and logs), switched by {@code crux.srvtest}. */
    public static final boolean TESTING = Boolean.getBoolean("crux.srvtest");
    private static String statLog(long use, long real, long saved, String sd) {
        return "srvtest cc use " + use + " real " + real + " saved " + saved + " " + sd;
    }
    private static String quitLog(long use, long saved, long real, long realBytes, long realZ, long realZNoLight, long up, long hint, long fail, long fill, long fillFail, long haveLate, long haveLateAvg, long miss, long unknown) {
        return "srvtest cc quit use " + use + " saved " + saved + " differ " + real + " realBytes " + realBytes + " realZ " + realZ + " realZNoLight " + realZNoLight + " bundleUp " + up + " bundleHint " + hint + " bundleFail " + fail + " filled " + fill + " fillFail " + fillFail + " haveLate " + haveLate + " haveLateAvgMs " + haveLateAvg + " miss " + miss + " unknown " + unknown;
    }
    private static String decideLog(long use, long real, long unknown, String sd) {
        return "srvtest cc stat use " + use + " differ " + real + " unknown " + unknown + " " + sd;
    }
    private static String messageJson(int x, int z, String h, String ores, String patch) {
        // Fields are concatenated without escaping; callers pass hex and prebuilt fields. Example:
        // x=3, z=-2, hash 0x1f, no ores or patch gives {"t":"cc","x":3,"z":-2,"h":"1f"}.
        return "{\"t\":\"cc\",\"x\":" + x + ",\"z\":" + z + ",\"h\":\"" + h + "\"" + ores + patch + "}";
    }
    private static String patchField(String p) {
        return ",\"p\":\"" + p + "\"";
    }
    private static String oresField(String o) {
        return ",\"o\":\"" + o + "\"";
    }
    private static String serverIdFallback(String pathSalt) {
        return pathSalt + "0000000000000000";
    }
    private static String haveLog(String dim, int known) {
        return "srvtest cc have " + dim + " " + known;
    }
    public final AtomicLong used = new AtomicLong(), real = new AtomicLong(),
            savedBytes = new AtomicLong(), misses = new AtomicLong(),
            realBytes = new AtomicLong(), unknown = new AtomicLong(),
            /** Sampled 1/4 and scaled up: the real chunks sent, deflated as
             *  shipped vs with light data stripped. */
            realZ = new AtomicLong(), realZNoLight = new AtomicLong(),
            /** haveLate = real chunks whose hash arrived in a later "have"
             *  digest; haveLateMs sums how long after sending. */
            haveLate = new AtomicLong(), haveLateMs = new AtomicLong();
    private final AtomicLong realSample = new AtomicLong();
    /** Testing only: time decide spends on the sampled deflate, on finding the light data and on deflating the
     *  chunk without it; read and reset by the host's rate log. */
    public static final AtomicLong testDeflateNanos = new AtomicLong(), testShellNanos = new AtomicLong(), testStripNanos = new AtomicLong();
    /** Send times of real chunks not yet reported back, for the lag stat. */
    private final Map<Long, Long> sentReal = new ConcurrentHashMap<>();

    @NestHost(ChunkCache.class)
    static final class Seen {
        final String dim;
        /** chunk key -> client hash. */
        final Map<Long, Long> hashes = new ConcurrentHashMap<>();
        /** chunk key -> the client's section masks. */
        final Map<Long, int[]> sections = new ConcurrentHashMap<>();
        Seen(String dim) { this.dim = dim; }
    }

    ChunkCache(Crux crux) { this.crux = crux; }

    /** Players that have reported a cache before. The set persists (one UUID
     *  per line) and is loaded lazily on first use. */
    private final Set<UUID> returning = ConcurrentHashMap.newKeySet();
    private volatile boolean returningLoaded;
    public boolean returning(UUID player) {
        // The flag is set after reading, under the lock, so a concurrent caller waits for the whole
        // set; a failed or partial read is not retried, and the set starts with whatever was parsed.
        if (!returningLoaded) synchronized (returning) {
            if (!returningLoaded) try {
                Path f = crux.host.dataDir().resolve("chunk-cache-players.txt");
                if (Files.exists(f)) for (String l : Files.readAllLines(f, StandardCharsets.UTF_8))
                    try { returning.add(UUID.fromString(l.trim())); } catch (IllegalArgumentException ignored) {}
            } catch (IOException ignored) {}
            returningLoaded = true;
        }
        return returning.contains(player);
    }
    public void notReturning(UUID player) { if (returning.remove(player)) saveReturning(); }

    private void saveReturning() {
        // Above 5000 players the file is simply not rewritten and keeps its last saved contents.
        if (returning.size() > 5000) return;          // bound the file
        List<String> lines = new ArrayList<>();
        for (UUID u : returning) lines.add(u.toString());
        Path f = crux.host.dataDir().resolve("chunk-cache-players.txt");
        // The lines are snapshotted now; only the disk write is deferred to the host scheduler.
        crux.host.later(0, () -> { try { Files.createDirectories(f.getParent()); Files.write(f, lines, StandardCharsets.UTF_8); } catch (IOException ignored) {} });
    }

    /** On and in measuring mode. */
    public boolean measuring() { return TESTING && on(); }
    /** Operational gate: policy + host setting. */
    public boolean on() { return crux.policy.chunkCache() && crux.host.chunkCache(); }

    // ---- stable server id --------------------------------------

    /** Stable per-server random id, persisted in the data dir; computed once. */
    public String serverId() {
        // Double-checked init. The volatile serverId lets this unlocked read see a fully assigned value.
        String s = serverId; if (s != null) return s;
        synchronized (this) {
            if (serverId != null) return serverId;
            Path f = crux.host.dataDir().resolve("chunk-cache-id.txt");
            try {
                if (Files.exists(f)) s = J_N_F_Files.readString(f, StandardCharsets.UTF_8).trim();
                // Any missing or malformed stored id (not 16-32 lowercase hex) is regenerated. A
                // dashless UUID is 32 hex chars, which passes the check on later reads.
                if (s == null || !s.matches("[0-9a-f]{16,32}")) {
                    s = UUID.randomUUID().toString().replace("-", "");
                    Files.createDirectories(f.getParent());
                    J_N_F_Files.writeString(f, s, StandardCharsets.UTF_8);
                }
            } catch (IOException e) {
                // The masked hash gives 1-8 hex chars, so the fallback is 17-24 chars long and
                // stays the same across restarts while the root path is unchanged.
                s = serverIdFallback(Long.toHexString(crux.host.root().toAbsolutePath().toString().hashCode() & 0xffffffffL));   // not persisted: derived from the server root path
            }
            return serverId = s;
        }
    }

    // ---- inbound client messages

    /** Client messages: "have" (per-dimension digest), "miss", "reset", "gen" (capability). */
    void receive(CPlayer p, String[] a) {    // [cc, type, ...]
        if (a.length < 3 || !on()) return;
        UUID id = p.id();
        switch (a[2]) {
            case "have" -> {
                // Rejects a missing or over-long dimension name before it is used as the Seen key.
                if (a.length < 4 || a[3].length() > 128) return;
                String dim = a[3];
                Seen s = seen.get(id);
                // A digest for another dimension replaces the whole entry, dropping every hash and
                // section mask held for the old dimension.
                if (s == null || !s.dim.equals(dim)) seen.put(id, s = new Seen(dim));
                // Calling returning(id) first forces the lazy load, so a later save also writes
                // players persisted by earlier runs.
                if (!returning(id) && returning.add(id)) saveReturning();  // remember the player as returning
                // Bounded merge into the existing entries; never cleared here.
                for (int i = 4; i < a.length && s.hashes.size() < MAX_PER_PLAYER; i++) {
                    String[] t = a[i].split(",");
                    // At most 16 hex digits fit 64 bits. Unsigned parsing accepts values above
                    // Long.MAX_VALUE, e.g. "ffffffffffffffff" becomes -1.
                    if (t.length < 3 || t.length > 4 || t[2].isEmpty() || t[2].length() > 16) continue;
                    try {
                        long k = key(Integer.parseInt(t[0]), Integer.parseInt(t[1]));
                        s.hashes.put(k, Long.parseUnsignedLong(t[2], 16));
                        if (TESTING) {   // lag stat only
                            Long sentAt = sentReal.remove(k);
                            if (sentAt != null) { haveLate.incrementAndGet(); haveLateMs.addAndGet(System.currentTimeMillis() - sentAt); }
                        }
                        int[] sec = t.length == 4 ? sections(t[3]) : null;
                        // A tuple without masks, or with malformed ones, clears any older masks so
                        // they are never paired with the new hash.
                        if (sec != null) s.sections.put(k, sec); else s.sections.remove(k);
                    } catch (NumberFormatException ignored) {}
                }
                if (TESTING) crux.host.log(haveLog(dim, s.hashes.size()));
                crux.seed.dimension(p, dim);
                crux.host.chunkReady(p);
            }
            case "miss" -> {
                if (a.length < 5) return;
                try {
                    int cx = Integer.parseInt(a[3]), cz = Integer.parseInt(a[4]);
                    Seen s = seen.get(id);
                    // Removing the hash first means known() no longer reports this chunk, so the
                    // resend goes out as real data.
                    if (s != null) s.hashes.remove(key(cx, cz));
                    misses.incrementAndGet();
                    crux.host.runSync(() -> crux.host.resendChunk(p, cx, cz));
                } catch (NumberFormatException ignored) {}
            }
            case "reset" -> seen.remove(id);
            // Before any "have", the dimension is passed as null.
            case "gen" -> { Seen s = seen.get(id); crux.seed.capable(p, s == null ? null : s.dim); }
            default -> {}
        }
    }

    /** Decode Base64 section masks (big-endian ints); null if malformed. */
    private static int[] sections(String b64) {
        try { byte[] b = Base64.getDecoder().decode(b64);
            // 256 bytes is the cap of 64 masks. A length that is not a multiple of 4 is rejected.
            // Example: "AAAAAQ==" decodes to 4 bytes, giving {1}.
            if (b.length % 4 != 0 || b.length > 256) return null;     // >64 sections
            int[] r = new int[b.length / 4];
            for (int i = 0; i < r.length; i++)
                r[i] = (b[i * 4] & 0xff) << 24 | (b[i * 4 + 1] & 0xff) << 16
                        | (b[i * 4 + 2] & 0xff) << 8 | (b[i * 4 + 3] & 0xff);
            return r;
        } catch (IllegalArgumentException e) { return null; }
    }
    /** The client-reported section masks for one cached chunk. */
    int[] knownSections(UUID player, String dim, int cx, int cz) {
        Seen s = seen.get(player);
        return s == null || !s.dim.equals(dim) ? null : s.sections.get(key(cx, cz));
    }

    // ---- outbound hooks (Host) ---------------------------------------------

    /** Whether seeding is active for this player. */
    public boolean seedPlayer(UUID player) { return crux.seed.capable(player) && crux.seed.on(); }

    /** True for a player with no cache state. */
    public boolean idle(UUID player) { return seen.isEmpty() || !seen.containsKey(player); }

    /** This player's client-confirmed hash of this chunk, or null if unknown /
     *  different dimension. */
    public Long known(UUID player, String dim, int cx, int cz) {
        // Skips the per-player lookup while no client has reported anything.
        if (seen.isEmpty()) return null;      // fast path: no client has reported
        Seen s = seen.get(player);
        return s == null || !s.dim.equals(dim) ? null : s.hashes.get(key(cx, cz));
    }

    /** A real chunk went out: record its hash for the player's dimension. */
    public void sent(UUID player, String dim, int cx, int cz, long hash) {
        real.incrementAndGet();
        Seen s = seen.get(player);
        if (s != null && s.dim.equals(dim)) s.hashes.put(key(cx, cz), hash);
    }

    /** Drop one chunk's hash for a player. */
    public void forget(UUID player, int cx, int cz) {
        Seen s = seen.get(player);
        if (s != null) s.hashes.remove(key(cx, cz));
    }

    /** Build the "cc" message: a tiny JSON notice. ores/patch ride along when
     *  seeding already computed them. */
    public byte[] useMessage(int cx, int cz, long hash, int bytes) { return useMessage(cx, cz, hash, bytes, ""); }
    /** With ores, added as an "o" field. */
    byte[] useMessage(int cx, int cz, long hash, int bytes, String ores) { return useMessage(cx, cz, hash, bytes, ores, ""); }
    byte[] useMessage(int cx, int cz, long hash, int bytes, String ores, String patch) {
        used.incrementAndGet();
        savedBytes.addAndGet(bytes);
        // Logs on uses 1, 101, 201, ...
        if (TESTING && used.get() % 100 == 1)
            crux.host.log(statLog(used.get(), real.get(), savedBytes.get(),
                    crux.seed.stat()));
        return messageJson(cx, cz, Long.toHexString(hash), ores.isEmpty() ? "" : oresField(ores), patch.isEmpty() ? "" : patchField(patch)).getBytes(StandardCharsets.UTF_8);
    }

    /** The outbound decision: null = send the real chunk, else the cc notice bytes. */
    public byte[] decide(UUID player, String dim, int cx, int cz, byte[] b, int off, int len, int layout, long h, Long want) {
        boolean seed = crux.seed.capable(player) && crux.seed.on();
        // On an exact match, seeding still sees the chunk (with no want or masks) before the
        // notice replaces it.
        if (want != null && h == want) {                  // client already has this chunk
            if (seed) crux.seed.process(player, dim, cx, cz, b, off, len, layout, null, null);
            return useMessage(cx, cz, h, len);
        }
        if (seed) {
            SeedTerrain.Result r = crux.seed.process(player, dim, cx, cz, b, off, len,
                    layout, want, want == null ? null : knownSections(player, dim, cx, cz));
            if (r.use) {
                crux.seed.usedMasked.incrementAndGet();
                // The masked notice carries the client's hash (want), not the new hash h.
                byte[] m = useMessage(cx, cz, want, len, r.ores, r.patch);
                // Patch text is shipped in the notice, so its length is taken back out of
                // savedBytes.
                if (r.patched > 0) savedBytes.addAndGet(-r.patch.length());
                return m;
            }
            crux.seed.real(player, cx, cz);
        }
        if (TESTING) {
            // Lag probe: stamp real chunks the client did not report yet.
            if (seed && want == null) sentReal.put(key(cx, cz), System.currentTimeMillis());
            realBytes.addAndGet(len);
            // Deflate the real bytes with and without light on a 1/4 sample.
            if ((realSample.getAndIncrement() & 3) == 0) {
                long t0 = System.nanoTime();
                int z = SeedTerrain.deflatedSize(b, off, len);
                long t1 = System.nanoTime();
                testDeflateNanos.addAndGet(t1 - t0);
                realZ.addAndGet(4L * z);
                try {
                    ChunkHash.Light l = ChunkHash.light(b, off, len, layout);
                    long t2 = System.nanoTime();
                    testShellNanos.addAndGet(t2 - t1);
                    // Bytes up to l.start are everything before the light data. With no light
                    // found, or on a parse error, both totals get the same figure.
                    realZNoLight.addAndGet(4L * (l == null ? z : SeedTerrain.deflatedSize(b, off, l.start - off)));
                    testStripNanos.addAndGet(System.nanoTime() - t2);
                } catch (RuntimeException e) { realZNoLight.addAndGet(4L * z); }
            }
            if (want == null) unknown.incrementAndGet();
            // Logs roughly every 500 decisions, counted over used + real + unknown.
            if ((used.get() + this.real.get() + unknown.get()) % 500 == 0)
                crux.host.log(decideLog(used.get(), this.real.get(), unknown.get(),
                        crux.seed.stat()));
        }

        // Only chunks the client held with a different hash are recorded and counted in real. A
        // chunk with no reported hash (want == null) is never stored here.
        if (want != null) sent(player, dim, cx, cz, h);
        return null;
    }

    /** decide, given the chunk's edit record (ChunkEdits.get, null when unedited): an edited chunk is not
     *  natural terrain, even when it matches the copy the client holds. */
    public byte[] decide(UUID player, String dim, int cx, int cz, byte[] b, int off, int len, int layout, long h, Long want, Integer edits) {
        byte[] m = decide(player, dim, cx, cz, b, off, len, layout, h, want);
        if (edits != null) crux.terrain.natural(dim, cx, cz, false);
        return m;
    }

    /** Player went away: drop their cache state. */
    void quit(UUID player) {
        if (TESTING) crux.host.log(quitLog(used.get(), savedBytes.get(), real.get(), realBytes.get(),
                realZ.get(), realZNoLight.get(), crux.terrain.uploaded, crux.terrain.hints,
                crux.terrain.failed, crux.terrain.filled, crux.terrain.fillFail,
                haveLate.get(), haveLate.get() == 0 ? 0 : haveLateMs.get() / haveLate.get(), misses.get(), unknown.get()));
        seen.remove(player);
        crux.seed.quit(player);
    }

    /**
     * Packs cx into the high 32 bits and cz into the low 32; the mask keeps a negative cz from
     * sign-extending over cx. Example: cx=1, cz=-1 gives 0x00000001FFFFFFFF.
     */
    static long key(int cx, int cz) { return (long) cx << 32 | cz & 0xffffffffL; }

    // ---- chunk hashing

    /** Hash a chunk with ChunkHash when a layout is known, else over the raw bytes. */
    public static long chunkHash(byte[] b, int off, int len, int layout) {
        // Layout 0 means none is known. Parse errors from ChunkHash fall back to the raw byte
        // hash.
        if (layout != 0) try {
            return ChunkHash.of(b, off, len, layout);
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException ignored) {}
        return hash(b, off, len);    // fallback: raw byte hash
    }

    /** Murmur3-style 64-bit hash over a byte range with an fmix64 finisher. */
    public static long hash(byte[] b, int off, int len) {
        // The length is folded into the seed, so ranges of different length start from different
        // states.
        long h = 0x9E3779B97F4A7C15L ^ len;
        int i = off, end = off + len;
        for (; i + 8 <= end; i += 8) {            // 8 bytes per round
            // Reads 8 bytes as one little-endian long.
            long k = (b[i] & 0xffL) | ((b[i+1] & 0xffL) << 8) | ((b[i+2] & 0xffL) << 16)
                   | ((b[i+3] & 0xffL) << 24) | ((b[i+4] & 0xffL) << 32) | ((b[i+5] & 0xffL) << 40)
                   | ((b[i+6] & 0xffL) << 48) | ((b[i+7] & 0xffL) << 56);
            k *= 0x87c37b91114253d5L;
            k = Long.rotateLeft(k, 31);
            k *= 0x4cf5ad432745937fL;             // murmur3 128-bit block constants
            h ^= k;
            h = Long.rotateLeft(h, 27) * 5 + 0x52dce729;
        }
        for (; i < end; i++) {                    // tail (< 8 bytes)
            h ^= (b[i] & 0xffL) * 0x9E3779B97F4A7C15L;
            h = Long.rotateLeft(h, 31) * 0x87c37b91114253d5L;
        }
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;                 // murmur3 fmix64
        h ^= h >>> 33;
        h *= 0xc4ceb9fe1a85ec53L;
        h ^= h >>> 33;
        return h;
    }
}
