/*
 * Tests that Fingerprint's digest of a code string plus one registry map ignores the map's
 * insertion order but changes with any entry value or with the code, and that genRegistry accepts
 * the biome and dimension_type registry ids but rejects chat_type.
 */
package crux.server.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class FingerprintTest {
    @Test
    void sameRegistriesGiveTheSameDigestAndOneChangedEntryAnother() {
        Map<String, String> biomes = new LinkedHashMap<>(), reversed = new LinkedHashMap<>();
        biomes.put("minecraft:plains", "{\"t\":0.8}");
        biomes.put("minecraft:desert", "{\"t\":2.0}");
        reversed.put("minecraft:desert", "{\"t\":2.0}");
        reversed.put("minecraft:plains", "{\"t\":0.8}");
        String a = of(biomes, "minecraft:ore_coal"), b = of(reversed, "minecraft:ore_coal");
        assertEquals(a, b);
        // Only reversed changes here, so biomes still digests to a, and the next check varies just
        // the code.
        reversed.put("minecraft:plains", "{\"t\":0.9}");
        assertNotEquals(a, of(reversed, "minecraft:ore_coal"));
        assertNotEquals(a, of(biomes, "minecraft:ore_iron"));
        assertTrue(Fingerprint.genRegistry("minecraft:worldgen/biome"));
        assertTrue(Fingerprint.genRegistry("minecraft:dimension_type"));
        assertFalse(Fingerprint.genRegistry("minecraft:chat_type"));
    }

    private static String of(Map<String, String> biomes, String code) {
        Fingerprint f = new Fingerprint();
        f.code(code);
        f.add("minecraft:worldgen/biome", biomes);
        return f.digest();
    }
}
