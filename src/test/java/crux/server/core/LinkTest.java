/*
 * Pairs a TestHost with a real CruxService over HTTP. Each test starts a fresh service and writes
 * a link.json that holds only the api URL, so the host starts unpaired unless a test writes
 * credentials itself. Pairing, command delivery and authorization finish off the test thread, so
 * the tests poll for them with await.
 */
package crux.server.core;

import static org.junit.jupiter.api.Assertions.*;

import crux.service.CruxService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinkTest {
    @TempDir Path dir;
    CruxService service;
    String api;
    TestHost h;

    @BeforeEach
    void serve() throws Exception {
        service = CruxService.start(0);
        api = "http://127.0.0.1:" + service.port();
        Files.writeString(dir.resolve("link.json"), "{\"api\":\"" + api + "\"}");
        h = new TestHost(dir);
    }

    @AfterEach
    void stop() {
        h.crux.disable();
        service.stop();
    }

    /**
     * Polls every 100 ms for up to 15 seconds, then asserts once more so that a timeout fails the
     * test.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(done.getAsBoolean());
    }

    JsonObject pair(String code) throws Exception {
        return JsonParser.parseString(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(api + "/v1/server/pair"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"code\":\"" + code + "\"}")).build(),
                HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
    }

    @Test
    void pairsRunsQueuedCommandAndUnpairs() throws Exception {
        Link link = h.start().link;
        h.run("link " + service.panel("code"));
        await(link::linked);
        String id = link.linkId();
        // The credentials are saved, so link.json now includes the link id.
        assertTrue(Files.readString(dir.resolve("link.json")).contains(id));
        // Queues a policy reply for this server carrying "tok". The host is expected to put it
        // into the crux_cosmetics team as {"t":"tok"}.
        service.panel("reply " + id + " policy \"tok\"");
        String cmd = service.panel("cmd " + id + " crux tps");
        // cmd returns the queued command's id. The results report that id with ok true once the
        // host has run crux tps.
        await(() -> service.panel("results").contains("{\"id\":" + cmd + ",\"ok\":true"));
        assertEquals("{\"t\":\"tok\"}", h.teams.get("crux_cosmetics"));

        // Unlinking deletes link.json and resets the team to {}.
        h.run("link off");
        assertFalse(link.linked());
        assertFalse(Files.exists(dir.resolve("link.json")));
        assertEquals("{}", h.teams.get("crux_cosmetics"));
    }

    @Test
    void usedCodeDoesNotPair() throws Exception {
        String code = service.panel("code");
        // Redeeming the code directly uses it up, so the host's later attempt fails. Two reply
        // lines mark that attempt as finished.
        assertTrue(pair(code).has("secret"));
        h.start();
        List<String> out = h.run("link " + code);
        await(() -> out.size() == 2);
        assertFalse(h.crux.link.linked());
    }

    @Test
    void unpairedServerIsRefused() throws Exception {
        JsonObject creds = pair(service.panel("code"));
        creds.addProperty("api", api);
        Files.writeString(dir.resolve("link.json"), creds.toString());
        // The server is unpaired on the service side after its credentials were saved. The host
        // still counts itself linked but logs unauthorized.
        service.panel("unpair " + creds.get("id").getAsString());
        h.start();
        await(() -> h.logs.contains("[Crux] unauthorized"));
        assertTrue(h.crux.link.linked());
    }
}
