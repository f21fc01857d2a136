/*
 * Exercises the chunk cache, the chunk hash, seed info for seed-capable clients and the background
 * terrain fill. ChunkHost stubs the host: cache on, a three-entry block table, fixed seed info,
 * and lists in the test that record payloads, chunk resends and fill loads. Tests send "cc" frames
 * through say(), then call decide through serve() the way the outgoing chunk hook would. They
 * assert on what was sent or stored. chunk() builds a minimal one-section chunk in layout 79, so
 * hashes can be compared while single blocks, light or palette form change.
 */
package crux.server.core;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChunkJobsTest {
    @TempDir Path dir;
    static final String OW = "minecraft:overworld";
    /**
     * sent holds "name payload" lines, resent holds "cx,cz" for each resend request, and loads
     * holds "check" or "on cx cz" for fill calls.
     */
    final List<String> sent = new CopyOnWriteArrayList<>(), resent = new CopyOnWriteArrayList<>(), loads = new CopyOnWriteArrayList<>();

    /** Chunk cache on, layout 79, three blocks, seed info, and a level that has every chunk for the fill. */
    class ChunkHost extends TestHost {
        boolean cache = true;
        /**
         * blockId returns the index in this list, so stone is 1 and coal ore 2, matching the
         * palettes chunk() writes; an unlisted state gives -1.
         */
        final List<String> ids = List.of("minecraft:air", "minecraft:stone", "minecraft:coal_ore");
        /**
         * The given properties text becomes crux.properties in the test directory before start()
         * is called.
         */
        ChunkHost(String props) throws Exception { super(ChunkJobsTest.this.dir); Files.writeString(ChunkJobsTest.this.dir.resolve("crux.properties"), props); }
        @Override public boolean chunkCache() { return cache; }
        @Override public int chunkLayout() { return 79; }
        @Override public boolean canApiPayload() { return true; }
        @Override public boolean apiPayload(CPlayer p, byte[] d) { sent.add(p.name() + " " + new String(d, UTF_8)); return true; }
        @Override public int blockId(String state) { return ids.indexOf(state); }
        @Override public String[] seedInfo(String dim) { return new String[] { "42", "minecraft:normal", "true", "1.21" }; }
        @Override public void resendChunk(CPlayer p, int cx, int cz) { resent.add(cx + "," + cz); }
        @Override public boolean fillSupported() { return true; }
        /**
         * Every fill check succeeds and is logged, so the fill test can count checks apart from
         * loads.
         */
        @Override public CompletableFuture<Boolean> fillExists(String dim, int cx, int cz, int r) { loads.add("check"); return CompletableFuture.completedFuture(true); }
        @Override public void fillLoad(String dim, int cx, int cz, boolean on) { loads.add(on + " " + cx + " " + cz); }
        /**
         * Every filled chunk holds coal at block index 5 with no light.
         */
        @Override public byte[] fillBytes(String dim, int cx, int cz) { return chunk(cx, cz, 5, 0); }
    }

    @Test
    void clientHoldingTheSameChunkGetsANoticeOtherwiseTheChunk() throws Exception {
        ChunkHost h = new ChunkHost("");
        Crux c = h.start();
        TestHost.Player ann = crux(h, "Ann");
        // A ping while the cache is on is answered with pok carrying the server's cache id (cc)
        // and the layout (ch).
        c.apiPayload(ann, "pp".getBytes(UTF_8));
        JsonObject ok = json(to("Ann", "pok").get(0));
        assertEquals(c.chunks.serverId(), ok.get("cc").getAsString());
        assertEquals(79, ok.get("ch").getAsInt());
        byte[] b = chunk(3, -2, 5, 0), moved = chunk(3, -2, 6, 0);
        String hex = Long.toHexString(ChunkCache.chunkHash(b, 0, b.length, 79));
        // Digest entry "x,z,hash" with the hash in hex; the client now claims to hold exactly b at
        // 3,-2.
        say(c, ann, "cc have " + OW + " 3,-2," + hex);
        // The hashes match, so instead of chunk bytes the client gets a small cc notice naming the
        // position and hash.
        assertEquals("{\"t\":\"cc\",\"x\":3,\"z\":-2,\"h\":\"" + hex + "\"}", new String(serve(c, ann, 3, -2, b), UTF_8));
        assertNull(serve(c, ann, 3, -2, moved));      // a block differs: the real chunk
        assertNotNull(serve(c, ann, 3, -2, moved));   // which the client now holds
        h.runLater();
        // Deferred tasks write the ids of players who used the cache to chunk-cache-players.txt.
        assertEquals(List.of(ann.id().toString()), Files.readAllLines(dir.resolve("chunk-cache-players.txt")));
    }

    @Test
    void inboundMessagesChangeWhatTheClientIsKnownToHold() throws Exception {
        ChunkHost h = new ChunkHost("");
        Crux c = h.start();
        TestHost.Player ann = crux(h, "Ann");
        // One entry per field: ff is kept, 17 hex digits and a non-hex hash are rejected, and 16
        // f's are read as an unsigned 64-bit value, giving -1L; an optional fourth field fills
        // knownSections.
        say(c, ann, "cc have " + OW + " 1,1,ff 2,2,1ffffffffffffffff 3,3,x 4,4,ffffffffffffffff,AAAAAQ==");
        assertEquals(0xffL, c.chunks.known(ann.id(), OW, 1, 1));
        assertNull(c.chunks.known(ann.id(), OW, 2, 2));    // over 16 hex digits
        assertNull(c.chunks.known(ann.id(), OW, 3, 3));
        assertEquals(-1L, c.chunks.known(ann.id(), OW, 4, 4));
        assertArrayEquals(new int[] { 1 }, c.chunks.knownSections(ann.id(), OW, 4, 4));
        assertNull(c.chunks.known(ann.id(), "minecraft:the_nether", 1, 1));
        // A miss drops the entry and asks the host to resend that chunk.
        say(c, ann, "cc miss 1 1");
        assertNull(c.chunks.known(ann.id(), OW, 1, 1));
        assertEquals(List.of("1,1"), resent);
        say(c, ann, "cc have minecraft:the_nether 5,5,a");   // another dimension replaces the digest
        assertNull(c.chunks.known(ann.id(), OW, 4, 4));
        assertEquals(0xaL, c.chunks.known(ann.id(), "minecraft:the_nether", 5, 5));
        // reset, and later a quit, each clear all that is known for the player.
        say(c, ann, "cc reset");
        assertTrue(c.chunks.idle(ann.id()));
        say(c, ann, "cc have " + OW + " 1,1,ff");
        h.quit(ann);
        assertTrue(c.chunks.idle(ann.id()));
    }

    @Test
    void cacheIsOffWithoutPolicyOrHostAndForALoopbackOwner() throws Exception {
        ChunkHost h = new ChunkHost("chunk-cache=false\n");
        Crux c = h.start();
        TestHost.Player ann = crux(h, "Ann");
        c.apiPayload(ann, "pp".getBytes(UTF_8));
        say(c, ann, "cc have " + OW + " 1,1,ff");
        assertTrue(c.chunks.idle(ann.id()));
        Files.writeString(dir.resolve("crux.properties"), "chunk-cache=true\n");
        h.policy.load();
        h.cache = false;
        c.apiPayload(ann, "pp".getBytes(UTF_8));
        say(c, ann, "cc have " + OW + " 1,1,ff");
        assertTrue(c.chunks.idle(ann.id()));
        h.cache = true;
        // The proxy forwards every call to ann except ip(), so only the address differs.
        CPlayer lan = (CPlayer) Proxy.newProxyInstance(CPlayer.class.getClassLoader(), new Class<?>[] { CPlayer.class },
                (o, m, a) -> m.getName().equals("ip") ? "127.0.0.1" : m.invoke(ann, a));
        c.apiPayload(lan, "pp".getBytes(UTF_8));
        assertEquals(List.of("{\"t\":\"pok\"}", "{\"t\":\"pok\"}", "{\"t\":\"pok\"}"), to("Ann", "pok"));
        c.apiPayload(ann, "pp".getBytes(UTF_8));
        // With all gates open again, the fourth pok carries cc.
        assertTrue(json(to("Ann", "pok").get(3)).has("cc"));
    }

    @Test
    void chunkHashFollowsTheBlocksOnly() {
        byte[] a = chunk(0, 0, 7, 1);
        long h = ChunkCache.chunkHash(a, 0, a.length, 79);
        byte[] shifted = new byte[a.length + 3];
        System.arraycopy(a, 0, shifted, 3, a.length);
        // Hashing from an offset gives the same value, so the bytes may sit inside a larger
        // buffer.
        assertEquals(h, ChunkCache.chunkHash(shifted, 3, a.length, 79));
        assertNotEquals(h, hash(chunk(0, 0, 8, 1)));
        assertNotEquals(h, hash(chunk(0, 1, 7, 1)));
        assertEquals(h, hash(chunk(0, 0, 7, 9)));      // light is not hashed
        // ore 4096 sets no block (index 4096 >> 4 = 256 is past the 256 longs), so an all-stone
        // palette hashes the same as a single-value container.
        assertEquals(hash(chunk(0, 0, -1, 0)), hash(chunk(0, 0, 4096, 0)));   // uniform palette = single value
        byte[] t = Arrays.copyOf(a, a.length + 1);
        // One trailing byte makes the strict parser throw, while chunkHash falls back to hashing
        // the raw bytes.
        assertThrows(IllegalArgumentException.class, () -> ChunkHash.of(t, 0, t.length, 79));
        assertEquals(ChunkCache.hash(t, 0, t.length), hash(t));   // undecodable: raw bytes
    }

    @Test
    void legacyChunkWithoutSkyLightReportsEachSectionOnce() {
        ByteArrayOutputStream s = new ByteArrayOutputStream(), o = new ByteArrayOutputStream();
        for (int y = 0; y < 2; y++) {
            s.writeBytes(new byte[] { 4, 1, 1 });   // 4 bits, palette stone
            vi(s, 256);
            s.writeBytes(new byte[256 * 8 + 2048]);   // ids, block light only
        }
        s.writeBytes(new byte[256]);   // biomes
        o.writeBytes(new byte[8]);
        o.writeBytes(new byte[] { 1, 3 });   // full chunk, sections 0 and 1
        vi(o, s.size());
        o.writeBytes(s.toByteArray());
        o.write(0);   // no block entities
        byte[] b = o.toByteArray();
        List<Integer> ys = new CopyOnWriteArrayList<>();
        // With no sky light the parser must step over exactly 256 * 8 + 2048 bytes per section;
        // the callback sees each section index once.
        ChunkHash.of(b, 0, b.length, ChunkHash.OLD_112, null, (y, ids) -> ys.add(y));
        assertEquals(List.of(0, 1), ys);
    }

    @Test
    void seedCapableClientGetsSeedInfoOncePerDimensionWhileSeedTerrainIsOn() throws Exception {
        ChunkHost h = new ChunkHost("seed-terrain=true\n");
        Crux c = h.start();
        TestHost.Player ann = crux(h, "Ann"), bob = crux(h, "Bob"), cy = crux(h, "Cy");
        // gen before any have has no dimension to answer for, so nothing is sent.
        say(c, ann, "cc gen");
        assertTrue(to("Ann", "sg").isEmpty());   // no dimension yet
        say(c, ann, "cc have " + OW);
        // A second have in the same dimension sends no second sg.
        say(c, ann, "cc have " + OW + " 1,1,ff");
        JsonObject sg = json(to("Ann", "sg").get(0));
        assertEquals(1, to("Ann", "sg").size());
        assertEquals(OW, sg.get("d").getAsString());
        assertEquals("42", sg.get("s").getAsString());
        assertEquals(79, sg.get("l").getAsInt());
        assertEquals("2:1", sg.get("hd").getAsString());
        say(c, ann, "cc have minecraft:the_nether");
        assertEquals(2, to("Ann", "sg").size());
        // Bob never sent gen, so he gets nothing; after seed-terrain is turned off, Cy gets
        // nothing even after gen.
        say(c, bob, "cc have " + OW);   // not seed-capable
        assertTrue(to("Bob", "sg").isEmpty());
        Files.writeString(dir.resolve("crux.properties"), "seed-terrain=false\n");
        h.policy.load();
        say(c, cy, "cc have " + OW);
        say(c, cy, "cc gen");
        assertTrue(to("Cy", "sg").isEmpty());
    }

    @Test
    void seedCapableClientGetsItsMaskedCopyWithTheExposedOre() throws Exception {
        ChunkHost h = new ChunkHost("seed-terrain=true\n");
        Crux c = h.start();
        TestHost.Player ann = crux(h, "Ann"), bob = crux(h, "Bob");
        // 15 << 8 | 5 << 4 | 5 = 3925, so chunk() sets one coal block there; stone is the
        // single-value all-stone section.
        byte[] stone = chunk(0, 0, -1, 0), ore = chunk(0, 0, 15 << 8 | 5 << 4 | 5, 0);
        String want = Long.toHexString(hash(stone));
        for (TestHost.Player p : List.of(ann, bob)) say(c, p, "cc have " + OW + " 0,0," + want);
        say(c, ann, "cc gen");
        // Ann holds the stone hash and sent gen, so she gets a JSON message with the held hash and
        // an o field instead of the ore chunk; Bob, without gen, gets the real chunk (null).
        JsonObject m = json(new String(serve(c, ann, 0, 0, ore), UTF_8));
        assertEquals(want, m.get("h").getAsString());
        assertEquals(Base64.getEncoder().encodeToString(new byte[] { 1, 0, (byte) 0xD5, 0x1E, 2 }), m.get("o").getAsString());
        assertEquals(1, c.seed.usedMasked.get());
        assertNull(serve(c, bob, 0, 0, ore));
    }

    @Test
    void fillStoresChunksAroundWhereIdlePlayersStoodNearestFirst() throws Exception {
        // Writing link.json gives the server a link, which this test needs before the fill can
        // run.
        Files.writeString(dir.resolve("link.json"), "{\"id\":\"srv1\",\"secret\":\"s\"}");
        ChunkHost h = new ChunkHost("");
        Crux c = h.start();
        c.terrain.version("1.21", 79);
        TestHost.Player ann = h.join("Ann");
        for (int i = 0; i < 4; i++) c.terrain.fillTick();
        assertTrue(loads.isEmpty());   // she just arrived: moving pauses the fill
        h.quit(ann);
        for (int i = 0; i < 6; i++) c.terrain.fillTick();
        // After the quit, six ticks make 16 checks and 8 loads, each at Chebyshev distance 11 from
        // 0,0, and the first loaded chunk is unloaded again.
        assertEquals(16, loads.stream().filter("check"::equals).count());
        List<String> on = loads.stream().filter(l -> l.startsWith("true")).toList();
        assertEquals(8, on.size());   // four loads a tick with nobody online
        assertEquals(4, c.terrain.filled);
        for (String l : on) {
            String[] p = l.split(" ");
            assertEquals(11, Math.max(Math.abs(Integer.parseInt(p[1])), Math.abs(Integer.parseInt(p[2]))));
        }
        assertTrue(loads.contains("false" + on.get(0).substring(4)));
        String[] p = on.get(0).split(" ");
        Path cell = dir.resolve("terrain/minecraft_overworld/" + p[1] + "." + p[2] + ".bin");
        // The cell file is written in the background, so the test polls for up to about a second.
        for (int i = 0; i < 100 && !Files.exists(cell); i++) Thread.sleep(10);
        assertTrue(Files.exists(cell));
        c.disable();
    }

    private TestHost.Player crux(TestHost h, String name) {
        TestHost.Player p = h.join(name);
        // The brand is set after joining, so the client is known as a crux client only from here
        // on.
        h.policy.brand(name, "fabric+crux/1.2");
        return p;
    }

    private static void say(Crux c, CPlayer p, String msg) { c.apiPayload(p, msg.getBytes(UTF_8)); }

    /** What the chunk hook does with an outgoing chunk: hash it, look up the client's copy, decide. */
    private static byte[] serve(Crux c, CPlayer p, int cx, int cz, byte[] b) {
        // Passes the hash of b and the hash the client is known to hold; a returned byte array is
        // the notice to send, and null means send the real chunk.
        return c.chunks.decide(p.id(), OW, cx, cz, b, 0, b.length, 79, hash(b), c.chunks.known(p.id(), OW, cx, cz));
    }

    private List<String> to(String name, String t) {
        // Keeps payloads to this player whose type is t and strips the leading "name " so the JSON
        // can be parsed.
        return sent.stream().filter(s -> s.startsWith(name + " ") && s.contains("\"t\":\"" + t + "\"")).map(s -> s.substring(name.length() + 1)).toList();
    }

    private static JsonObject json(String s) { return JsonParser.parseString(s).getAsJsonObject(); }

    private static long hash(byte[] b) { return ChunkCache.chunkHash(b, 0, b.length, 79); }

    /** One stone section in layout 79: coal ore at block index ore (-1: single-value container, 4096: none),
     *  a sky light array filled with light (0: no light data). */
    static byte[] chunk(int cx, int cz, int ore, int light) {
        ByteArrayOutputStream s = new ByteArrayOutputStream(), o = new ByteArrayOutputStream();
        s.writeBytes(new byte[4]);   // block and fluid counts
        // Zero bits per entry with the value 1: a single-value stone container.
        if (ore < 0) s.writeBytes(new byte[] { 0, 1 });
        else {
            s.writeBytes(new byte[] { 4, 2, 1, 2 });   // 4 bits, palette stone, coal
            ByteBuffer d = ByteBuffer.allocate(256 * 8);
            // Example ore 5: long 0 gets 1L << 20, setting entry 5 to palette index 1 (coal), and
            // every other long stays 0.
            for (int k = 0; k < 256; k++) d.putLong(ore >> 4 == k ? 1L << (ore & 15) * 4 : 0);
            s.writeBytes(d.array());
        }
        s.writeBytes(new byte[] { 0, 0 });   // biomes
        // Position header: cx and cz as two big-endian ints.
        o.writeBytes(ByteBuffer.allocate(8).putInt(cx).putInt(cz).array());
        o.write(0);   // no heightmaps
        vi(o, s.size());
        o.writeBytes(s.toByteArray());
        o.write(0);   // no block entities
        // Light is stored only when light is nonzero, so the hash test can add it without changing
        // anything else.
        o.writeBytes(light == 0 ? new byte[] { 0, 0, 0, 0, 0 } : new byte[] { 1, 1, 0, 0, 0, 1, (byte) 0x80, 0x10 });
        if (light != 0) { byte[] l = new byte[2048]; Arrays.fill(l, (byte) light); o.writeBytes(l); }
        o.write(0);   // no block light arrays
        return o.toByteArray();
    }

    private static void vi(ByteArrayOutputStream o, int v) {
        // VarInt: 7 bits per byte, lowest first, with 0x80 on every byte but the last; 256 is
        // written as 0x80 0x02.
        for (; (v & ~0x7F) != 0; v >>>= 7) o.write(v & 0x7F | 0x80);
        o.write(v);
    }
}
