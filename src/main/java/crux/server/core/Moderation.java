package crux.server.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Kicks, bans, mutes and warns with their history, and the known players (name, first join), kept
 * in moderation.json. Logins are checked off the server thread too, so every method locks.
 */
public final class Moderation {
    /** One punishment. Times are epoch seconds; until is 0 when it never ends. */
    public record Entry(String type, String reason, String by, long at, long until, boolean lifted) {
        boolean live(long now) { return !lifted && (until == 0 || until > now); }
        long left(long now) { return until == 0 ? 0 : Math.max(1, until - now); }
    }

    private static final Pattern PART = Pattern.compile("(\\d{1,9})([dhms])");
    private static final String UNITS = "dhms";
    private static final long[] SECONDS = {86400, 3600, 60, 1};

    private final Path file;
    private final JsonObject data, players;
    private final Map<String, UUID> byName = new HashMap<>();
    private boolean enabled;

    public Moderation(Path dataDir) {
        file = dataDir.resolve("moderation.json");
        data = Store.read(file);
        players = Store.obj(data, "players");
        for (var e : players.entrySet())
            byName.put(Store.str(e.getValue().getAsJsonObject(), "name", "").toLowerCase(Locale.ROOT), UUID.fromString(e.getKey()));
    }

    public synchronized void load(JsonObject section) {
        enabled = Store.bool(section, "enabled", true);
    }

    public synchronized boolean enabled() {
        return enabled;
    }

    /** null admits; otherwise the kick text of the active ban. */
    public synchronized String denyLogin(UUID id) {
        Entry b = enabled ? active(id, "ban") : null;
        return b == null ? null : L.t("p.ca139249") + " \u2014 " + span(b.left(now())) + " \u00b7 " + b.reason();
    }

    public synchronized String muted(UUID id) {
        Entry m = enabled ? active(id, "mute") : null;
        return m == null ? null : L.t("p.fb971664") + m.reason() + " \u00b7 " + span(m.left(now())) + ")";
    }

    /** true only on the first join ever. */
    public synchronized boolean join(UUID id, String name) {
        JsonObject p = Store.obj(players, id.toString());
        boolean first = !p.has("first");
        if (first) p.addProperty("first", now());
        boolean renamed = name(id, p, name);
        if (first || renamed) save();
        return first;
    }

    public void quit(UUID id) {
        // Records are kept per player, not per session, so there is nothing to drop.
    }

    public synchronized UUID find(String name) {
        return byName.get(name.toLowerCase(Locale.ROOT));
    }

    /** seconds 0 = permanent. A new ban or mute replaces the one in force. */
    public synchronized void add(UUID id, String name, String type, String reason, long seconds, String by) {
        JsonObject p = Store.obj(players, id.toString());
        if (!p.has("name")) name(id, p, name);
        if (type.equals("ban") || type.equals("mute")) end(id, type, by);
        long now = now();
        JsonObject e = new JsonObject();
        e.addProperty("type", type);
        e.addProperty("reason", reason);
        e.addProperty("by", by);
        e.addProperty("at", now);
        e.addProperty("until", seconds > 0 ? now + seconds : 0);
        if (!p.has("history")) p.add("history", new JsonArray());
        p.getAsJsonArray("history").add(e);
        save();
    }

    /** false when no ban or mute of that type is in force. */
    public synchronized boolean lift(UUID id, String type, String by) {
        boolean any = end(id, type, by);
        if (any) save();
        return any;
    }

    public synchronized List<Entry> history(UUID id) {
        List<Entry> l = new ArrayList<>();
        for (JsonElement e : records(id)) l.add(entry(e.getAsJsonObject()));
        return l;
    }

    /** The newest entry of that type still in force, or null. */
    public synchronized Entry active(UUID id, String type) {
        long now = now();
        List<Entry> h = history(id);
        for (int i = h.size() - 1; i >= 0; i--)
            if (h.get(i).type().equals(type) && h.get(i).live(now)) return h.get(i);
        return null;
    }

