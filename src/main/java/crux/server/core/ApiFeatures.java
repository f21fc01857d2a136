package crux.server.core;

import crux.api.CruxListener;
import crux.api.CruxMenu;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Join-time features delivered through the Crux client API: a welcome notice
 * card and toast, a join sound, key bindings that run commands when pressed,
 * per-world waypoints and music, and friend highlights.
 *
 * Key presses and notice button clicks arrive through a {@link CruxListener};
 * waypoints and music are re-placed per player when their world changes.
 */
public final class ApiFeatures implements Module {
  private boolean on;
  private boolean noticeOn, noticeOnce;
  private String noticeTitle = "", noticeText = "";
  private List<Button> noticeButtons = List.of();
  private boolean toastOn;
  private String toastTitle = "", toastText = "";
  private String joinSound = "";
  private List<Key> keys = List.of();
  private List<Waypoint> waypoints = List.of();
  private Map<String, Object[]> worldMusic = Map.of(); // world name -> [sound, volume]
  private boolean friendsOn; // highlight friends both ways
  private int friendColor = 0x5FD38A, friendDistance = 48;
  private record Button(String label, String command) {}
  private record Key(String id, String key, String label, String command) {}
  private record Waypoint(String id, String label, String world, double x, double y, double z, int color) {}
  private final Path seenFile;
  private final Map<String, String> seen = new java.util.concurrent.ConcurrentHashMap<>();
  private final Map<UUID, String> worldOf = new java.util.concurrent.ConcurrentHashMap<>(); // last world set per player (music)
  private boolean listening;
  private Crux core;

  public ApiFeatures(Path dataDir) {
    seenFile = dataDir.resolve("join-notice.json");
    JsonObject j = Store.read(seenFile);
    // Only primitive values are loaded as seen hashes; other entries are dropped.
    for (var e : j.entrySet())
      if (e.getValue().isJsonPrimitive()) seen.put(e.getKey(), e.getValue().getAsString());
  }

  static JsonObject defaults() {
    JsonObject d = new JsonObject();
    d.addProperty("enabled", true);
    JsonObject n = new JsonObject();
    n.addProperty("enabled", false);
    n.addProperty("once", true);
    n.addProperty("title", L.t("p.f4f32de4"));
    n.addProperty("text", L.t("p.f2b85418"));
    JsonArray b = new JsonArray();
    JsonObject r = new JsonObject();
    r.addProperty("label", L.t("p.2ac1f86d"));
    r.addProperty("command", "rules");
    b.add(r);
    n.add("buttons", b);
    d.add("joinNotice", n);
    // Welcome toast: informational only (no commands); the notice above is the
    // clickable one.
    JsonObject t = new JsonObject();
    t.addProperty("enabled", false);
    t.addProperty("title", L.t("p.721502e5"));
    t.addProperty("text", "");
    d.add("joinToast", t);
    d.addProperty("joinSound", "");
    d.add("keys", new JsonArray());
    d.add("waypoints", new JsonArray());
    d.add("worldMusic", new JsonArray());
    // friendHighlight: friends online at the same time see each other highlighted.
    JsonObject f = new JsonObject();
    f.addProperty("enabled", false);
    f.addProperty("color", "#5FD38A");
    f.addProperty("distance", 48);
    d.add("friendHighlight", f);
    JsonObject reports = new JsonObject();
    reports.addProperty("enabled", true);
    d.add("reports", reports);
    return d;
  }

  @Override public String id() { return "api"; }

