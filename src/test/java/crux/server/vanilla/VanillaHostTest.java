/*
 * Starts the example host once as a child JVM on the fabric loader in a temp directory. It feeds
 * the scripted actions of two players and some console commands on the child's stdin, then gathers
 * the child's output in out and its block-log entries in log. Every test but the one driving
 * StreamPackNetty in an EmbeddedChannel only reads this state, which is filled once before them
 * all. So the expected indices and orderings follow from the order of the scripted lines.
 */
package crux.server.vanilla;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import crux.example.Example;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One woven example-host session (fabric) with two clients; each test reads its part of it. */
class VanillaHostTest {
    /**
     * Static so the one session serves every test; it is also the child's working directory, where
     * the config tree lives.
     */
    @TempDir static Path dir;
    static final List<String> out = new ArrayList<>();
    /**
     * Block-log entries of all day files, in file-name order.
     */
    static List<String> log;
    static Path backpack, oldBackpack;
    static final String OLD_ITEMS = "{\"f\":\"mc1\",\"items\":{\"0\":{\"id\":\"oldmod:gem\",\"count\":1}}}";

    @BeforeAll
    static void session() throws Exception {
        // Named by the name-based UUID of "OfflinePlayer:Steve"; the backpack test reads this same
        // file back.
        backpack = dir.resolve("config/crux/backpacks/" + UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(UTF_8)) + ".json");
        Files.createDirectories(backpack.getParent());
        JsonObject bp = new JsonObject();
        // The items are a JSON string inside the JSON object, hence the double parse in the
        // backpack test.
        bp.addProperty("data", "{\"f\":\"mc1\",\"items\":{\"0\":{\"id\":\"minecraft:stone\",\"count\":3}}}");
        Files.writeString(backpack, bp.toString());
        oldBackpack = backpack.resolveSibling(UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(UTF_8)) + ".json");
        bp.addProperty("data", OLD_ITEMS);
        Files.writeString(oldBackpack, bp.toString());
        // Same java binary and classpath as the test; stderr is merged so errors also show in out.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dcrux.api=" + System.getProperty("crux.api"), "-cp", System.getProperty("java.class.path"),
                Example.class.getName(), "--loader", "fabric").directory(dir.toFile()).redirectErrorStream(true).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), UTF_8));
        try (Writer w = new OutputStreamWriter(p.getOutputStream(), UTF_8)) {
            // Steve gets the admin group before his commands. Alex's first break and places hit
            // the new region before he becomes a member, so only his later break and place are
            // logged.
            w.write(String.join("\n", "@join Steve", "@join Alex", "crux group Steve admin",
                    "@brand Steve fabric+crux/1.0", "crux users",
                    "@cmd Steve crux back", "@attack Alex Steve", "@cmd Steve crux back",
                    "@cmd Steve crux region spawn 8", "@break Alex 1 63 1", "@place Alex 2 64 2 minecraft:stone", "@place Alex 3 64 3 minecraft:stone off", "@attack Steve Alex",
                    "@cmd Steve crux region member spawn add Alex", "@break Alex 1 63 1", "@place Alex 2 64 2 minecraft:stone",
                    "@cmd Steve crux rollback Alex 1h") + "\n");
            // the rollback sets its blocks on later ticks: ask for the tps until its done message is in
            String l = "";
            // l turns null when the output ends, which stops this loop as well.
            for (int i = 0; i < 100 && l != null && !out.contains("Steve: §c[Crux] §fp.8dc986d9"); i++) {
                w.write("crux tps\n");
                w.flush();
                // Reads, keeping each line, until one holds p.b969f2f7 or the stream ends.
                while ((l = r.readLine()) != null && out.add(l) && !l.contains("p.b969f2f7")) { }
            }
            // Sent only after the rollback finished; the backpack clicks move the stone from slot
            // 0 to slot 5.
            w.write(String.join("\n", "@break Alex 1 63 1",
                    "@cmd Steve crux rtp", "@cmd Steve crux region info", "@cmd Steve crux panel Alex", "@click Steve 16", "@cmd Steve crux region info",
                    "@break Alex 20 63 20", "@cmd Steve crux panel Alex", "@click Steve 21", "@break Alex 21 63 21",
                    "@cmd Steve crux backpack", "@click Steve 0", "@click Steve 5", "@close Steve", "@cmd Steve crux backpack Alex", "@close Steve",
                    "crux restart 600", "@chat Steve hi", "@cmd Steve crux panel Alex", "@click Steve 2",
                    "@quit Steve", "@join Steve", "crux users") + "\n");
        }
        r.lines().forEach(out::add);
        // A nonzero exit fails all tests, showing the whole output.
        assertEquals(0, p.waitFor(), String.join("\n", out));
        log = new ArrayList<>();
        try (Stream<Path> days = Files.list(dir.resolve("config/crux/blocklog/world"))) {
            // For a line "a\tb\tAlex\tb\t1..." the text after the second tab, with its tabs made
            // spaces, gives "Alex b 1 ...".
            for (Path d : days.sorted().toList())
                for (String l : Files.readAllLines(d)) log.add(l.substring(l.indexOf('\t', l.indexOf('\t') + 1) + 1).replace('\t', ' '));
        }
    }

    /**
     * Fails with the whole output if the line never came, else gives its first index for order
     * checks.
     */
    private static int at(String line) {
        assertTrue(out.contains(line), line + "\n" + String.join("\n", out));
        return out.indexOf(line);
    }

    @Test
    void regionRefusesANonMembersBreakAndPlaceAndTheBlockLogKeepsAMembers() {
        assertEquals(3, out.stream().filter("Alex: p.4630de82"::equals).count(), String.join("\n", out));
        // Refused actions leave no entry, so the first two are Alex's break and place after he was
        // added.
        assertEquals(List.of("Alex b 1 63 1 minecraft:grass_block minecraft:air", "Alex p 2 64 2 minecraft:air minecraft:stone"), log.subList(0, 2));
    }

    @Test
    void anOffHandPlaceInTheRegionIsRefusedToo() {
        assertTrue(log.stream().noneMatch(l -> l.startsWith("Alex p 3 64 3")), String.join("\n", log));
    }

    @Test
    void rollbackPutsTheLoggedBlockBackOnTheLevel() {
        // The break after the rollback finds grass_block at 1 63 1 again, so the logged break was
        // undone.
        assertEquals("Alex b 1 63 1 minecraft:grass_block minecraft:air", log.get(2));
    }

    @Test
    void deathReachesCruxSoBackReturnsThere() {
        assertTrue(at("Steve: p.ab2964ec") < at("death.attack.player Steve Alex"));
        assertTrue(at("death.attack.player Steve Alex") < at("Steve: §c[Crux] §fp.2dd1cb24"));
    }

    @Test
    void pvpInANoPvpRegionIsRefused() {
        at("Steve: p.c8ba6f38");
        assertFalse(out.contains("death.attack.player Alex Steve"));
    }

    @Test
    void aCruxBrandIsListedUntilThePlayerLeaves() {
        at("[Crux] p.e3dcaf16Steve");
        assertTrue(at(" Steve fabric+crux/1.0") < at("[Crux] 0/1"));
    }

    @Test
    void rtpAndThePanelTeleportMoveThePlayer() {
        // Matches e.g. "Steve: §c[Crux] §f-12, 70, 340p.7851ed06"; only x and z may be negative.
        int rtp = out.indexOf(out.stream().filter(l -> l.matches("Steve: §c\\[Crux] §f-?\\d+, \\d+, -?\\d+p\\.7851ed06")).findFirst().orElseThrow());
        int away = at("Steve: p.8b700799");
        int back = out.indexOf(out.stream().filter(l -> l.startsWith("Steve: §c[Crux] §fspawn §7")).findFirst().orElseThrow());
        assertTrue(rtp < away && away < back, String.join("\n", out));
    }

    @Test
    void panelGamemodeButtonMakesTheTargetASpectator() {
        // The break at 21 63 21, after the panel click, must leave no entry.
        assertEquals(List.of("Alex b 20 63 20 minecraft:grass_block minecraft:air"), log.subList(3, log.size()));
    }

    @Test
    void panelKickButtonRunsTheKickCommand() {
        assertTrue(out.stream().anyMatch(l -> l.startsWith("Alex: disconnected: ") && l.endsWith("p.3da7db2e")), String.join("\n", out));
    }

    @Test
    void backpackIsSavedWhenItsMenuCloses() throws Exception {
        JsonObject items = JsonParser.parseString(JsonParser.parseString(Files.readString(backpack)).getAsJsonObject().get("data").getAsString())
                .getAsJsonObject().getAsJsonObject("items");
        // Slot 0 empty and slot 5 holding the 3 stone show that the clicks moved the stack and the
        // close saved it.
        assertEquals("{\"5\":{\"id\":\"minecraft:stone\",\"count\":3}}", items.toString());
    }

    @Test
    void aBackpackWithAnItemThatNoLongerLoadsIsNotSavedOver() throws Exception {
        assertEquals(OLD_ITEMS, JsonParser.parseString(Files.readString(oldBackpack)).getAsJsonObject().get("data").getAsString());
    }

    @Test
    void aMessageFlushedJustBeforeTheCloseStillGoesOut() {
        // Writes and flushes, then closes at once; the buffer must still come out.
        EmbeddedChannel ch = new EmbeddedChannel(new StreamPackNetty());
        ch.writeAndFlush(Unpooled.wrappedBuffer(new byte[]{24, 8, 'c', 'r', 'u', 'x', ':', 'a', 'p', 'i', '{', '}'}));
        ch.close();
        ByteBuf sent = ch.readOutbound();
        assertNotNull(sent);
        // The test owns the buffer readOutbound gave it, so it releases it.
        sent.release();
    }

    @Test
    void broadcastReachesEveryPlayer() {
        at("Steve: §c[Crux] §f§e600p.dd5a7b13");
        at("Alex: §c[Crux] §f§e600p.dd5a7b13");
    }

    @Test
    void groupPrefixReachesTheNameThroughTheScoreboardTeam() {
        at("Alex: <p.dd0d875bSteve> hi");
    }
}
