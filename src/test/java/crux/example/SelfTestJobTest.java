/*
 * Starts the example host with crux.srvtest=true, makes a joined player admin, and runs the
 * console self-test on them. It reads output only up to the rtp module step, then checks the host
 * probe lines. A 40-second timer destroys the child if it hangs.
 */
package crux.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SelfTestJobTest {
    @TempDir Path dir;

    @Test
    void consoleSelfTestPassesTheHostProbeCommandSweepAndModuleChecks() throws Exception {
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dcrux.srvtest=true",
                "-Dcrux.api=" + System.getProperty("crux.api"), "-cp", System.getProperty("java.class.path"),
                Example.class.getName(), "--loader", "fabric").directory(dir.toFile()).redirectErrorStream(true).start();
        // destroy ends the child, so waitFor returns and the build does not block on a hang.
        CompletableFuture.delayedExecutor(40, TimeUnit.SECONDS).execute(p::destroy);
        List<String> out = new ArrayList<>();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), UTF_8));
        try (Writer w = new OutputStreamWriter(p.getOutputStream(), UTF_8)) {
            w.write("@join Steve\ncrux group Steve admin\ncrux selftest Steve\n");
            w.flush();
            // the api and event steps after the module checks need a Crux client (events wait ~14 s for its actions): stop there
            for (String l; (l = r.readLine()) != null && out.add(l) && !l.startsWith("[Crux] srvtest host mod.rtp "); ) { }
        }
        // probe keeps only the lines up to that stop point. The rest is drained into out for the
        // failure message.
        List<String> probe = List.copyOf(out);
        r.lines().forEach(out::add);
        String all = String.join("\n", out);
        assertEquals(0, p.waitFor(), all);
        assertTrue(probe.stream().filter(l -> l.startsWith("[Crux] srvtest host ")).noneMatch(l -> l.contains(" FAIL ")), all);
        for (String step : List.of("setBlock.read OK minecraft:stone", "openStorage.callback OK", "mod.rtp OK"))
            assertTrue(probe.stream().anyMatch(l -> l.startsWith("[Crux] srvtest host " + step)), step + "\n" + all);
        // The backreference requires the command sweep count to read n/n, meaning every command
        // passed.
        assertTrue(probe.stream().anyMatch(l -> l.matches("\\[Crux] srvtest host cmd (\\d+)/\\1")), all);
    }
}
