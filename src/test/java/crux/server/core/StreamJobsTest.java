/*
 * Exercises stream mode through player and console commands: switching it on and off, the slot
 * queue, leaving, next and rotate, raffles, teams, votes, broadcast toggling and donation rules
 * sent through the api command. The anonymous host records console commands, nameplate prefixes
 * and each repeating task by its tick interval, so tests can run the 40-tick job by hand. as()
 * runs a command as a player and returns only the lines that command produced. streamCfg() rereads
 * the saved stream section to check what a command persisted. The after-each hook waits for the
 * I/O thread before disabling the core.
 */
package crux.server.core;

import static crux.server.core.TestHost.saw;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamJobsTest {
    @TempDir Path dir;
    final List<String> console = new CopyOnWriteArrayList<>();
    /**
     * Keyed by interval, so a later task with the same interval replaces the earlier one.
     */
    final Map<Integer, Runnable> repeats = new HashMap<>();
    final Map<String, String> plates = new HashMap<>();
    TestHost h;
    Crux c;

    void start(String stream) throws Exception {
        // A null section leaves config.json unwritten, so the core starts from its defaults.
        if (stream != null) Files.writeString(dir.resolve("config.json"), "{\"stream\":" + stream + "}");
        h = new TestHost(dir) {
            @Override public void console(String command) { console.add(command); }
            @Override public Runnable repeat(int ticks, Runnable task) { repeats.put(ticks, task); return () -> {}; }
            @Override public void prefix(CPlayer p, String team, String text, String suffix) { plates.put(p.name(), text); }
        };
        c = h.start();
    }

    @AfterEach
    void stop() throws Exception {
        // Nothing to stop if start() never ran.
        if (c == null) return;
        h.ioIdle(5);   // the tick's saves are written on the I/O thread
        c.disable();
    }

    /**
     * Counts the player's messages before the command and copies only the new ones, so later
     * messages do not change the result.
     */
    List<String> as(TestHost.Player p, String line) {
        int n = p.got.size();
        // Split on single spaces, so a quoted vote title arrives as several tokens.
        c.command(Sender.of(p), line.split(" "));
        return new ArrayList<>(p.got.subList(n, p.got.size()));
    }


    JsonObject streamCfg() throws Exception {
        return JsonParser.parseString(Files.readString(dir.resolve("config.json"))).getAsJsonObject().getAsJsonObject("stream");
    }

    @Test
    void streamOnSendsViewersToWaitAndOffGivesEveryonePlayMode() throws Exception {
        start(null);
        var ann = h.join("Ann");
        var op = h.join("Op");
        op.op = true;
        // Joining while stream mode is off gets a reply, and a player without rights cannot turn
        // it on.
        assertTrue(saw(as(ann, "join"), "p.d3279074"));
        assertTrue(saw(as(ann, "stream on"), "p.f51cdc2d"));
        assertFalse(c.stream.enabled());
        // From the console it turns on and is saved; players become spectators while the op stays
        // in survival.
        h.run("stream on");
        assertTrue(streamCfg().get("enabled").getAsBoolean());
        assertEquals("spectator", ann.mode);
        assertEquals("survival", op.mode);
        assertTrue(saw(h.broadcasts, "p.7a38693d"));
        // A player who joins while stream mode is on starts as a spectator and gets a message.
        var bob = h.join("Bob");
        assertEquals("spectator", bob.mode);
        assertTrue(saw(bob.got, "p.b1ae1d75"));
        as(ann, "join");
        assertTrue(c.stream.playing.containsKey(ann.id));
        // With no argument, the command toggles stream mode off, clears the players and returns
        // everyone to survival.
        h.run("stream");
        assertFalse(streamCfg().get("enabled").getAsBoolean());
        assertTrue(c.stream.playing.isEmpty());
        assertEquals("survival", bob.mode);
        assertTrue(saw(h.broadcasts, "p.6cf1df45"));
    }

    @Test
    void joinQueuesPastTheSlotsAndAQuitAdmitsTheNext() throws Exception {
        // With one slot, Ann takes it and Bob is queued; his reply ends with his place, 1.
        start("{\"enabled\":true,\"slots\":1}");
        var ann = h.join("Ann");
        var bob = h.join("Bob");
        assertTrue(saw(as(ann, "join"), "p.3d69b671"));
        assertEquals("survival", ann.mode);
        assertTrue(saw(as(bob, "join"), "p.c2901a4b" + 1));
        assertEquals("spectator", bob.mode);
        // Joining again while queued gets a different reply, and the queue shows 1/1 and Bob.
        assertTrue(saw(as(bob, "join"), "p.756f5c21"));
        List<String> q = as(bob, "queue");
        assertTrue(saw(q, "1/1"));
        assertTrue(saw(q, "p.daf811e3Bob"));
        // When the slot holder quits, the first in the queue is admitted at once and the queue
        // empties.
        h.quit(ann);
        assertEquals("survival", bob.mode);
        assertTrue(c.stream.playing.containsKey(bob.id));
        assertTrue(c.stream.queue.isEmpty());
    }

    @Test
    void leaveFreesTheSlotOnlyForAPlayer() throws Exception {
        start("{\"enabled\":true,\"slots\":1}");
        var ann = h.join("Ann");
        var bob = h.join("Bob");
        var cat = h.join("Cat");
        as(ann, "join");
        as(bob, "join");
        as(cat, "join");
        // Leaving from the queue removes Cat and leaves only Bob; a second leave by Cat gets
        // another reply.
        assertTrue(saw(as(cat, "leave"), "p.be362260"));
        assertEquals(List.of(bob.id), c.stream.queue);
        assertTrue(saw(as(cat, "leave"), "p.e2559b14"));
        // Only a player leaving a slot frees it, which admits Bob and makes Ann a spectator.
        as(ann, "leave");
        assertEquals("spectator", ann.mode);
        assertEquals("survival", bob.mode);
        assertTrue(c.stream.playing.containsKey(bob.id));
    }

    @Test
    void nextSwapsThePlayerForTheQueueAndRotateSetsTheTimer() throws Exception {
        start("{\"enabled\":true,\"slots\":1}");
        var ann = h.join("Ann");
        var bob = h.join("Bob");
        as(ann, "join");
        as(bob, "join");
        // A player cannot force next; from the console it moves Ann to the queue and gives Bob the
        // slot.
        assertTrue(saw(as(bob, "next"), "p.f51cdc2d"));
        h.run("next");
        assertEquals("spectator", ann.mode);
        assertTrue(saw(ann.got, "p.a646b019"));
        assertEquals("survival", bob.mode);
        assertEquals(List.of(ann.id), c.stream.queue);
        assertTrue(saw(h.broadcasts, "p.aec129b6Bob"));
        // The rotate interval is saved; running the job right after setting it does not rotate,
        // because the 5 minutes have not passed.
        assertTrue(saw(h.run("rotate 5"), "5p.e208b12c"));
        assertEquals(5, streamCfg().get("rotateMinutes").getAsInt());
        repeats.get(40).run();
        assertTrue(c.stream.playing.containsKey(bob.id));
        assertTrue(saw(h.run("rotate 0"), "p.6a866c9d"));
        // With the queue empty after Ann quits, next only replies.
        h.quit(ann);
        assertTrue(saw(h.run("next"), "p.3bb29a9c"));
    }

    @Test
    void raffleBenchesTheLongestPlayerForAWinner() throws Exception {
        start("{\"enabled\":true,\"slots\":1}");
        var ann = h.join("Ann");
        var bob = h.join("Bob");
        var cat = h.join("Cat");
        as(ann, "join");
        as(bob, "join");
        as(cat, "join");
        // Bob and Cat are both queued, so the winner is random; the test accepts either.
        h.run("raffle 1");
        var won = c.stream.playing.containsKey(bob.id) ? bob : cat;
        assertEquals(1, c.stream.playing.size());
        assertTrue(c.stream.playing.containsKey(won.id));
        assertEquals("survival", won.mode);
        assertEquals("spectator", ann.mode);
        // Ann, who had played longest, is benched behind the loser, at queue index 1.
        assertEquals(ann.id, c.stream.queue.get(1));
        assertTrue(saw(h.broadcasts, "p.ff3b5920" + won.name));
        h.run("raffle 0");
        assertTrue(h.broadcasts.get(h.broadcasts.size() - 1).endsWith("p.168b88ec"));
    }

    @Test
    void teamsSplitAtLeastTwoWaysAndShowOnNameplates() throws Exception {
        start("{\"enabled\":true}");
        List<TestHost.Player> ps = new ArrayList<>();
        for (String n : List.of("Ann", "Bob", "Cat")) { var p = h.join(n); as(p, "join"); ps.add(p); }
        // Asking for one team still makes two, so three players split 2 and 1.
        h.run("teams 1");
        assertEquals(List.of(2, 1), c.stream.teams.values().stream().map(List::size).toList());
        assertTrue(saw(h.broadcasts, "[p.013ec913"));
        assertTrue(saw(h.broadcasts, "[p.5ed07479"));
        // Each nameplate starts with the red or the blue team tag.
        for (var p : ps) assertTrue(plates.get(p.name).startsWith("\u00a7c[p.013ec913] ") || plates.get(p.name).startsWith("\u00a79[p.5ed07479] "));
    }

    @Test
    void voteStartsTalliesAndReportsOnce() throws Exception {
        start("{\"enabled\":true}");
        var ann = h.join("Ann");
        // Voting with no vote running gets a reply, and a player cannot start a vote.
        assertTrue(saw(as(ann, "vote 1"), "p.09eb44f9"));
        assertTrue(saw(as(ann, "vote \"Best?\" a|b"), "p.f51cdc2d"));
        assertTrue(saw(h.run("vote Best a|b"), "p.cc81f594"));
        // The quoted title "Best mob?" and the options around "|" are read from the space-split
        // tokens.
        h.run("vote \"Best mob?\" creeper | zombie 30");
        assertTrue(h.broadcasts.contains("p.2b48451eBest mob?"));
        assertTrue(h.broadcasts.contains(" \u00a7e/vote 2 \u00a7f\u2014 zombie"));
        // Option 3 is out of range for two options; option 2 is accepted.
        assertTrue(saw(as(ann, "vote 3"), "p.6443c407"));
        assertTrue(saw(as(ann, "vote 2"), "2p.d14d0bca"));
        // Setting the end time to 0 makes the next pass close the vote and report it in three
        // broadcasts, with the winner first.
        c.stream.voteEnds = 0;
        int n = h.broadcasts.size();
        repeats.get(40).run();
        assertTrue(h.broadcasts.contains(" \u00a7a\u00a7l2. zombie \u00a77\u2014 1p.c31907e6"));
        assertTrue(h.broadcasts.contains(" \u00a7f1. creeper \u00a77\u2014 0p.c31907e6"));
        int m = h.broadcasts.size();
        assertEquals(n + 3, m);
        // A second pass reports nothing, so results go out only once.
        repeats.get(40).run();
        assertEquals(m, h.broadcasts.size());
    }

    @Test
    void broadcastTogglesThePlayer() throws Exception {
        start("{\"enabled\":true}");
        var ann = h.join("Ann");
        assertTrue(saw(as(ann, "broadcast"), "p.c80808a5"));
        assertTrue(c.stream.broadcast.contains(ann.id));
        assertTrue(saw(as(ann, "broadcast"), "p.cf041839"));
        assertTrue(c.stream.broadcast.isEmpty());
    }

    @Test
    void donationThroughTheApiRunsSettingsAndFileRules() throws Exception {
        // File rules: a big chzzk donation rule that stops later rules, a fallback for any
        // donation and a chat rule for "heart" with a cooldown, two repeats and a delay.
        Files.writeString(dir.resolve("stream-events.json"), "{\"rules\":["
                + "{\"name\":\"big\",\"min\":500,\"platform\":\"chzzk\",\"stop\":true,\"commands\":[\"/say {player} {amount} {platform} {streamer} {kind}\"]},"
                + "{\"on\":\"donation\",\"command\":\"say fallback\"},"
                + "{\"on\":[\"chat\"],\"contains\":\"heart\",\"cooldown\":60,\"repeat\":2,\"delay\":1,\"commands\":[\"give {random_player} apple {n}\"]}]}");
        // Config rules give diamonds from 1000 and op from 5000.
        start("{\"enabled\":true,\"chatHud\":true,\"donations\":{\"enabled\":true,\"rules\":["
                + "{\"min\":1000,\"command\":\"/give {player} diamond {amount}\"},{\"min\":5000,\"command\":\"op {player}\"}]}}");
        // Op gets the stream permission, and both players report a crux client brand.
        h.run("perm Op crux.stream");
        h.policy.brand("Op", "fabric+crux/1.2");
        h.policy.brand("Bob", "fabric+crux/1.2");
        var op = h.join("Op");
        var bob = h.join("Bob");
        // Deferred join work sends Op the relay tellraw; clearing the list afterwards keeps later
        // checks clean.
        h.runLater();
        assertTrue(console.stream().anyMatch(l -> l.startsWith("tellraw Op") && l.contains("stream_relay")));
        console.clear();
        // Without the permission, Bob's api call runs nothing.
        as(bob, "api st chzzk donation 1200 Fan x");
        assertTrue(console.isEmpty());
        // 1200 from chzzk matches the big rule and the 1000 config rule, but not 5000; the big
        // rule's stop keeps the fallback from running.
        as(op, "api st chzzk donation 1200 Big_Fan thanks {x}");
        assertTrue(console.contains("say Big\u00A0Fan 1200 chzzk Op donation"));
        assertTrue(console.contains("give Big\u00A0Fan diamond 1200"));   // the viewer's name stays one argument
        assertFalse(saw(console, "say fallback") || saw(console, "op Big"));
        // The broadcast shows the viewer's name with a plain space.
        assertTrue(h.broadcasts.stream().anyMatch(l -> l.contains("Big Fan") && l.contains("p.672e45c6")));
        // The chat HUD line goes to Bob but not to Op, the streamer.
        assertTrue(console.stream().anyMatch(l -> l.startsWith("tellraw Bob") && l.contains("stream_chat")));
        assertFalse(console.stream().anyMatch(l -> l.startsWith("tellraw Op") && l.contains("stream_chat")));
        console.clear();
        // 600 from twitch misses the chzzk-only rule and the 1000 threshold, so only the fallback
        // runs.
        as(op, "api st twitch donation 600 V hi");
        assertTrue(console.contains("say fallback"));
        assertFalse(saw(console, "say V"));
        console.clear();
        // Two matching chat messages leave two deferred tasks, which run as gives to online
        // players with an {n} of 1 or 2.
        as(op, "api st twitch chat 0 V hearts!");
        as(op, "api st twitch chat 0 V heart again");
        assertEquals(2, h.later.size());
        h.runLater();
        assertEquals(2, console.stream().filter(l -> l.matches("give (Op|Bob) apple [12]")).count());
    }
}
