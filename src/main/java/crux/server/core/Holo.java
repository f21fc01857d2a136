/*
 * Loads the holograms from holograms.json into memory on each load, then redraws them from tick.
 * Each redraw fills in the current player count, the player limit and the TPS. tick adds 2 to a
 * counter and redraws only once the counter reaches the configured interval. Displays are cleared
 * once after every load and again on stop.
 */
package crux.server.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Floating text holograms loaded from holograms.json, with {online}, {max} and {tps}
 *  placeholders refreshed periodically. */
final class Holo implements Module {

  private final Path file;
  private boolean on;
  private int every = 4, count = 0;
  /**
   * tick casts these slots back by position, so the order must stay as listed.
   */
  private final List<Object[]> holos = new ArrayList<>(); // [id, world, x, y, z, lines]
  private boolean warned, cleared;

  Holo(Path dataDir) { this.file = dataDir.resolve("holograms.json"); }

  static JsonObject defaults() {
    JsonObject d = new JsonObject();
    d.addProperty("enabled", true);
    d.addProperty("updateSeconds", 4);
    return d;
  }

  @Override public String id() { return "holo"; }

  @Override public void load(JsonObject s, boolean enabled) {
    on = enabled;
    // Values are clamped to the range 2 to 600; for example, 1 becomes 2 and 1000 becomes 600.
    every = (int) Math.max(2, Math.min(600, Store.num(s, "updateSeconds", 4)));
    holos.clear();
    for (Map.Entry<String, JsonElement> e : Store.read(file).entrySet()) {
      if (!e.getValue().isJsonObject()) continue;
      JsonObject o = e.getValue().getAsJsonObject();
      List<String> lines = new ArrayList<>();
      for (JsonElement l : Store.arr(o, "lines")) if (l.isJsonPrimitive()) lines.add(l.getAsString());
      // Entries that are not objects, or that have no string lines, are skipped.
      if (lines.isEmpty()) continue;
      holos.add(new Object[]{e.getKey(), Store.str(o, "world", "world"),
          dbl(o, "x", 0), dbl(o, "y", 80), dbl(o, "z", 0), lines});
    }
    // Starting the counter at the interval makes the first tick after a load redraw right away.
    count = every;
    cleared = false;
  }
  @Override public boolean on() { return on; }

  @Override public void tick(Crux c) {
    // This runs before the enabled check, so a disabled module still clears leftover displays.
    if (!cleared) { c.host.holoClear(); cleared = true; } // clear leftover displays once after each load
    // For example, with every = 4 the count goes from 4 to 6 and a redraw happens; after the reset
    // to 0, the next tick reaches 2 and is skipped, and the one after reaches 4 and redraws.
    if (!on || (count += 2) < every) return;
    count = 0;
    String online = String.valueOf(c.host.players().size());
    String max = String.valueOf(c.host.maxPlayers());
    String tps = String.format("%.1f", c.host.tps());
    for (Object[] h : holos) {
      List<String> lines = new ArrayList<>();
      for (String l : (List<String>) h[5]) {
        lines.add(l.replace("{online}", online).replace("{max}", max).replace("{tps}", tps)
            .replace('&', '§'));
      }
      if (!c.host.holoShow((String) h[0], (String) h[1], (Double) h[2], (Double) h[3], (Double) h[4], lines)
          && !warned) {
        // warned is never reset on load, so the log line appears at most once per instance.
        warned = true;
        c.host.log("Crux holograms: not supported on this server type");
      }
    }
  }

  @Override public void stop(Crux c) { c.host.holoClear(); }

  static double dbl(JsonObject o, String k, double def) {
    // The default is used when the key is missing, is not a primitive, or cannot be read as a
    // number.
    try { return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsDouble() : def; }
    catch (RuntimeException e) { return def; }
  }
}
