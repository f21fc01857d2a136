/*
 * Checks seed terrain: that seed info sent to a capable player carries the generator fingerprint
 * digest, and that chunk sends wait for earlier decorated neighbours. start() turns the feature on
 * in crux.properties before the host starts. The anonymous host then reports chunk caching, a
 * fixed seed, a three-entry block id table and a fingerprint built from one code. API payloads are
 * kept in sent as UTF-8 strings.
 */
package crux.server.core;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SeedTerrainTest {
    @TempDir Path dir;
    final List<String> sent = new CopyOnWriteArrayList<>();
    static final String OW = "minecraft:overworld";

    /** A host with seed terrain on: chunk caching, a layout, one hidden block and seed info. */
    private Crux start() throws Exception {
        Files.writeString(dir.resolve("crux.properties"), "seed-terrain=true\n");
        return new TestHost(dir) {
            final List<String> ids = List.of("minecraft:air", "minecraft:stone", "minecraft:coal_ore");
            @Override public boolean chunkCache() { return true; }
            @Override public int chunkLayout() { return 79; }
            // A block's id is its index in ids, or -1 for any state not listed.
            @Override public int blockId(String state) { return ids.indexOf(state); }
            @Override public String[] seedInfo(String dim) { return new String[] { "42", "minecraft:normal", "true", "1.21" }; }
            @Override public Fingerprint fingerprint() { Fingerprint f = new Fingerprint(); f.code("minecraft:plains"); return f; }
            @Override public boolean apiPayload(CPlayer p, byte[] data) { sent.add(new String(data, StandardCharsets.UTF_8)); return true; }
        }.start();
    }

    @Test
    void seedInfoCarriesTheGeneratorFingerprint() throws Exception {
        Crux c = start();
        c.seed.capable(((TestHost) c.host).join("Ann"), OW);
        // Takes the first payload whose JSON has t set to "sg"; orElseThrow fails the test if none
        // was sent.
        JsonObject sg = sent.stream().filter(m -> m.contains("\"t\":\"sg\"")).map(m -> JsonParser.parseString(m).getAsJsonObject()).findFirst().orElseThrow();
        // Builds an equal fingerprint on its own, so the test compares digests rather than a
        // stored value.
        Fingerprint f = new Fingerprint();
        f.code("minecraft:plains");
        assertEquals(f.digest(), sg.get("f").getAsString());
    }

    @Test
    void chunksWaitForEarlierDecoratedNeighboursToGoOutFirst() throws Exception {
        Crux c = start();
        TestHost h = (TestHost) c.host;
        CPlayer ann = h.join("Ann"), bob = h.join("Bob");
        SeedTerrain s = c.seed;
        s.orderHook = true;
        assertFalse(s.ordering());   // no capable player yet
        s.capable(ann, null);
        assertTrue(s.ordering());
        s.decorated(OW, 0, 0);
        s.decorated(OW, 1, 0);
        s.decorated(OW, 5, 5);
        // Chunk (1,0) is held because its neighbour (0,0) was decorated first and has not gone
        // out.
        assertTrue(s.waitFor(ann.id(), OW, 1, 0));
        assertFalse(s.waitFor(bob.id(), OW, 1, 0));   // not capable: never held
        assertFalse(s.waitFor(ann.id(), OW, 5, 5));
        // The first decorated chunk never waits; once it is released, the check on (1,0) no longer
        // holds it either.
        assertFalse(s.waitFor(ann.id(), OW, 0, 0));
        assertFalse(s.waitFor(ann.id(), OW, 1, 0));
        // Chunks in a dimension with no decorated records are never held.
        assertFalse(s.waitFor(ann.id(), "minecraft:the_nether", 1, 0));
        // The sandbox flag is static, so it is reset in finally to keep it from leaking into other
        // tests.
        SeedTerrain.sandboxHook = true;
        try { assertFalse(s.ordering()); } finally { SeedTerrain.sandboxHook = false; }
    }
}
