/*
 * Exercises the published Crux API against an ApiHost that records console commands and payloads
 * instead of sending them. Each test calls start() to boot the host and register a listener that
 * turns every callback into a readable line in events. It then joins players with a chosen client
 * brand and feeds inbound frames through in(). Results are checked in events, in tellraw console
 * lines counted by told(), and in payloads. The report test first pairs a local web service and
 * bot through discord(), so the bridge output lands in bot. After each test, stop() disables Crux
 * and stops any service.
 */
package crux.server.core;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import crux.api.CruxApi;
import crux.api.CruxListener;
import crux.api.CruxMenu;
import crux.api.CruxWindow;
import crux.service.BotHost;
import crux.service.CruxService;
import com.google.gson.JsonParser;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ApiJobsTest {
    /**
     * JUnit gives every test a fresh directory, so files such as link.json, config.json and
     * reports.json never leak between tests.
     */
    @TempDir Path dir;
    ApiHost h;
    CruxApi api;
    CruxService service;
    /**
     * events gets one line per listener callback and bot gets the bot's outgoing messages; both
     * are thread-safe lists because await() scans bot while it may still be filling.
     */
    final List<String> events = new CopyOnWriteArrayList<>(), bot = new CopyOnWriteArrayList<>();

    static class ApiHost extends TestHost {
        /**
         * console keeps every command handed to console(); payloads keeps "name text" for every
         * payload sent to a client.
         */
        final List<String> console = new CopyOnWriteArrayList<>(), payloads = new CopyOnWriteArrayList<>();
        /**
         * Return value of apiPayload: when false, a send counts as failed, and in the hello test
         * the toast then goes out as a tellraw again (told("toast") rises from 1 to 2).
         */
        boolean payloadOk = true;

        ApiHost(Path dir) { super(dir); }

        @Override public boolean canApiPayload() { return true; }
        @Override public boolean apiPayload(CPlayer p, byte[] data) { payloads.add(p.name() + " " + new String(data, UTF_8)); return payloadOk; }
        @Override public void console(String command) { console.add(command); }

        /** How many crux.api tellraws of this message type went out. */
        long told(String type) {
            // Matches the escaped fragment \"t\":\"type\" as it appears inside a tellraw command
            // string, so only console lines are counted, never payloads.
            return console.stream().filter(c -> c.contains("\\\"t\\\":\\\"" + type + "\\\"")).count();
        }
    }

    /** Pairs dir with a web service stand-in and a fresh bot for its Discord bridge; the bot's messages go to out. */
    public static CruxService discord(Path dir, List<String> out) throws Exception {
        // Started on port 0, so the real port is read back from service.port() to build the base
        // URL.
        var service = CruxService.start(0);
        String base = "http://127.0.0.1:" + service.port();
        // Pairs with the service using the code it shows on its panel; the JSON reply carries the
        // id and secret used below.
        var creds = JsonParser.parseString(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/v1/server/pair"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"code\":\"" + service.panel("code") + "\"}")).build(),
                HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
        creds.addProperty("api", base);
        // Writing link.json into dir before the test host starts is what links that Crux instance
        // to this service.
        Files.writeString(dir.resolve("link.json"), creds.toString());
        // Header value "CruxServer id:secret"; the bot accepts a request only when its header
        // equals this string exactly.
        String auth = "CruxServer " + creds.get("id").getAsString() + ":" + creds.get("secret").getAsString();
        // BotHost.out is static, so the sink set here applies to the whole bot until another call
        // replaces it.
        BotHost.out = out::add;
        BotHost.start(0, auth::equals);
        return service;
    }

    public static String await(List<String> bot, String part) throws InterruptedException {
        // Checks immediately and then after each 50 ms sleep, up to 300 passes (about 15 s),
        // returning the first message that contains part.
        for (int i = 0; i < 300; i++, Thread.sleep(50)) for (String m : bot) if (m.contains(part)) return m;
        // fail() always throws; its generic return type only lets the loop's fallthrough compile
        // as a return.
        return fail("bot never got " + part);
    }

    void start() {
        h = new ApiHost(dir);
        h.start();
        // Fetched after h.start() because the API object belongs to the running Crux (the first
        // test asserts it is h.crux.api).
        api = CruxApi.get();
        api.listen(new CruxListener() {
            // Width and height from the hello frame are not in this line; tests read them through
            // clientInfo instead.
            @Override public void onCruxJoin(UUID p, CruxApi.ClientInfo i) { events.add("join " + name(p) + " " + i.version() + " " + i.language() + " " + i.guiScale()); }
            @Override public void onKey(UUID p, String k) { events.add("key " + name(p) + " " + k); }
            @Override public void onMenu(UUID p, String m, String b) { events.add("menu " + name(p) + " " + m + " " + b); }
            @Override public void onWindow(UUID p, String w, String s) { events.add("window " + name(p) + " " + w + " " + s); }
            @Override public void onText(UUID p, String id, String t) { events.add("text " + name(p) + " " + id + " " + t); }
            @Override public void onClose(UUID p, String id) { events.add("close " + name(p) + " " + id); }
            @Override public void onStream(UUID p, String pr, String k, String u, long a, String m) { events.add("stream " + name(p) + " " + pr + " " + k + " " + u + " " + a + " " + m); }
            @Override public void onReport(UUID p, UUID t, String r, String d) { events.add("report " + name(p) + " " + name(t) + " " + r + " " + d); }
        });
    }

    /**
     * Listener lines rely on this lookup, so a callback for a player the host no longer knows
     * would fail here.
     */
    String name(UUID id) { return h.player(id).name(); }

    TestHost.Player join(String name, String brand) {
        // A null brand leaves the player undecided, which the holding test relies on.
        if (brand != null) h.policy.brand(name, brand);
        return h.join(name);
    }

    /**
     * Simulates a frame arriving from the client as UTF-8 text, straight into Crux's payload entry
     * point.
     */
    void in(TestHost.Player p, String frame) { h.crux.apiPayload(p, frame.getBytes(UTF_8)); }

    /**
     * Two buttons, buy and sell; clicks naming any other button of this menu are not delivered.
     */
    static final CruxMenu SHOP = CruxMenu.of("shop", "Shop", "", new CruxMenu.Button("buy", "B"), new CruxMenu.Button("sell", "S"));

    @AfterEach
    void stop() {
        // h is null when a test already disabled Crux itself, so it is not disabled twice.
        if (h != null) h.crux.disable();
        if (service != null) service.stop();
    }

    @Test
    void publishedApiKnowsCruxClientsUntilCruxStops() {
        start();
        var ann = join("Ann", "fabric+crux/1.0");
        var bob = join("Bob", "vanilla");
        assertSame(h.crux.api, api);
        assertTrue(api.isCruxPlayer(ann.id));
        assertFalse(api.isCruxPlayer(bob.id));
        assertEquals(Optional.of("1.0"), api.clientVersion(ann.id));
        assertEquals(Map.of(ann.id, "1.0"), api.cruxPlayers());
        h.crux.disable();
        // Cleared so stop() skips the second disable; availability is checked only after Crux has
        // stopped.
        h = null;
        assertFalse(CruxApi.available());
    }

    @Test
    void helloOpensThePayloadChannelForLaterMessages() {
        start();
        var ann = join("Ann", "fabric+crux/1.0");
        // Deferred tasks send the hello as a tellraw; until the client answers, a toast also
        // travels by tellraw.
        h.runLater();
        assertEquals(1, h.told("hello"));
        assertTrue(api.toast(ann.id, "T", "x"));
        assertEquals(1, h.told("toast"));

        // After the client's hello, the server answers with a pp payload and fires onCruxJoin with
        // version, language and GUI scale.
        in(ann, "h 1.0 en_us 2 1920 1080 p");
        assertEquals(List.of("Ann {\"t\":\"pp\"}"), h.payloads);
        assertEquals(List.of("join Ann 1.0 en_us 2"), events);
        assertEquals(1920, api.clientInfo(ann.id).orElseThrow().width());
        // An inbound pp is answered with pok; from then on a toast goes as a versioned payload and
        // the tellraw count stays at 1.
        in(ann, "pp");
        assertEquals("Ann {\"t\":\"pok\"}", h.payloads.get(1));
        assertTrue(api.toast(ann.id, "T", "x"));
        assertTrue(h.payloads.get(2).startsWith("Ann {\"v\":1,\"t\":\"toast\""));
        assertEquals(1, h.told("toast"));

        h.payloadOk = false;
        api.toast(ann.id, "T", "x");
        assertEquals(2, h.told("toast"));
    }

    @Test
    void menuClickReachesListenersOnce() {
        start();
        var ann = join("Ann", "fabric+crux/1.0");
        assertTrue(api.menu(ann.id, SHOP));
        assertEquals(1, h.told("menu"));
        // The same click sent twice produces one event: a menu answers once.
        in(ann, "m shop buy");
        in(ann, "m shop buy");
        assertEquals(List.of("menu Ann shop buy"), events);

        api.menu(ann.id, SHOP);
        // After a click on an unknown button, even the valid sell click is no longer delivered, so
        // events still holds one line.
        in(ann, "m shop nope");
        in(ann, "m shop sell");
        assertEquals(1, events.size());
    }

    @Test
    void vanillaClientGetsChatFallbackAndAnswersByCommand() {
        start();
        var bob = join("Bob", "vanilla");
        // Toast has no chat form for a vanilla client and reports false, while notify falls back
        // to a chat line.
        assertFalse(api.toast(bob.id, "T", "x"));
        assertTrue(api.notify(bob.id, "hi"));
        assertTrue(bob.got.contains("hi"));
        assertTrue(api.menu(bob.id, SHOP));
        assertEquals(0, h.told("menu"));
        // The vanilla menu is a clickable tellraw whose buttons run "/crux api m shop <button>",
        // so the command path below yields the same event as a payload click.
        assertTrue(h.console.stream().anyMatch(c -> c.startsWith("tellraw Bob [") && c.contains("/crux api m shop sell")));
        h.crux.command(Sender.of(bob), new String[]{"api", "m", "shop", "sell"});
        assertEquals(List.of("menu Bob shop sell"), events);

        // Frames from a vanilla client get no payload reply and leave no client info.
        in(bob, "pp");
        in(bob, "h 1.0 en_us 2 1920 1080 p");
        assertTrue(h.payloads.isEmpty());
        assertTrue(api.clientInfo(bob.id).isEmpty());
    }

    @Test
    void undecidedPlayerIsHeldUntilTheClientIsKnown() {
        start();
        var cy = join("Cy", null);
        var dee = join("Dee", null);
        assertTrue(api.toast(cy.id, "T", "x"));
        assertTrue(api.toast(dee.id, "T", "x"));
        // Both toasts are accepted but held while the clients are unknown; after the brands are
        // set and deferred tasks run, only Cy's is sent, and Dee's is never sent.
        assertEquals(0, h.told("toast"));
        h.policy.brand("Cy", "fabric+crux/1.0");
        h.policy.brand("Dee", "vanilla");
        h.runLater();
        assertEquals(1, h.console.stream().filter(c -> c.startsWith("tellraw Cy ") && c.contains("\\\"t\\\":\\\"toast\\\"")).count());
        assertEquals(1, h.told("toast"));
    }

    @Test
    void inputRepliesNeedAnOpenScreenOrRegisteredKey() {
        start();
        var ann = join("Ann", "fabric+crux/1.0");
        assertTrue(api.registerKey(ann.id, "dash", "R", "Dash"));
        // jump was never registered, so only the dash press becomes an event.
        in(ann, "k jump");
        in(ann, "k dash");
        api.askText(ann.id, "name", "T", "h");
        in(ann, "i name Hello world");
        // A text prompt takes one answer; the second is dropped.
        in(ann, "i name again");
        api.window(ann.id, CruxWindow.of("bag", "Bag", 9, List.of(CruxWindow.Slot.of("s1", "minecraft:stone", "Stone"))));
        in(ann, "w bag s1");
        // Window clicks repeat while it stays open; s2 is not a slot, and after the close a click
        // and a second close are both ignored.
        in(ann, "w bag s1");
        in(ann, "w bag s2");
        in(ann, "x bag");
        in(ann, "w bag s1");
        in(ann, "x bag");
        // Of the three stream frames only one yields an event; the frame order is provider, kind,
        // amount, user, message, and the user arrives with its underscore turned into a space.
        in(ann, "st twitch follow 0 Some_One hi");
        ann.op = true;
        in(ann, "st kick follow 0 Some_One hi");
        in(ann, "st twitch follow 0 Some_One hi");
        assertEquals(List.of("key Ann dash", "text Ann name Hello world", "window Ann bag s1", "window Ann bag s1",
                "close Ann bag", "stream Ann twitch follow Some One 0 hi"), events);

        var flo = join("Flo", "fabric+crux/1.0");
        api.registerKey(flo.id, "dash", "R", "Dash");
        // 25 presses in a row deliver only 20 events for the same key.
        for (int i = 0; i < 25; i++) in(flo, "k dash");
        assertEquals(20, events.stream().filter(e -> e.equals("key Flo dash")).count());
    }

    @Test
    void reportIsStoredSentToStaffAndDiscord() throws Exception {
        service = discord(dir, bot);
        // Discord is switched on in config.json before start(), so the report bridge is active
        // from the first report.
        Files.writeString(dir.resolve("config.json"), "{\"discord\":{\"enabled\":true}}");
        start();
        var ann = join("Ann", "fabric+crux/1.0");
        join("Bob", "vanilla");
        join("Cy", null);
        var dee = join("Dee", "vanilla");
        // The section sign colour code is stripped from the stored and delivered detail ("§cfast"
        // becomes "fast").
        in(ann, "rp Bob cheat flying §cfast");
        assertEquals(List.of("report Ann Bob cheat flying fast"), events);
        assertTrue(ann.got.contains("p.ab40644e"));
        assertTrue(await(bot, "\"t\":\"report\"").contains("\"reporter\":\"Ann\",\"target\":\"Bob\",\"reason\":\"cheat\""));

        // Eve becomes an op only after joining; the assertions below expect exactly one of her
        // lines with that prefix, and it mentions Cy.
        var staff = join("Eve", null);
        staff.op = true;
        in(ann, "rp Bob cheat again");
        in(ann, "rp Cy rude");
        in(ann, "rp Ann spam");
        in(ann, "rp Nobody spam");
        in(dee, "rp Cy spam");
        in(ann, "rp Cy spam");
        assertTrue(staff.got.stream().anyMatch(l -> l.startsWith("p.135836dd") && l.contains("Cy")));
        assertEquals(1, staff.got.stream().filter(l -> l.startsWith("p.135836dd")).count());
        assertTrue(ann.got.contains("p.1c61029f"));
        assertEquals(2, ann.got.stream().filter(l -> l.equals("p.1c61029f") || l.equals("p.ab40644e")).count());
        // Only two reports are stored: the first against Bob with its detail, and one against Cy.
        var list = Store.read(dir.resolve("reports.json")).getAsJsonArray("list");
        assertEquals(2, list.size());
        assertEquals("flying fast", list.get(0).getAsJsonObject().get("detail").getAsString());
        assertEquals("Cy", list.get(1).getAsJsonObject().get("target").getAsString());
    }
}
