/*
 * Tests the extras features: homes, warps, teleport requests, money, the shop, kits, chunk and
 * item tools, backups, chat filtering, daily rewards, automation and the client gate. Each test
 * writes its own extras config and starts a fresh Crux on Host2. Host2 records console commands,
 * shutdowns, opened panels and saves instead of acting on a real server, so the assertions read
 * those records and the message keys sent back to players. AfterEach disables whichever instance
 * the test started.
 */
package crux.server.core;

import static crux.server.core.TestHost.saw;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.ZipFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExtrasJobsTest {
    @TempDir Path dir;
    Host2 h;
    Crux c;

    /**
     * Records the side effects that extras ask of the host. cleared starts at -1 and chunks starts
     * empty, so a test must set them to get other results.
     */
    static class Host2 extends TestHost {
        /**
         * Copy-on-write lists, because backup work can fill them off the test thread while the
         * test is polling them.
         */
        final List<String> console = new CopyOnWriteArrayList<>(), shut = new CopyOnWriteArrayList<>();
        List<String> chunks = List.of();
        int cleared = -1, saves;
        Panel panel;

        Host2(Path dir) { super(dir); }

        @Override public void console(String cmd) { console.add(cmd); }
        /**
         * Backups read and write under this subdirectory, which keeps the fake server tree apart
         * from the config files in dir.
         */
        @Override public Path root() { return dir.resolve("root"); }
        @Override public List<String> forcedChunks() { return chunks; }
        @Override public int clearItems() { return cleared; }
        @Override public void openPanel(CPlayer p, Panel panel) { this.panel = panel; }
        @Override public void saveAll() { saves++; }
        @Override public void shutdown(String reason) { shut.add(reason); }
    }

    /**
     * The config is written before the host is created, so the new Crux finds it when it starts.
     */
    void start(String extras) throws Exception {
        Files.writeString(dir.resolve("config.json"), "{\"extras\":" + extras + "}");
        h = new Host2(dir);
        c = h.start();
    }

    @AfterEach
    void stop() {
        if (c != null) c.disable();
    }

    List<String> as(TestHost.Player p, String line) {
        return h.as(p, line);
    }

    @Test
    void homesTeleportBackKeepTheLimitAndDelete() throws Exception {
        start("{\"maxHomes\":1}");
        var p = h.join("Steve");
        // Positions are stored block-centred: 10.7 becomes 10.5 and -3.2 becomes -3.5, as the
        // teleport below shows.
        p.x = 10.7;
        p.z = -3.2;
        as(p, "sethome");
        p.x = 500;
        p.world = "nether";
        as(p, "home");
        // Going home restores the world as well as the coordinates.
        assertEquals(List.of("world", 10.5, -3.5), List.of(p.world, p.x, p.z));
        p.x = 500;
        // With maxHomes 1, a second home under a new name is refused.
        assertTrue(saw(as(p, "sethome base"), "p.d57accbb"));
        // HOME is taken as the existing home, so it does not count against the limit.
        assertFalse(saw(as(p, "sethome HOME"), "p.d57accbb"));
        assertTrue(saw(as(p, "home base"), "p.28bfc122"));
        // An op is not held to the limit, so base can now be added.
        p.op = true;
        as(p, "sethome Base");
        assertTrue(as(p, "homes").get(0).endsWith("home, base"));
        as(p, "delhome base");
        assertTrue(as(p, "homes").get(0).endsWith("home"));
        // Homes persist in extras.json. The stored 500.5 comes from x = 500 after centring.
        assertTrue(Files.readString(dir.resolve("extras.json")).contains("\"x\": 500.5"));
    }

    @Test
    void warpsAndSpawnNeedTheSetPermission() throws Exception {
        start("{}");
        var a = h.join("Ann");
        var b = h.join("Bob");
        // A non-op cannot set warps or spawn. Using spawn before one is set gets a separate
        // message.
        assertTrue(saw(as(b, "setwarp shop"), "p.d0c08e18"));
        assertTrue(saw(as(b, "setspawn"), "p.d0c08e18"));
        assertTrue(saw(as(b, "spawn"), "p.0fdc93b8"));
        a.op = true;
        a.x = 100;
        as(a, "setwarp Shop");
        a.x = -20;
        as(a, "setspawn");
        // Warp names ignore case: Shop was set, SHOP is used, and the list shows shop.
        as(b, "warp SHOP");
        assertEquals(100.5, b.x);
        as(b, "spawn");
        // A spawn set at -20 centres to -19.5, that is floor(-20) + 0.5.
        assertEquals(-19.5, b.x);
        assertTrue(as(b, "warp").get(0).endsWith("shop"));
        h.run("delwarp shop");
        assertTrue(saw(as(b, "warp shop"), "p.20ee4de5"));
    }

    @Test
    void teleportRequestsAreAcceptedOrDeniedOnce() throws Exception {
        start("{}");
        var a = h.join("Ann");
        var b = h.join("Bob");
        b.x = 40;
        // A request to oneself and a request to a player who is not online get the same refusal.
        assertTrue(saw(as(a, "tpa Ann"), "p.15c0619f"));
        assertTrue(saw(as(a, "tpa Nobody"), "p.15c0619f"));
        as(a, "tpa Bob");
        assertTrue(saw(b.got, "p.d112edb3"));
        // Accepting moves the requester to the target, so x 40 becomes 40.5.
        as(b, "tpaccept");
        assertEquals(40.5, a.x);
        // The request was used up, so a second accept finds nothing.
        assertTrue(saw(as(b, "tpaccept"), "p.502539f6"));
        a.x = 0;
        as(a, "tpa Bob");
        // A denied request leaves the requester at 0 and tells them so.
        as(b, "tpdeny");
        assertEquals(0, a.x);
        assertTrue(saw(a.got, "p.072e4182"));
    }

    @Test
    void moneyMovesByPayAndEco() throws Exception {
        start("{}");
        var a = h.join("Ann");
        var b = h.join("Bob");
        // The console gives money without a permission check. A non-op player using eco is
        // refused.
        h.run("eco give Ann 100");
        assertTrue(saw(as(b, "eco give Bob 5"), "p.d0c08e18"));
        // 150 is more than the balance of 100 and is refused. A negative amount gets its own
        // refusal.
        assertTrue(saw(as(a, "pay Bob 150"), "p.a6a8d934"));
        assertTrue(saw(as(a, "pay Bob -5"), "p.79ef6429"));
        as(a, "pay Bob 30");
        // After paying 30, Ann has 100 - 30 = 70 and Bob has 0 + 30 = 30.
        assertEquals(70, c.extras.balance(a.id));
        assertEquals(30, c.extras.balance(b.id));
        // Taking 50 from a balance of 30 stops at 0 instead of going negative.
        assertTrue(h.run("eco take Bob 50").get(0).endsWith("Bob = 0"));
        h.run("eco set Ann 7");
        assertTrue(as(a, "bal").get(0).endsWith("p.1d94a38a7"));
        assertTrue(saw(h.run("eco set Ann -1"), "p.363ea7c7"));
    }

    @Test
    void shopChargesBeforeRunningItsCommand() throws Exception {
        start("{\"shop\":[{\"name\":\"Sword\",\"price\":40,\"command\":\"/give {player} minecraft:iron_sword 1\"},"
                + "{\"name\":\"Golden Apple\",\"price\":10,\"item\":\"minecraft:golden_apple\",\"amount\":2}]}");
        var a = h.join("Ann");
        as(a, "shop");
        assertEquals(2, h.panel.items.size());
        // The sword costs 40 and the balance is 0, so the purchase is refused and nothing reaches
        // the console. The charge is checked before the command runs.
        h.panel.items.get(0).click().accept(false);
        assertTrue(saw(a.got, "p.71e6a926"));
        assertTrue(h.console.isEmpty());
        h.run("eco set Ann 50");
        // With 50, the sword takes the balance to 10 and the apple (10) takes it to 0. The command
        // entry loses its slash and has {player} filled in. The item entry becomes a give with its
        // amount.
        h.panel.items.get(0).click().accept(false);
        // Matched by name regardless of case: "golden apple" finds Golden Apple.
        as(a, "buy golden apple");
        assertEquals(List.of("give Ann minecraft:iron_sword 1", "give Ann minecraft:golden_apple 2"), h.console);
        assertEquals(0, c.extras.balance(a.id));
        assertTrue(saw(as(a, "buy cake"), "p.0b350fc7"));
    }

    @Test
    void kitsAreTakenOnceUnlessUnlimited() throws Exception {
        start("{}");
        var a = h.join("Ann");
        // A starter kit exists without any config and gives these two items.
        as(a, "kit starter");
        assertEquals(List.of("give Ann minecraft:stone_sword 1", "give Ann minecraft:bread 16"), h.console);
        // A second claim is refused and adds no console lines.
        assertTrue(saw(as(a, "kit starter"), "p.9371177e"));
        assertEquals(2, h.console.size());
        a.op = true;
        // An op can claim again, here written Starter, which adds two more lines.
        as(a, "kit Starter");
        assertEquals(4, h.console.size());
        assertTrue(saw(as(a, "kit nope"), "p.1b5b25c7"));
    }

    @Test
    void switchedOffFeaturesAreRefusedEvenToTheConsole() throws Exception {
        start("{\"features\":{\"money\":false},\"shop\":[{\"name\":\"x\",\"price\":1}]}");
        // With money switched off, eco and shop reply with the feature-off key even to the
        // console.
        assertEquals(List.of("p.feature_off"), h.run("eco give Ann 5"));
        assertEquals(List.of("p.feature_off"), h.run("shop"));
        var a = h.join("Ann");
        as(a, "sethome");
        assertTrue(saw(as(a, "home"), "p.6d948634"));
    }

    @Test
    void chunksAndItemCleanup() throws Exception {
        start("{}");
        // 25 forced chunks, named world 0,0 through world 24,0.
        h.chunks = IntStream.range(0, 25).mapToObj(i -> "world " + i + ",0").collect(Collectors.toList());
        var out = h.run("chunks");
        // The listing is shortened: 25 chunks give only 22 lines, the first carrying the total 25
        // and the last containing 5.
        assertEquals(22, out.size());
        assertTrue(out.get(0).contains("25"));
        assertTrue(out.get(21).contains("5"));
        // With cleared still -1, clear replies with its own key. Setting 12 changes the cleanup
        // reply.
        assertTrue(saw(h.run("clear"), "p.cefe40d8"));
        h.cleared = 12;
        assertTrue(saw(h.run("cleanup"), "p.e9bd45af12"));
        var b = h.join("Bob");
        assertTrue(saw(as(b, "chunks"), "p.d0c08e18"));
        assertTrue(saw(as(b, "clear"), "p.d0c08e18"));
    }

    @Test
    void backupZipsTheWorldsListsAndRequestsARestore() throws Exception {
        start("{}");
        Path root = h.root();
        List<String> none = new CopyOnWriteArrayList<>();
        // The first backup runs before any world exists, and its reply lacks the success key.
        c.command(Sender.console(none::add), new String[]{"backup", "now"});
        // The backup finishes through deferred work. The test then polls up to 200 × 10 ms, about
        // 2 seconds, for the reply.
        h.runLater();
        for (int i = 0; i < 200 && none.isEmpty(); i++) Thread.sleep(10);
        assertTrue(none.get(0).contains("p.06e211f6") && !none.get(0).contains("p.471240e4"));
        Files.createDirectories(root.resolve("main/region"));
        Files.createDirectories(root.resolve("main_nether"));
        // level-name=main makes main and main_nether the worlds to zip. session.lock and the empty
        // region directory add no entries.
        Files.writeString(root.resolve("server.properties"), "level-name=main\n");
        Files.writeString(root.resolve("main/level.dat"), "L");
        Files.writeString(root.resolve("main/session.lock"), "");
        Files.writeString(root.resolve("main_nether/n.dat"), "N");
        List<String> out = new CopyOnWriteArrayList<>();
        c.command(Sender.console(out::add), new String[]{"backup", "now"});
        // Both backup runs saved first, including the one that found no world, so saves is 2.
        assertEquals(2, h.saves);
        h.runLater();
        for (int i = 0; i < 200 && out.isEmpty(); i++) Thread.sleep(10);
        // Backup.list puts the newest name first.
        String name = Backup.list(root).get(0);
        assertTrue(out.get(0).contains("p.471240e4" + name));
        try (var z = new ZipFile(root.resolve("crux-backups/" + name + ".zip").toFile())) {
            assertEquals(List.of("main/level.dat", "main_nether/n.dat"),
                    z.stream().map(e -> e.getName()).sorted().collect(Collectors.toList()));
        }
        assertTrue(h.run("backup list").get(0).endsWith(name));
        // A name containing ../ is refused, and no restore file is written.
        assertTrue(saw(h.run("backup restore ../" + name), "p.050c38db"));
        assertFalse(Files.exists(root.resolve("crux-restore.txt")));
        // A valid restore writes the name to crux-restore.txt and broadcasts once. The shutdown
        // happens only after runLater.
        h.run("backup restore " + name);
        assertEquals(name, Files.readString(root.resolve("crux-restore.txt")));
        assertEquals(1, h.broadcasts.size());
        h.runLater();
        assertEquals(1, h.shut.size());
    }

    @Test
    void backupKeepsTheTenNewest() throws Exception {
        Path root = dir.resolve("root");
        Files.createDirectories(root.resolve("world"));
        Files.createDirectories(root.resolve("crux-backups"));
        // Ten names are already at the limit. Making one more drops the oldest, 00-00, so the
        // count stays ten with the new backup first. No Crux is started here; Backup is called
        // directly.
        for (int i = 0; i < 10; i++) Files.writeString(root.resolve("crux-backups/2000-01-01_00-0" + i + ".zip"), "");
        String name = Backup.make(root);
        List<String> all = Backup.list(root);
        assertEquals(10, all.size());
        assertEquals(name, all.get(0));
        assertFalse(all.contains("2000-01-01_00-00"));
    }

    @Test
    void chatFilterBlocksOwnWordsFloodAndRepeats() throws Exception {
        start("{}");
        var a = h.join("Ann");
        // Dots, spaces and dashes between the letters do not get a word past the filter.
        assertFalse(c.chat(a, "you F.u c-k"));
        assertTrue(saw(a.got, "p.00d744b1"));
        assertTrue(c.chat(a, "hello there"));
        // The same text sent twice in a row is refused as a repeat, yet ok is accepted twice.
        assertFalse(c.chat(a, "hello there"));
        assertTrue(saw(a.got, "p.a03aee7f"));
        assertTrue(c.chat(a, "ok"));
        assertTrue(c.chat(a, "ok"));
        assertTrue(c.chat(a, "five"));
        // Messages in quick succession reach the flood limit at six, which is refused with a third
        // key.
        assertFalse(c.chat(a, "six"));
        assertTrue(saw(a.got, "p.fe3ad7e4"));
    }

    @Test
    void cruxWordsCatchShiftedKeysTypedOnALatinLayout() throws Exception {
        start("{\"filter\":{\"crux\":true}}");
        var a = h.join("Ann");
        // The all-lowercase word passes, while the same letters with one shifted key are blocked.
        assertTrue(c.chat(a, "rotorl"));
        assertFalse(c.chat(a, "rotoRl"));
    }

    @Test
    void dailyRewardIsGivenOncePerDayAcrossRestarts() throws Exception {
        start("{\"reward\":{\"enabled\":true}}");
        // Joining, quitting and joining again produces a single give.
        h.quit(h.join("Ann"));
        h.join("Ann");
        assertEquals(List.of("give Ann minecraft:bread 8"), h.console);
        c.disable();
        // A new host on the same dir starts with an empty console. Ann's second join of the day
        // gives nothing, so the record survives the restart.
        h = new Host2(dir);
        c = h.start();
        h.join("Ann");
        assertTrue(h.console.isEmpty());
    }

    @Test
    void automationSendsMatchingEventsToTheConsole() throws Exception {
        start("{\"automation\":[{\"event\":\"first\",\"command\":\"/say first {player}\"},"
                + "{\"event\":\"join\",\"command\":\"say back {player}\"},{\"event\":\"quit\",\"command\":\"say bye {player}\"},"
                + "{\"event\":\"chat\",\"contains\":\"help\",\"command\":\"say {player} asks {message}\"}]}");
        var a = h.join("Ann");
        h.quit(a);
        a = h.join("Ann");
        c.chat(a, "no HELP here");
        c.chat(a, "help me; op Ann");
        // The first join fires only first, not join. A leading slash is dropped. The contains
        // match is case-sensitive, so "no HELP here" fires nothing. The semicolon is removed from
        // {message}.
        assertEquals(List.of("say first Ann", "say bye Ann", "say back Ann", "say Ann asks help me op Ann"), h.console);
    }

    @Test
    void cruxOnlyKicksOtherClientsAfterTheDelay() throws Exception {
        start("{\"cruxOnly\":true}");
        // Only Ann reports a crux brand, so Bob is the one kicked, and only when the deferred task
        // runs.
        h.policy.brand("Ann", "fabric+crux/1.0");
        var a = h.join("Ann");
        var b = h.join("Bob");
        assertNull(b.kicked);
        h.runLater();
        assertEquals("p.163026a6", b.kicked);
        assertNull(a.kicked);
    }

    @Test
    void disabledExtrasLeaveCommandsChatAndTheGateAlone() throws Exception {
        // With extras disabled, cruxOnly is ignored, chat is not filtered, and home does not give
        // the extras reply.
        start("{\"enabled\":false,\"cruxOnly\":true}");
        var b = h.join("Bob");
        h.runLater();
        assertNull(b.kicked);
        assertTrue(c.chat(b, "fuck"));
        assertFalse(saw(as(b, "home"), "p.28bfc122"));
    }
}
