/*
 * Counts play time for each online player who is not AFK, adding 2 seconds per tick call into
 * in-memory maps keyed by UUID string, along with the last name seen. Each tick marks the data
 * dirty and writes it to ranking.json at most once a minute through c.io, and stop writes any
 * unsaved data directly. The rank and top commands build leaderboard rows from play time, from
 * c.extras balances, or from daily.json, sort them descending and show the top ten plus the
 * sender's own place.
 */
package crux.server.core;

import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j9.stub.java_base.J_U_List;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j9.stub.java_base.J_U_Map;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class Ranking implements Module {
    private final Path file;
    private boolean on;
    // playtime is kept in memory (uuid → seconds, 2 s per tick) and flushed to
    // ranking.json at most once a minute, so the tick never touches disk.
    private Map<String, Long> play;
    private Map<String, String> names;
    private long lastSave = System.currentTimeMillis();
    private boolean dirty;

    Ranking(Path dataDir) { this.file = dataDir.resolve("ranking.json"); }

    static JsonObject defaults() {
        JsonObject d = new JsonObject(); d.addProperty("enabled", true); return d;
    }

    @Override public String id() { return "rank"; }

    @Override public void load(JsonObject s, boolean enabled) {
        this.on = enabled;
        // The file is read only on the first load; later reloads just update the enabled switch
        // and keep the in-memory counts, which may be ahead of disk.
        if (play != null) return;
        JsonObject r = Store.read(file);
        play = new ConcurrentHashMap<>();
        names = new ConcurrentHashMap<>();
        for (var e : Store.obj(r, "playtime").entrySet())
            try { play.put(e.getKey(), e.getValue().getAsLong()); } catch (RuntimeException ignored) {}
        for (var e : Store.obj(r, "names").entrySet())
            if (e.getValue().isJsonPrimitive()) names.put(e.getKey(), e.getValue().getAsString());
    }

    private JsonObject snapshot() {
        JsonObject d = new JsonObject();
        JsonObject p = new JsonObject();
        JsonObject n = new JsonObject();
        play.forEach(p::addProperty);
        names.forEach(n::addProperty);
        d.add("playtime", p);
        d.add("names", n);
        return d;
    }

    @Override public boolean on() { return on; }

    @Override public void tick(Crux c) {
        for (CPlayer p : c.host.players()) {
            if (c.isAfk(p.id())) continue; // AFK time isn't earned
            String k = p.id().toString();
            play.merge(k, 2L, Long::sum);
            names.put(k, p.name());
            dirty = true;
        }
        // Nothing is written while nobody earns time; since lastSave starts at construction, the
        // first write comes at least a minute in.
        if (dirty && System.currentTimeMillis() - lastSave > 60_000) {
            lastSave = System.currentTimeMillis();
            dirty = false;
            // snapshot is evaluated inside the lambda, when c.io runs it, not when it is
            // scheduled.
            c.io(() -> Store.write(file, snapshot()));   // filesystem work off the tick
        }
    }

    // total earned seconds
    long playtime(UUID id) { return play == null ? 0 : play.getOrDefault(id.toString(), 0L); }

    /**
     * Written directly rather than through c.io, and only when changes are unsaved.
     */
    @Override public void stop(Crux c) { if (dirty) Store.write(file, snapshot()); }

    @Override public boolean command(Crux c, Sender s, String sub, String[] a) {
        if (!sub.equals("rank") && !sub.equals("top")) return false;
        // a[1] selects the mode; anything other than money or daily falls to play time.
        String mode = a.length > 1 ? a[1].toLowerCase(Locale.ROOT) : "playtime";
        List<Map.Entry<String, Long>> rows = new ArrayList<>();
        String what;
        switch (mode) {
            case "money" -> {                              // uuid → balance, for every name seen
                what = L.t("p.28ea0681");
                // Money rows exist only for players seen in names, i.e. those who earned play
                // time; keys that are not UUIDs are skipped.
                for (String k : names.keySet()) { try { rows.add(J_U_Map.entry(k, c.extras.balance(UUID.fromString(k)))); } catch (IllegalArgumentException ignored) {} }
            }
            case "daily" -> {                              // uuid → daily total
                what = L.t("p.78161bc2");
                JsonObject d = Store.read(c.host.dataDir().resolve("daily.json"));
                // daily.json is read again on each command, missing totals counting as 0.
                for (String k : d.keySet()) rows.add(J_U_Map.entry(k, Store.num(Store.obj(d, k), "total", 0)));
            }
            default -> {                                   // playtime
                what = L.t("p.b6deb3a1");
                for (var e : play.entrySet()) rows.add(J_U_Map.entry(e.getKey(), e.getValue()));
            }
        }
        // Descending by value; List.sort is stable, so equal values keep the order they were
        // added.
        rows.sort(Comparator.comparingLong((Map.Entry<String, Long> e) -> e.getValue()).reversed());
        s.send("§c[Crux] §f§e" + what + L.t("p.66108f30"));
        for (int i = 0; i < Math.min(10, rows.size()); i++) {
            var e = rows.get(i);
            // Players with no recorded name are shown by the first 8 characters of their key.
            s.send(" §6" + (i + 1) + ". §f" + names.getOrDefault(e.getKey(), e.getKey().substring(0, 8)) + " §7" + show(mode, e.getValue()));
        }
        CPlayer me = s.player();
        // The sender's place is searched over all rows, so it is shown even outside the top ten;
        // senders with no player skip it.
        if (me != null) for (int i = 0; i < rows.size(); i++) if (rows.get(i).getKey().equals(me.id().toString())) {
            s.send(L.t("p.aa40095c") + (i + 1) + L.t("p.c39c040e") + show(mode, rows.get(i).getValue()) + ")");
            break;
        }
        s.send(" §8/rank playtime · money · daily");
        return true;
    }

    private static String show(String mode, long v) {
        if (mode.equals("money") || mode.equals("daily")) return (mode.equals("money") ? String.valueOf(v) : v + L.t("p.0a65e7b2"));
        // E.g. 3725 seconds gives h = 1 and m = 2; under an hour only the minutes are shown, so 59
        // seconds shows 0 minutes.
        long h = v / 3600, m = v % 3600 / 60;
        return h > 0 ? h + L.t("p.ef6ca9ca") + m + L.t("p.0b877b72") : m + L.t("p.0b877b72");
    }

    @Override public List<String> complete(Crux c, Sender s, String[] a) {
        // Suggests the three modes only for the second argument.
        return a.length == 2 ? J_U_List.of("playtime", "money", "daily") : J_U_List.of();
    }
}
