/*
 * Keeps per-day counters in a JSON file: sessions, unique, new and returning players, minutes
 * played, peak online, hourly heatmaps, first-seen days, and capped progression-step counts. join,
 * quit and tick all write into today's row through todayRow. todayRow handles day rollover, prunes
 * rows past the retention window and rebuilds the day's unique-hash sets from the saved "_seen",
 * "_crux" and "_new" arrays. tick saves a deep copy in the background at most once a minute when
 * dirty. stop adds minutes for players still online and writes directly.
 */
package crux.server.core;

import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_base.J_L_String;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j17.stub.java_base.J_U_HexFormat;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Lightweight, privacy-minded analytics about joins/returns and usage patterns.
 *
 * <p>Players are never stored by name or UUID. Each visit is recorded as a
 * truncated SHA-256 hash of the player UUID combined with a per-install random
 * salt (stored inside the analytics file), so unique/returning players can be
 * counted without storing the identity directly. Counts are kept per day for
 * {@value #KEEP_DAYS} days.
 */
public final class Analytics implements Module {
    private static final int KEEP_DAYS = 90;

    private boolean on;
    private Path file;
    private JsonObject data = new JsonObject();
    private String salt = "";
    /**
     * Hashes seen today, the in-memory form of "_seen"; it makes "players" count each hash once
     * per day.
     */
    private final Set<String> today = new HashSet<>();
    /**
     * Hashes already counted toward today's "crux" total, mirrored to "_crux".
     */
    private final Set<String> todayCrux = new HashSet<>();
    /**
     * Hashes counted as new today, mirrored to "_new".
     */
    private final Set<String> todayNew = new HashSet<>();
    /**
     * Date string the three sets belong to; an empty value forces todayRow to rebuild them.
     */
    private String day = "";
    /**
     * Join time per online player in milliseconds, used to add played minutes at quit or stop.
     */
    private final Map<UUID, Long> since = new HashMap<>();
    private boolean dirty;
    private long lastSave;
    /**
     * Time of the last hourly-peak sample in tick, limiting samples to about one a minute.
     */
    private long lastHourSample;

    Analytics(Path dataDir) { this.file = dataDir.resolve("analytics.json"); }

    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", true);
        return d;
    }

    public String id() { return "analytics"; }

    public void load(JsonObject s, boolean enabled) {
        this.on = enabled;
        // The file is read only when the module is disabled or no salt is loaded yet, so a reload
        // while enabled keeps in-memory counts, including unsaved ones.
        if (!on || !data.has("salt")) { // read + ensure salt
            data = Store.read(file);
            if (!data.has("salt")) {
                // A new 16-byte random salt stored as 32 hex characters; dirty ensures the next
                // eligible tick saves it.
                byte[] b = new byte[16];
                new SecureRandom().nextBytes(b);
                data.addProperty("salt", J_U_HexFormat.of().formatHex(b));
                dirty = true;
            }
            salt = data.get("salt").getAsString();
            // Clearing day makes the next todayRow reload today's sets from the freshly read data.
            day = ""; // force day rollover
        }
    }

    public boolean on() { return on; }

    private String hash(UUID id) {
        try {
            var md = MessageDigest.getInstance("SHA-256");
            byte[] h = md.digest((salt + id).getBytes(StandardCharsets.UTF_8));
            // Keeps the first 12 hex characters, i.e. 48 bits of the digest. The fallback below
            // uses the UUID's hash code without the salt.
            return J_U_HexFormat.of().formatHex(h).substring(0, 12);
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(id.hashCode());
        }
    }

    private JsonObject todayRow() {
        String d = LocalDate.now().toString();
        var days = Store.obj(data, "days");
        if (!d.equals(day)) {
            day = d;
            today.clear();
            todayCrux.clear();
            todayNew.clear();
            String cut = LocalDate.now().minusDays(KEEP_DAYS).toString();
            // Day keys are ISO yyyy-MM-dd strings, so string order matches date order, and any key
            // sorting before the cutoff is dropped.
            days.keySet().removeIf(k -> k.compareTo(cut) < 0);
            // The temp sets matter only for the current day; older rows keep just their counters.
            for (String k : days.keySet()) { // strip any stale temp sets
                if (!k.equals(d) && days.get(k).isJsonObject()) {
                    var old = days.getAsJsonObject(k);
                    old.remove("_seen");
                    old.remove("_crux");
                    old.remove("_new");
                }
            }
            // Restoring the sets from the saved arrays stops a mid-day restart from counting the
            // same players again.
            var row = Store.obj(days, d);
            for (JsonElement e : Store.arr(row, "_seen")) today.add(e.getAsString());
            for (JsonElement e : Store.arr(row, "_crux")) todayCrux.add(e.getAsString());
            for (JsonElement e : Store.arr(row, "_new")) todayNew.add(e.getAsString());
        }
        return Store.obj(days, d);
    }

    private static JsonArray hours(JsonObject row, String k) {
        // Replaced with 24 zeros when missing, not an array, or the wrong length, so indexing by
        // getHour (0..23) is always in range.
        if (!row.has(k) || !row.get(k).isJsonArray() || row.getAsJsonArray(k).size() != 24) {
            var a = new JsonArray();
            for (int i = 0; i < 24; i++) a.add(0);
            row.add(k, a);
        }
        return row.getAsJsonArray(k);
    }

    private static void add(JsonObject row, String k, long v) {
        // A missing counter starts at 0.
        row.addProperty(k, (row.has(k) ? row.get(k).getAsLong() : 0) + v);
    }

    public void join(Crux c, CPlayer p) {
        if (!on) return;
        var row = todayRow();
        String h = hash(p.id());
        var first = Store.obj(data, "first");
        // A hash absent from "first" has never visited, and its first day is recorded now.
        boolean isNew = !first.has(h);
        if (isNew) first.addProperty(h, day);

        add(row, "sessions", 1);
        var hj = hours(row, "hjoin"); // join-hour heatmap (every visit, not just unique)
        int hr = LocalTime.now().getHour();
        hj.set(hr, new JsonPrimitive(hj.get(hr).getAsInt() + 1));
        // add returns false on a repeat visit, so two joins in one day give sessions 2 but players
        // 1.
        if (today.add(h)) {
            add(row, "players", 1);
            if (isNew) { todayNew.add(h); add(row, "new", 1); } else add(row, "returning", 1);
        }
        since.put(p.id(), System.currentTimeMillis());

        int online = c.host.players().size();
        // The peak only ever rises within a day.
        if (!row.has("peak") || row.get("peak").getAsInt() < online)
            row.addProperty("peak", online);
        bumpHour(row, online);
        dirty = true;
    }

    private void bumpHour(JsonObject row, int online) {
        var hs = hours(row, "hours");
        int hr = LocalTime.now().getHour();
        // Each hour slot holds the highest online count seen in that hour.
        if (hs.get(hr).getAsInt() < online) { hs.set(hr, new JsonPrimitive(online)); dirty = true; }
    }

    public void quit(Crux c, CPlayer p) {
        if (!on) return;
        // Removing the entry means only a join recorded here is counted. Minutes use floor
        // division, so a 90-second visit adds 1.
        Long t = since.remove(p.id());
        if (t != null) {
            add(todayRow(), "minutes", Math.max(0, (System.currentTimeMillis() - t) / 60_000L));
            dirty = true;
        }
    }

    public void tick(Crux c) {
        if (!on) return;
        var row = todayRow();
        for (CPlayer p : c.host.players()) {
            String h = hash(p.id());
            // Each hash adds to "crux" at most once per day.
            if (c.policy.isCruxPlayer(p.name()) && todayCrux.add(h)) {
                add(row, "crux", 1);
                dirty = true;
            }
        }
        long now = System.currentTimeMillis();
        // An empty server is skipped, since 0 could never raise a slot.
        if (now - lastHourSample > 60_000) {
            lastHourSample = now;
            int online = c.host.players().size();
            if (online > 0) bumpHour(row, online);
        }
        // The arrays are written into the row before copying so a restart can restore them; the
        // deep copy keeps later changes out of the background write.
        if (dirty && now - lastSave > 60_000) {
            lastSave = now;
            dirty = false;
            row.add("_seen", arr(today));
            row.add("_crux", arr(todayCrux));
            row.add("_new", arr(todayNew));
            JsonObject copy = data.deepCopy();
            c.io(() -> Store.write(file, copy));
        }
    }

    public void stop(Crux c) {
        if (!on) return;
        long now = System.currentTimeMillis();
        var row = todayRow();
        // Players still online get their minutes up to now, since no quit will follow.
        for (Long t : since.values()) add(row, "minutes", Math.max(0, (now - t) / 60_000L));
        since.clear();
        row.add("_seen", arr(today));
        row.add("_crux", arr(todayCrux));
        row.add("_new", arr(todayNew));
        Store.write(file, data); // synchronous final save
        dirty = false;
    }

    private static JsonArray arr(Set<String> s) {
        var a = new JsonArray();
        s.forEach(a::add);
        return a;
    }

    private static final int MAX_STEPS = 64; // bound on distinct step keys

    /** Records that {@code player} passed an arbitrary progression gate. */
    void track(UUID player, String step) {
        if (!on || step == null || J_L_String.isBlank(step)) return;
        String k = step.trim();
        // Blank steps are ignored, and keys are trimmed and cut to 40 characters, so two long
        // names sharing their first 40 characters merge into one step.
        if (k.length() > 40) k = k.substring(0, 40);
        var steps = Store.obj(data, "steps");
        // Steps that already exist keep being tracked after the cap is reached.
        if (!steps.has(k) && steps.size() >= MAX_STEPS) return; // step store is capped
        var st = Store.obj(steps, k);
        // order is the size of the step map when the step is first seen, recording the order in
        // which steps first appear.
        if (!st.has("order")) st.addProperty("order", steps.size());
        var who = Store.obj(st, "who");
        String h = hash(player);
        // Each hash counts once per step, so count always equals the number of distinct hashes in
        // who.
        if (who.has(h)) return;
        who.addProperty(h, LocalDate.now().toString());
        st.addProperty("count", who.size());
        dirty = true;
    }
}
