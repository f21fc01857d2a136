package crux.example;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExampleTest {
    @TempDir Path dir;

    /** Runs the example as its own JVM in a fresh server folder; returns what it printed. */
    List<String> run(String loader, String... lines) throws Exception {
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dcrux.api=" + System.getProperty("crux.api"), "-cp", System.getProperty("java.class.path"),
                Example.class.getName(), "--loader", loader).directory(dir.toFile()).redirectErrorStream(true).start();
        try (Writer w = new OutputStreamWriter(p.getOutputStream(), UTF_8)) {
            w.write(String.join("\n", lines) + "\n");
        }
        List<String> out = new String(p.getInputStream().readAllBytes(), UTF_8).lines().toList();
        assertEquals(0, p.waitFor(), String.join("\n", out));
        return out;
    }

    @ParameterizedTest
    @ValueSource(strings = {"fabric", "forge", "neoforge"})
    void eachLoaderStartsTheModAndClientsReachItThroughTheMixins(String loader) throws Exception {
        List<String> out = run(loader, "crux tps", "@join Steve", "@join Alex", "@chat Alex hello", "crux mute Alex 1h spam",
                "@chat Alex muted", "@quit Steve", "crux ban Steve 1h grief", "@join Steve");
        String all = String.join("\n", out);
        // /crux answers the console with the tps line's key; the enabled core greets a joining player
        assertTrue(out.stream().anyMatch(l -> l.contains("p.1e74d785")), all);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("Steve: ") && l.contains("[Crux]")), all);
        assertTrue(out.contains("Steve: <Alex> hello"), all);
        assertTrue(out.contains("Alex: multiplayer.player.left Steve"), all);
        assertTrue(out.stream().noneMatch(l -> l.contains("<Alex> muted")), all);
        assertEquals(1, out.stream().filter("multiplayer.player.joined Steve"::equals).count(), all);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("Steve: disconnected: ") && l.contains("grief")), all);
    }
}
