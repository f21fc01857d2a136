/*
 * Tracks which title each player wears and which titles admins have granted, keeping both in one
 * JSON object keyed by player UUID. load takes the permission flag and the id-to-text list from
 * config, but reads the stored data only on the first load, so a reload keeps what is in memory.
 * Both the /title command and the panel check ownership through owns, which accepts a permission
 * or a stored grant, before set records the worn id, schedules a save and refreshes the nameplate.
 * titleOf looks the worn id up in the current list, so an id dropped from config shows no title.
 */
package crux.server.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Titles shown with player nameplates: owned through permissions or admin
 * grants (give/take), picked in a panel. Players only choose among titles they
 * own. Data: titles.json in the data directory.
 */
final class Titles implements Module {
  private final Path file;
  private boolean on, byPermission;
  private JsonObject list = new JsonObject(); // id → display text
  /** stored {uuid:{on:id, owned:[id]}}; "owned" holds the admin grants */
  private JsonObject data;

  Titles(Path dataDir) { file = dataDir.resolve("titles.json"); }

  /** defaults: enabled, permission-based ownership, a starter set from the active locale */
  static JsonObject defaults() {
    JsonObject d = new JsonObject();
    d.addProperty("enabled", true);
    d.addProperty("permission", true);
    JsonObject l = new JsonObject();
    l.addProperty("newbie", L.t("p.b913eb26"));
    l.addProperty("veteran", L.t("p.58d4f175"));
    l.addProperty("builder", L.t("p.58d67341"));
    l.addProperty("legend", L.t("p.c9ac2a5b"));
    d.add("list", l);
    return d;
  }

  @Override
  public String id() { return "title"; }

  @Override
  public void load(JsonObject s, boolean enabled) {
    on = enabled;
    byPermission = Store.bool(s, "permission", true);
    list = Store.obj(s, "list");
    // Data is read only while still null, so a config reload does not replace grants and worn
    // titles already held in memory with what is on disk.
    if (data == null) data = Store.read(file);
  }

  @Override
  public boolean on() { return on; }

  /** the title this player wears ("" = none) */
  String titleOf(UUID id) {
    if (!on) return "";
    String cur = Store.str(Store.obj(data, id.toString()), "on", "");
    // A stored id that is empty or missing from the current list gives "". For example, a stored
    // "veteran" after "veteran" is removed from config shows nothing.
    return cur.isEmpty() || !list.has(cur) ? "" : Store.str(list, cur, "");
  }

  /** may this player wear a title? permission crux.title.&lt;id&gt;, or an admin grant */
  private boolean owns(Crux c, CPlayer p, String id) {
    // With permission ownership turned off, only the admin grants in "owned" count.
    if (byPermission && c.can(p, "crux.title." + id)) return true;
    for (JsonElement e : Store.arr(Store.obj(data, p.id().toString()), "owned"))
      if (e.getAsString().equals(id)) return true;
    return false;
  }

  /**
   * The supplier hands over a deep copy, so the value written is separate from the live object
   * that later commands keep changing.
   */
  private void save(Crux c) { c.saveSoon(file, () -> data.deepCopy()); }

  private void set(Crux c, CPlayer p, String id) {
    Store.obj(data, p.id().toString()).addProperty("on", id);
    save(c);
    c.nameplate(p);
  }

