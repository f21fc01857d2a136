package crux.server.core;

import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j10.stub.java_base.J_N_URLEncoder;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_base.J_L_String;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_base.J_N_F_Files;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_base.J_N_F_Path;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_net_http.J_N_H_HttpClient;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_net_http.J_N_H_HttpRequest;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_net_http.J_N_H_HttpResponse;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import xyz.wagyourtail.jvmdg.j11.NestHost;
import xyz.wagyourtail.jvmdg.j11.NestMembers;

/**
 * Content-addressed terrain store. Every observed chunk is recorded under its
 * chunkHash; regions (8x8 chunks) are uploaded keyed by a digest of their
 * chunk hashes. Each observer of an uploaded region is sent a private hint
 * naming it.
 */
@NestMembers({Terrain.Region.class})
public final class Terrain {
    static final int SIZE = 8, CELLS = SIZE * SIZE;
    static final long QUIET_MS = 10 * 60_000L, OFF_MS = 6 * 3600_000L, KEEP_MS = 6 * 3600_000L;
    static final int MIN_PLAYERS = 3, MAX_REGIONS = 20_000, HINT_RADIUS = 2, MAX_HINTED = 2048;
    static final int DAILY = 1000;
    static final long STABLE_MS = 72 * 3600_000L;
    /** Stored cells a region needs before it is uploaded. */
    static final int MIN_CELLS = 16;

    /** In test builds, CRUX_TERRAIN_DIR turns the store local: uploads land on
     *  disk and no auth is needed. CRUX_TERRAIN_QUIET_MS and CRUX_TERRAIN_PLAYERS
     *  then override the quiet period and the player gate. */
    static final Path LOCAL = ChunkCache.TESTING && System.getenv("CRUX_TERRAIN_DIR") != null
            ? J_N_F_Path.of(System.getenv("CRUX_TERRAIN_DIR")) : null;
    static final long QUIET = LOCAL != null && System.getenv("CRUX_TERRAIN_QUIET_MS") != null
            ? Long.parseLong(System.getenv("CRUX_TERRAIN_QUIET_MS")) : QUIET_MS;
    static final int PLAYERS = LOCAL != null && System.getenv("CRUX_TERRAIN_PLAYERS") != null
            ? Integer.parseInt(System.getenv("CRUX_TERRAIN_PLAYERS")) : MIN_PLAYERS;

    // One 8 x 8 block of chunks; cell i = localX * 8 + localZ. has, hash, natural and filled are
    // read and written under the region's monitor.
    @NestHost(Terrain.class)
    static final class Region {
        final String dim;
        final int rx, rz;
        final long[] hash = new long[CELLS];
        final boolean[] has = new boolean[CELLS];
        final boolean[] natural = new boolean[CELLS];
        final Set<UUID> plain = ConcurrentHashMap.newKeySet(); // observers without the capability
        /**
         * Number of true entries in has, 0 to 64.
         */
        int filled;
        volatile long changedAt = System.currentTimeMillis();
        volatile long triedAt;
        volatile String name; // uploaded object name, sent as hint
        final Set<UUID> players = ConcurrentHashMap.newKeySet(); // <= 8 observers
        volatile boolean fill; // filled by the server, not only by a player's view
        Region(String dim, int rx, int rz) { this.dim = dim; this.rx = rx; this.rz = rz; }
    }

