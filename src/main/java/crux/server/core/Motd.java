/*
 * Cycles through configured message-of-the-day lines on a timer and pushes the rendered text to
 * the host. load reads the interval and non-blank lines and resets the timer, and tick advances
 * the index once the interval has passed. tick then substitutes the live player count, max and
 * TPS, and sends the result only when it differs from the last text sent.
 */
package crux.server.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Cycles the server-list MOTD. */
final class Motd implements Module {
    private boolean on;
    private int seconds;
    private final List<String> lines = new ArrayList<>();
    private int index;
    private long next;
    private String last = "";

    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", false);
        d.addProperty("seconds", 10);
        JsonArray a = new JsonArray();
        a.add(L.t("p.b8509957"));
        d.add("lines", a);
        return d;
    }

    @Override
    public String id() {
        return "motd";
    }

    @Override
    public void load(JsonObject s, boolean enabled) {
        on = enabled;
        // The interval is clamped to 2..3600 seconds, so 1 becomes 2 and 5000 becomes 3600.
        seconds = (int) Math.max(2, Math.min(3600, Store.num(s, "seconds", 10)));
        lines.clear();
        for (JsonElement e : Store.arr(s, "lines")) {
            String line = e.getAsString();
            if (!line.isBlank()) {
                lines.add(line);
            }
        }
        // Zeroing next makes the first tick after a reload advance at once, and clearing last
        // forces that tick to re-send the text.
        next = 0;
        last = "";
    }

    @Override
    public boolean on() {
        // An empty line list reports off, and tick depends on this because it takes the index
        // modulo the list size.
        return on && !lines.isEmpty();
    }

    /** Renders a line: literal slash-n becomes a line break, {@code {online}} / {@code {max}} / {@code {tps}} are
     *  substituted; a negative TPS falls back to a dash. */
    static String fill(String line, int online, int max, double tps) {
        // TPS is capped at 20 and printed with one decimal in the root locale, so 19.96 gives
        // "20.0", 25 gives "20.0" and -1 gives "-".
        return line.replace("\\n", "\n").replace("{online}", String.valueOf(online)).replace("{max}", String.valueOf(max))
                .replace("{tps}", tps < 0 ? "-" : String.format(java.util.Locale.ROOT, "%.1f", Math.min(20, tps)));
    }

    @Override
    public void tick(Crux c) {
        // While the maintenance section is enabled nothing is rotated or sent, and last keeps its
        // old value.
        if (Store.bool(c.section("maintenance"), "enabled", false)) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now >= next) {
            // The index is advanced before it is read, so with three lines and index 0 the first
            // shown line is index 1.
            index = (index + 1) % lines.size();
            next = now + seconds * 1000L;
        }
        String m = Store.color(fill(lines.get(Math.min(index, lines.size() - 1)),
                c.host.players().size(), c.host.maxPlayers(), c.host.tps()));
        // The text is re-checked every tick because player count and TPS change, but the host is
        // only called on an actual change.
        if (!m.equals(last)) {
            c.host.motd(m);
            last = m;
        }
    }
}
