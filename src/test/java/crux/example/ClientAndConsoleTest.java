/*
 * Runs one example host session in a temp folder with seed-terrain switched on. It sends a fixed
 * script of console commands and simulated client lines, and keeps the printed output for every
 * test in the class. Each test looks up lines by prefix, and one compares their positions to check
 * their order.
 */
package crux.example;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** One example-host session (fabric, seed terrain switched on) with a Crux client; each test reads its part of it. */
class ClientAndConsoleTest {
    @TempDir static Path dir;
    static List<String> out;

    @BeforeAll
    static void session() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // The file exists before the host starts, so the session reads seed-terrain=true from it.
        Files.writeString(dir.resolve("config/crux.properties"), "seed-terrain=true\n");
        out = ExampleTest.run(dir, "fabric", "@join Steve", "@join Alex", "crux group Steve admin", "@brand Steve fabric+crux/1.0",
                "@api Steve cc gen", "@api Steve cc have minecraft:overworld",
                "@api Steve h 1.2 en_us 2 1920 1080 p", "@api Steve pp",
                "give Steve minecraft:golden_axe", "@break Steve 3 63 3",
                "@api Steve rp Alex cheat", "crux report 1 kick");
    }

    /**
     * Returns the index of the first line that starts with prefix. A missing line fails with the
     * prefix and the whole output, so a bare call is itself an assertion that the line exists.
     */
    private static int at(String prefix) {
        for (int i = 0; i < out.size(); i++) if (out.get(i).startsWith(prefix)) return i;
        throw new AssertionError(prefix + "\n" + String.join("\n", out));
    }

    @Test
    void apiPpAfterAHelloWithPGetsThePokFrame() {
        // The first index of each line must be in this order: the pp request before the pok reply.
        assertTrue(at("Steve: {\"t\":\"pp\"}") < at("Steve: {\"t\":\"pok\""));
    }

    @Test
    void consoleGivePutsTheWandInHandAndItsClickSetsASelection() {
        assertTrue(out.stream().anyMatch(l -> l.startsWith("Steve: ") && l.contains("p.87b854a2 §7(3, 63, 3)")), String.join("\n", out));
    }

    @Test
    void resolvingAReportWithKickDisconnectsTheReportedPlayer() {
        at("Alex: disconnected: Report #1");
    }

    @Test
    void seedTerrainIsOnAndSendsTheSeedInfo() {
        at("Steve: {\"t\":\"sg\"");
    }

    @Test
    void theConsoleWatchIsAttachedToLog4j() {
        assertTrue(out.stream().noneMatch(l -> l.contains("p.remote_console_off")), String.join("\n", out));
    }
}