    private static final J_N_H_HttpClient HTTP = J_N_H_HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8)).build();

    private final Crux crux;
    private final Map<String, Region> regions = new ConcurrentHashMap<>();
    /** player -> region names already hinted to them. */
    private final Map<UUID, Set<String>> hinted = new ConcurrentHashMap<>();
    // One daemon thread: it does not keep the JVM alive, and tasks still queued at exit never run.
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Crux-Terrain");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    // All start at 0, so the first tick opens the day and runs the first keep round.
    private volatile long offUntil, keptAt, dayAt;
    private volatile int today;
    private volatile String secret, mc = "";
    private volatile int layout;
    public volatile long uploaded, hints, failed;
    private volatile boolean noDirect; // /presign 404 seen: only the proxy path is used

    Terrain(Crux crux) {
        this.crux = crux;
    }

    /** Sets the Minecraft version and hash layout the uploads are tagged with. */
    public void version(String mcVersion, int hashLayout) {
        if (mcVersion != null && !J_L_String.isBlank(mcVersion)) mc = mcVersion.trim();
        layout = hashLayout;
    }

    /** True when this server contributes: a version, the cache on, an account (or local store), not in backoff. */
    public boolean observing() {
        // && binds tighter than ||: only a missing account with no local store blocks.
        if (mc.isEmpty() || !crux.chunks.on() || LOCAL == null && crux.link.auth() == null) return false;
        if (System.currentTimeMillis() < offUntil) return false;
        // load() reads the version tag, so it only runs after version() has set mc.
        if (!loaded) load(); // first use after boot reads the index
        return true;
    }

    /** One player's observed cell. */
    public void observe(UUID player, String dim, int cx, int cz, byte[] b, int off, int len, long h) {
        // Bytes over 2 MiB or empty ones are ignored.
        if (!observing() || len <= 0 || len > 2097152) return;
        // Shift and mask floor for negative coordinates as well: cx = -1, cz = 10 gives rx = -1,
        // rz = 1 and i = 7 * 8 + 2 = 58.
        int rx = cx >> 3, rz = cz >> 3, i = (cx & 7) * SIZE + (cz & 7);
        String k = regionKey(dim, rx, rz);
        Region r = regions.get(k);
        if (r == null) {
            // New regions are refused at the cap; regions already tracked still take updates.
            if (regions.size() >= MAX_REGIONS) return;
            r = regions.computeIfAbsent(k, x -> new Region(dim, rx, rz));
        }
        synchronized (r) {
            // An identical hash leaves changedAt alone, so the quiet timer keeps running.
            if (r.has[i] && r.hash[i] == h) {
                // same bytes: nothing changes
            } else {
                if (!r.has[i]) r.filled++;
                r.has[i] = true;
                r.hash[i] = h;
                r.changedAt = System.currentTimeMillis();
                r.name = null; // content changed: the uploaded object is stale
                dirty = true;
                // The write runs later on the io thread, so it gets its own copy of the range
                // instead of the caller's array.
                byte[] copy = Arrays.copyOfRange(b, off, off + len);
                Path f = cellFile(dim, cx, cz);
                // One io thread runs the writes in submission order, so the last content observed
                // for a cell is the one left on disk.
                io.execute(() -> write(f, copy, h)); // IO off the tick
            }
        }
        // Observers are capped at 8; dirty is set only when a new one is added.
        if (r.players.size() < 8 && r.players.add(player)) dirty = true;
        // Remember observers without the seed capability.
        if (!crux.seed.capable(player) && r.plain.size() < 8) r.plain.add(player);
        hint(player, dim, rx, rz);
    }

    /** Natural tag for an already tracked cell. */
    public void natural(String dim, int cx, int cz, boolean nat) {
        Region r = regions.get(regionKey(dim, cx >> 3, cz >> 3));
        if (r == null) return;
        int i = (cx & 7) * SIZE + (cz & 7);
        synchronized (r) {
            if (r.natural[i] != nat) dirty = true;
            r.natural[i] = nat;
        }
    }

    /** Distinct observers a region needs before upload: none for server fills, one for
     *  long-unchanged land or land protected at the region's center, else the base gate. */
    private int needPlayers(Region r, long now) {
        if (r.fill) return 0; // server-filled: no player gate
        // Unchanged for days: one observer is enough.
        if (now - r.changedAt > STABLE_MS) return 1;
        // Center block of the region: 8 chunks of 16 blocks span 128 blocks, so rx = 2 gives bx =
        // 320.
        int bx = r.rx * (SIZE * 16) + 64, bz = r.rz * (SIZE * 16) + 64;
        for (String w : crux.host.worlds()) {
            if (!crux.host.cacheDim(w).equals(r.dim)) continue;
            if (crux.regions.at(w, bx, 64, bz) != null || crux.host.claimed(w, bx, bz)) return 1;
        }
        return PLAYERS;
    }

    /** Send the player the names of uploaded regions within HINT_RADIUS, each once. */
    private void hint(UUID player, String dim, int rx, int rz) {
        Set<String> seen = hinted.computeIfAbsent(player, x -> ConcurrentHashMap.newKeySet());
        // After MAX_HINTED names a player gets no more hints until quit() forgets them.
        if (seen.size() >= MAX_HINTED) return;
        String link = LOCAL != null ? "ext-0000000000" : crux.link.linkId();
        if (link == null) return;
        // HINT_RADIUS 2 covers a 5 x 5 block of regions around the player's own.
        for (int dx = -HINT_RADIUS; dx <= HINT_RADIUS; dx++) for (int dz = -HINT_RADIUS; dz <= HINT_RADIUS; dz++) {
            Region q = regions.get(regionKey(dim, rx + dx, rz + dz));
            String n = q == null ? null : q.name;
            // seen.add both filters names already sent and records the new one.
            if (n == null || !seen.add(n)) continue;
            hints++;
            JsonObject o = new JsonObject();
            o.addProperty("t", "cb");
            o.addProperty("k", hintValue(link, n));
            o.addProperty("v", mc);
            crux.api.raw(player, o.toString());
        }
    }

    void quit(UUID player) {
        // A rejoining player is sent every hint again.
        hinted.remove(player);
    }

    /** Called on the host tick: queues uploads of quiet regions, the keep round and index saves. */
    void tick() {
        if (!observing()) return;
        long now = System.currentTimeMillis();
        // dayAt starts at 0, so the first tick opens the day; today counts queued uploads, not
        // successful ones.
        if (now - dayAt > 86_400_000L) {
            dayAt = now;
            today = 0; // rolling day
        }
        for (Region r : regions.values()) {
            // Uploads queued on this tick count toward DAILY (1000).
            if (today >= DAILY) break;
            if (r.name != null) continue;
            if (r.filled < MIN_CELLS) continue;
            if (now - r.changedAt < QUIET || now - r.triedAt < QUIET) continue;
            if (r.players.size() < needPlayers(r, now)) continue;
            // Stamped before queueing, so the next tick does not queue the same region again while
            // this upload is still waiting on the io thread.
            r.triedAt = now;
            today++;
            io.execute(() -> upload(r));
        }
        // The keep round only runs against the remote store.
        if (now - keptAt > KEEP_MS && LOCAL == null) {
            keptAt = now;
            io.execute(this::keep);
        }
        if (dirty && now - savedAt > 60_000L) {
            savedAt = now;
            io.execute(this::save);
        }
    }

    // ---- upload ----

    private void upload(Region r) {
        try {
            long[] hs;
            boolean[] skip = new boolean[CELLS];
            // Snapshot the hashes; each cell file is verified against them below.
            synchronized (r) {
                // Checked again under the lock; the queueing tick read it without one.
                if (r.filled < MIN_CELLS) return;
                hs = r.hash.clone();
                for (int i = 0; i < CELLS; i++) skip[i] = !r.has[i];
            }
            int count = 0;
            for (boolean s : skip) if (!s) count++;
            if (count == 0) return; // nothing to send
            ByteArrayOutputStream buf = new ByteArrayOutputStream(256 * 1024);
            DataOutputStream out = new DataOutputStream(buf);
            out.writeBytes("CRXT");
            out.writeByte(2); // format version
            out.writeUTF(mc);
            out.writeInt(layout);
            out.writeUTF(r.dim);
            out.writeInt(r.rx);
            out.writeInt(r.rz);
            // At most 64 cells, so a short holds the count.
            out.writeShort(count);
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The name digest starts from the per-server secret and the region coordinates, then
            // takes each stored cell's hash as hex in cell order, so the same content in the same
            // region on the same server always gives the same name.
            md.update(uploadKey(secret(), r.dim, r.rx, r.rz).getBytes(StandardCharsets.UTF_8));
            for (int i = 0; i < CELLS; i++) {
                if (skip[i]) continue;
                // Inverse of the index in observe(): i = 58 gives cx = rx * 8 + 7 and cz = rz * 8
                // + 2.
                int cx = r.rx * SIZE + i / SIZE, cz = r.rz * SIZE + i % SIZE;
                byte[] z = Files.readAllBytes(cellFile(r.dim, cx, cz));
                byte[] raw = inflate(z);
                // A cell whose stored file no longer inflates to the snapshot hash (rewritten
                // since, or torn) abandons the whole upload without counting it in failed; triedAt
                // then holds the retry back for QUIET.
                if (raw == null || ChunkCache.chunkHash(raw, 0, raw.length, layout) != hs[i]) return;
                out.writeInt(cx);
                out.writeInt(cz);
                out.writeLong(hs[i]);
                out.writeInt(z.length);
                out.write(z);
                md.update(Long.toHexString(hs[i]).getBytes(StandardCharsets.UTF_8));
            }
            // 32 hex digits, the first 128 bits of the SHA-256.
            String name = hex(md.digest()).substring(0, 32);
            byte[] body = buf.toByteArray();
            // Direct first through /presign; a negative result falls back to the proxy PUT below.
            int code = LOCAL != null ? local(name, body) : direct(name, r, body);
            if (code < 0) {
                // The dimension is URL-encoded; the name is hex and needs no encoding.
                String q = uploadQuery(name, J_N_URLEncoder.encode(r.dim, StandardCharsets.UTF_8), r.rx, r.rz);
                J_N_H_HttpRequest req = J_N_H_HttpRequest.newBuilder(URI.create(uploadUrl(crux.link.apiBase(), q)))
                        .timeout(Duration.ofSeconds(30))
                        .header("authorization", crux.link.auth())
                        .header("content-type", "application/octet-stream")
                        .PUT(J_N_H_HttpRequest.BodyPublishers.ofByteArray(body)).build();
                code = HTTP.send(req, J_N_H_HttpResponse.BodyHandlers.ofString()).statusCode();
            }
            if (code == 200) {
                synchronized (r) {
                    // Hashes changed mid-upload: the uploaded object is already stale.
                    if (Arrays.equals(hs, r.hash)) r.name = name;
                    dirty = true;
                }
                uploaded++;
            } else {
                failed++;
                // These statuses stop all contributing for OFF_MS (6 h), since observing() returns
                // false until offUntil; any other status only counts as a failure.
                if (code == 403 || code == 503 || code == 507 || code == 429)
                    offUntil = System.currentTimeMillis() + OFF_MS;
            }
        } catch (IOException | RuntimeException | NoSuchAlgorithmException e) {
            failed++;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Direct upload through /presign: -1 = no direct path (caller proxies), else the
     *  presign status when it is not 200, or the PUT's status. */
    private int direct(String name, Region r, byte[] body) throws IOException, InterruptedException {
        // Once set by a 404, it stays set for the life of this object, and every later upload goes
        // through the proxy PUT.
        if (noDirect) return -1;
        JsonObject it = new JsonObject();
        it.addProperty("name", name);
        it.addProperty("len", body.length);
        it.addProperty("dim", r.dim);
        it.addProperty("rx", r.rx);
        it.addProperty("rz", r.rz);
        JsonArray items = new JsonArray();
        items.add(it);
        JsonObject req = new JsonObject();
        req.add("items", items);
        J_N_H_HttpResponse<String> res = HTTP.send(J_N_H_HttpRequest.newBuilder(URI.create(presignUrl(crux.link.apiBase())))
                .timeout(Duration.ofSeconds(20))
                .header("authorization", crux.link.auth())
                .header("content-type", "application/json")
                .POST(J_N_H_HttpRequest.BodyPublishers.ofString(req.toString())).build(),
                J_N_H_HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() == 404) {
            noDirect = true;
            return -1;
        }
        if (res.statusCode() != 200) return res.statusCode();
        String url;
        try {
            // The reply must be {"urls": {name: url}}; any other shape counts as 500, which is a
            // failure and does not fall back to the proxy.
            url = JsonParser.parseString(res.body()).getAsJsonObject()
                    .getAsJsonObject("urls").get(name).getAsString();
        } catch (RuntimeException e) {
            return 500;
        }
        // The presigned URL gets the body with no authorization header.
        return HTTP.send(J_N_H_HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60))
                .PUT(J_N_H_HttpRequest.BodyPublishers.ofByteArray(body)).build(),
                J_N_H_HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    private void keep() {
        JsonArray names = new JsonArray();
        // At most 2000 named regions per round, in map iteration order.
        for (Region r : regions.values()) if (r.name != null && names.size() < 2000) names.add(r.name);
        if (names.isEmpty()) return;
        try {
            JsonObject body = new JsonObject();
            body.add("names", names);
            J_N_H_HttpRequest req = J_N_H_HttpRequest.newBuilder(URI.create(keepUrl(crux.link.apiBase())))
                    .timeout(Duration.ofSeconds(20))
                    .header("authorization", crux.link.auth())
                    .header("content-type", "application/json")
                    .POST(J_N_H_HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8)).build();
            J_N_H_HttpResponse<String> res = HTTP.send(req, J_N_H_HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (res.statusCode() != 200) return;
            JsonObject o = JsonParser.parseString(res.body()).getAsJsonObject();
            if (!o.has("gone")) return;
            Set<String> gone = new HashSet<>();
            o.getAsJsonArray("gone").forEach(e -> gone.add(e.getAsString()));
            // Names the store reports gone are cleared, so those regions upload again on a later
            // tick.
            for (Region r : regions.values()) if (r.name != null && gone.contains(r.name)) r.name = null;
        } catch (IOException | RuntimeException e) {
            // best effort: the next round tries again
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- server-run fill ----
    //
    // While players stand still and the tick time is low, cells around them
    // beyond view distance that the level already has are loaded, hashed and
    // stored as server-filled regions.

    /** cell key -> {dim, cx, cz, requested at}: loads awaiting their bytes. */
    private final Map<String, Object[]> fillPending = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<Object[]> fillReady = new ConcurrentLinkedQueue<>();
    private final Set<String> fillChecking = ConcurrentHashMap.newKeySet();
    private final Set<String> fillTried = ConcurrentHashMap.newKeySet();
    /** player -> last chunk {dim, cx, cz, time it was entered}. */
    private final Map<UUID, Object[]> fillLast = new ConcurrentHashMap<>();
    static final long FILL_STILL_MS = 30_000L;
    static final int FILL_AHEAD = 24, FILL_PENDING = 8, FILL_CHECKING = 48, FILL_TRIED = 200_000;
    static final double FILL_MSPT = 30.0; // no fill above this tick time
    private int fillScan;
    public volatile long filled, fillFail;
    private long fillLogAt;

    /** True while the cell is not stored yet; an unknown region is wanted while there is room. */
    private boolean fillWanted(String dim, int cx, int cz) {
        Region r = regions.get(regionKey(dim, cx >> 3, cz >> 3));
        // A region not yet tracked is wanted only while another one may still be added.
        if (r == null) return regions.size() < MAX_REGIONS;
        synchronized (r) {
            return !r.has[(cx & 7) * SIZE + (cz & 7)];
        }
    }

    private String fillWhy = ""; // why the last tick moved nothing (log only)

    /** Called each host tick; cheap when there is nothing to do. */
    public void fillTick() {
        long now = System.currentTimeMillis();
        if (ChunkCache.TESTING && now - fillLogAt > 10_000) {
            fillLogAt = now;
            crux.host.log(fillLogLine(fillWhy, observing(), crux.host.fillSupported(), Math.round(crux.host.mspt()),
                    fillLast.size(), fillChecking.size(), fillReady.size(), fillPending.size(), fillTried.size(), filled, fillFail));
        }
        if (!observing() || !crux.host.fillSupported()) {
            fillWhy = "off";
            return;
        }

        // 1) collect the bytes of requested loads; give up after 15s.
        for (var it = fillPending.values().iterator(); it.hasNext(); ) {
            Object[] p = it.next();
            String dim = (String) p[0];
            int cx = (int) p[1], cz = (int) p[2];
            byte[] b = crux.host.fillBytes(dim, cx, cz);
            if (b != null) {
                fillCell(dim, cx, cz, b, ChunkCache.chunkHash(b, 0, b.length, layout));
                // Releases the load the fill requested, whether the bytes arrived or it timed out.
                crux.host.fillLoad(dim, cx, cz, false);
                it.remove();
                filled++;
            } else if (now - (long) p[3] > 15_000L) {
                crux.host.fillLoad(dim, cx, cz, false); // no bytes within 15s
                it.remove();
                fillFail++;
            }
        }

        // 2) track player movement: a player who moved recently pauses the fill.
        List<CPlayer> ps = crux.host.players();
        boolean moving = false;
        for (CPlayer p : ps) {
            String dim = crux.host.cacheDim(p.world());
            int cx = p.x() >> 4, cz = p.z() >> 4;
            Object[] last = fillLast.get(p.id());
            // A player counts as moving when they entered a new chunk or entered the current one
            // less than FILL_STILL_MS (30 s) ago.
            if (last == null || !dim.equals(last[0]) || (int) last[1] != cx || (int) last[2] != cz) {
                fillLast.put(p.id(), new Object[]{dim, cx, cz, now});
                // Entries of long-gone players are swept as the map grows.
                if (fillLast.size() > 64) fillLast.values().removeIf(v -> now - (long) v[3] > 6 * 3600_000L);
                moving = true;
            } else if (now - (long) last[3] < FILL_STILL_MS) moving = true;
        }
        // One moving player pauses the fill for everyone.
        if (moving || crux.host.mspt() > FILL_MSPT) {
            fillWhy = moving ? "moving" : "busy";
            return;
        }
        fillWhy = "run";

        // 3) loads per tick: more when nobody is online.
        int budget = ps.isEmpty() ? 4 : 1;

        // 4) request loads of ready candidates.
        Object[] c;
        // At most FILL_PENDING (8) loads are outstanding at once.
        while (budget > 0 && fillPending.size() < FILL_PENDING && (c = fillReady.poll()) != null) {
            String dim = (String) c[0];
            int cx = (int) c[1], cz = (int) c[2];
            if (!fillWanted(dim, cx, cz)) continue; // stored while queued
            crux.host.fillLoad(dim, cx, cz, true);
            // Pending keys use the region-key format with chunk coordinates; they live only in the
            // fill maps and never meet region keys.
            fillPending.put(regionKey(dim, cx, cz), new Object[]{dim, cx, cz, now});
            budget--;
        }

        // 5) scan the ring around each player for unstored unchecked cells
        //    and start existence checks, nearest first.
        if (++fillScan % 4 == 0 && fillChecking.size() < FILL_CHECKING && fillReady.size() < 64) {
            scanFill(ps);
        }
    }

    private void scanFill(List<CPlayer> ps) {
        List<Object[]> cand = new ArrayList<>();
        for (Object[] c : fillLast.values()) {
            String dim = (String) c[0];
            int cx = (int) c[1], cz = (int) c[2];
            int view = 10; // assumed view distance
            // r = 34: a 69 x 69 square minus the 21 x 21 in view leaves 4320 cells per tracked
            // player.
            int r = view + FILL_AHEAD;
            for (int ox = -r; ox <= r; ox++) for (int oz = -r; oz <= r; oz++) {
                int d = Math.max(Math.abs(ox), Math.abs(oz)); // Chebyshev ring
                if (d <= view) continue; // within the player's view
                String key = regionKey(dim, cx + ox, cz + oz);
                if (fillTried.contains(key) || fillChecking.contains(key) || fillPending.containsKey(key)) continue;
                // Cells already stored never spend a check.
                if (!fillWanted(dim, cx + ox, cz + oz)) continue;
                cand.add(new Object[]{dim, cx + ox, cz + oz, d});
            }
        }
        // Ring distance is at most 34, so the subtraction cannot overflow.
        cand.sort((a, b) -> (int) a[3] - (int) b[3]);
        // At most 16 existence checks start per scan.
        for (int n = 0, lim = Math.min(16, cand.size()); n < lim; n++) {
            Object[] c = cand.get(n);
            check((String) c[0], (int) c[1], (int) c[2]);
        }
    }

    private void check(String dim, int cx, int cz) {
        String key = regionKey(dim, cx, cz);
        if (!fillChecking.add(key)) return;
        // Past FILL_TRIED the whole set is dropped, so every cell can be checked again.
        if (fillTried.size() > FILL_TRIED) fillTried.clear(); // bounded memory
        // Recorded before the check, so a cell that does not exist or whose check fails is not
        // checked again until the set is cleared.
        fillTried.add(key);
        crux.host.fillExists(dim, cx, cz, 2).whenComplete((ok, e) -> {
            fillChecking.remove(key);
            // Only a definite true queues the cell; false, null or an exception leave it marked
            // tried.
            if (Boolean.TRUE.equals(ok)) fillReady.add(new Object[]{dim, cx, cz});
        });
    }

    /** A filled cell's bytes read from the level: store it. */
    private void fillCell(String dim, int cx, int cz, byte[] b, long h) {
        int rx = cx >> 3, rz = cz >> 3, i = (cx & 7) * SIZE + (cz & 7);
        String k = regionKey(dim, rx, rz);
        Region r = regions.get(k);
        if (r == null) {
            if (regions.size() >= MAX_REGIONS) return;
            r = regions.computeIfAbsent(k, x -> new Region(dim, rx, rz));
        }
        synchronized (r) {
            // Set even when the bytes are unchanged; once set, the region never needs observers
            // before upload.
            r.fill = true; // server-filled: no player gate
            if (r.has[i] && r.hash[i] == h) return; // same bytes: nothing to rewrite
            if (!r.has[i]) r.filled++;
            r.has[i] = true;
            r.hash[i] = h;
            r.changedAt = System.currentTimeMillis();
            r.name = null; // content changed: the uploaded object is stale
            dirty = true;
        }
        Path f = cellFile(dim, cx, cz);
        io.execute(() -> write(f, b, h));
    }

    /** Test mode: the upload is written under LOCAL instead of being sent. */
    private static int local(String name, byte[] body) {
        try {
            Path f = LOCAL.resolve("v1").resolve("terrain").resolve("ext-0000000000").resolve(name);
            Files.createDirectories(f.getParent());
            Files.write(f, body);
            return 200;
        } catch (IOException e) {
            return 500;
        }
    }

    // ---- durable index ----

    private Path indexFile() {
        return crux.host.dataDir().resolve("terrain").resolve("index.dat");
    }

    private static final int INDEX_MAGIC = 0x43525849; // "CRXI"
    private volatile boolean loaded, dirty;
    private volatile long savedAt;

    /** Reads the zlib index snapshot once. */
    private synchronized void load() {
        // Marked loaded before reading, so a missing or corrupt file is not read again;
        // synchronized so callers racing into observing() read it only once.
        if (loaded) return;
        loaded = true;
        Path f = indexFile();
        if (!Files.isRegularFile(f)) return;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new InflaterInputStream(Files.newInputStream(f))))) {
            if (in.readInt() != INDEX_MAGIC) return;
            int ver = in.readByte();
            if (ver != 1 && ver != 2) return; // unknown version
            String fileMc = in.readUTF();
            int lay = in.readInt();
            // A snapshot tagged with another version or layout is skipped whole, and the next save
            // replaces it.
            if (!fileMc.equals(mc) || lay != layout) return; // other version or layout: nothing matches
            int n = in.readInt();
            for (int k = 0; k < n && regions.size() < MAX_REGIONS; k++) {
                Region r = new Region(in.readUTF(), in.readInt(), in.readInt());
                // filled was written as one byte, 0 to 64.
                r.filled = in.readUnsignedByte();
                r.changedAt = in.readLong();
                String nm = in.readUTF();
                r.name = nm.isEmpty() ? null : nm;
                for (int c = 0; c < CELLS; c++) r.hash[c] = in.readLong();
                long hb = in.readLong(), nb = in.readLong();
                for (int c = 0; c < CELLS; c++) {
                    // Bit c of hb is has[c] and bit c of nb is natural[c]; 64 cells fit one long.
                    r.has[c] = (hb >>> c & 1) != 0;
                    r.natural[c] = (nb >>> c & 1) != 0;
                }
                // Version 1 files carry no fill flag, so those regions load as player-observed.
                if (ver >= 2) r.fill = in.readBoolean();
                for (int c = in.readUnsignedByte(); c > 0; c--) r.players.add(new UUID(in.readLong(), in.readLong()));
                for (int c = in.readUnsignedByte(); c > 0; c--) r.plain.add(new UUID(in.readLong(), in.readLong()));
                // putIfAbsent keeps the live state of regions that were observed before the load
                // finished.
                regions.putIfAbsent(regionKey(r.dim, r.rx, r.rz), r);
            }
            if (ChunkCache.TESTING) crux.host.log(loadLogLine(regions.size()));
        } catch (IOException | RuntimeException e) {
            // corrupt snapshot: ignored
        }
    }

    private synchronized void save() {
        // dirty is cleared before writing, so a change made during the write marks it again for
        // the next save. synchronized so the shutdown save and a periodic one on the io thread
        // never write the same temp file at once.
        if (!dirty || mc.isEmpty()) return;
        dirty = false;
        Path f = indexFile();
        // The index is written to a temp file and moved over the old one only after the stream is
        // closed, so a failed write leaves the previous index in place.
        Path t = f.resolveSibling("index.dat.tmp");
        try {
            Files.createDirectories(f.getParent());
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    new DeflaterOutputStream(Files.newOutputStream(t))))) {
                out.writeInt(INDEX_MAGIC);
                out.writeByte(2); // v2 adds the per-region server-fill bit
                out.writeUTF(mc);
                out.writeInt(layout);
                List<Region> list = new ArrayList<>(regions.values());
                out.writeInt(list.size());
                // Each region is copied under its own lock; regions added after the list was taken
                // wait for the next save.
                for (Region r : list) synchronized (r) {
                    out.writeUTF(r.dim);
                    out.writeInt(r.rx);
                    out.writeInt(r.rz);
                    out.writeByte(r.filled);
                    out.writeLong(r.changedAt);
                    out.writeUTF(r.name == null ? "" : r.name);
                    for (int c = 0; c < CELLS; c++) out.writeLong(r.hash[c]);
                    long hb = 0, nb = 0;
                    for (int c = 0; c < CELLS; c++) {
                        if (r.has[c]) hb |= 1L << c;
                        if (r.natural[c]) nb |= 1L << c;
                    }
                    out.writeLong(hb);
                    out.writeLong(nb);
                    out.writeBoolean(r.fill);
                    // Count is written as one byte and capped at 8, matching the unsigned byte
                    // read in load().
                    for (Set<UUID> set : new Set[]{r.players, r.plain}) { // at most 8 observers each
                        List<UUID> u = new ArrayList<>(set);
                        int m = Math.min(8, u.size());
                        out.writeByte(m);
                        for (int c = 0; c < m; c++) {
                            out.writeLong(u.get(c).getMostSignificantBits());
                            out.writeLong(u.get(c).getLeastSignificantBits());
                        }
                    }
                }
            }
            Files.move(t, f, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            // retried on a later tick
            dirty = true;
        }
    }

    /** Saves the index at shutdown. */
    public void stop() {
        try {
            save();
        } catch (RuntimeException e) {
            // best effort
        }
    }

    // ---- on-disk cell cache ----

    private Path cellFile(String dim, int cx, int cz) {
        return crux.host.dataDir().resolve("terrain")
                .resolve(dim.replaceAll("[^a-zA-Z0-9_.-]", "_"))
                .resolve(cellName(cx, cz));
    }

    /** Store the cell deflated; upload re-checks its hash, so a torn write only fails that upload. */
    private static void write(Path f, byte[] raw, long h) {
        try {
            Files.createDirectories(f.getParent());
            Deflater d = new Deflater(6);
            d.setInput(raw);
            d.finish();
            ByteArrayOutputStream o = new ByteArrayOutputStream(raw.length / 2 + 64);
            byte[] t = new byte[16384];
            while (!d.finished()) o.write(t, 0, d.deflate(t));
            d.end();
            // The cell is written to a sibling temp file and moved over the old one.
            Path tmp = f.resolveSibling(tempName(String.valueOf(f.getFileName())));
            Files.write(tmp, o.toByteArray());
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // best effort
        }
    }

    private static byte[] inflate(byte[] z) {
        Inflater in = new Inflater();
        try {
            in.setInput(z);
            ByteArrayOutputStream o = new ByteArrayOutputStream(z.length * 3);
            byte[] t = new byte[16384];
            while (!in.finished()) {
                int n = in.inflate(t);
                // Truncated input stops the loop and returns what was inflated so far; the
                // caller's hash check rejects it.
                if (n == 0 && (in.needsInput() || in.needsDictionary())) break;
                o.write(t, 0, n);
                // Output over 4 MiB is refused rather than grown.
                if (o.size() > 4194304) return null; // inflated size cap
            }
            return o.toByteArray();
        } catch (DataFormatException e) {
            return null;
        } finally {
            in.end();
        }
    }

    // ---- secret ----

    private String secret() throws IOException {
        String s = secret;
        if (s != null) return s;
        Path f = crux.host.dataDir().resolve("terrain-secret.txt");
        if (Files.exists(f)) s = J_N_F_Files.readString(f, StandardCharsets.UTF_8).trim();
        // The secret must be 32 lowercase hex digits; anything else is replaced by a new random
        // one, and every later upload name changes with it.
        if (s == null || !s.matches("[0-9a-f]{32}")) {
            s = UUID.randomUUID().toString().replace("-", ""); // random per-server secret
            Files.createDirectories(f.getParent());
            J_N_F_Files.writeString(f, s, StandardCharsets.UTF_8);
        }
        return secret = s;
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        // Masking after the shift keeps negative bytes in range: 0xAB gives "ab".
        for (byte x : b) sb.append(Character.forDigit(x >> 4 & 15, 16)).append(Character.forDigit(x & 15, 16));
        return sb.toString();
    }

    // ---- string helpers ----

    private static String regionKey(String dim, int rx, int rz) { return dim + "|" + rx + "|" + rz; }
    private static String hintValue(String link, String name) { return link + "/" + name; }
    private static String uploadKey(String secret, String dim, int rx, int rz) {
        return secret + "|" + dim + "|" + rx + "|" + rz;
    }
    private static String uploadQuery(String name, String dim, int rx, int rz) {
        return "?name=" + name + "&dim=" + dim + "&rx=" + rx + "&rz=" + rz;
    }
    private static String uploadUrl(String apiBase, String query) { return apiBase + "/v1/server/terrain" + query; }
    private static String presignUrl(String apiBase) { return apiBase + "/v1/server/terrain/presign"; }
    private static String keepUrl(String apiBase) { return apiBase + "/v1/server/terrain/keep"; }
    private static String fillLogLine(String why, boolean observing, boolean supported, long mspt, int last,
                                      int checking, int ready, int pending, int tried, long filled, long fillFail) {
        return "srvtest fill why " + why + " observing " + observing + " supported " + supported +
                " mspt " + mspt + " last " + last + " checking " + checking + " ready " + ready +
                " pending " + pending + " tried " + tried + " filled " + filled + " fail " + fillFail;
    }
    private static String loadLogLine(int count) { return "srvtest terrain index load " + count; }
    // cx = -1, cz = 10 gives "-1.10.bin".
    private static String cellName(int cx, int cz) { return cx + "." + cz + ".bin"; }
    private static String tempName(String fileName) { return fileName + ".tmp"; }
}
