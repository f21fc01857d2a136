/*
 * Checks that the users, features and notice console commands are answered through the crux
 * command. users lists the joined players below a header, features reports the crux.properties
 * block list trimmed and lower-cased, and the notice reaches the crux_policy team JSON once
 * deferred tasks run.
 */
package crux.server.core;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PolicyCommandTest {
    @TempDir Path dir;

    @Test
    void usersFeaturesAndNoticeGoThroughCruxCommand() throws Exception {
        Files.writeString(dir.resolve("crux.properties"), "block=zoom, Minimap\n");
        TestHost h = new TestHost(dir);
        h.start();
        h.join("Ann");
        h.join("Bob");
        h.policy.brand("Ann", "fabric+crux/1.2");
        List<String> users = h.run("users");
        assertEquals(2, users.size());
        assertTrue(users.get(1).contains("Ann"));
        assertTrue(h.run("features").get(0).endsWith("zoom, minimap"));
        assertEquals(List.of("p.link_notice_sent"), h.run("notice Back soon"));
        h.runLater();
        assertEquals("{\"block\":[\"zoom\",\"minimap\"],\"from\":\"\",\"notice\":\"Back soon\"}", h.teams.get("crux_policy"));
    }
}
