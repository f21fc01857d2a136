/*
 * Drives bans, mutes and warnings through console commands on a fresh TestHost and Crux per test,
 * each in its own temp directory. It also calls Moderation directly to check duration parsing,
 * span formatting and records that survive a new instance.
 */
package crux.server.core;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.UUID;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModerationTest {
    @TempDir Path dir;
    TestHost h;
    Crux c;

    @BeforeEach
    void start() {
        h = new TestHost(dir);
        c = h.start();
    }

    @AfterEach
    void stop() {
        c.disable();
    }

    @Test
    void banKicksDeniesLoginListsAndUnbanLifts() {
        var p = h.join("Steve");
        h.run("ban Steve 1h grief");
        assertNotNull(p.kicked);
        // Once banned, the player's join returns null.
        assertNull(h.join("Steve"));
        assertTrue(h.run("bans").stream().anyMatch(l -> l.contains("Steve") && l.contains("grief")));
        h.run("unban Steve");
        assertNotNull(h.join("Steve"));
        // After unban, the list is down to a single line.
        assertEquals(1, h.run("bans").size());
    }

    @Test
    void muteBlocksChatUntilUnmuted() {
        var p = h.join("Steve");
        assertTrue(c.chat(p, "hi"));
        h.run("mute Steve 10m spam");
        assertFalse(c.chat(p, "hi"));
        h.run("unmute Steve");
        assertTrue(c.chat(p, "hi"));
    }

    @Test
    void warnsCountInInfo() {
        h.join("Steve");
        h.run("warn Steve one");
        h.run("warn Steve two");
        assertTrue(h.run("info Steve").contains(L.t("p.adcddfbd") + 2 + L.t("p.038b2ca1") + " \u00b7 " + L.t("p.3d641929") + " 0"));
    }

    @Test
    void aWordThatIsNoDurationStartsThePermanentReason() {
        var p = h.join("Steve");
        // grief is not a duration, so it starts the reason and the ban has no end, shown as until
        // 0.
        h.run("ban Steve grief again");
        var e = c.mod.active(p.id(), "ban");
        assertEquals("grief again", e.reason());
        assertEquals(0, e.until());
    }

    @Test
    void durationsAndSpans() {
        // 10m is 600 seconds. 1d12h is 86400 + 43200 = 129600. perm gives 0, meaning no end. A
        // negative result means invalid, as does a trailing number with no unit.
        assertEquals(600, Moderation.duration("10m"));
        assertEquals(129600, Moderation.duration("1d12h"));
        assertEquals(0, Moderation.duration("perm"));
        assertTrue(Moderation.duration("grief") < 0);
        assertTrue(Moderation.duration("1h2") < 0);
        // 604799 seconds is 6 days plus 86399 seconds, which is 23 hours and 3599 seconds. The
        // leftover minutes and seconds are not shown.
        assertEquals("6d23h", Moderation.span(7 * 86400 - 1));
    }

    @Test
    void recordsSurviveARestartAndBansRunOut() throws Exception {
        UUID id = UUID.randomUUID();
        var m = new Moderation(dir);
        m.load(new com.google.gson.JsonObject());
        assertTrue(m.join(id, "Alex"));
        // The ban lasts 2 seconds and the mute, with 0, has no end. t is passed as the last
        // argument of both.
        m.add(id, "Alex", "ban", "x", 2, "t");
        m.add(id, "Alex", "mute", "y", 0, "t");
        // A second instance on the same dir sees both records, so add writes them to disk. find
        // matches the name regardless of case.
        var again = new Moderation(dir);
        again.load(new com.google.gson.JsonObject());
        assertFalse(again.join(id, "Alex"));
        assertEquals(id, again.find("alex"));
        assertNotNull(again.denyLogin(id));
        // After 2 seconds the ban has run out and login is allowed again, but the mute remains.
        // lift finds no active ban and returns false.
        Thread.sleep(2000);
        assertNull(again.denyLogin(id));
        assertNotNull(again.muted(id));
        assertFalse(again.lift(id, "ban", "t"));
    }
}
