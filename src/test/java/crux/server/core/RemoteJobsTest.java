/*
 * Connects Crux to a real CruxService over HTTP and tests the jobs it sends: console commands,
 * notices, config reads and writes, player and server actions, schedules, the MOTD code, the
 * cosmetics policy file, the shared word list, badges, friends and terrain uploads. Before each
 * test the service starts on a free port, and the server pairs through /v1/server/pair and writes
 * the returned credentials to link.json before Crux starts. start() shuts down the Crux I/O
 * executor, so a poll runs only when the test calls poll(), which clears nextPoll and ticks the
 * link. run() queues panel commands, delivers them with one poll and collects the results reported
 * by the next.
 */
package crux.server.core;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import crux.service.CruxService;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemoteJobsTest {
    @TempDir Path dir;
    CruxService service;
    String api, id;
    RemoteHost h;
    Link link;

    /** Server root in the data dir; records console commands, saves, MOTD, teams and shutdowns. */
    static class RemoteHost extends TestHost {
        /**
         * Holds one line per host call, with a prefix naming its kind, so count() can match exact
         * strings.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * Returned by chunkCache. The terrain test sets it before start.
         */
        boolean cache;
        RemoteHost(Path dir) { super(dir); }
        /**
         * The server root is the data directory, so server.properties and whitelist.json are read
         * from there.
         */
        @Override public Path root() { return dir; }
        @Override public void console(String c) { calls.add("console " + c); }
        @Override public void saveAll() { calls.add("save"); }
        @Override public void shutdown(String r) { calls.add("shutdown " + r); }
        @Override public void motd(String m) { calls.add("motd " + m); }
        /**
         * Also stores the JSON through the parent, so teams holds the latest value.
         */
        @Override public void setTeam(String t, String json) { calls.add("team " + t); super.setTeam(t, json); }
        @Override public boolean chunkCache() { return cache; }
        long count(String call) { return calls.stream().filter(call::equals).count(); }
    }

    @BeforeEach
    void pairServer() throws Exception {
        // Port 0 lets the system pick a free port, which port() reports back.
        service = CruxService.start(0);
        api = "http://127.0.0.1:" + service.port();
        // The pairing code comes from the service panel, and the reply holds the server id and its
        // credentials.
        JsonObject creds = JsonParser.parseString(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(api + "/v1/server/pair"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"code\":\"" + service.panel("code") + "\"}")).build(),
                HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
        creds.addProperty("api", api);
        id = creds.get("id").getAsString();
        // link.json is written before the host starts, so Crux starts already linked.
        Files.writeString(dir.resolve("link.json"), creds.toString());
        h = new RemoteHost(dir);
    }

    @AfterEach
    void stop() {
        h.crux.disable();
        service.stop();
    }

    /**
     * getDeclaredField looks only at the object's own class, so the field must be declared there
     * and not in a superclass.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Starts Crux with its IO thread stopped, so every poll runs on the test thread through poll(). */
    void start() throws Exception {
        ((ExecutorService) field(h.start(), "io")).shutdownNow();
        link = h.crux.link;
    }

    void poll() throws Exception {
        Field next = Link.class.getDeclaredField("nextPoll");
        next.setAccessible(true);
        // A next-poll time of zero makes this tick poll at once, whatever the interval.
        next.setLong(link, 0);
        link.tick();
    }

    /** Queues panel commands, delivers them with one poll and reports with the next; returns each result. */
    JsonObject[] run(String... panel) throws Exception {
        String[] ids = new String[panel.length];
        // service.panel returns an id for each queued command, which is later used to match
        // results.
        for (int i = 0; i < panel.length; i++) ids[i] = service.panel(panel[i]);
        poll();
        // The first poll fetches and runs the commands, and the second sends their results.
        poll();
        JsonObject[] out = new JsonObject[ids.length];
        for (String r : service.panel("results").split("\n")) {
            // Each result line has a prefix before its first space, followed by the JSON object.
            JsonObject o = JsonParser.parseString(r.substring(r.indexOf(' ') + 1)).getAsJsonObject();
            // Results are matched by id. A command with no result leaves its slot null.
            for (int i = 0; i < ids.length; i++) if (ids[i].equals(o.get("id").getAsString())) out[i] = o;
        }
        return out;
    }

    String send(String json) { return "send " + id + " " + json; }

    static String text(JsonObject r) { return r.get("text").getAsString(); }

    @Test
    void remoteCommandsRunConsoleNoticeConfigAndStatus() throws Exception {
        start();
        JsonObject[] r = run("console " + id + " say hi", "notice " + id + " &aHello", send("{\"type\":\"config_get\"}"),
                "status " + id, send("{\"type\":\"nope\"}"));
        assertTrue(h.calls.contains("console say hi"));
        assertEquals("p.link_console_ran", text(r[0]));
        assertTrue(h.broadcasts.contains(Crux.P + "\u00a7aHello"));
        assertEquals("p.link_notice_sent", text(r[1]));
        h.runLater();
        // The notice is broadcast and, once deferred tasks run, also stored in the crux_policy
        // team.
        assertEquals("&aHello", JsonParser.parseString(h.teams.get("crux_policy")).getAsJsonObject().get("notice").getAsString());
        // config_get returns config.json as text.
        assertEquals(Files.readString(dir.resolve("config.json")), text(r[2]));
        assertEquals("test \u00b7 0/20 \u00b7 TPS 20.0", text(r[3]));
        for (int i = 0; i < 4; i++) assertTrue(r[i].get("ok").getAsBoolean());
        assertFalse(r[4].get("ok").getAsBoolean());
        // An unknown job type fails with "?".
        assertEquals("?", text(r[4]));
    }

    @Test
    void configSetOverwritesConfigAndReloadsButOnlyAnObject() throws Exception {
        Files.writeString(dir.resolve("config.json"), "{\"extras\":{\"maxHomes\":9}}");
        start();
        JsonObject[] r = run(send("{\"type\":\"config_set\",\"json\":\"{\\\"extras\\\":{\\\"filter\\\":{\\\"crux\\\":true}}}\"}"),
                send("{\"type\":\"config_set\",\"json\":\"[1]\"}"));
        assertEquals("p.link_config_saved", text(r[0]));
        // The saved config is reloaded at once.
        assertTrue(h.crux.extras.cruxWords());   // reloaded
        JsonObject extras = JsonParser.parseString(Files.readString(dir.resolve("config.json"))).getAsJsonObject().getAsJsonObject("extras");
        // The whole file is replaced: maxHomes was 9 and now reads 3, because the new JSON does
        // not set it.
        assertEquals(3, extras.get("maxHomes").getAsInt());   // overwritten, not merged
        assertFalse(r[1].get("ok").getAsBoolean());
        // The array is rejected, and the config from the first job stays in force.
        assertTrue(text(r[1]).startsWith("p.link_cmd_error"));
        assertTrue(h.crux.extras.cruxWords());
    }

    @Test
    void remoteActionsManagePlayersAndServer() throws Exception {
        Files.writeString(dir.resolve("server.properties"), "#keep\nmotd=Old\nlevel-seed=7\nwhite-list=true\n");
        Files.writeString(dir.resolve("whitelist.json"), "[{\"name\":\"Ann\"}]");
        start();
        TestHost.Player bob = h.join("Bob");
        bob.teleport("world_nether", 1.5, 70, -2);
        JsonObject[] r = run(send("{\"type\":\"action\",\"action\":\"kick\",\"player\":\"Bo b;\",\"reason\":\"x\\ny\"}"),
                send("{\"type\":\"action\",\"action\":\"player\",\"player\":\"Bob\"}"),
                send("{\"type\":\"action\",\"action\":\"gamemode\",\"player\":\"Bob\",\"mode\":\"god\"}"),
                send("{\"type\":\"action\",\"action\":\"whitelist\",\"op\":\"add\",\"player\":\"Bob\"}"),
                send("{\"type\":\"action\",\"action\":\"props\",\"set\":{\"motd\":\"A:b\",\"max-players\":\"5\"}}"),
                send("{\"type\":\"action\",\"action\":\"props\",\"set\":{\"level-seed\":\"1\"}}"),
                send("{\"type\":\"action\",\"action\":\"save\"}"),
                send("{\"type\":\"action\",\"action\":\"maintenance\"}"));
        // The name "Bo b;" reaches the console as Bob, and the newline in the reason as a space.
        assertTrue(h.calls.contains("console kick Bob x y"));
        JsonObject p = JsonParser.parseString(text(r[1])).getAsJsonObject();
        assertTrue(p.get("online").getAsBoolean());
        assertEquals("world_nether", p.get("world").getAsString());
        // The position is given in whole blocks, so 1.5 becomes 1.
        assertEquals("1, 70, -2", p.get("pos").getAsString());
        assertFalse(r[2].get("ok").getAsBoolean());
        // A mode such as "god" is refused, and no gamemode command runs.
        assertFalse(h.calls.stream().anyMatch(c -> c.startsWith("console gamemode")));
        assertTrue(h.calls.contains("console whitelist add Bob"));
        // The reply takes its names from whitelist.json, which the recorded console command left
        // unchanged, and adds the white-list setting.
        assertEquals("{\"names\":[\"Ann\"],\"on\":true}", text(r[3]));
        // Changing props asks for a restart through _restart.
        assertTrue(JsonParser.parseString(text(r[4])).getAsJsonObject().get("_restart").getAsBoolean());
        // level-seed cannot be set.
        assertFalse(r[5].get("ok").getAsBoolean());
        // Existing lines, including the comment, keep their order. The colon in the motd is
        // escaped, and the new max-players key goes at the end.
        assertEquals(List.of("#keep", "motd=A\\:b", "level-seed=7", "white-list=true", "max-players=5"),
                Files.readAllLines(dir.resolve("server.properties")));
        assertEquals(1, h.count("save"));
        assertNotNull(bob.kicked);   // maintenance on
        // Maintenance kicks the online player and refuses new joins, which return null.
        assertNull(h.join("Cy"));
    }

    @Test
    void schedulesRunOnceAtTheirMinuteAndEveryInterval() throws Exception {
        start();
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        // The ISO weekday (1 to 7) shifted by 3 modulo 7 never equals today's number modulo 7, so
        // the "say no" entries always target another day.
        int otherDay = (now.getDayOfWeek().getValue() + 3) % 7;
        String every = "{\"every\":1,\"action\":\"command\",\"line\":\"say every\"}", soon = "{\"every\":1,\"action\":\"command\",\"line\":\"say soon\"}";
        StringBuilder s = new StringBuilder("[" + every + "," + soon);
        // Each timed entry is added for this minute and for the next; only this minute's entries
        // should run.
        for (ZonedDateTime t : List.of(now, now.plusMinutes(1))) {
            String at = "{\"at\":\"" + String.format("%02d:%02d", t.getHour(), t.getMinute()) + "\",";
            s.append(",").append(at).append("\"action\":\"restart\",\"sec\":5}")
                    .append(",").append(at).append("\"action\":\"notice\",\"text\":\"&ahi\"}")
                    .append(",").append(at).append("\"action\":\"save\"}")
                    .append(",").append(at).append("\"action\":\"command\",\"line\":\"say hi\"}")
                    .append(",").append(at).append("\"days\":[" + otherDay + "],\"action\":\"command\",\"line\":\"say no\"}");
        }
        service.panel("schedule " + id + " " + s + "]");
        poll();
        assertEquals(1, link.remote.schedVer());
        // Holds the second each entry last ran, keyed by the hash of its parsed JSON.
        @SuppressWarnings("unchecked") Map<String, Long> ranAt = (Map<String, Long>) field(link.remote, "ranAt");
        long sec = System.currentTimeMillis() / 1000;
        ranAt.put(String.valueOf(JsonParser.parseString(every).hashCode()), sec - 50);   // due: 45 s of the minute have passed
        // Ten seconds later than the other entry, so this one is not yet due.
        ranAt.put(String.valueOf(JsonParser.parseString(soon).hashCode()), sec - 40);
        Method run = Remote.class.getDeclaredMethod("runSchedules");
        run.setAccessible(true);
        run.invoke(link.remote);
        // Running twice within the same minute must not repeat any job.
        run.invoke(link.remote);
        assertEquals(1, h.count("console say every"));
        assertEquals(0, h.count("console say soon"));
        assertEquals(1, h.count("console say hi"));
        assertEquals(0, h.count("console say no"));
        assertEquals(1, h.broadcasts.stream().filter((Crux.P + "\u00a7ahi")::equals).count());
        // The restart with sec 5 broadcasts its warning once.
        assertEquals(1, h.broadcasts.stream().filter((Crux.P + "\u00a7e10p.dd5a7b13")::equals).count());
        assertEquals(1, h.count("save"));
        h.runLater();
        // Deferred tasks then save once more and shut the server down once.
        assertEquals(2, h.count("save"));
        assertEquals(1, h.count("shutdown p.f0c84f85"));
    }

    @Test
    void motdCodeIsAppendedToTheServerMotdAndRemoved() throws Exception {
        Files.writeString(dir.resolve("server.properties"), "motd=Hello\n");
        start();
        service.panel("reply " + id + " motdCode \"X7\"");
        poll();
        // Even after two polls, the code must be appended only once.
        poll();
        // The code goes after the existing motd, preceded by §8.
        assertEquals(List.of("motd Hello \u00a78X7"), h.calls.stream().filter(c -> c.startsWith("motd")).toList());   // once
        service.panel("reply " + id + " motdCode");
        poll();
        // Removing the code restores the motd from server.properties.
        assertEquals("motd Hello", h.calls.get(h.calls.size() - 1));
    }

    @Test
    void cosmeticsPolicyFileCountsOnlyWhileUnlinked() throws Exception {
        Path file = dir.resolve("cosmetics-policy.txt");
        Files.writeString(file, "tok1\n");
        start();
        poll();   // the service has no token: the file keeps the policy from being reset
        assertNull(h.teams.get("crux_cosmetics"));
        h.run("link off");
        // Unlinking resets the cosmetics policy to {}.
        assertEquals("{}", h.teams.get("crux_cosmetics"));
        link.readPolicyFile();
        // While unlinked, the token in the file is published.
        assertEquals("{\"t\":\"tok1\"}", h.teams.get("crux_cosmetics"));
        link.readPolicyFile();
        // Only the {} and the token reached setTeam.
        assertEquals(2, h.count("team crux_cosmetics"));   // same token: not sent again
        Files.delete(file);
        link.readPolicyFile();
        // Deleting the file resets the policy again.
        assertEquals("{}", h.teams.get("crux_cosmetics"));
    }

    @Test
    void sharedWordListIsFetchedCachedAndMasksChat() throws Exception {
        Files.writeString(dir.resolve("config.json"), "{\"extras\":{\"filter\":{\"crux\":true}}}");
        // The service holds one word with a category, and one allowed word that contains it.
        service.panel("word zork abuse");
        service.panel("allow zorkshire");
        start();
        assertEquals("***", h.crux.masked("fuck"));   // built-in list until fetched
        h.crux.words.refresh(link.api());
        // Swapping a letter, such as 0 for o, still matches.
        assertEquals("***", h.crux.masked("you z0rk"));
        // The allowed word is left as it is, even though it contains the listed word.
        assertEquals("zorkshire", h.crux.masked("zorkshire"));
        assertEquals("fuck", h.crux.masked("fuck"));   // the fetched list replaces the built-in one
        // A new filter on the same directory restores the fetched list and finds the word's
        // category.
        assertEquals("abuse", new CruxFilter(dir).find("zork"));   // restored from filter-cache.json
    }

    @Test
    void badgesAndFriendsComeFromTheService() throws Exception {
        // A second service, on the port given by the crux.api system property, answers the badge
        // lookups.
        CruxService players = CruxService.start(URI.create(System.getProperty("crux.api")).getPort());
        try {
            start();
            TestHost.Player ann = h.join("Ann"), bob = h.join("Bob"), cy = h.join("Cy");
            players.panel("badge " + ann.id + " founder");
            service.panel("friends " + ann.id + " " + bob.id);
            assertEquals(List.of("founder"), h.crux.api.badges(ann.id).get());
            assertEquals(List.of(), h.crux.api.badges(bob.id).get());
            assertTrue(h.crux.api.areFriends(ann.id, bob.id).get());
            assertFalse(h.crux.api.areFriends(ann.id, cy.id).get());
            assertFalse(h.crux.api.areFriends(ann.id, UUID.randomUUID()).get());   // offline
            h.run("link off");
            // Once unlinked, friend checks answer false.
            assertFalse(h.crux.api.areFriends(ann.id, bob.id).get());
        } finally {
            players.stop();
        }
    }

    @Test
    void terrainRegionIsUploadedThroughPresignAndHinted() throws Exception {
        h.cache = true;
        start();
        Terrain t = h.crux.terrain;
        assertFalse(t.observing());   // no Minecraft version yet
        // Setting a version lets observation start.
        t.version("1.21", 0);
        UUID ann = UUID.randomUUID();
        byte[] first = null;
        for (int i = 0; i < 16; i++) {
            byte[] b = ("cell " + i).getBytes();
            if (i == 0) first = b;
            // i / 4 and i % 4 place the 16 chunks on a 4 by 4 grid, chunks 0 to 3 in x and in z,
            // all inside region 0,0.
            t.observe(ann, "minecraft:overworld", i / 4, i % 4, b, 0, b.length, ChunkCache.chunkHash(b, 0, b.length, 0));
        }
        @SuppressWarnings("unchecked") Map<String, Terrain.Region> regions = (Map<String, Terrain.Region>) field(t, "regions");
        regions.values().forEach(r -> r.changedAt = 0);   // long unchanged: one observer is enough
        t.tick();
        // Waits up to 150 × 20 ms, three seconds, for the upload to finish or fail.
        for (int i = 0; i < 150 && t.uploaded + t.failed == 0; i++) Thread.sleep(20);
        assertEquals(1, t.uploaded);
        // The service records an upload path made of the server id and 32 hex digits, then the
        // dimension, the region and a number.
        assertTrue(service.panel("uploads").matches(id + "/[0-9a-f]{32} minecraft:overworld 0,0 \\d+"));
        t.observe(ann, "minecraft:overworld", 0, 0, first, 0, first.length, ChunkCache.chunkHash(first, 0, first.length, 0));
        // Observing a known chunk again with the same hash counts as one hint.
        assertEquals(1, t.hints);
        h.run("link off");
        // Unlinking stops observation.
        assertFalse(t.observing());
    }
}