  @Override public void load(JsonObject s, boolean enabled) {
    on = enabled;
    JsonObject n = obj(s, "joinNotice");
    noticeOn = Store.bool(n, "enabled", false);
    noticeOnce = Store.bool(n, "once", true);
    noticeTitle = Store.str(n, "title", "");
    noticeText = Store.str(n, "text", "");
    List<Button> bs = new ArrayList<>();
    for (JsonObject o : objs(n, "buttons"))
      if (bs.size() < 6 && !Store.str(o, "label", "").isBlank())
        bs.add(new Button(Store.str(o, "label", ""), Store.str(o, "command", "")));
    noticeButtons = List.copyOf(bs);
    JsonObject t = obj(s, "joinToast");
    toastOn = Store.bool(t, "enabled", false);
    toastTitle = Store.str(t, "title", "");
    toastText = Store.str(t, "text", "");
    joinSound = Store.str(s, "joinSound", "").trim();
    List<Key> ks = new ArrayList<>();
    for (JsonObject o : objs(s, "keys")) {
      String id = Store.str(o, "id", "").trim().toLowerCase(java.util.Locale.ROOT);
      // Ids are lower-cased and must be 1 to 24 characters from [a-z0-9_.-]. At most 12 keys are
      // kept. Duplicate ids are all kept, and one press runs each of them.
      if (ks.size() < 12 && id.matches("[a-z0-9_.-]{1,24}") && !Store.str(o, "key", "").isBlank())
        ks.add(new Key("cfg." + id, Store.str(o, "key", "").trim(), Store.str(o, "label", id), Store.str(o, "command", "")));
    }
    keys = List.copyOf(ks);
    List<Waypoint> ws = new ArrayList<>();
    for (JsonObject o : objs(s, "waypoints")) {
      String id = Store.str(o, "id", "").trim().toLowerCase(java.util.Locale.ROOT);
      // The same id rule applies here, with at most 24 waypoints; y defaults to 64.
      if (ws.size() < 24 && id.matches("[a-z0-9_.-]{1,24}"))
        ws.add(new Waypoint("cfg." + id, Store.str(o, "label", id), Store.str(o, "world", ""), dbl(o, "x", 0), dbl(o, "y", 64), dbl(o, "z", 0), color(Store.str(o, "color", "#FFD24A"), 0xFFD24A)));
    }
    waypoints = List.copyOf(ws);
    Map<String, Object[]> wm = new HashMap<>();
    for (JsonObject o : objs(s, "worldMusic")) {
      String w = Store.str(o, "world", "").trim(), snd = Store.str(o, "sound", "").trim();
      // Volume is clamped to 0..1, so 1.5 becomes 1. A later entry for the same world replaces an
      // earlier one.
      if (!w.isEmpty() && !snd.isEmpty()) wm.put(w, new Object[] { snd, (float) Math.max(0, Math.min(1, dbl(o, "volume", 1))) });
    }
    worldMusic = Map.copyOf(wm);
    JsonObject f = obj(s, "friendHighlight");
    friendsOn = Store.bool(f, "enabled", false);
    friendColor = color(Store.str(f, "color", "#5FD38A"), 0x5FD38A);
    // Distance is clamped to 0..256, so 300 becomes 256.
    friendDistance = (int) Math.max(0, Math.min(256, Store.num(f, "distance", 48)));
    reportsOn = Store.bool(obj(s, "reports"), "enabled", true);
    // Forgetting every player's world makes the next placement treat each player as new; resend
    // then forces a full repaint.
    worldOf.clear();
    resend = true; // config changed -> re-send keys/waypoints to everyone
  }

  @Override public boolean on() { return on; }

  private boolean reportsOn = true;
  /** Whether reporting is available: always while this module is off,
      otherwise as configured. */
  boolean reports() { return !on || reportsOn; }

  private void listen(Crux c) {
    // This is called from both join and tick, but the listener is registered only once and
    // captures core for run.
    if (listening) return;
    listening = true;
    core = c;
    c.api.listen(new CruxListener() {
      @Override public void onKey(UUID player, String keyId) {
        if (!on) return;
        for (Key k : keys) if (k.id().equals(keyId)) run(player, k.command());
      }
      @Override public void onMenu(UUID player, String menuId, String buttonId) {
        // Button ids are "b" plus the index into noticeButtons, so "b2" runs the third button. A
        // non-numeric or out-of-range index is ignored.
        if (!on || !menuId.equals("crux_join") || !buttonId.startsWith("b")) return;
        try {
          int i = Integer.parseInt(buttonId.substring(1));
          if (i >= 0 && i < noticeButtons.size()) run(player, noticeButtons.get(i).command());
        } catch (NumberFormatException ignore) {}
      }
    });
  }

