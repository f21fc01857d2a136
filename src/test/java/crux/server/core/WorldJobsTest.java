/*
 * Checks regions, the block log, the build tools, world operations and chunk pregeneration against
 * WorldHost. WorldHost is a TestHost that keeps blocks in a map keyed by world and coordinates and
 * advances repeating tasks only when a test calls tick(). Each test gets a fresh host and Crux
 * over its own temp directory and disables Crux afterward. Commands go through run(), which
 * returns only the lines that command sent, and block edits that Crux paces appear only after a
 * tick. Players join at 0, 64, 0 in world until they are teleported.
 */
package crux.server.core;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldJobsTest {
    /**
     * The item the wand command hands out, as its reply naming golden_axe shows. Clicking with it
     * through interact sets the selection corners.
     */
    static final String WAND = "minecraft:golden_axe";

    /** Blocks in a map, repeating tasks run on tick(); ghost and worlds off as on the real hosts. */
    static class WorldHost extends TestHost {
        final Map<String, String> blocks = new HashMap<>();
        final List<Runnable> ticks = new CopyOnWriteArrayList<>();
        final List<String> generated = new ArrayList<>(), ops = new ArrayList<>();
        /**
         * Features named here read as unsupported, and tests add or remove names to switch a
         * feature.
         */
        final Set<String> off = new HashSet<>(Set.of("ghost", "worlds"));
        boolean genFails;
        double tps = 20;

        WorldHost(Path dir) { super(dir); }

        /**
         * Drops the repeating tasks registered during start, so tick() runs only the jobs that a
         * test's commands begin.
         */
        @Override Crux start() { Crux c = super.start(); ticks.clear(); return c; }
        void tick() { ticks.forEach(Runnable::run); }
        String at(int x, int y, int z) { return block("world", x, y, z); }
        @Override public boolean supports(String f) { return !off.contains(f); }
        @Override public String block(String w, int x, int y, int z) { return blocks.getOrDefault(w + " " + x + " " + y + " " + z, "minecraft:air"); }
        @Override public boolean setBlock(String w, int x, int y, int z, String s) { blocks.put(w + " " + x + " " + y + " " + z, s); return true; }
        /**
         * The returned canceller removes the task, so an empty ticks list means a job has finished
         * or been stopped.
         */
        @Override public Runnable repeat(int t, Runnable task) { ticks.add(task); return () -> ticks.remove(task); }
        @Override public double tps() { return tps; }
        /**
         * ArrayList.add always returns true, so generation succeeds, and is recorded, exactly when
         * genFails is false.
         */
        @Override public boolean generate(String w, int cx, int cz) { return !genFails && generated.add(w + " " + cx + " " + cz); }
        /**
         * Records each call as op, name and arg joined by spaces, and answers only list.
         */
        @Override public String worldOp(CPlayer who, String op, String name, String arg) { ops.add(op + " " + name + " " + arg); return op.equals("list") ? "world" : null; }
    }

    @TempDir Path dir;
    WorldHost h;
    Crux c;

    @BeforeEach
    void start() {
        h = new WorldHost(dir);
        c = h.start();
    }

    @AfterEach
    void stop() {
        c.disable();
    }

    TestHost.Player admin(String name) {
        var p = h.join(name);
        p.op = true;
        return p;
    }

    List<String> run(TestHost.Player p, String line) {
        // Remembers where the player's messages ended, so only this command's replies come back,
        // as a snapshot.
        int n = p.got.size();
        c.command(Sender.of(p), line.split(" "));
        return List.copyOf(p.got.subList(n, p.got.size()));
    }

    static String last(List<String> l) { return l.get(l.size() - 1); }

    long count(String state) { return h.blocks.values().stream().filter(state::equals).count(); }

    // ---- regions ----

    @Test
    void wandCornersMakeARegionThatProtectsUntilRemoved() throws Exception {
        var ann = admin("Ann");
        var bob = h.join("Bob");
        assertTrue(last(run(ann, "wand")).contains("golden_axe"));
        // Two wand clicks, one with each flag value, set the corners 0,60,0 and 10,70,10, and both
        // clicks are consumed.
        assertFalse(c.interact(ann, "world", 0, 60, 0, WAND, true));
        assertFalse(c.interact(ann, "world", 10, 70, 10, WAND, false));
        assertTrue(last(run(ann, "region create home")).contains(L.t("p.285306de") + "home"));
        assertTrue(Files.readString(dir.resolve("regions.json")).contains("\"home\""));
        // Bob at 5,65,5 is inside the box and gets the deny message. At x 11 he is past the x 10
        // corner.
        assertFalse(c.canBreak(bob, "world", 5, 65, 5));
        assertEquals(c.regions.denyMessage(), last(bob.got));
        assertTrue(c.canBreak(bob, "world", 11, 65, 5));
        // Ann is op and may still break inside.
        assertTrue(c.canBreak(ann, "world", 5, 65, 5));
        run(ann, "region remove home");
        assertTrue(c.canBreak(bob, "world", 5, 65, 5));
        assertFalse(Files.readString(dir.resolve("regions.json")).contains("home"));
        // Once granted crux.build, Bob gets the wand in a single message.
        h.run("perm Bob crux.build");
        var w = run(bob, "wand");
        assertEquals(1, w.size());
        assertTrue(w.get(0).contains("golden_axe"));
    }

    @Test
    void flagsMembersAndBypassDecideEachActionAndSurviveReload() {
        var ann = admin("Ann");
        var bob = h.join("Bob");
        // Ann stands at 0,64,0, so spawn reaches 5 blocks around her. An explosion at x 1 is
        // blocked and one at x 6 is allowed.
        run(ann, "region spawn 5");
        assertFalse(c.canPlace(bob, "world", 1, 64, 1));
        assertTrue(c.canPlace(ann, "world", 1, 64, 1));
        assertFalse(c.interact(bob, "world", 1, 64, 1, "minecraft:stick", false));
        // For the same stick use, only the last flag decides whether Bob is allowed.
        assertTrue(c.interact(bob, "world", 1, 64, 1, "minecraft:stick", true));
        assertFalse(c.explode("world", 1, 64, 1));
        assertTrue(c.explode("world", 6, 64, 1));
        assertFalse(c.pvp(ann, bob));
        bob.teleport("world", 9, 64, 0);
        // At x 9 Bob is outside spawn, so pvp works there.
        assertTrue(c.pvp(ann, bob));
        bob.teleport("world", 0, 64, 0);

        run(ann, "region flag spawn explosion true");
        run(ann, "region member spawn add Bob");
        // Reload rereads the regions, so the explosion flag and Bob's membership must have been
        // saved. pvp stays off.
        h.run("reload");
        assertTrue(c.explode("world", 1, 64, 1));
        assertTrue(c.canBreak(bob, "world", 1, 64, 1));
        assertFalse(c.pvp(ann, bob));
        assertEquals(2, h.run("region list").size());
        // With no name given, info reports the region Ann stands in.
        assertTrue(last(run(ann, "region info")).startsWith(Crux.P + "spawn"));
        run(ann, "region member spawn remove Bob");
        assertFalse(c.canBreak(bob, "world", 1, 64, 1));
    }

    @Test
    void regionCommandsRefuseBadRequests() {
        var ann = admin("Ann");
        var bob = h.join("Bob");
        // Bob lacks crux.region, and the reply names that permission.
        assertTrue(last(run(bob, "region list")).contains(L.t("p.f51cdc2d") + "crux.region"));
        // The console, Ann without a selection, an unknown region and Ann standing where no region
        // exists each get a one-line refusal.
        assertEquals(List.of(L.t("p.9a8fde71")), h.run("region create x"));
        assertEquals(List.of(L.t("p.48c4aefc")), run(ann, "region create x"));
        assertEquals(List.of(L.t("p.08ed4ca2")), run(ann, "region flag nope build true"));
        assertEquals(List.of(L.t("p.8b700799")), run(ann, "region info"));
        // With protect unsupported, even region list is refused.
        h.off.add("protect");
        assertEquals(List.of(L.t("p.9c044295")), h.run("region list"));
    }

    // ---- block log ----

    @Test
    void changesAreLoggedLookedUpAndRolledBack() throws Exception {
        var ann = admin("Ann");
        var bob = h.join("Bob");
        c.broke(bob, "world", 1, 64, 1, "minecraft:stone");
        h.setBlock("world", 2, 64, 1, "minecraft:dirt");
        // A null old state is logged, and rollback later restores it as air.
        c.placed(bob, "world", 2, 64, 1, null, "minecraft:dirt");
        // Flushing writes the two changes as two lines in the single day file under
        // blocklog/world.
        c.blocklog.flush();
        try (var f = Files.list(dir.resolve("blocklog/world"))) {
            assertEquals(2, Files.readAllLines(f.findFirst().orElseThrow()).size());
        }
        // Two changes give three lines. Lookups print one line more than the matching changes, as
        // the counts in the next test also show.
        assertEquals(3, run(ann, "log 5").size());
        // Rollback is paced, so nothing changes until the next tick.
        run(ann, "rollback Bob 1h");
        assertEquals("minecraft:dirt", h.at(2, 64, 1));
        h.tick();
        assertEquals("minecraft:stone", h.at(1, 64, 1));
        // The dirt placed over nothing becomes air, and the broken stone comes back.
        assertEquals("minecraft:air", h.at(2, 64, 1));
    }

    @Test
    void inspectorShowsHistoryOnClickUntilToggledOff() {
        var ann = admin("Ann");
        c.placed(ann, "world", 3, 64, 3, "minecraft:air", "minecraft:dirt");
        // Inspect mode must be on before clicks are answered from the log.
        run(ann, "inspect");
        int n = ann.got.size();
        // In inspect mode a click is consumed and answered with two lines, the first naming the
        // coordinates.
        assertFalse(c.interact(ann, "world", 3, 64, 3, "minecraft:stick", false));
        assertEquals(2, ann.got.size() - n);
        assertTrue(ann.got.get(n).startsWith(L.t("p.4201cac9") + "3, 64, 3"));
        // i switches inspect off, so the same click goes through.
        run(ann, "i");
        assertTrue(c.interact(ann, "world", 3, 64, 3, "minecraft:stick", false));
    }

    @Test
    void lookupFiltersByPlayerRadiusAndTimeAndOldDaysArePruned() throws Exception {
        var ann = admin("Ann");
        var bob = h.join("Bob");
        // Stone placed over stone is no real change, so it is not logged, and the counts below
        // depend on that.
        c.placed(bob, "world", 0, 64, 0, "minecraft:stone", "minecraft:stone");
        c.placed(bob, "world", 30, 64, 0, null, "minecraft:dirt");
        c.broke(ann, "world", 1, 64, 0, "minecraft:stone");
        Files.createDirectories(dir.resolve("blocklog/world"));
        // A hand-written entry two hours old in a day file for 2000-01-01. Its fields are time in
        // seconds, player id, name Eve, kind, x, y, z, then the two states.
        Files.writeString(dir.resolve("blocklog/world/2000-01-01.log"), (System.currentTimeMillis() / 1000 - 7200)
                + "\t" + bob.id + "\tEve\tb\t2\t64\t0\tminecraft:stone\tminecraft:air\n");
        // Within 5 blocks and one hour only Ann's break at x 1 matches, giving 1 + 1 = 2 lines. 3h
        // adds the entry at x 2 for 3 lines, the Eve filter keeps only that entry for 2, and
        // radius 64 reaches Bob's dirt at x 30 for 3.
        assertEquals(2, run(ann, "log 5 1h").size());
        assertEquals(3, run(ann, "log 5 3h").size());
        assertEquals(2, run(ann, "log 5 3h Eve").size());
        assertEquals(3, run(ann, "log 64 1h").size());
        // prune deletes the old day file by its date, so the two-hour entry drops out of lookups.
        c.blocklog.prune();
        assertFalse(Files.exists(dir.resolve("blocklog/world/2000-01-01.log")));
        assertEquals(2, run(ann, "log 5 3h").size());

        // Bob's only logged change is at x 30, and this rollback is refused. The next rollback
        // differs only in its radius of 40.
        assertEquals(List.of(L.t("p.e5f2acb9")), run(ann, "rollback Bob 1h"));
        h.setBlock("world", 30, 64, 0, "minecraft:dirt");
        run(ann, "rollback Bob 1h 40");
        h.tick();
        assertEquals("minecraft:air", h.at(30, 64, 0));
        // The same rollback from the console is refused.
        assertEquals(List.of(L.t("p.33aeebc2")), h.run("rollback Bob 1h"));
    }

    // ---- build tools ----

    @Test
    void setWallsReplaceAndUndoEditTheSelection() {
        var ann = admin("Ann");
        // pos1 at 0,64,0 and pos2 at 2,65,2 select 3 × 2 × 3 = 18 blocks. set reports 18 at once
        // but places nothing before the tick.
        run(ann, "pos1");
        ann.teleport("world", 2, 65, 2);
        run(ann, "pos2");
        assertEquals(List.of(Crux.P + 18 + L.t("p.4a5521aa")), run(ann, "set stone"));
        assertEquals(0, count("minecraft:stone"));
        h.tick();
        assertEquals(18, count("minecraft:stone"));
        run(ann, "walls glass");
        h.tick();
        // Walls leave out the middle column at x 1, z 1 on both layers: 18 - 2 = 16.
        assertEquals(16, count("minecraft:glass"));
        run(ann, "replace stone dirt");
        h.tick();
        // The middle column is still stone, so replace turns it to dirt.
        assertEquals("minecraft:dirt", h.at(1, 65, 1));
        // One undo per edit brings back air in all 18 blocks, and a fourth undo has nothing left
        // to undo.
        for (int i = 0; i < 3; i++) run(ann, "undo");
        h.tick();
        assertEquals(18, count("minecraft:air"));
        assertEquals(List.of(L.t("p.8d45cf84")), run(ann, "undo"));
    }

    @Test
    void copyPastesAtThePreviewSpotOnConfirmOnly() {
        var ann = admin("Ann");
        h.setBlock("world", 0, 64, 0, "minecraft:stone");
        h.setBlock("world", 1, 64, 0, "minecraft:dirt");
        run(ann, "pos1");
        ann.teleport("world", 1, 64, 0);
        run(ann, "pos2");
        // The copy keeps offsets from Ann's spot at 1,64,0, so stone is at x -1 and dirt at x 0,
        // which lands them at 9 and 10 when pasted from 10,64,10.
        run(ann, "copy");
        ann.teleport("world", 10, 64, 10);
        // With ghost unsupported there is no preview, and a plain paste places nothing.
        assertEquals(List.of(Crux.P + L.t("p.paste_nopreview")), run(ann, "paste"));
        h.tick();
        assertEquals("minecraft:air", h.at(9, 64, 10));
        ann.teleport("world", 20, 64, 20);
        // Confirm pastes where paste was asked for, 10,64,10, not at 20,64,20 where Ann now
        // stands.
        run(ann, "paste confirm");
        h.tick();
        assertEquals("minecraft:stone", h.at(9, 64, 10));
        assertEquals("minecraft:dirt", h.at(10, 64, 10));

        h.off.remove("ghost");
        // With ghost supported paste shows a preview. After cancel, confirm has nothing to
        // confirm, and Bob has no clipboard at all.
        assertEquals(List.of(Crux.P + L.t("p.bcaf41c1")), run(ann, "paste"));
        run(ann, "paste cancel");
        assertEquals(List.of(L.t("p.200d4f26")), run(ann, "paste confirm"));
        assertEquals(List.of(L.t("p.f3ca316a")), run(admin("Bob"), "paste"));
    }

    @Test
    void bigEditsArePacedAndOnlyRealChangesCount() {
        var ann = admin("Ann");
        run(ann, "pos1");
        // pos2 at 12,76,12 selects 13 × 13 × 13 = 2197 blocks.
        ann.teleport("world", 12, 76, 12);
        run(ann, "pos2");
        run(ann, "set stone");
        h.tick();
        // One tick places at most 2000, so the done message waits for the second tick, which
        // places the last 197.
        assertEquals(2000, count("minecraft:stone"));
        assertFalse(ann.got.contains(Crux.P + L.t("p.d6afce87")));
        h.tick();
        assertEquals(2197, count("minecraft:stone"));
        assertTrue(ann.got.contains(Crux.P + L.t("p.d6afce87")));
        // Setting stone over stone changes nothing and counts 0.
        assertEquals(List.of(Crux.P + 0 + L.t("p.4a5521aa")), run(ann, "set stone"));
        h.setBlock("world", 3, 70, 3, "minecraft:oak_log[axis=x]");
        // oak_log matches a state that carries properties such as [axis=x], and only that one
        // block changes.
        assertEquals(List.of(Crux.P + 1 + L.t("p.4a5521aa")), run(ann, "replace oak_log glass"));
    }

    @Test
    void buildRefusesBadSelectionsAndArguments() {
        var ann = admin("Ann");
        run(ann, "pos1");
        ann.teleport("nether", 2, 64, 2);
        run(ann, "pos2");
        // Corners set in world and nether are refused.
        assertEquals(List.of(L.t("p.35f51205")), run(ann, "set stone"));
        run(ann, "pos1");
        ann.teleport("nether", 400, 64, 400);
        run(ann, "pos2");
        // From 2,64,2 to 400,64,400 is 399 × 1 × 399 = 159201 blocks, and the refusal reports that
        // number.
        assertTrue(run(ann, "set stone").get(0).startsWith(L.t("p.eb83b9d7") + 159201));
        ann.teleport("nether", 2, 64, 2);
        run(ann, "pos2");
        // set with no block gets the usage reply.
        assertTrue(run(ann, "set").get(0).startsWith(L.t("p.9041d537")));
        assertTrue(last(run(h.join("Bob"), "set stone")).contains(L.t("p.f51cdc2d") + "crux.build"));
        // With build unsupported, set is refused for everyone.
        h.off.add("build");
        assertEquals(List.of(L.t("p.a8ee6a02")), run(ann, "set stone"));
    }

    // ---- worlds & pregen ----

    @Test
    void worldOpsReachTheHostOnlyWhenSupported() {
        assertEquals(List.of(L.t("p.a51a95a6")), h.run("world list"));
        h.off.remove("worlds");
        // worlds works as a short form of world list, and the host's answer comes back after
        // Store.strip of the prefix.
        assertEquals(List.of(Store.strip(Crux.P) + "world"), h.run("worlds"));
        assertEquals(List.of(L.t("p.b58b466b")), h.run("world create mine flat"));
        // The list call passed an empty name and arg. The refused world list before it never
        // reached the host.
        assertEquals(List.of("list  ", "create mine flat"), h.ops);
    }

    @Test
    void worldOpsStopWhenAPluginCoversWorlds() {
        c.disable();
        // This host reports the plugin as present, so even with worlds supported no operation
        // reaches the host.
        h = new WorldHost(dir) { @Override public boolean hasPlugin(String name) { return name.equals("Multiverse-Core"); } };
        h.off.remove("worlds");
        c = h.start();
        assertEquals(List.of(L.t("p.a51a95a6")), h.run("world list"));
        assertTrue(h.ops.isEmpty());
    }

    @Test
    void pregenSpiralsAroundThePlayerAndFinishes() {
        var ann = admin("Ann");
        // Ann is in chunk -1, 2, since x -1 floors to chunk -1 and z 40 / 16 = 2. A radius of 16
        // blocks spans one chunk each way, so 3 × 3 = 9 chunks.
        ann.teleport("world", -1, 64, 40);
        run(ann, "pregen 16");
        h.tick();
        // At full tps all 9 chunks are done in one tick, starting at Ann's chunk and then moving
        // to 0,1.
        assertEquals(9, h.generated.size());
        assertEquals(List.of("world -1 2", "world 0 1"), h.generated.subList(0, 2));
        assertTrue(last(h.broadcasts).contains(L.t("p.969bf9f4") + 9));
        // The finished job cancelled its repeating task, so pregen status is refused with nothing
        // running.
        assertTrue(h.ticks.isEmpty());
        assertEquals(List.of(L.t("p.fd6ab15b")), h.run("pregen"));
    }

    @Test
    void pregenRetriesFailuresSlowsOnLowTpsAndStops() {
        h.genFails = true;
        // From the console the centre is chunk 0,0. A radius of 5 still covers 9 chunks, as the
        // 0/9 status shows.
        h.run("pregen 5 nether");
        h.tick();
        assertTrue(h.run("pregen").get(0).contains(L.t("p.f28d7c93") + "0/9"));
        h.genFails = false;
        h.tps = 10;
        // At tps 10 one tick generates only the retried centre chunk.
        h.tick();
        assertEquals(List.of("nether 0 0"), h.generated);
        h.run("pregen stop");
        assertTrue(h.ticks.isEmpty());
        assertEquals(List.of(L.t("p.fd6ab15b")), h.run("pregen"));
        // With pregen unsupported, new jobs are refused.
        h.off.add("pregen");
        assertEquals(List.of(L.t("p.d9928bd0")), h.run("pregen 16"));
    }
}
