/*
 * Checks the link between a running server and the chat bot. One web service and one bot host are
 * started for the whole class. The server is paired through the service's pair endpoint, and every
 * line the bot host receives is queued so tests can wait for it by substring. Setup finishes only
 * when the bot has seen a hello naming the configured channel. All tests then share that one
 * connection and queue.
 */
package crux.server.core;

import static org.junit.jupiter.api.Assertions.*;

import crux.service.BotHost;
import crux.service.CruxService;
import com.google.gson.JsonParser;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiscordTest {
    @TempDir static Path dir;
    static CruxService service;
    static TestHost h;
    /**
     * Every line the bot host emits lands here. await removes messages as it scans, so a message
     * that does not match is consumed and no later wait can see it.
     */
    static final LinkedBlockingQueue<String> bot = new LinkedBlockingQueue<>();

    @BeforeAll
    static void linkAndConnect() throws Exception {
        // Port 0 lets the service choose a free port, which is read back through port().
        service = CruxService.start(0);
        String api = "http://127.0.0.1:" + service.port();
        // Pairs with a fresh code from the service panel. The reply carries the id and secret that
        // become link.json, with the api URL added so the host knows where to connect.
        String pair = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(api + "/v1/server/pair"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"code\":\"" + service.panel("code test") + "\"}")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        var creds = JsonParser.parseString(pair).getAsJsonObject();
        creds.addProperty("api", api);
        Files.writeString(dir.resolve("link.json"), creds.toString());
        Files.writeString(dir.resolve("config.json"), "{\"discord\":{\"enabled\":true,\"channel\":\"c1\"}}");
        // The bot host accepts only this exact header, so the host must present the same id and
        // secret it was paired with.
        String auth = "CruxServer " + creds.get("id").getAsString() + ":" + creds.get("secret").getAsString();
        BotHost.out = bot::add;
        BotHost.start(0, auth::equals);
        h = new TestHost(dir);
        h.start();
        // Blocks until the hello arrives, which shows that the host connected and reported channel
        // c1 from config.json.
        assertTrue(await("\"hello\"").contains("\"channel\":\"c1\""));
    }

    @AfterAll
    static void stop() {
        h.crux.disable();
        service.stop();
    }

    /**
     * The 15-second limit applies to each message, not to the whole wait, so this fails only after
     * 15 seconds pass with nothing arriving.
     */
    static String await(String part) throws InterruptedException {
        for (String m; (m = bot.poll(15, TimeUnit.SECONDS)) != null; ) if (m.contains(part)) return m;
        return fail("bot never got " + part);
    }

    @Test
    void chatReachesTheBot() throws Exception {
        var p = h.join("Ann");
        assertTrue(h.crux.chat(p, "hello bot"));
        assertEquals("{\"t\":\"chat\",\"name\":\"Ann\",\"text\":\"hello bot\"}", await("hello bot"));
    }

    @Test
    void redeemedCodeLinksThePlayer() throws Exception {
        var p = h.join("Cid");
        h.crux.command(Sender.of(p), new String[]{"discord", "link"});
        // Takes whichever code the link command just issued; the map is expected to hold exactly
        // that one.
        String code = h.crux.discord.linkCodes.keySet().iterator().next();
        // Acts as the bot redeeming the code for account 777 through the service's bot console.
        CruxService.botConsole.accept("link 777 " + code);
        String linked = Crux.P + L.t("p.ffc2d09b");
        // Redemption reaches the player asynchronously, so this polls up to 100 × 100 ms, or 10
        // seconds, for the confirmation.
        for (int i = 0; i < 100 && !p.got.contains(linked); i++) Thread.sleep(100);
        assertTrue(p.got.contains(linked));
        assertTrue(h.crux.discord.linkCodes.isEmpty());
        assertTrue(h.run("discord").contains(p.id + " 777"));
    }

    @Test
    void playersCommandIsAnsweredFromTheServer() throws Exception {
        h.join("Bob");
        CruxService.botConsole.accept("cmd players");
        assertTrue(await("\"answer\"").contains("Bob"));
    }
}