  /** Execute a bound command/notice button as the player who triggered it.
      "{player}" is replaced with their name; a leading "/" is optional;
      "console:" runs as the server console. */
  private void run(UUID player, String command) {
    if (command == null || command.isBlank() || core == null) return;
    CPlayer p = core.host.player(nameOf(player));
    // A player who is no longer online gets nothing run.
    if (p == null) return;
    String cmd = command.trim().replace("{player}", p.name());
    if (cmd.startsWith("/")) cmd = cmd.substring(1);
    // The console prefix is checked after a leading "/" is removed, so "/console:say hi" also runs
    // as console.
    if (cmd.startsWith("console:")) { // escape hatch for console-only commands
      String c = cmd.substring("console:".length()).trim();
      core.host.runSync(() -> core.host.console(c.startsWith("/") ? c.substring(1) : c));
    } else {
      String c = cmd;
      core.host.runSync(() -> p.run(c));
    }
  }

  private String nameOf(UUID id) {
    for (CPlayer p : core.host.players()) if (p.id().equals(id)) return p.name();
    return "";
  }

  // The welcome runs a few ticks after the join.
  @Override public void join(Crux c, CPlayer p) {
    listen(c);
    if (!on) return;
    c.host.later(3, () -> welcome(c, p.id()));
  }

  private void welcome(Crux c, UUID id) {
    CPlayer p = null;
    for (CPlayer q : c.host.players()) if (q.id().equals(id)) p = q;
    // The player may have left during the 3-tick delay, so they are looked up again by id.
    if (p == null || !c.api.isCruxPlayer(id)) return; // left, or not a Crux client
    String name = p.name();
    if (toastOn && !toastTitle.isBlank()) c.api.toast(id, toastTitle.replace("{player}", name), toastText.replace("{player}", name));
    if (!joinSound.isEmpty()) c.api.sound(id, joinSound, 1f, 1f);
    for (Key k : keys) c.api.registerKey(id, k.id(), k.key(), k.label());
    if (noticeOn && !noticeTitle.isBlank()) {
      // The hash covers title, text and the buttons' record text, so editing any of them makes a
      // "once" notice show again to players who have already seen it.
      String hash = Integer.toHexString((noticeTitle + "\n" + noticeText + noticeButtons).hashCode());
      // With once off, the notice shows on every join. With once on, it shows only when this
      // player's stored hash differs from the current one.
      if (!noticeOnce || !hash.equals(seen.get(id.toString()))) {
        List<CruxMenu.Button> bs = new ArrayList<>();
        for (int i = 0; i < noticeButtons.size(); i++) bs.add(new CruxMenu.Button("b" + i, noticeButtons.get(i).label()));
        c.api.menu(id, new CruxMenu("crux_join", noticeTitle.replace("{player}", name), noticeText.replace("{player}", name), bs));
        // The seen map is only written when once is on. The whole map is written off-thread
        // through c.io.
        if (noticeOnce) { seen.put(id.toString(), hash); saveSeen(c); }
      }
    }
    place(c, p, true);
    if (friendsOn) highlightFriends(c, p);
  }

