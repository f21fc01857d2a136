/*
 * Runs one example host session with streams and donations enabled in config/crux/config.json. The
 * script gives a title to a default-group player, sets it and turns it off. It also has an admin
 * with a Crux brand send a stream donation through the api command. The tests then search the
 * shared output.
 */
package crux.example;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** One example-host session: a default-group player's title, and the shipped stream rules. */
class TitleAndStreamRulesTest {
    @TempDir static Path dir;
    static List<String> out;

    @BeforeAll
    static void session() throws Exception {
        Files.createDirectories(dir.resolve("config/crux"));
        // Only the stream keys are written; the host is expected to create stream-events.json on
        // its own.
        Files.writeString(dir.resolve("config/crux/config.json"), "{\"stream\":{\"enabled\":true,\"donations\":{\"enabled\":true}}}");
        out = ExampleTest.run(dir, "fabric", "@join Bob", "crux title give Bob newbie", "@cmd Bob crux title set newbie",
                "@chat Bob hi", "@cmd Bob crux title off", "@chat Bob bye",
                "@join Steve", "crux group Steve admin", "@quit Steve", "@join Steve", "@brand Steve fabric+crux/1.0",
                "@cmd Steve crux api st twitch donation 500 Viewer thanks");
    }

    @Test
    void titleOffTakesTheTitleOffADefaultGroupPlayersChatLine() {
        String all = String.join("\n", out);
        assertTrue(out.contains("<p.b913eb26 Bob> hi"), all);
        // Once the title is off, the same player's chat line shows the plain name.
        assertTrue(out.contains("<Bob> bye"), all);
    }

    @Test
    void aFreshStartWritesTheExampleRulesAndADonationRunsItsCommand() {
        String all = String.join("\n", out);
        assertTrue(Files.exists(dir.resolve("config/crux/stream-events.json")), all);
        // the big donation rule hands its command, placeholders filled in, to the console (crux-announce is no command here)
        assertTrue(out.stream().anyMatch(l -> l.endsWith(" crux-announce title §6💎 500 ◆ Viewer just donated!")), all);
    }
}
