/*
 * Drives Crux modules that run on commands, config reloads and the repeating two-second task, and
 * checks what they send to players, what they ask of the host and what they save. Every test gets
 * a fresh data directory and a Crux started in start(). The host keeps the interval-40 task
 * instead of scheduling it, so time moves only when a test calls tick(). Config changes go through
 * cfg(), which edits config.json and runs reload. Saved JSON is read only after off(), which waits
 * for the I/O thread before disabling Crux; stop() skips that step when a test has already done
 * it.
 */
package crux.server.core;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import crux.api.CruxWindow;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModuleJobs2Test {
    /**
     * JUnit makes a new directory for each test, and it serves as the data directory that holds
     * config.json, ranking.json, titles.json and the other files read here.
     */
    @TempDir Path dir;
    H h;
    Crux c;

    /** Records host calls; ground below y 64 for rtp; the two-second task is run by the test. */
    static class H extends TestHost {
        /**
         * Each overridden host method appends one line here in call order, so tests can compare
         * exact sequences.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * Set only when repeat is called with interval 40. If it is still null, tick() throws a
         * NullPointerException.
         */
        Runnable tick;
        /**
         * rtp switches F_RTP support and counts only after the next reload. ok is the value
         * returned by vanish and holoShow, so a test can make the host refuse.
         */
        boolean rtp = true, ok = true;
        /**
         * Returned by cullMobs. The lag test sets it to -1 to make later culls count as
         * unsupported.
         */
        int culled = 3;
        String ground = "minecraft:grass_block";
        H(Path dir) { super(dir); }
        /**
         * The returned handle does nothing, and tasks at any other interval are dropped, so only
         * the two-second task ever runs.
         */
        @Override public Runnable repeat(int i, Runnable t) { if (i == 40) tick = t; return () -> {}; }
        /**
         * Every feature except F_RTP is always reported as supported.
         */
        @Override public boolean supports(String f) { return rtp || !f.equals(F_RTP); }
        /**
         * For example, y 63 gives the ground block and y 64 gives air, so in every column the
         * first free spot above ground is y 64.
         */
        @Override public String block(String d, int x, int y, int z) { return y < 64 ? ground : "minecraft:air"; }
        @Override public void console(String cmd) { calls.add(cmd); }
        @Override public boolean vanish(CPlayer p, boolean on) { calls.add("vanish " + p.name() + " " + on); return ok; }
        @Override public boolean holoShow(String k, String w, double x, double y, double z, List<String> l) { calls.add("holo " + k + " " + l); return ok; }
        @Override public void holoClear() { calls.add("holoClear"); }
        @Override public int cullMobs(int n) { calls.add("cull " + n); return culled; }
        @Override public void motd(String m) { calls.add("motd " + m); }
    }

    @BeforeEach
    void start() {
        h = new H(dir);
        c = h.start();
    }

    @AfterEach
    void stop() throws Exception {
        // c is null when the test has already called off(), which keeps disable from running
        // twice.
        if (c != null) off();
    }

    void off() throws Exception {
        h.ioIdle(5);   // saves queued by ticks run on the single I/O thread
        // Tests read saved files right after this returns, so any write still queued would be
        // missing from them.
        c.disable();
        c = null;
    }

    /**
     * Each call is one run of the interval-40 task, which is two seconds of module time. So
     * tick(5) covers a ten-second interval.
     */
    void tick(int n) { for (int i = 0; i < n; i++) h.tick.run(); }

    /**
     * Splits on single spaces, so "title set veteran" becomes three arguments. Two spaces in a row
     * would give an empty argument.
     */
    void as(TestHost.Player p, String line) { c.command(Sender.of(p), line.split(" ")); }

    /**
     * Matches on the start of each line, so calls("cull") keeps "cull 7" and drops "holoClear".
     */
    List<String> calls(String prefix) { return h.calls.stream().filter(l -> l.startsWith(prefix)).toList(); }

    /** Sets config.json values ("section.key", value, ...) and reloads. */
    void cfg(Object... kv) {
        JsonObject o = Store.read(dir.resolve("config.json"));
        for (int i = 0; i < kv.length; i += 2) {
            // For example, "lag.mobsPerChunk" splits into section "lag" and key "mobsPerChunk". A
            // key with no dot is set on the root object.
            String[] k = ((String) kv[i]).split("\\.");
            JsonObject s = o;
            // Walks through every segment except the last, so a path like "api.joinNotice.enabled"
            // reaches the innermost object.
            for (int j = 0; j < k.length - 1; j++) s = Store.obj(s, k[j]);
            // Gson turns the Java value into JSON of the matching kind: true becomes a boolean, 10
            // a number and a List an array. An odd number of arguments throws when kv[i + 1] is
            // read.
            s.add(k[k.length - 1], new Gson().toJsonTree(kv[i + 1]));
        }
        Store.write(dir.resolve("config.json"), o);
        // The file change takes effect only through this reload command.
        h.run("reload");
    }

    @Test
    void rankShowsPlaytimeEarnedEachTickButNotWhileAfk() throws Exception {
        var steve = h.join("Steve");
        var alex = h.join("Alex");
        as(alex, "afk");
        tick(3);
        // Three ticks of two seconds each give 6. The AFK player earns nothing over the same
        // ticks.
        assertEquals(6, c.playtime(steve.id));
        assertEquals(0, c.playtime(alex.id));
        as(steve, "rank");
        assertTrue(steve.got.contains(" §61. §fSteve §70" + L.t("p.0b877b72")));
        assertTrue(steve.got.contains(L.t("p.aa40095c") + 1 + L.t("p.c39c040e") + 0 + L.t("p.0b877b72") + ")"));
        // Stopping flushes the queued ranking save before the file is read.
        off();
        JsonObject play = Store.obj(Store.read(dir.resolve("ranking.json")), "playtime");
        assertEquals(6, play.get(steve.id.toString()).getAsLong());
        // An AFK player gets no entry at all, not a zero.
        assertFalse(play.has(alex.id.toString()));
    }

    @Test
    void topMoneyAndDailyRankHighestFirst() throws Exception {
        var steve = h.join("Steve");
        var alex = h.join("Alex");
        c.extras.addMoney(steve.id, 5);
        c.extras.addMoney(alex.id, 50);
        tick(1);
        List<String> money = h.run("top money");
        assertEquals(List.of(" 1. Alex 50", " 2. Steve 5"), money.subList(1, 3));
        String other = UUID.randomUUID().toString();
        // Writes a player who never joined straight into daily.json, with a higher total than the
        // joined player.
        Files.writeString(dir.resolve("daily.json"), "{\"" + steve.id + "\":{\"total\":3},\"" + other + "\":{\"total\":9}}");
        List<String> daily = h.run("rank daily");
        // An entry with no known name is shown by the first eight characters of its UUID.
        assertTrue(daily.get(1).startsWith(" 1. " + other.substring(0, 8) + " 9"));
        assertTrue(daily.get(2).startsWith(" 2. Steve 3"));
    }

    @Test
    void rtpTeleportsToSafeGroundThenCoolsDownUnlessBypassed() {
        var p = h.join("Steve");
        as(p, "rtp");
        assertEquals(64, p.y);
        double d = Math.hypot(p.x - .5, p.z - .5), x = p.x;
        // Distance is measured from the block centre at 0.5, 0.5, where the player stood, and must
        // fall between 298 and 3002 blocks.
        assertTrue(d > 298 && d < 3002, "" + d);
        p.got.clear();
        as(p, "rtp");
        // A second try within the cooldown leaves the player where the first try put them.
        assertEquals(x, p.x);
        assertTrue(p.got.get(0).endsWith(L.t("p.09e81ee0")));
        // An operator bypasses the cooldown, so the third try moves the player again.
        p.op = true;
        as(p, "rtp");
        assertNotEquals(x, p.x);
    }

    @Test
    void rtpRefusesNetherAndAMissLeavesNoCooldown() {
        var p = h.join("Steve");
        p.world = "world_nether";
        as(p, "rtp");
        // A request made in world_nether is refused, and the player stays at x 0.
        assertTrue(p.got.contains(L.t("p.b119ada6")));
        assertEquals(0, p.x);
        p.world = "world";
        // With lava as ground no safe spot is found. That miss must not start the cooldown,
        // because the stone try that follows still teleports.
        h.ground = "minecraft:lava";
        as(p, "rtp");
        assertTrue(p.got.contains(L.t("p.16d87433")));
        h.ground = "minecraft:stone";
        as(p, "rtp");
        assertEquals("world", p.world);
        assertTrue(Math.abs(p.x) > 1 || Math.abs(p.z) > 1);
    }

    @Test
    void rtpIsOffWhenTheHostLacksTheFeature() {
        h.rtp = false;
        h.run("reload");
        var p = h.join("Steve");
        as(p, "rtp");
        // The module reports itself off. The command then neither answers with its message nor
        // moves the player.
        assertFalse(c.module(Rtp.class).on());
        assertFalse(p.got.contains(L.t("p.45cbd3ae")));
        assertEquals(0, p.x);
    }

    @Test
    void titleSetNeedsOwnershipAndTakeClearsTheWornOne() throws Exception {
        var p = h.join("Steve");
        as(p, "title set veteran");
        assertTrue(p.got.contains("§c[Crux] §f" + L.t("p.b18b8f8d")));
        // An empty string means no title is worn.
        assertEquals("", c.titleOf(p.id));
        h.run("title give Steve veteran");
        as(p, "title set veteran");
        assertEquals(L.t("p.58d4f175"), c.titleOf(p.id));
        as(p, "title off");
        assertEquals("", c.titleOf(p.id));
        as(p, "title set veteran");
        h.run("title take Steve veteran");
        // Taking a title from its owner also clears it while it is worn.
        assertEquals("", c.titleOf(p.id));
        as(p, "title give Steve veteran");
        // Giving a title needs crux.title.admin, and the refusal names that permission.
        assertTrue(p.got.contains(L.t("p.f51cdc2d") + "crux.title.admin)"));
        // off() flushes the save, so titles.json shows an empty owned list and an empty worn
        // title.
        off();
        JsonObject me = Store.obj(Store.read(dir.resolve("titles.json")), p.id.toString());
        assertEquals(0, me.getAsJsonArray("owned").size());
        assertEquals("", me.get("on").getAsString());
    }

    @Test
    void titlePermissionOwnsOnlyWhileConfigAllowsIt() {
        var p = h.join("Steve");
        // Holding crux.title.legend counts as owning that title while title.permission is true.
        h.run("perm Steve crux.title.legend");
        as(p, "title set legend");
        assertEquals(L.t("p.c9ac2a5b"), c.titleOf(p.id));
        as(p, "title off");
        // With title.permission off, the same permission no longer counts, so setting the title
        // fails.
        cfg("title.permission", false);
        as(p, "title set legend");
        assertEquals("", c.titleOf(p.id));
    }

    @Test
    void vanishTogglesThroughTheHostWithFakeQuitAndJoin() {
        var p = h.join("Steve");
        p.op = true;
        as(p, "v");
        assertTrue(c.module(Vanish.class).hidden(p.id));
        // Vanishing broadcasts a fake quit line built from the player name and a message key.
        assertEquals(Store.color("&eSteve" + L.t("p.16cb14ef")), h.broadcasts.get(h.broadcasts.size() - 1));
        as(p, "vanish");
        // Each toggle makes exactly one host call, on and then off, in that order.
        assertEquals(List.of("vanish Steve true", "vanish Steve false"), h.calls);
        assertFalse(c.module(Vanish.class).hidden(p.id));
        assertEquals(Store.color("&eSteve" + L.t("p.99de7c97")), h.broadcasts.get(h.broadcasts.size() - 1));
    }

    @Test
    void vanishNeedsPermissionAndHostAndIsReappliedToJoiners() {
        var p = h.join("Steve");
        as(p, "vanish");
        assertTrue(p.got.contains(L.t("p.f51cdc2d") + "crux.vanish)"));
        p.op = true;
        // When the host refuses, the command reports failure and the player stays visible.
        h.ok = false;
        as(p, "vanish");
        assertTrue(p.got.contains(L.t("p.cefe40d8")));
        assertFalse(c.module(Vanish.class).hidden(p.id));
        h.ok = true;
        cfg("vanish.fakeQuit", false);
        int said = h.broadcasts.size();
        as(p, "vanish");
        // With vanish.fakeQuit off, vanishing broadcasts nothing.
        assertEquals(said, h.broadcasts.size());
        h.calls.clear();
        h.join("Alex");
        // A new joiner makes Crux hide the vanished player again through the host.
        assertEquals(List.of("vanish Steve true"), h.calls);
        h.quit(p);
        // Quitting drops the vanished state.
        assertFalse(c.module(Vanish.class).hidden(p.id));
    }

    @Test
    void statsOpensTheProvidedWindowOrSaysWhyNot() {
        var p = h.join("Steve");
        // Marks the player's client as a Crux client, so the window path is taken.
        h.policy.brand("Steve", "fabric+crux/1.0");
        as(p, "stats");
        assertTrue(p.got.contains(L.t("p.rpg_nostats")));
        // statsWindow is static and shared by all tests, so the finally block resets it.
        Rpg.statsWindow = id -> CruxWindow.of("stats", "S", 9, List.of(CruxWindow.Slot.of("hp", "minecraft:apple", "HP")));
        try {
            as(p, "stats");
            // The window goes out as a single tellraw to the player and carries the slot's item
            // id.
            assertEquals(1, h.calls.stream().filter(l -> l.startsWith("tellraw Steve") && l.contains("window") && l.contains("minecraft:apple")).count());
            cfg("rpg.stats", false);
            as(p, "stats");
            assertTrue(p.got.contains(L.t("p.rpg_off")));
        } finally {
            Rpg.statsWindow = null;
        }
    }

    @Test
    void holoShowsFilledLinesOnTickAndLogsUnsupportedOnce() {
        // Defines one hologram, "top", whose line uses the online and max placeholders and a
        // colour code.
        Store.write(dir.resolve("holograms.json"), JsonParser.parseString("{\"top\":{\"x\":1,\"lines\":[\"{online}/{max} &aok\"]}}"));
        h.run("reload");
        h.join("Steve");
        // From here on holoShow reports failure, which is logged only once however many ticks
        // follow.
        h.ok = false;
        tick(3);
        // Three ticks give one clear and two show calls. The placeholders fill in as 1 online of
        // 20, and &a becomes §a.
        assertEquals(List.of("holoClear", "holo top [1/20 §aok]", "holo top [1/20 §aok]"), h.calls);
        assertEquals(1, h.logs.stream().filter(l -> l.contains("holograms")).count());
    }

    @Test
    void lagCullsOnlyWhenSwitchedOnEachIntervalAndWarnsOnce() {
        tick(60);
        assertEquals(List.of(), calls("cull"));
        cfg("lag.enabled", true, "lag.intervalSeconds", 10, "lag.mobsPerChunk", 7);
        // An interval of 10 seconds is five ticks, so four ticks are not yet enough.
        tick(4);
        assertEquals(List.of(), calls("cull"));
        tick(1);
        assertEquals(List.of("cull 7"), calls("cull"));
        // The log reports the count of 3 that the host returned.
        assertTrue(h.logs.stream().anyMatch(l -> l.contains("removed 3")));
        h.culled = -1;
        tick(10);
        // Ten more ticks are two more intervals. cullMobs still runs while it returns -1, making
        // three calls in total.
        assertEquals(3, calls("cull").size());
        // The unsupported result is logged once across both failing culls.
        assertEquals(1, h.logs.stream().filter(l -> l.contains("not supported")).count());
    }

    @Test
    void motdRotatesOnlyWhenOnAndPausesInMaintenance() {
        h.join("Steve").op = true;
        tick(1);
        // MOTD rotation is off by default.
        assertEquals(List.of(), calls("motd"));
        cfg("motd.enabled", true, "motd.lines", List.of("A {online}", "B"));
        tick(2);
        // Two ticks after enabling give only the second line.
        assertEquals(List.of("motd B"), calls("motd"));
        h.run("reload");
        tick(1);
        // After a reload the first line comes next, with {online} filled in as 1.
        assertEquals(List.of("motd B", "motd A 1"), calls("motd"));
        h.run("maintenance on");
        h.run("reload");
        h.calls.clear();
        tick(1);
        // Maintenance pauses the rotation, even after a reload.
        assertEquals(List.of(), calls("motd"));
        h.run("maintenance off");
        tick(1);
        assertEquals(1, calls("motd").size());
    }

    @Test
    void uiConfigChangeResendsStylesOnce() {
        h.join("Steve");
        h.policy.brand("Steve", "fabric+crux/1.0");
        // The first tick after a Crux client joins sends its styles; they are cleared before the
        // check below.
        tick(1);
        h.calls.clear();
        tick(1);
        assertEquals(List.of(), calls("tellraw"));
        cfg("ui.accent", "#FF0000");
        tick(2);
        // Changing ui.accent resends ui_style exactly once over two ticks, carrying the new
        // colour.
        assertEquals(1, h.calls.stream().filter(l -> l.startsWith("tellraw Steve") && l.contains("ui_style") && l.contains("#FF0000")).count());
    }

    @Test
    void joinNoticeShowsOnceToCruxPlayers() {
        cfg("api.joinNotice.enabled", true);
        for (int i = 0; i < 2; i++) {
            var p = h.join("Steve");
            h.policy.brand("Steve", "fabric+crux/1.0");
            // Runs the deferred tasks that send the notice before the player quits again.
            h.runLater();
            h.quit(p);
        }
        // Two sessions of the same player still give only one notice.
        assertEquals(1, h.calls.stream().filter(l -> l.contains("crux_join")).count());
    }

    @Test
    void reportsToggleOnlyBindsWhileTheModuleIsOn() {
        var p = h.join("Steve");
        h.join("Alex");
        h.join("Bob");
        h.policy.brand("Steve", "fabric+crux/1.0");
        cfg("api.reports.enabled", false);
        as(p, "api rp Alex cheat");
        assertTrue(p.got.contains(L.t("p.449e6476")));
        cfg("api.enabled", false);
        as(p, "api rp Bob cheat");
        // With the whole api module off, reports.enabled no longer applies. The second report is
        // logged, and it is the only report in the log.
        assertEquals(List.of("[Crux] report Steve -> Bob (cheat) "), h.logs.stream().filter(l -> l.startsWith("[Crux] report")).toList());
    }

    @Test
    void analyticsCountsVisitsByHashAndResumesTheDayAfterRestart() throws Exception {
        var p = h.join("Steve");
        h.quit(p);
        h.join("Steve");
        // Stopping, then starting a new host on the same directory, checks that analytics resumes
        // the stored day.
        off();
        h = new H(dir);
        c = h.start();
        h.join("Steve");
        off();
        String raw = Files.readString(dir.resolve("analytics.json"));
        // The file holds neither the player's UUID nor the name, because visits are counted by a
        // hash.
        assertFalse(raw.contains(p.id.toString()) || raw.contains("Steve"));
        JsonObject days = Store.obj(JsonParser.parseString(raw).getAsJsonObject(), "days");
        JsonObject day = days.get(days.keySet().iterator().next()).getAsJsonObject();
        // Three sessions from one distinct player, counted as new and never as returning.
        assertEquals(3, day.get("sessions").getAsInt());
        assertEquals(1, day.get("players").getAsInt());
        assertEquals(1, day.get("new").getAsInt());
        assertFalse(day.has("returning"));
    }

    @Test
    void moduleSwitchedOffInConfigGetsNoCommandsOrTicks() {
        // Set before the player joins, so the rank module gets neither ticks nor commands.
        cfg("rank.enabled", false);
        var p = h.join("Steve");
        tick(2);
        as(p, "rank");
        assertEquals(0, c.playtime(p.id));
        assertFalse(p.got.stream().anyMatch(l -> l.contains("/rank playtime")));
    }
}