  @Override
  public boolean command(Crux c, Sender s, String sub, String[] a) {
    if (!sub.equals("titles") && !sub.equals("title")) return false;
    // A missing or unknown op falls to the default branch, which opens the panel for a player or
    // lists the ids for the console.
    String op = a.length > 1 ? a[1].toLowerCase(Locale.ROOT) : "";
    switch (op) {
      case "set": {
        CPlayer p = s.player();
        // A non-player sender, or a call without an id, returns without any message.
        if (p == null || a.length < 3) return true;
        if (!list.has(a[2]) || !owns(c, p, a[2])) {
          s.send(cmdLine(L.t("p.b18b8f8d")));
          return true;
        }
        set(c, p, a[2]);
        s.send(cmdLine(L.t("p.919a2f9a"),
            Store.color(list.get(a[2]).getAsString()), L.t("p.a12f92ac")));
        return true;
      }
      case "off":
        // Off stores an empty id, which titleOf treats as no title.
        if (s.player() != null) { set(c, s.player(), ""); s.send(cmdLine(L.t("p.aead8ce9"))); }
        return true;
      case "give": case "take":
        if (!c.need(s, "crux.title.admin")) return true;
        if (a.length < 4 || !list.has(a[3])) {
          s.send(usageLine(op, L.t("p.94c41bd6"), String.join(", ", list.keySet())));
          return true;
        }
        CPlayer t = c.host.player(a[2]);
        // A target who is not online is resolved by name through the host; a null result is
        // reported as an unknown player.
        UUID tid = t != null ? t.id() : c.host.offlineId(a[2]);
        if (tid == null) { s.send(cmdLine(L.t("p.7fe2eee4"), a[2])); return true; }
        JsonArray owned = Store.arr(Store.obj(data, tid.toString()), "owned");
        JsonArray next = new JsonArray();
        // The id is filtered out first, so give never adds a duplicate and take removes every
        // copy. For example, owned [a,b,a] with take a becomes [b].
        for (JsonElement e : owned) if (!e.getAsString().equals(a[3])) next.add(e);
        if (op.equals("give")) next.add(a[3]);
        Store.obj(data, tid.toString()).add("owned", next);
        // Taking a title clears it only when it is the one worn. A worn title that an online
        // target still owns by permission stays on.
        if (op.equals("take") && a[3].equals(Store.str(Store.obj(data, tid.toString()), "on", ""))
            && (t == null || !owns(c, t, a[3])))
          Store.obj(data, tid.toString()).addProperty("on", "");
        save(c);
        if (t != null) {
          c.nameplate(t);
          if (op.equals("give")) t.send(cmdLine(L.t("p.f6e8525c"),
              Store.color(list.get(a[3]).getAsString()), L.t("p.db421af5")));
        }
        s.send(cmdLine(a[2], L.t("p.442a885c"), a[3], op.equals("give") ? L.t("p.09dc4a1e") : L.t("p.1a0ba5bd")));
        return true;
      default: {
        CPlayer p = s.player();
        if (p == null) { s.send(cmdLine(L.t("p.a42e0412"), String.join(", ", list.keySet()))); return true; }
        open(c, p);
        return true;
      }
    }
  }

  /** picker panel: owned titles, the worn one marked; click to wear, the bucket takes it off */
  private void open(Crux c, CPlayer p) {
    List<String> mine = new ArrayList<>();
    for (String id : list.keySet()) if (owns(c, p, id)) mine.add(id);
    // Rows grow with the owned count and are capped at 6. For example, 0 titles gives (0+9)/9+1 =
    // 2 rows, 9 titles gives 3, and 45 titles gives 7, which is capped to 6.
    Panel pn = new Panel(L.t("p.f5bc108a") + mine.size() + L.t("p.3c593db6"), Math.max(1, Math.min(6, (mine.size() + 9) / 9 + 1)));
    String cur = Store.str(Store.obj(data, p.id().toString()), "on", "");
    // At most 45 buttons fit, filling the first five rows; the bucket always takes the last slot
    // of the last row.
    for (int i = 0; i < mine.size() && i < 45; i++) {
      String id = mine.get(i);
      boolean now = id.equals(cur);
      // The worn title uses a different item and lore. A click wears it, then reopens the panel so
      // the marking updates.
      pn.add(i, now ? "minecraft:enchanted_book" : "minecraft:name_tag", Store.color(list.get(id).getAsString()),
          List.of(now ? L.t("p.8bcb4862") : L.t("p.b619ec72")), x -> { set(c, p, id); open(c, p); });
    }
    // The barrier sits in the middle slot of the first row and its click does nothing.
    if (mine.isEmpty()) pn.add(4, "minecraft:barrier", L.t("p.ae77d766"), List.of(L.t("p.3d2f3051")), x -> {});
    pn.add(pn.rows * 9 - 1, "minecraft:bucket", L.t("p.e435d1af"), List.of(),
        x -> { set(c, p, ""); open(c, p); });
    c.host.openPanel(p, pn);
  }

  @Override
  public List<String> complete(Crux c, Sender s, String[] a) {
    // Sub-commands are filtered by a case-insensitive prefix match on the typed argument.
    if (a.length == 2) return List.of("set", "off", "give", "take").stream().filter(x -> x.startsWith(a[1].toLowerCase(Locale.ROOT))).toList();
    if (a.length == 3 && a[1].equalsIgnoreCase("set")) return new ArrayList<>(list.keySet());
    // Title ids are offered for the fourth argument whatever the sub-command is.
    if (a.length == 4) return new ArrayList<>(list.keySet());
    return List.of();
  }

  /**
   * Each cmdLine overload puts the same colored prefix in front of its parts and joins them with
   * no separators.
   */
  private static String cmdLine(String s) {
    return "\u00a7c[Crux] \u00a7f" + s;
  }

  private static String cmdLine(String s, String s1) {
    return "\u00a7c[Crux] \u00a7f" + s + s1;
  }

  /** usage line: the given sub-command after /title */
  private static String usageLine(String op, String s1, String s2) {
    return "\u00a7c[Crux] \u00a7f/title " + op + s1 + s2;
  }

  private static String cmdLine(String s, String s1, String s2, String s3) {
    return "\u00a7c[Crux] \u00a7f" + s + s1 + s2 + s3;
  }

  private static String cmdLine(String s, String s1, String s2) {
    return "\u00a7c[Crux] \u00a7f" + s + s1 + s2;
  }
}