  /** Paint p's waypoints + world music for their current world. Waypoints that
      don't belong here are cleared (world = "" means everywhere); music only
      re-starts when the wanted track changes or the repaint is forced. */
  private void place(Crux c, CPlayer p, boolean force) {
    String w = p.world();
    if (w == null) return;
    String old = worldOf.put(p.id(), w);
    // worldOf is updated before the check, so an unforced call in an unchanged world does nothing,
    // and the next world change compares against the world just stored.
    if (!force && w.equals(old)) return;
    for (Waypoint wp : waypoints) {
      if (wp.world().isEmpty() || wp.world().equals(w)) c.api.waypoint(p.id(), wp.id(), wp.x(), wp.y(), wp.z(), wp.label(), wp.color());
      else c.api.clearMarker(p.id(), wp.id());
    }
    Object[] m = worldMusic.get(w), before = old == null ? null : worldMusic.get(old);
    // Music restarts only when the track differs from the previous world's track, when the
    // previous world had none, or on a forced repaint. Changing only the volume between worlds
    // keeps the current track.
    if (m != null && (before == null || !m[0].equals(before[0]) || force)) c.api.music(p.id(), (String) m[0], (float) m[1], 60, true);
    else if (m == null && (before != null || (force && !worldMusic.isEmpty()))) c.api.stopMusic(p.id(), 60);
  }

  /** Friend highlights: each side of a friendship sees the other highlighted.
      The friendship lookups run asynchronously, one per pair of Crux players. */
  private void highlightFriends(Crux c, CPlayer p) {
    List<CPlayer> others = new ArrayList<>();
    for (CPlayer q : c.host.players()) if (!q.id().equals(p.id()) && c.api.isCruxPlayer(q.id())) others.add(q);
    // With more than 40 other Crux players, this joiner gets no highlights at all.
    if (others.size() > 40) return; // big server: don't fan out per-pair lookups here
    for (CPlayer q : others) c.api.areFriends(p.id(), q.id()).thenAccept(yes -> {
      if (!yes) return;
      // One lookup highlights both directions. A negative entity id skips that side.
      if (q.entityId() >= 0) c.api.highlight(p.id(), q.entityId(), friendColor, friendDistance);
      if (p.entityId() >= 0) c.api.highlight(q.id(), p.entityId(), friendColor, friendDistance);
    });
  }

  @Override public void quit(Crux c, CPlayer p) {
    worldOf.remove(p.id());
  }

  private boolean resend; // (re)send to everyone on the next tick; set on config load
  @Override public void tick(Crux c) {
    listen(c);
    if (!on) return;
    // The flag is read and cleared at once, so only one tick re-sends to everyone.
    boolean all = resend;
    resend = false;
    for (CPlayer p : c.host.players()) {
      if (!c.api.isCruxPlayer(p.id())) continue; // not a Crux client
      // Keys are re-registered only on resend; joining players get theirs in welcome.
      if (all) for (Key k : keys) c.api.registerKey(p.id(), k.id(), k.key(), k.label());
      place(c, p, all); // on resend, paint from scratch
    }
  }

  private void saveSeen(Crux c) {
    JsonObject j = new JsonObject();
    seen.forEach(j::addProperty);
    c.io(() -> Store.write(seenFile, j));
  }

  private static JsonObject obj(JsonObject s, String k) {
    return s != null && s.has(k) && s.get(k).isJsonObject() ? s.getAsJsonObject(k) : new JsonObject();
  }
  private static List<JsonObject> objs(JsonObject s, String k) {
    List<JsonObject> out = new ArrayList<>();
    if (s != null && s.has(k) && s.get(k).isJsonArray())
      for (JsonElement e : s.getAsJsonArray(k)) if (e.isJsonObject()) out.add(e.getAsJsonObject());
    return out;
  }
  /**
   * A missing or non-numeric value gives the default.
   */
  private static double dbl(JsonObject o, String k, double def) { try { return o.has(k) ? o.get(k).getAsDouble() : def; } catch (RuntimeException e) { return def; } }
  /**
   * "#FF8800" becomes 0xFF8800. Any length other than 6 after removing "#", or a non-hex value,
   * gives the default.
   */
  private static int color(String v, int def) { try { String s = v.trim().replace("#", ""); return s.length() == 6 ? Integer.parseInt(s, 16) : def; } catch (RuntimeException e) { return def; } }
}
