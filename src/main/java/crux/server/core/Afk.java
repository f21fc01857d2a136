/*
 * Decides when players are idle. tick compares each online player's world and coordinates with the
 * previous sample; any change counts as activity, and an unchanged position for `minutes` marks
 * the player AFK. Chat and the afk command also feed activity. Four UUID-keyed collections hold
 * the state: last position, last activity time, the AFK set and the manually-AFK set. set is the
 * one place that flips AFK state and broadcasts it. An optional kick fires after kickMinutes idle
 * unless the player holds the bypass permission.
 */
package crux.server.core;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Marks players AFK after idle time (or a manual command); optional autokick. */
final class Afk implements Module {
    private boolean on;
    private boolean announce;
    private int minutes;
    private int kickMinutes;
    private String kickMessage = "";
    private String prefix = "";
    /**
     * Last sampled position as "world:x:y:z", compared as a whole string.
     */
    private final Map<UUID, String> where = new HashMap<>();
    /**
     * Time of the player's last activity in epoch milliseconds; idle time is measured from here.
     */
    private final Map<UUID, Long> since = new HashMap<>();
    private final Set<UUID> afk = new HashSet<>();
    /**
     * Players who entered AFK through the command rather than by idling.
     */
    private final Set<UUID> manual = new HashSet<>();

    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", true);
        d.addProperty("minutes", 5);
        d.addProperty("announce", true);
        d.addProperty("kickMinutes", 0);
        d.addProperty("kickMessage", L.t("p.077a8610"));
        d.addProperty("prefix", L.t("p.b328c43e"));
        return d;
    }

    public String id() { return "afk"; }

    public void load(JsonObject s, boolean enabled) {
        this.on = enabled;
        // minutes is clamped to 1..120 (0 becomes 1, 500 becomes 120); kickMinutes is clamped to
        // 0..1440, and 0 turns the kick off.
        this.minutes = (int) Math.max(1, Math.min(120, Store.num(s, "minutes", 5)));
        this.kickMinutes = (int) Math.max(0, Math.min(1440, Store.num(s, "kickMinutes", 0)));
        this.announce = Store.bool(s, "announce", true);
        this.kickMessage = Store.str(s, "kickMessage", "");
        this.prefix = Store.str(s, "prefix", L.t("p.b328c43e"));
        // Disabling empties the AFK sets, so re-enabling starts with nobody AFK; positions and
        // activity times are kept.
        if (!on) { afk.clear(); manual.clear(); }
    }

    public boolean on() { return on; }

    boolean isAfk(UUID id) { return on && afk.contains(id); }

    private void set(Crux c, CPlayer p, boolean value) {
        // Does nothing if the player is already in the requested state, so repeated calls never
        // re-announce.
        if (value == afk.contains(p.id())) return;
        // Leaving AFK also drops the manual flag.
        if (value) afk.add(p.id()); else { afk.remove(p.id()); manual.remove(p.id()); }
        if (announce)
            c.host.broadcast(Store.color(value
                ? prefix + "&7" + p.name() + L.t("p.9edb3e7d")
                : "&7" + p.name() + L.t("p.94b30cee")));
    }

    void active(Crux c, CPlayer p) {
        since.put(p.id(), System.currentTimeMillis());
        // Activity always resets the idle clock, but set runs only for a player who is currently
        // AFK.
        if (afk.contains(p.id())) set(c, p, false);
    }

    public void tick(Crux c) {
        if (!on) return;
        long now = System.currentTimeMillis();
        for (CPlayer p : c.host.players()) {
            String pos = p.world() + ":" + p.x() + ":" + p.y() + ":" + p.z();
            String before = where.put(p.id(), pos);
            // The first sample after a join or forget only stores the position and starts the
            // clock, so no idle decision rests on a single sample.
            if (before == null) { since.put(p.id(), now); continue; }
            if (!before.equals(pos)) { active(c, p); continue; }
            // A missing timestamp falls back to now, giving 0 idle. With minutes = 5 the limit is
            // 300000 ms, so a player unchanged for 6 minutes is marked AFK.
            long idle = now - since.getOrDefault(p.id(), now);
            if (!afk.contains(p.id()) && idle >= minutes * 60_000L) set(c, p, true);
            // The kick test is separate from the AFK flag, so it applies whether or not the player
            // was marked AFK first.
            if (kickMinutes > 0 && idle >= kickMinutes * 60_000L
                    && !c.can(p, "crux.afk.bypass")) {
                p.kick(Store.color(kickMessage));
                // State is cleared at once, so if the player still shows up on a later tick, that
                // tick takes the first-sample path.
                forget(p.id());
            }
        }
    }


    public boolean chat(Crux c, CPlayer p, String m) {
        // The activity update goes through runSync, not a direct call. The method returns true in
        // every case, including when the module is off.
        if (on) c.host.runSync(() -> active(c, p));
        return true;
    }

    public boolean command(Crux c, Sender s, String sub, String[] args) {
        if (!sub.equals("afk")) return false;
        CPlayer p = s.player();
        if (p == null) { s.send(L.t("p.62326261")); return true; }
        // The command toggles: an AFK player leaves through active, which also resets the idle
        // clock; anyone else is marked manual and set AFK.
        if (afk.contains(p.id())) {
            active(c, p);
        } else {
            manual.add(p.id());
            set(c, p, true);
        }
        return true;
    }

    public void join(Crux c, CPlayer p) {
        // Clears any leftover state and starts the idle clock; where stays empty, so the first
        // tick only records the position.
        forget(p.id());
        since.put(p.id(), System.currentTimeMillis());
    }

    public void quit(Crux c, CPlayer p) { forget(p.id()); }

    private void forget(UUID id) {
        where.remove(id);
        since.remove(id);
        afk.remove(id);
        manual.remove(id);
    }
}
