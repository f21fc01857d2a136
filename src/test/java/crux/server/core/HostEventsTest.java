/*
 * Launches the example host as a separate JVM, once for all tests. Scripted player events go in on
 * stdin, and the host's output is collected while a web service with a bot records what the server
 * reports. Setup writes the config and a region file before launching. It waits for the
 * advancement to reach the bot, then reads all output and requires exit code 0. The tests only
 * inspect the block log, the captured lines and that advancement message.
 */
package crux.server.core;

import crux.example.Example;
import crux.service.CruxService;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One woven example-host session (fabric), paired with the web service and its bot: explosions, chat format, advancements. */
class HostEventsTest {
    @TempDir static Path dir;
    static final List<String> bot = new CopyOnWriteArrayList<>();
    static List<String> out;
    static String advancement;

    @BeforeAll
    static void session() throws Exception {
        Path cfg = Files.createDirectories(dir.resolve("config/crux"));
        // The service returned here is wired to a bot whose messages are collected in bot; it is
        // stopped once the session has ended.
        CruxService service = ApiJobsTest.discord(cfg, bot);
        Files.writeString(cfg.resolve("config.json"), "{\"discord\":{\"enabled\":true},\"tab\":{\"chatFormat\":\"[{player}] {message}\"}}");
        Files.writeString(cfg.resolve("regions.json"),
                "{\"regions\":[{\"name\":\"keep\",\"x1\":-8,\"z1\":-8,\"x2\":8,\"z2\":8,\"flags\":{\"explosion\":false,\"break\":true}}]}");
        // Uses the same java binary and classpath as the test and points crux.api at the local
        // service. Its working directory is dir, so it reads config/crux from there. stderr is
        // merged so the exit-code failure shows everything.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dcrux.api=http://127.0.0.1:" + service.port(), "-cp", System.getProperty("java.class.path"),
                Example.class.getName(), "--loader", "fabric").directory(dir.toFile()).redirectErrorStream(true).start();
        try (Writer w = new OutputStreamWriter(p.getOutputStream(), UTF_8)) {
            // an explosion at the region's edge, then a break of the block kept inside and of the one removed outside
            w.write(String.join("\n", "@join Steve", "@join Alex", "@explode 9 63 0", "@break Alex 8 63 0", "@break Alex 10 63 0",
                    "@chat Steve hi", "@advance Steve Stone Age") + "\n");
            w.flush();
            // The wait is inside the try, so stdin is closed only after the bot has the
            // advancement.
            advancement = ApiJobsTest.await(bot, "\"advancement\"");
        }
        // readAllBytes returns only when the child closes its output, so this also waits for it to
        // finish.
        out = new String(p.getInputStream().readAllBytes(), UTF_8).lines().toList();
        assertEquals(0, p.waitFor(), String.join("\n", out));
        service.stop();
    }

    @Test
    void anExplosionKeepsTheBlocksOfANoExplosionRegion() throws Exception {
        List<String> log = new ArrayList<>();
        try (Stream<Path> days = Files.list(dir.resolve("config/crux/blocklog/world"))) {
            for (Path d : days.toList())
                for (String l : Files.readAllLines(d)) log.add(l.substring(l.indexOf('\t', l.indexOf('\t') + 1) + 1).replace('\t', ' '));
        }
        // Only the break at x 8, inside the -8..8 region, is logged. The explosion at x 9 adds no
        // entries.
        assertEquals(List.of("Alex b 8 63 0 minecraft:grass_block minecraft:air"), log);
    }

    @Test
    void chatFormatReplacesTheVanillaLine() {
        // Each line starts with the viewing player's name. Alex sees Steve's chat in the
        // configured [{player}] form, not the vanilla <Steve> form.
        assertTrue(out.contains("Alex: [Steve] hi"), String.join("\n", out));
        assertFalse(out.contains("Alex: <Steve> hi"), String.join("\n", out));
    }

    @Test
    void anAdvancementReachesTheDiscordBot() {
        assertTrue(advancement.contains("\"type\":\"advancement\",\"player\":\"Steve\",\"advancement\":\"Stone Age\""), advancement);
    }
}
