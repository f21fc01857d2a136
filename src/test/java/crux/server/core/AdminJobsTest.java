/*
 * Drives the Crux admin commands through TestHost, with a subclass H that records what the core
 * hands the host. It records console commands, opened panels, nameplate teams, permission nodes,
 * saves, shutdown and motd. tps and lag return values that each test sets. Every test gets a fresh
 * temp folder and a started core, which is disabled afterwards. Commands run as the console
 * through h.run, or as a joined player through as. Console replies are compared after Store.strip,
 * while player replies are compared raw.
 */
package crux.server.core;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import crux.api.CruxListener;
import crux.api.CruxMenu;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminJobsTest {
    /**
     * Knobs and records: lag and tps come back as set, saves counts saveAll calls, and shutdown
     * and motd keep the last value given.
     */
    static final class H extends TestHost {
        final List<String> console = new ArrayList<>();
        final List<Panel> panels = new ArrayList<>();
        final Map<String, String> plates = new HashMap<>();
        final Map<String, List<String>> nodes = new HashMap<>();
        final Set<UUID> ops = new HashSet<>();
        List<String> lag = List.of();
        double tps = 20;
        int saves;
        String shutdown, motd;

        H(Path dir) { super(dir); }

        @Override public void console(String c) { console.add(c); }
        @Override public void openPanel(CPlayer p, Panel pn) { panels.add(pn); }
        /**
         * Keeps only the team name for each player; prefix and suffix are dropped.
         */
        @Override public void prefix(CPlayer p, String team, String prefix, String suffix) { plates.put(p.name(), team); }
        @Override public void onPerms(CPlayer p, List<String> n) { nodes.put(p.name(), n); }
        @Override public boolean isOp(UUID id) { return ops.contains(id); }
        @Override public Path root() { return dir; }
        @Override public List<String> lag(int top) { return lag; }
        @Override public double tps() { return tps; }
        @Override public void saveAll() { saves++; }
        @Override public void shutdown(String reason) { shutdown = reason; }
        @Override public void motd(String m) { motd = m; }
    }

    @TempDir Path dir;
    H h;
    Crux c;

    @BeforeEach
    void start() {
        // A new H and core per test, and the TempDir is per test too, so no state carries over
        // between tests.
        h = new H(dir);
        c = h.start();
    }

    @AfterEach
    void stop() {
        c.disable();
    }

    List<String> as(TestHost.Player p, String line) {
        return h.as(p, line);
    }

    /**
     * Runs the click handler of the item in that slot with false. A slot with no item throws
     * NoSuchElementException.
     */
    static void click(Panel pn, int slot) {
        pn.items.stream().filter(i -> i.slot() == slot).findFirst().orElseThrow().click().accept(false);
    }

    /**
     * The expected refusal line: the localized text, the node, then a closing parenthesis.
     */
    static String denied(String node) { return L.t("p.f51cdc2d") + node + ")"; }

    @Test
    void apiReportIsBannedThroughTheConsoleAndResolved() {
        var ann = h.join("Ann");
        h.join("Bob");
        // Sets the reporter's client brand to a Crux one before the report arrives through the api
        // command.
        h.policy.brand("Ann", "fabric+crux/1.2");
        as(ann, "api rp Bob cheat flying around");
        var r = c.reports.find(1);
        assertEquals("Bob", r.get("target").getAsString());
        assertEquals("open", r.get("status").getAsString());
        // Resolving with ban hands the console a single command that names the target and the
        // report number. It also saves the log to reports.json.
        h.run("report 1 ban");
        assertEquals(List.of("ban Bob Report #1"), h.console);
        assertEquals("banned", c.reports.find(1).get("status").getAsString());
        assertTrue(Files.exists(dir.resolve("reports.json")));
    }

    @Test
    void reportRulesUsagePermissionSanitizingAndIgnore() {
        // The target name holds a space, a semicolon and an at-sign. The kick below shows that all
        // three are dropped, so the name reaches the console as Bobopa.
        long id = c.reports.add("Ann", "Bo b;op @a", "x", "spam", "");
        String usage = "/crux report <id> <kick|ban|ignore>";
        // An unknown action, an id that is not a number, and an id with no report all answer with
        // the usage line.
        assertTrue(h.run("report " + id + " smite").get(0).endsWith(usage));
        assertTrue(h.run("report 1x kick").get(0).endsWith(usage));
        assertTrue(h.run("report 9 kick").get(0).endsWith(usage));
        // A player without crux.kick is refused, and nothing reaches the console.
        assertEquals(List.of(denied("crux.kick")), as(h.join("Eve"), "report " + id + " kick"));
        assertTrue(h.console.isEmpty());
        // The action is matched regardless of case.
        h.run("report " + id + " KICK");
        assertEquals(List.of("kick Bobopa Report #" + id), h.console);
        // ignore only changes the status; the console count stays at one.
        h.run("report " + id + " ignore");
        assertEquals(1, h.console.size());
        assertEquals("ignored", c.reports.find(id).get("status").getAsString());
        // A new ReportLog on the same folder continues numbering after the saved report, so ids
        // survive a restart.
        assertEquals(id + 1, new ReportLog(dir).add("a", "b", "c", "d", "e"));
    }

    @Test
    void groupAssignmentPushesNodesAndNameplate() {
        var p = h.join("Steve");
        // A player starts in the default nameplate team. Joining helper changes the team and
        // pushes that group's nodes, crux.kick among them.
        assertEquals("c9none", h.plates.get("Steve"));
        h.run("group Steve helper");
        assertEquals("c989helper", h.plates.get("Steve"));
        assertTrue(h.nodes.get("Steve").contains("crux.kick"));
        assertEquals("helper", c.perms.groupOf(p.id()));
        assertEquals(4, h.run("group list").size());
        // The assignment is written to groups.json under users.
        assertTrue(Store.read(dir.resolve("groups.json")).getAsJsonObject("users").toString().contains("helper"));
    }

    @Test
    void defaultGroupNamedInAnyCaseIsInherited() throws Exception {
        // After reload rereads config.json, the configured name Helper matches the helper group
        // despite its case.
        Files.writeString(dir.resolve("config.json"), "{\"perms\":{\"defaultGroup\":\"Helper\"}}");
        c.reload();
        var p = h.join("Steve");
        assertEquals("helper", c.perms.groupOf(p.id()));
        assertTrue(h.nodes.get("Steve").contains("crux.kick"));
    }

    @Test
    void permGrantsDeniesAndClearsNodes() {
        var p = h.join("Steve");
        assertEquals(List.of(denied("crux.lag")), as(p, "lag"));
        h.run("perm Steve crux.lag");
        assertNotEquals(List.of(denied("crux.lag")), as(p, "lag"));
        // false takes the node away again, so lag is refused once more.
        h.run("perm Steve crux.lag false");
        assertEquals(List.of(denied("crux.lag")), as(p, "lag"));
        h.run("group Steve helper");
        // A leading minus denies a node that the helper group grants.
        h.run("perm Steve -crux.kick");
        assertEquals(List.of(denied("crux.kick")), as(p, "report 1 kick"));
        // group owner is refused with a reply ending in the name, and the player stays in helper.
        assertEquals(List.of(Store.strip(L.t("p.5c7e1c1b")) + "owner"), h.run("group Steve owner"));
        assertEquals("helper", c.perms.groupOf(p.id()));
        assertEquals(List.of(Store.strip(L.t("p.4eaf7896"))), h.run("perm Steve"));
        // helper lacks crux.perms, so it cannot change anyone's group.
        assertEquals(List.of(denied("crux.perms")), as(p, "group Steve admin"));
    }

    @Test
    void maintenanceKicksRefusesLoginsAndLetsBypassIn() {
        var steve = h.join("Steve");
        var op = h.join("Olga");
        op.op = true;
        h.run("perm Vip crux.maintenance.bypass");
        // Turning maintenance on kicks the non-op player but not the op, sets a motd, and saves
        // enabled=true in config.json.
        h.run("maintenance on");
        assertNotNull(steve.kicked);
        assertNull(op.kicked);
        assertNotNull(h.motd);
        assertTrue(Store.read(dir.resolve("config.json")).getAsJsonObject("maintenance").get("enabled").getAsBoolean());
        // While it is on, h.join returns null for a refused login. A player granted the bypass
        // node before joining gets in, and so does an id in the host's op list.
        assertNull(h.join("Steve"));
        assertNotNull(h.join("Vip"));
        h.ops.add(h.offlineId("Root"));
        assertNotNull(h.join("Root"));
        // maintenance with no argument turns it off here, letting the kicked player back in.
        h.run("maintenance");
        assertNotNull(h.join("Steve"));
    }

    @Test
    void reloadRereadsConfigAndSaveRestartReachTheHost() throws Exception {
        JsonObject cfg = Store.read(dir.resolve("config.json"));
        // Editing config.json behind the core has no effect until reload: the join before reload
        // succeeds and the one after is refused.
        cfg.getAsJsonObject("maintenance").addProperty("enabled", true);
        Files.writeString(dir.resolve("config.json"), cfg.toString());
        assertNotNull(h.join("Steve"));
        assertEquals(List.of(Store.strip(Crux.P + L.t("p.89fd149a"))), h.run("reload"));
        assertNull(h.join("Alex"));
        h.run("save");
        assertEquals(1, h.saves);
        // restart with no number broadcasts a 10-second countdown and changes nothing yet. Only
        // the delayed task saves again and shuts down.
        h.run("restart");
        assertTrue(h.broadcasts.get(0).contains("\u00a7e10"));
        assertNull(h.shutdown);
        h.runLater();
        assertEquals(2, h.saves);
        assertNotNull(h.shutdown);
        // 99999 seconds is lowered to 3600.
        h.run("restart 99999");
        assertTrue(h.broadcasts.get(1).contains("\u00a7e3600"));
        // A delay that is not a number is refused, and no broadcast goes out.
        assertTrue(h.run("restart soon").get(0).startsWith(Store.strip(L.t("p.454340b9"))));
        assertEquals(2, h.broadcasts.size());
    }

    @Test
    void tpsForAnyoneLagNeedsPermission() {
        var p = h.join("Steve");
        // A tps above 20 shows as 20.00 and a negative one as a grey question mark; 16 shows in
        // colour e.
        h.tps = 23;
        assertTrue(as(p, "tps").get(0).contains("TPS \u00a7a20.00"));
        h.tps = -1;
        assertTrue(as(p, "tps").get(0).contains("TPS \u00a77?"));
        h.tps = 16;
        assertTrue(as(p, "tps").get(0).contains("TPS \u00a7e16.00"));
        // With no entries, lag prints a header and one fallback line. Given entries follow the
        // header.
        assertEquals(List.of(Store.strip(Crux.P + L.t("p.3ef3ba86")), Store.strip(L.t("p.5359b5ba"))), h.run("lag"));
        h.lag = List.of("zombie x40");
        assertEquals("zombie x40", h.run("lag").get(1));
    }

    @Test
    void crashSummarisesTheNewestReport() throws Exception {
        // With no crash-reports folder, the answer is a single line.
        assertEquals(List.of(Store.strip(L.t("p.c01e7674"))), h.run("crash"));
        Path cr = Files.createDirectories(dir.resolve("crash-reports"));
        Files.writeString(cr.resolve("old.txt"), "Description: old\n");
        // The older file's modified time is set far back, so new.txt is picked as the newest.
        cr.resolve("old.txt").toFile().setLastModified(1000);
        Files.writeString(cr.resolve("new.txt"), String.join("\n",
                "java.lang.NullPointerException early",
                "Description: Ticking entity",
                "java.lang.IllegalStateException: boom",
                "\tat java.util.Foo.bar(Foo.java:1)",
                "\tat com.acme.mod.Thing.tick(Thing.java:2)",
                "\tat com.acme.mod.Other.run(Other.java:3)",
                "\tat org.x.Y.z(Y.java:4)",
                "\tat TRANSFORMER/acme@1.0/com.acme.mod.Thing.tick(Thing.java:5)",
                "\tat MC-BOOTSTRAP/cfg@3.6/com.cfg.core.Loader.load(Loader.java:6)",
                "Suspected Mods: Acme (acme)",
                "\tOther (other)",
                ""));
        String all = String.join("\n", h.run("crash"));
        assertTrue(all.contains("new.txt") && all.contains("Ticking entity"));
        assertTrue(all.contains("java.lang.IllegalStateException: boom"));
        // The exception line before Description is not shown; the first one after it is.
        assertFalse(all.contains("early"));
        // Suspected mods carry on over tab-indented lines and are joined with commas.
        assertTrue(all.contains("Acme (acme), Other (other)"));
        // Frames group under their first three name parts. The mod package counts three frames and
        // org.x.Y one, while the java.util and com.cfg frames are left out.
        assertTrue(all.contains("com.acme.mod (3), org.x.Y (1)") && !all.contains("com.cfg"));   // a frame's loader prefix is read past
        var p = h.join("Steve");
        assertEquals(List.of(denied("crux.crash")), as(p, "crash"));
    }

    @Test
    void panelOpensAndItsButtonsActThroughCommands() {
        var admin = h.join("Ada");
        admin.op = true;
        var bob = h.join("Bob");
        // An op opens the main panel, and its two joined players show as two head items.
        as(admin, "panel");
        Panel main = h.panels.get(0);
        assertEquals(2, main.items.stream().filter(i -> i.item().equals("minecraft:player_head")).count());
        click(main, 1);
        Panel card = h.panels.get(1);
        assertTrue(card.title.endsWith("Bob"));
        // On the card, slot 23 moves the player from default to helper and slot 2 kicks them. Slot
        // 46 on the main panel saves.
        click(card, 23);
        assertEquals("helper", c.perms.groupOf(bob.id()));
        click(card, 2);
        assertNotNull(bob.kicked);
        click(main, 46);
        assertEquals(1, h.saves);
    }

    @Test
    void panelNeedsPlayerPermissionAndPermsForGroupCycling() {
        // The console cannot open a panel.
        assertEquals(List.of(Store.strip(L.t("p.4c6ac267"))), h.run("panel"));
        var hel = h.join("Hel");
        var bob = h.join("Bob");
        assertEquals(List.of(denied("crux.panel")), as(hel, "panel"));
        h.run("group Hel helper");
        as(hel, "panel Bob");
        // A helper can open the panel. Lacking crux.perms, the group click is refused with a
        // message, and the player's group stays default.
        click(h.panels.get(0), 23);
        assertEquals(List.of(L.t("p.d0c08e18")), hel.got);
        assertEquals("default", c.perms.groupOf(bob.id()));
    }

    @Test
    void apiWireAnswersAChatFallbackMenuOnce() {
        var bob = h.join("Bob");
        // With a vanilla brand, the menu goes out as a tellraw holding clickable /crux api m
        // commands.
        h.policy.brand("Bob", "vanilla");
        List<String> got = new ArrayList<>();
        c.api.listen(new CruxListener() {
            @Override public void onMenu(UUID player, String menuId, String buttonId) { got.add(menuId + " " + buttonId); }
        });
        assertTrue(c.api.menu(bob.id(), CruxMenu.of("m1", "T", "", new CruxMenu.Button("yes", "Yes"))));
        assertTrue(h.console.stream().anyMatch(l -> l.startsWith("tellraw Bob ") && l.contains("/crux api m m1 yes")));
        as(bob, "api m m1 yes");
        // The same answer sent twice reaches the listener once.
        as(bob, "api m m1 yes");
        assertEquals(List.of("m1 yes"), got);
        c.api.menu(bob.id(), CruxMenu.of("m1", "T", "", new CruxMenu.Button("yes", "Yes")));
        // After the menu is sent again, neither the unknown button nor a later yes reaches the
        // listener.
        as(bob, "api m m1 no");
        as(bob, "api m m1 yes");
        assertEquals(1, got.size());
    }

    @Test
    void modelGiveAndSpawnGoToTheConsole() {
        var p = h.join("Steve");
        p.op = true;
        h.run("model give Steve chair");
        // give becomes a give of paper carrying the item_model component.
        assertEquals("give Steve minecraft:paper[minecraft:item_model=\"crux:chair\"] 1", h.console.get(0));
        as(p, "model spawn chair");
        assertTrue(h.console.get(1).startsWith("execute at Steve run summon minecraft:item_display ~ ~1 ~"));
        assertTrue(h.console.get(1).contains("\"crux:chair\"") && h.console.get(1).endsWith("Tags:[\"crux_model\"]}"));
        String bad = Store.strip(Crux.P + L.t("p.8e52f1f4"));
        // A name with a semicolon, an upper-case model name and a spawn from the console are each
        // refused with one reply. No further command reaches the console.
        assertEquals(List.of(bad), h.run("model give Ste;ve chair"));
        assertEquals(List.of(bad), h.run("model give Steve Chair"));
        assertEquals(List.of(bad), h.run("model spawn chair"));
        assertEquals(2, h.console.size());
        // Without op, the player lacks crux.model.
        p.op = false;
        assertEquals(List.of(denied("crux.model")), as(p, "model spawn chair"));
    }

    @Test
    void testserverHandsOffThroughTheLog() {
        // upload is logged as a line tagged @crux-launcher. delete is not accepted, logs nothing,
        // and its reply lists create and upload.
        h.run("testserver upload");
        assertTrue(h.logs.contains("@crux-launcher testserver upload"));
        int n = h.logs.size();
        assertTrue(h.run("testserver delete").get(0).endsWith("/crux testserver create \u00b7 upload"));
        assertEquals(n, h.logs.size());
    }

    @Test
    void unknownSubShowsHelpFilteredByPermission() {
        // An unknown sub-command prints the help: the console sees the panel line, but a plain
        // player does not.
        List<String> console = h.run("nonsense");
        assertEquals(Store.strip(L.t("p.a9f5f978")), console.get(0));
        String panelLine = Store.strip(L.t("p.3b02efcb"));
        assertTrue(console.stream().anyMatch(l -> l.contains(panelLine)));
        var p = h.join("Steve");
        List<String> mine = as(p, "nonsense");
        assertEquals(L.t("p.a9f5f978"), mine.get(0));
        assertTrue(mine.stream().noneMatch(l -> l.contains(panelLine)));
    }
}
