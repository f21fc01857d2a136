/*
 * Drives the core's periodic jobs by capturing the task it schedules every 40 ticks and running
 * that task by hand. The jobs covered are tab and sidebar refresh, scheduled restarts, rotating
 * announcements and low-TPS Discord alerts. SchedHost turns every tab, sidebar, shutdown and save
 * call into a recorded value, and lets a test change the reported TPS between passes. Each test
 * writes config.json before the host starts, because starting reads it; later changes rewrite the
 * file and run the reload command. The after-each hook disables the core and stops any Discord
 * service a test started.
 */
package crux.server.core;

import static org.junit.jupiter.api.Assertions.*;

import crux.service.CruxService;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScheduleJobsTest {
    @TempDir Path dir;
    SchedHost h;
    CruxService service;

    /**
     * Records output as plain strings so assertions compare whole lists; the copy-on-write lists
     * can be read while jobs append to them.
     */
    static class SchedHost extends TestHost {
        final List<String> tab = new CopyOnWriteArrayList<>(), sidebar = new CopyOnWriteArrayList<>(),
                shutdowns = new CopyOnWriteArrayList<>();
        Runnable everyTwoSeconds;
        /**
         * Reported TPS. A negative value is shown as "?" in placeholders, as the second phase of
         * the tab test checks.
         */
        double tps = 20;
        int saves;

        SchedHost(Path dir) { super(dir); }

        /**
         * Keeps only the 40-tick task and returns a canceller that does nothing, so no job runs
         * unless tick() calls it.
         */
        @Override public Runnable repeat(int ticks, Runnable task) {
            if (ticks == 40) everyTwoSeconds = task;
            return () -> {};
        }
        @Override public void tabHeaderFooter(CPlayer p, String header, String footer) { tab.add(p.name() + "|" + header + "|" + footer); }
        @Override public void sidebar(String title, List<String> lines) { sidebar.add(title + "|" + lines); }
        @Override public void shutdown(String reason) { shutdowns.add(reason); }
        @Override public void saveAll() { saves++; }
        @Override public double tps() { return tps; }
        @Override public Path root() { return dir; }
    }

    /**
     * The config must exist before the host is built so the first load picks it up.
     */
    void start(String config) throws Exception {
        Files.writeString(dir.resolve("config.json"), config);
        h = new SchedHost(dir);
        h.start();
    }

    /**
     * One pass of every periodic job; it fails with a NullPointerException if start() registered
     * no 40-tick task.
     */
    void tick() { h.everyTwoSeconds.run(); }

    @AfterEach
    void stop() {
        h.crux.disable();
        if (service != null) service.stop();
    }

    @Test
    void tabAndSidebarAreFilledForEachPlayer() throws Exception {
        start("{\"tab\":{\"enabled\":true,\"header\":\"&a{player} {online}/{max}\",\"footer\":\"{tps} {mspt} {ping} {group} {world}\"},"
                + "\"sidebar\":{\"enabled\":true,\"title\":\"&lTop\",\"lines\":[\"{online}/{max}\",\"{tps}\"]}}");
        var ann = h.join("Ann");
        tick();
        // With one player online out of 20 and TPS 20, "&a{player} {online}/{max}" becomes "§aAnn
        // 1/20" and the footer fills from the host's values.
        assertEquals(List.of("Ann|\u00a7aAnn 1/20|20.0 5.0 0 default world"), h.tab);
        assertEquals(List.of("\u00a7lTop|[1/20, 20.0]"), h.sidebar);
        // A second pass with nothing changed sends no new tab text, so text is only resent when it
        // differs.
        tick();
        assertEquals(1, h.tab.size());

        h.join("Bob");
        h.tps = -1;
        tick();
        // After Bob joins with TPS unknown, both players get the new count 2/20 and "?" in place
        // of the TPS.
        assertEquals(List.of("Ann|\u00a7aAnn 2/20|? 5.0 0 default world", "Bob|\u00a7aBob 2/20|? 5.0 0 default world"), h.tab.subList(1, 3));
        // Quitting and rejoining makes Ann's unchanged text go out again, while Bob's does not,
        // which leaves exactly four tab sends.
        h.quit(ann);
        h.join("Ann");
        tick();
        assertEquals("Ann|\u00a7aAnn 2/20|? 5.0 0 default world", h.tab.get(3));
        assertEquals(4, h.tab.size());

        // Once tab is disabled, no more tab text is sent, and the sidebar receives a null title
        // and null lines.
        Files.writeString(dir.resolve("config.json"), "{\"tab\":{\"enabled\":false},\"sidebar\":{\"enabled\":false}}");
        h.run("reload");
        tick();
        assertEquals(4, h.tab.size());
        assertEquals("null|null", h.sidebar.get(h.sidebar.size() - 1));
    }

    @Test
    void scheduledRestartWarnsThenRestarts() throws Exception {
        // Pairs of minutes, so exactly one restart and one warning fall due even if the minute turns meanwhile.
        LocalTime now = LocalTime.now();
        // Restart times now, now+1, now+5 and now+6 in HH:mm form, with a 5-minute warning.
        String at = "";
        for (int m : new int[]{0, 1, 5, 6}) at += ",\"" + String.format("%tR", now.plusMinutes(m)) + "\"";
        start("{\"schedule\":{\"restarts\":[" + at.substring(1) + "],\"restartWarn\":[5]}}");
        tick();
        // One pass gives exactly one shutdown, a save before it, a flag file holding "scheduled"
        // and two broadcasts, the second carrying the 5-minute warning.
        assertEquals(List.of(L.t("p.dff20ad0")), h.shutdowns);
        assertEquals(1, h.saves);
        assertEquals("scheduled", Files.readString(dir.resolve("crux-restart.flag")));
        assertEquals(List.of(Crux.P + L.t("p.57667370"), Crux.P + "\u00a7e5" + L.t("p.5a64efee")),
                h.broadcasts);
    }

    @Test
    void announcementsRotateOncePerInterval() throws Exception {
        // Announcements fall due every minute and rotate through two entries.
        start("{\"schedule\":{\"announceMinutes\":1,\"announce\":[\"&aone\",\"two\"]}}");
        // Reads the private last-announce time by reflection so the test can move it back a full
        // minute instead of waiting.
        var last = Crux.class.getDeclaredField("lastAnnounce");
        last.setAccessible(true);
        tick();
        // Right after start, no announcement is due yet.
        assertTrue(h.broadcasts.isEmpty());
        // Each loop back-dates the timer by 60000 ms; the second pass in each loop checks that a
        // broadcast resets the timer, so only one goes out per interval.
        for (int i = 0; i < 3; i++) {
            last.setLong(h.crux, System.currentTimeMillis() - 60000);
            tick();
            tick();
        }
        // The rotation wraps, so three due intervals give one, two, one, with "&a" turned into a
        // colour code.
        assertEquals(List.of("\u00a7aone", "two", "\u00a7aone"), h.broadcasts);
    }

    @Test
    void lowTpsAlertsDiscordOncePerTenMinutes() throws Exception {
        List<String> bot = new CopyOnWriteArrayList<>();
        service = ApiJobsTest.discord(dir, bot);
        start("{\"discord\":{\"enabled\":true}}");
        var ann = h.join("Ann");
        // A TPS of -1 (unknown) raises no alert; 12.34 alerts once as "12.3", and the following
        // pass sends nothing more.
        h.tps = -1;
        tick();
        h.tps = 12.34;
        tick();
        tick();
        // The later chat event is awaited so that earlier tick events have had time to reach the
        // bot before the tps messages are counted.
        h.crux.chat(ann, "after");
        ApiJobsTest.await(bot, "after");
        assertEquals(List.of("{\"t\":\"event\",\"type\":\"tps\",\"tps\":\"12.3\"}"),
                bot.stream().filter(m -> m.contains("\"tps\"")).toList());
    }
}
