/*
 * Covers the JSON helpers in Store: merging defaults at every depth, typed getters with fallbacks,
 * obj() creating and attaching children, and file reads and writes that tolerate missing or broken
 * files. It also checks that the module defaults add one section per module and leave lag and motd
 * disabled.
 */
package crux.server.core;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StoreTest {
    @TempDir Path dir;

    @Test
    void defaultsFillOnlyWhatIsMissingAtEveryDepth() {
        JsonObject cfg = JsonParser.parseString("{\"a\":{\"x\":5},\"b\":false}").getAsJsonObject();
        // Existing values win: a.x stays 5 and b stays false, while the missing a.y (2) and c (3)
        // are added.
        Store.defaults(cfg, JsonParser.parseString("{\"a\":{\"x\":1,\"y\":2},\"b\":true,\"c\":3}").getAsJsonObject());
        assertEquals(5, Store.num(Store.obj(cfg, "a"), "x", 0));
        assertEquals(2, Store.num(Store.obj(cfg, "a"), "y", 0));
        assertFalse(Store.bool(cfg, "b", true));
        assertEquals(3, Store.num(cfg, "c", 0));
    }

    @Test
    void objAttachesTheChildItCreates() {
        JsonObject root = new JsonObject();
        root.addProperty("s", "text");
        // On a missing key, obj() attaches a new object; on a key that holds a string it replaces
        // it with an object.
        Store.obj(root, "m").addProperty("on", true);
        Store.obj(root, "s").addProperty("on", true);
        assertTrue(root.getAsJsonObject("m").get("on").getAsBoolean());
        assertTrue(root.get("s").isJsonObject());
    }

    @Test
    void missingOrBadFilesReadEmptyAndWriteCreatesFolders() throws Exception {
        // A missing file and an unparsable one both read as an empty object rather than throwing.
        assertEquals(0, Store.read(dir.resolve("none.json")).size());
        Files.writeString(dir.resolve("bad.json"), "{not json");
        assertEquals(0, Store.read(dir.resolve("bad.json")).size());
        Path f = dir.resolve("mail/u.json");
        JsonObject o = new JsonObject();
        o.addProperty("k", "v");
        // The write creates the missing mail folder first.
        Store.write(f, o);
        assertEquals("v", Store.str(Store.read(f), "k", null));
    }

    @Test
    void moduleDefaultsLeaveLagAndMotdOff() {
        JsonObject root = new JsonObject();
        Modules.defaults(root);
        // One section per module in Modules.ALL, nothing more.
        assertEquals(Modules.ALL.size(), root.size());
        assertFalse(Store.bool(Store.obj(root, "lag"), "enabled", true));
        assertFalse(Store.bool(Store.obj(root, "motd"), "enabled", true));
    }
}
