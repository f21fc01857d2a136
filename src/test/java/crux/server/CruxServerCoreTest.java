/*
 * Unit tests for CruxServerCore against a Platform that does nothing. They cover creating and
 * rereading the properties file, per-player brand tracking, decoding a varint-prefixed brand, and
 * JSON string quoting.
 */
package crux.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CruxServerCoreTest {
    @TempDir Path dir;
    private final CruxServerCore.Platform host = new CruxServerCore.Platform() {
        @Override public void log(String message) {}
        @Override public void later(int seconds, Runnable task) {}
        @Override public void setTeam(String team, String json) {}
    };
    /**
     * Built with a path that is never loaded, for tests that touch only in-memory state.
     */
    private final CruxServerCore core = new CruxServerCore(host, Path.of("unused"), true);

    @Test
    void missingFileIsWrittenWithTheDefaults() throws Exception {
        Path f = dir.resolve("config/crux.properties");
        new CruxServerCore(host, f, true).load();
        // The first load writes the defaults with seed-terrain=false. Changing the value shows
        // that a second core reads the file back rather than its defaults.
        Files.writeString(f, Files.readString(f).replace("seed-terrain=false", "seed-terrain=true"));
        CruxServerCore c = new CruxServerCore(host, f, true);
        c.load();
        assertTrue(c.chunkCache());
        assertTrue(c.seedTerrain());
    }

    @Test
    void cruxBrandGreetsOnceAndQuitForgetsIt() {
        assertTrue(core.brand("Ann", "fabric+crux/1.2"));
        // The same crux brand a second time returns false, so the greeting goes out once per
        // session.
        assertFalse(core.brand("Ann", "fabric+crux/1.2"));
        assertTrue(core.isCruxPlayer("Ann"));
        assertFalse(core.brand("Bob", "vanilla"));
        assertFalse(core.isCruxPlayer("Bob"));
        assertEquals("vanilla", core.brandOf("Bob"));
        core.quit("Ann");
        assertFalse(core.isCruxPlayer("Ann"));
        assertNull(core.brandOf("Ann"));
    }

    @Test
    void readBrandTakesATwoByteVarIntLength() {
        String brand = "forge+crux/" + "é".repeat(100);
        byte[] s = brand.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A manual two-byte varint. 11 ASCII bytes plus 100 two-byte 'é' make 211 bytes, written
        // as 0xD3 and then 0x01.
        out.write(s.length & 0x7F | 0x80);
        out.write(s.length >> 7);
        out.writeBytes(s);
        assertEquals(brand, CruxServerCore.readBrand(out.toByteArray()));
    }

    @Test
    void quoteEscapes() {
        assertEquals("\"a\\\"b\\\\c\\n\"", CruxServerCore.quote("a\"b\\c\n"));
    }
}
