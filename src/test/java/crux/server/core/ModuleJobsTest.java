/*
 * Exercises player commands of the Crux modules (abilities, AFK, back, backpack, daily reward,
 * mail, menu, nick) and tab completion, against a host that keeps its own online players. H
 * records console commands, given items, the last opened panel, the last storage view and that
 * view's close callback. P records the messages each player receives and the state each ability
 * sets. start writes an optional config.json before booting, stop drains the single I/O thread and
 * then disables Crux, and restart combines the two on the same directory to test what was saved.
 * Messages are checked by the message keys they contain.
 */
package crux.server.core;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModuleJobsTest {
    @TempDir Path dir;
    H h;
    Crux c;

    /** Players whose abilities work; storage, panels, console and items are recorded. */
    static final class H extends TestHost {
        /**
         * Kept in join order, so players() and name lookups return players in the order they
         * entered. The completion test depends on that order.
         */
        final Map<UUID, P> ps = new LinkedHashMap<>();
        /**
         * console receives each host console command. given records each item string handed to a
         * player.
         */
        final List<String> console = new ArrayList<>(), given = new ArrayList<>();
        /**
         * Setting items to false turns off only the "items" feature. storageOk is the value
         * openStorage returns.
         */
        boolean items = true, storageOk = true;
        /**
         * rows, data and close hold the arguments of the last openStorage call. A test resets rows
         * to 0 to see whether storage opens again.
         */
        int rows;
        String data, hand;
        Consumer<String> close;
        Panel panel;

        H(Path dir) { super(dir); }

        /**
         * The login must be accepted, shown by a null result. The player goes into the map before
         * crux.join, so lookups made during the join find them.
         */
        P enter(String name) {
            P p = new P(name);
            assertNull(crux.login(p.id, name));
            ps.put(p.id, p);
            crux.join(p);
            return p;
        }
        /**
         * Quits before removing the player, so Crux still finds them during the quit.
         */
        void leave(P p) { crux.quit(p); ps.remove(p.id); }
        /**
         * Clicks the panel item at that slot and passes false to its handler. A slot with no item
         * throws NoSuchElementException.
         */
        void click(int slot) { panel.items.stream().filter(i -> i.slot() == slot).findFirst().orElseThrow().click().accept(false); }

        @Override public List<CPlayer> players() { return new ArrayList<>(ps.values()); }
        @Override public CPlayer player(UUID id) { return ps.get(id); }
        /**
         * Matches names ignoring case; the first match in join order wins.
         */
        @Override public CPlayer player(String n) { return ps.values().stream().filter(p -> p.name.equalsIgnoreCase(n)).findFirst().orElse(null); }
        @Override public boolean supports(String f) { return items || !f.equals("items"); }
        @Override public void console(String cmd) { console.add(cmd); }
        @Override public void openPanel(CPlayer p, Panel pn) { panel = pn; }
        @Override public boolean openStorage(CPlayer v, String title, int rows, String data, Consumer<String> onClose) {
            this.rows = rows; this.data = data; close = onClose;
            return storageOk;
        }
        /**
         * Hands over the held item once, so a second take gets null.
         */
        @Override public String takeHand(CPlayer p) { String x = hand; hand = null; return x; }
        /**
         * Adding to an ArrayList always returns true, so giving always succeeds and the item is
         * recorded.
         */
        @Override public boolean giveItems(CPlayer p, String d) { return given.add(d); }
        /**
         * Returns the data unchanged, so each description equals its item string.
         */
        @Override public String describeItems(String d) { return d; }

        final class P implements CPlayer {
            final UUID id;
            final String name;
            final List<String> got = new ArrayList<>(), ran = new ArrayList<>();
            String kicked, world = "world", nick;
            /**
             * When able is false, every ability call below refuses and leaves its state unchanged.
             */
            boolean op, able = true, fly, god;
            int healed, fed;
            /**
             * A player stands at 0, 64, 0 on entering.
             */
            double x, y = 64, z;

            /**
             * The id comes from the name, so a player who enters again, or enters after a restart,
             * finds the records saved before.
             */
            P(String name) { this.name = name; id = offlineId(name); }
            /**
             * Uses a substring match, since each message carries its key inside longer text.
             */
            boolean got(String key) { return got.stream().anyMatch(m -> m.contains(key)); }
            void cmd(String line) { crux.command(Sender.of(this), line.split(" ")); }

            @Override public UUID id() { return id; }
            @Override public String name() { return name; }
            @Override public void send(String m) { got.add(m); }
            @Override public boolean op() { return op; }
            /**
             * A kick also removes the player from the online list.
             */
            @Override public void kick(String r) { kicked = r; ps.remove(id); }
            @Override public String world() { return world; }
            /**
             * floor handles negative values correctly: x -0.5 gives -1, where a plain cast would
             * give 0.
             */
            @Override public int x() { return (int) Math.floor(x); }
            @Override public int y() { return (int) Math.floor(y); }
            @Override public int z() { return (int) Math.floor(z); }
            @Override public void teleport(String w, double x, double y, double z) { world = w; this.x = x; this.y = y; this.z = z; }
            @Override public void gamemode(String mode) {}
            @Override public int ping() { return 0; }
            @Override public boolean fly(boolean on) { if (able) fly = on; return able; }
            @Override public boolean god(boolean on) { if (able) god = on; return able; }
            @Override public boolean heal() { if (able) healed++; return able; }
            @Override public boolean feed() { if (able) fed++; return able; }
            @Override public boolean nick(String d) { if (able) nick = d; return able; }
            /**
             * Only the literal "fail" reports failure.
             */
            @Override public boolean run(String cmd) { ran.add(cmd); return !cmd.equals("fail"); }
        }
    }

    void start(String config) throws Exception {
        // Passing null keeps whatever config.json is on disk, which restart relies on.
        if (config != null) Files.writeString(dir.resolve("config.json"), config);
        h = new H(dir);
        c = h.start();
    }

    /**
     * stop drains writes before disabling, so the restarted Crux reads what the old one saved.
     */
    void restart() throws Exception { stop(); start(null); }

    /** Waits for the writes queued on the single Crux-IO thread. */
    void drain() throws InterruptedException {
        // ioIdle returns false if the queue does not go idle in time, which fails the test.
        assertTrue(h.ioIdle(2));
    }

    @AfterEach
    void stop() throws Exception {
        drain();
        c.disable();
    }

    H.P op(String name) {
        H.P p = h.enter(name);
        p.op = true;
        return p;
    }

    String read(Path f) throws Exception {
        // Draining first makes the file include writes queued by the last command.
        drain();
        return Files.readString(f);
    }

    @Test
    void flyTogglesForSelfAndConsoleHealsAndFeedsOthers() throws Exception {
        start(null);
        H.P ann = op("Ann"), bob = h.enter("Bob");
        ann.cmd("fly");
        assertTrue(ann.fly);
        ann.cmd("fly");
        assertFalse(ann.fly);
        // Console heal replies with one line and heals the target.
        assertEquals(1, h.run("heal Bob").size());
        h.run("feed Bob");
        assertEquals(1, bob.healed);
        assertEquals(1, bob.fed);
    }

    @Test
    void adminNeedsPermsTargetAndHostAndForgetsOnQuit() throws Exception {
        start(null);
        H.P ann = h.enter("Ann"), bob = h.enter("Bob");
        bob.cmd("god");
        assertTrue(bob.got("p.f51cdc2d"));
        h.run("perm Bob crux.god");
        bob.cmd("god Ann");
        // crux.god alone does not let a player toggle someone else.
        assertFalse(ann.god);
        // From the console, a target must be named.
        assertTrue(h.run("god").get(0).contains("p.639b3c5f"));
        assertTrue(h.run("god Zed").get(0).contains("p.1616c4bd"));
        ann.able = false;
        // A host refusal is reported and changes nothing.
        assertTrue(h.run("god Ann").get(0).contains("p.cefe40d8"));
        ann.able = true;
        h.run("god Ann");
        assertTrue(ann.god);
        h.leave(ann);
        H.P again = h.enter("Ann");
        // After rejoining, god state starts over, so one toggle turns it on for the new player
        // object.
        h.run("god Ann");
        assertTrue(again.god);
    }

    @Test
    void afkCommandMarksAndChatClears() throws Exception {
        start(null);
        H.P ann = h.enter("Ann");
        ann.cmd("afk");
        assertTrue(c.isAfk(ann.id));
        assertEquals(1, h.broadcasts.size());
        // Chatting clears AFK. Each change is broadcast, so the broadcast count goes from 1 to 2.
        assertTrue(c.chat(ann, "back"));
        assertFalse(c.isAfk(ann.id));
        assertEquals(2, h.broadcasts.size());
        // The console cannot use afk and gets a message instead.
        assertTrue(h.run("afk").get(0).contains("p.62326261"));
    }

    @SuppressWarnings("unchecked")
    @Test
    void idlePlayersGoAfkMovingClearsAndLongIdleKicksUnlessBypassed() throws Exception {
        start("{\"afk\":{\"minutes\":5,\"kickMinutes\":10}}");
        H.P ann = h.enter("Ann"), bob = h.enter("Bob");
        h.run("perm Bob crux.afk.bypass");
        Afk afk = c.module(Afk.class);
        // since maps each player to a time in milliseconds. It is read by reflection so the test
        // can age it.
        Field f = Afk.class.getDeclaredField("since");
        f.setAccessible(true);
        Map<UUID, Long> since = (Map<UUID, Long>) f.get(afk);
        // The first tick records the current times.
        afk.tick(c);
        // Moving every time back 6 minutes passes the 5-minute AFK limit for both players.
        since.replaceAll((id, t) -> t - 6 * 60_000L);
        afk.tick(c);
        assertTrue(c.isAfk(ann.id));
        // Six minutes is below kickMinutes 10, so no one is kicked yet.
        assertNull(ann.kicked);
        // Moving to another block clears AFK on the next tick.
        ann.x = 5;
        afk.tick(c);
        assertFalse(c.isAfk(ann.id));
        // Eleven minutes passes kickMinutes 10. The bypass permission spares only the kick, so the
        // other player stays AFK and online.
        since.replaceAll((id, t) -> t - 11 * 60_000L);
        afk.tick(c);
        assertNotNull(ann.kicked);
        assertNull(bob.kicked);
        assertTrue(c.isAfk(bob.id));
    }

    @Test
    void backReturnsToTheSpotBeforeATeleport() throws Exception {
        start(null);
        H.P ann = op("Ann");
        ann.x = 100;
        ann.cmd("setspawn");
        ann.x = 5;
        ann.z = 7;
        ann.cmd("spawn");
        // Teleports land on the block centre, so a spawn set at x 100 gives 100.5.
        assertEquals(100.5, ann.x);
        ann.cmd("back");
        // back returns to the spot before the spawn teleport, at the block centre 5.5, 7.5.
        assertEquals(5.5, ann.x);
        assertEquals(7.5, ann.z);
        ann.cmd("back");
        // The back teleport itself records a spot, so a second back goes to spawn.
        assertEquals(100.5, ann.x);
    }

    @Test
    void backNeedsASpotRecordsDeathAndHonoursCooldown() throws Exception {
        start("{\"back\":{\"cooldownSeconds\":30}}");
        H.P bob = h.enter("Bob");
        bob.cmd("back");
        // With no recorded spot, back is refused.
        assertTrue(bob.got("p.ab2964ec"));
        bob.x = 20;
        // A death records the current position as the back spot.
        c.death(bob);
        bob.x = 0;
        bob.cmd("back");
        assertEquals(20.5, bob.x);
        bob.cmd("back");
        // cooldownSeconds 30 keeps the second back from moving the player.
        assertEquals(20.5, bob.x);
        assertTrue(bob.got("p.09e81ee0"));
        h.run("perm Bob crux.back.bypass");
        bob.cmd("back");
        // With crux.back.bypass, back works again and returns to the spot left at x 0.
        assertEquals(0.5, bob.x);
        assertTrue(h.run("back").get(0).contains("p.62326261"));
    }

    @Test
    void backpackOpensStorageAndKeepsItsContentsInAFile() throws Exception {
        start(null);
        H.P ann = h.enter("Ann");
        h.run("perm Ann crux.backpack");
        ann.cmd("bk");
        // The default backpack has 3 rows and opens empty.
        assertEquals(3, h.rows);
        assertEquals("", h.data);
        // Closing the view saves its contents into the player's own file under backpacks.
        h.close.accept("stuff");
        assertTrue(read(dir.resolve("backpacks/" + ann.id + ".json")).contains("\"stuff\""));
        restart();
        h.enter("Ann").cmd("backpack");
        // After a restart, the saved contents are handed to storage again.
        assertEquals("stuff", h.data);
    }

    @Test
    void backpackPermsRowsOthersOneViewerAndRefusals() throws Exception {
        start(null);
        H.P ann = op("Ann"), bob = h.enter("Bob");
        bob.cmd("bk");
        assertTrue(bob.got("p.238b7f24"));
        h.run("perm Bob crux.backpack");
        // A row permission sets the size, so rows.5 gives 5 rows.
        h.run("perm Bob crux.backpack.rows.5");
        bob.cmd("bk Ann");
        // Opening another player's backpack needs more than the own-backpack permission.
        assertTrue(bob.got("p.f51cdc2d"));
        h.storageOk = false;
        bob.cmd("bk");
        // The refused open still asked for 5 rows, and the refusal is reported.
        assertEquals(5, h.rows);
        assertTrue(bob.got("p.a2c94004"));
        h.storageOk = true;
        ann.cmd("bk Bob");
        // An operator viewing another player's backpack gets 6 rows.
        assertEquals(6, h.rows);
        bob.cmd("bk");
        // Only one viewer is allowed at a time, so the owner is refused while the operator has it
        // open.
        assertTrue(bob.got("p.775d91c9"));
        // Closing with null ends the view. Resetting rows to 0 then shows whether the next open
        // happens.
        h.close.accept(null);
        h.rows = 0;
        bob.cmd("bk");
        assertEquals(5, h.rows);
        h.items = false;
        ann.cmd("bk");
        // With the items feature off, backpacks are refused.
        assertTrue(ann.got("p.d357c695"));
        assertTrue(h.run("bk").get(0).contains("p.f8a41a9c"));
    }

    @Test
    void dailyPanelClaimsTodayOncePaysAndIsOfferedOnJoin() throws Exception {
        start(null);
        H.P ann = h.enter("Ann");
        assertTrue(ann.got("p.a84d5adb"));
        ann.cmd("daily");
        // The daily panel has 8 items, and the item at slot 10 claims the reward.
        assertEquals(8, h.panel.items.size());
        h.click(10);
        assertEquals(1, c.dailyStreak(ann.id));
        // The first claim gives a streak of 1 and pays 100.
        assertEquals(100, c.extras.balance(ann.id));
        ann.cmd("daily claim");
        assertTrue(ann.got("p.575fdc01"));
        // A second claim on the same day is refused and pays nothing.
        assertEquals(100, c.extras.balance(ann.id));
        assertTrue(read(dir.resolve("daily.json")).contains(LocalDate.now().toString()));
        h.leave(ann);
        // Once the reward is claimed, the next join no longer offers it.
        assertFalse(h.enter("Ann").got("p.a84d5adb"));
        assertTrue(h.run("daily").get(0).contains("p.86aa02ee"));
    }

    @Test
    void dailyStreakGrowsFromYesterdayRestartsAfterAGapAndAutoClaims() throws Exception {
        LocalDate today = LocalDate.now();
        // These ids are built the same way the players' ids come from their names, so the stored
        // records belong to the players who enter below.
        UUID ann = UUID.nameUUIDFromBytes("OfflinePlayer:Ann".getBytes()), bob = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes());
        // One player last claimed yesterday with a streak of 6; the other claimed two days ago
        // with a streak of 4.
        Files.writeString(dir.resolve("daily.json"), "{\"" + ann + "\":{\"last\":\"" + today.minusDays(1) + "\",\"streak\":6},\""
                + bob + "\":{\"last\":\"" + today.minusDays(2) + "\",\"streak\":4}}");
        start("{\"daily\":{\"autoClaim\":true}}");
        h.enter("Ann");
        h.enter("Bob");
        assertEquals(7, c.dailyStreak(ann));
        // The seventh day pays 1000 and runs one give console command for 3 diamonds.
        assertEquals(1000, c.extras.balance(ann));
        assertEquals(List.of("give Ann minecraft:diamond 3"), h.console);
        // A missed day resets the streak to 1, which pays the first-day 100.
        assertEquals(1, c.dailyStreak(bob));
        assertEquals(100, c.extras.balance(bob));
    }

    @Test
    void mailToAnOfflinePlayerIsAnnouncedOnJoinAndReadInThePanel() throws Exception {
        start(null);
        H.P ann = op("Ann");
        ann.cmd("mail send Bob hello there");
        // Mail to a player who has never joined is accepted.
        assertTrue(ann.got("p.fe250b6b"));
        H.P bob = h.enter("Bob");
        assertTrue(bob.got("p.be4d13f8"));
        bob.cmd("mail");
        // The first panel item shows the message text in its lore, in white.
        assertTrue(h.panel.items.get(0).lore().contains("\u00a7fhello there"));
        h.click(0);
        // Clicking the message marks it read, and that state is saved.
        assertTrue(read(dir.resolve("mail/" + bob.id + ".json")).contains("\"read\": true"));
        h.leave(bob);
        // With nothing unread, the next join has no announcement.
        assertFalse(h.enter("Bob").got("p.be4d13f8"));
    }

    @Test
    void mailItemsClaimClearAllPermsAndFullBoxes() throws Exception {
        start("{\"mail\":{\"maxPerPlayer\":10}}");
        H.P ann = op("Ann"), bob = h.enter("Bob");
        bob.cmd("mail send Ann hi");
        // Sending mail needs a permission that the non-operator lacks.
        assertTrue(bob.got("p.f51cdc2d"));
        ann.cmd("mail send Bob");
        // Sending with no text is refused with a message.
        assertTrue(ann.got("p.26c4fcfb"));
        ann.cmd("mail send Bob hi");
        assertTrue(bob.got("p.0e0e90cc"));
        // The held item is taken from the hand and mailed.
        h.hand = "diamond";
        ann.cmd("mail item Bob");
        bob.cmd("mail claim");
        assertEquals(List.of("diamond"), h.given);
        bob.cmd("mail claim");
        // A second claim finds nothing left.
        assertTrue(bob.got("p.708a05b0"));
        bob.cmd("mail clear");
        // Clearing leaves one message in the box.
        assertEquals(1, c.module(Mail.class).count(bob.id));
        // Mail to all reaches both online players, so the reply ends with the count 2.
        assertTrue(h.run("mail all news").get(0).endsWith("2" + L.t("p.7c06a19a")));
        // Eight more messages fill the box to the cap: 1 + 1 + 8 = 10.
        for (int i = 0; i < 8; i++) h.run("mail send Bob x");
        h.hand = "gold";
        ann.cmd("mail item Bob");
        // A full box refuses the item, which still goes through giveItems; the count stays at 10.
        assertTrue(ann.got("p.b36797b0"));
        assertEquals(List.of("diamond", "gold"), h.given);
        assertEquals(10, c.module(Mail.class).count(bob.id));
    }

    @Test
    void defaultMenuButtonRunsACruxCommand() throws Exception {
        start(null);
        H.P ann = op("Ann");
        ann.cmd("menu");
        // The default menu has 5 buttons.
        assertEquals(5, h.panel.items.size());
        h.click(22);
        // The button at slot 22 runs a Crux command that opens storage, which shows up as data
        // being set.
        assertEquals("", h.data);
        assertTrue(h.run("menu").get(0).contains("p.6f97e4b3"));
    }

    @Test
    void menuButtonsByPermissionMessageConsoleAndPlayerCommands() throws Exception {
        start("{\"menu\":{\"buttons\":[{\"slot\":0,\"command\":\"message: &ahi {player}\"},{\"slot\":1,\"command\":\"console:say {player}\"},"
                + "{\"slot\":2,\"command\":\"/spawnx now\"},{\"slot\":3,\"command\":\"fail\"},{\"slot\":4,\"command\":\"x\",\"permission\":\"crux.secret\"}]}}");
        H.P bob = h.enter("Bob");
        bob.cmd("menu");
        // The button that needs crux.secret is hidden, which leaves 4.
        assertEquals(4, h.panel.items.size());
        h.click(0);
        // A "message:" command sends the text to the clicker, with & colours converted and
        // {player} filled in.
        assertTrue(bob.got.contains("\u00a7ahi Bob"));
        h.click(1);
        // A "console:" command runs the rest of the line from the console, with {player} filled
        // in.
        assertEquals(List.of("say Bob"), h.console);
        h.click(2);
        h.click(3);
        // Other commands run as the player with any leading slash removed. "fail" makes run return
        // false, and that failure is reported.
        assertEquals(List.of("spawnx now", "fail"), bob.ran);
        assertTrue(bob.got("p.6f72938b"));
        h.run("perm Bob crux.secret");
        bob.cmd("menu");
        // After crux.secret is granted, the hidden button appears.
        assertEquals(5, h.panel.items.size());
    }

    @Test
    void nickIsSavedAndReappliedOnJoinUntilTurnedOff() throws Exception {
        start(null);
        op("Ann").cmd("nick Neo");
        restart();
        H.P ann = op("Ann");
        // On join, the saved nick is applied again and ends with the §r reset code.
        assertEquals("Neo\u00a7r", ann.nick);
        ann.cmd("nick off");
        assertNull(ann.nick);
        restart();
        // The cleared nick is saved as well, so it stays off after a restart.
        assertNull(op("Ann").nick);
    }

    @Test
    void nickChecksPermsColourLengthCharactersAndHost() throws Exception {
        start(null);
        H.P ann = op("Ann"), bob = h.enter("Bob");
        bob.cmd("nick Bo");
        assertTrue(bob.got("p.f51cdc2d"));
        h.run("perm Bob crux.nick");
        bob.cmd("nick");
        // With no argument, a usage message is given.
        assertTrue(bob.got("p.aa9f7505"));
        bob.cmd("nick &cRed");
        // Colour codes need more than crux.nick.
        assertTrue(bob.got("p.6a77ce8f"));
        bob.cmd("nick abcdefghijklmnopq");
        // A 17-character nick is refused as too long.
        assertTrue(bob.got("p.8210b314"));
        bob.cmd("nick a!b");
        // Characters such as ! are refused.
        assertTrue(bob.got("p.9aa4cfe9"));
        bob.cmd("nick X Ann");
        assertNull(ann.nick);
        // A second argument names a target, which needs more than crux.nick, so neither player
        // changes.
        assertNull(bob.nick);
        ann.cmd("nick &cRed Bob");
        // An operator can colour another player's nick: & codes become § and §r is added at the
        // end.
        assertEquals("\u00a7cRed\u00a7r", bob.nick);
        ann.able = false;
        ann.cmd("nick Zed");
        assertTrue(ann.got("p.cefe40d8"));
        // From the console, a target must be named.
        assertTrue(h.run("nick Zed").get(0).contains("p.d25fbe5f"));
    }

    @Test
    void completionAsksOnlyTheModuleOwningTheCommand() throws Exception {
        start(null);
        h.enter("Alice");
        h.enter("Albert");
        H.P bob = h.enter("Bob");
        Sender con = Sender.console(x -> {});
        // Returns online names that start with "al", ignoring case, in join order.
        assertEquals(List.of("Alice", "Albert"), c.complete(con, new String[]{"backpack", "al"}));
        assertEquals(List.of("Bob"), c.complete(con, new String[]{"bk", "B"}));
        // A player without the permission for other players' backpacks gets no names.
        assertEquals(List.of(), c.complete(Sender.of(bob), new String[]{"bk", "A"}));
        assertEquals(List.of(), c.complete(con, new String[]{"nick", "Al"}));
        assertEquals(List.of(), c.complete(con, new String[]{"daily", "s"}));
        // mail completes its subcommand names.
        assertEquals(List.of("send"), c.complete(con, new String[]{"mail", "s"}));
    }
}