    /** Rows of [uuid, name, reason, time left]. */
    public synchronized List<String[]> list(String type) {
        List<String[]> out = new ArrayList<>();
        long now = now();
        for (var p : players.entrySet()) {
            Entry e = active(UUID.fromString(p.getKey()), type);
            if (e != null)
                out.add(new String[]{p.getKey(), Store.str(p.getValue().getAsJsonObject(), "name", "?"), e.reason(), span(e.left(now))});
        }
        return out;
    }

    /** A header line, then the ban, the mute and the warn and kick counts. */
    public synchronized List<String> card(UUID id, String name) {
        long now = now();
        JsonElement p = players.get(id.toString());
        long first = p == null ? 0 : Store.num(p.getAsJsonObject(), "first", 0);
        List<Entry> h = history(id);
        long warns = h.stream().filter(e -> e.type().equals("warn")).count();
        long kicks = h.stream().filter(e -> e.type().equals("kick")).count();
        List<String> out = new ArrayList<>();
        out.add(Crux.P + name + " \u00a78" + id + (first > 0 ? " \u00b7 " + Instant.ofEpochSecond(first).toString().substring(0, 10) : ""));
        out.add(state(L.t("p.ca139249"), active(id, "ban"), now));
        out.add(state(L.t("p.625e1571"), active(id, "mute"), now));
        out.add("\u00a77" + L.t("p.adcddfbd") + warns + L.t("p.038b2ca1") + " \u00a78\u00b7 \u00a77" + L.t("p.3d641929") + " " + kicks);
        return out;
    }

    /** Seconds for "10m", "1h", "1d", "7d" (parts may be joined: "1d12h"); "perm" is 0; -1 for any other word. */
    public static long duration(String s) {
        String w = s.toLowerCase(Locale.ROOT);
        if (w.equals("perm")) return 0;
        Matcher m = PART.matcher(w);
        long t = 0;
        int end = 0;
        while (m.find() && m.start() == end) {
            t += Long.parseLong(m.group(1)) * SECONDS[UNITS.indexOf(m.group(2))];
            end = m.end();
        }
        return end == w.length() && t > 0 ? t : -1;
    }

    /** The two largest units, as duration() reads them; 0 is "perm". */
    public static String span(long seconds) {
        if (seconds == 0) return "perm";
        StringBuilder b = new StringBuilder();
        int parts = 0;
        for (int i = 0; i < SECONDS.length && parts < 2; i++) {
            if (seconds < SECONDS[i]) continue;
            b.append(seconds / SECONDS[i]).append(UNITS.charAt(i));
            seconds %= SECONDS[i];
            parts++;
        }
        return parts == 0 ? seconds + "s" : b.toString();
    }

    /** The punishment an "unban" or "unmute" ends. */
    public static String label(String sub) {
        return sub.endsWith("ban") ? L.t("p.ca139249") : L.t("p.625e1571");
    }

    private static String state(String label, Entry e, long now) {
        return e == null ? "\u00a77" + label + " \u00a78-" : "\u00a7c" + label + " \u00a77\u2014 " + span(e.left(now)) + " \u00b7 " + e.reason();
    }

    private boolean end(UUID id, String type, String by) {
        long now = now();
        boolean any = false;
        for (JsonElement el : records(id)) {
            JsonObject o = el.getAsJsonObject();
            Entry e = entry(o);
            if (!e.type().equals(type) || !e.live(now)) continue;
            o.addProperty("lifted", true);
            o.addProperty("liftedBy", by);
            any = true;
        }
        return any;
    }

    /** Sets the remembered name; true when it changed. */
    private boolean name(UUID id, JsonObject p, String name) {
        String old = Store.str(p, "name", null);
        if (name.equals(old)) return false;
        if (old != null) byName.remove(old.toLowerCase(Locale.ROOT), id);
        p.addProperty("name", name);
        byName.put(name.toLowerCase(Locale.ROOT), id);
        return true;
    }

    private JsonArray records(UUID id) {
        JsonElement p = players.get(id.toString());
        return p == null ? new JsonArray() : Store.arr(p.getAsJsonObject(), "history");
    }

    private static Entry entry(JsonObject o) {
        return new Entry(Store.str(o, "type", ""), Store.str(o, "reason", ""), Store.str(o, "by", ""),
                Store.num(o, "at", 0), Store.num(o, "until", 0), Store.bool(o, "lifted", false));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private void save() {
        Store.write(file, data);
    }
}
