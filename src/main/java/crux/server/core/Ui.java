package crux.server.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Client UI style settings: the style knobs, vanilla screen layout, custom HUD
 * elements, tooltips, chat tabs and NPC speech styles. When any of them change
 * on reload, the styles are resent to the clients.
 */
public final class Ui implements Module {
  /** style keys passed through to the client; other keys are ignored */
  private static final String[] KEYS = {"preset", "accent", "grid", "slot", "cell", "buttons",
      "dialog", "choices", "typing", "menuCols", "icon", "toast", "hudBg", "skills", "cooldown", "panelImage", "slotImage"};
  private boolean on, changed;
  private JsonObject style = new JsonObject();

  static JsonObject defaults() {
    JsonObject d = new JsonObject();
    d.addProperty("enabled", true);
    d.addProperty("preset", "default");
    d.addProperty("accent", ""); // empty = no accent
    // inventory knobs
    d.addProperty("grid", "left");
    d.addProperty("slot", "square");
    d.addProperty("cell", "normal");
    d.addProperty("buttons", "right");
    // dialog / npc box
    d.addProperty("dialog", "bottom");
    d.addProperty("choices", "list");
    d.addProperty("typing", false);
    d.addProperty("menuCols", 2);
    d.addProperty("icon", "left");
    d.addProperty("toast", "top_right");
    d.addProperty("hudBg", 50);
    // skill HUD
    d.addProperty("skills", "bottom");
    // cooldown display
    d.addProperty("cooldown", "both");
    // custom inventory panel image + slot sprite
    d.addProperty("panelImage", "");
    d.addProperty("slotImage", "");
    // vanilla screen rework: element names to hide, separated by commas or
    // spaces, and "key:dx:dy" moves
    d.addProperty("vanillaHide", "");
    d.addProperty("vanillaMove", "");
    d.addProperty("inventoryY", 0); // vertical nudge of the whole inventory (-120..120)
    d.add("hud", new JsonArray()); // [{id,text,anchor,x,y,icon,bar,color,barColor,width}]
    // item tooltips: off by default; compare and rarity colors apply when on
    d.addProperty("tooltips", false);
    d.addProperty("tooltipCompare", true);
    d.add("rarityColors", new JsonObject()); // passed on as the tooltip "colors"
    // chat tabs: [{id,label,match,send}]
    d.add("chatTabs", new JsonArray());
    // NPC speech styles, keyed by the speaker's name
    d.add("npcStyles", new JsonObject()); // {"name": "style"}
    return d;
  }

  @Override public String id() { return "ui"; }

  @Override
  public void load(JsonObject s, boolean enabled) {
    // collect only the known knobs; a blank accent is left out
    JsonObject out = new JsonObject();
    if (enabled && s != null) for (String k : KEYS) {
      JsonElement e = s.get(k);
      // Only primitives are copied. A blank accent is left out, so the client receives no accent
      // key.
      if (e != null && e.isJsonPrimitive() && (!k.equals("accent") || !e.getAsString().isBlank())) out.add(k, e.deepCopy());
    }
    // vanilla screen layout: hidden elements, moved elements, inventory offset
    List<String> hide = new ArrayList<>();
    Map<String, int[]> move = new LinkedHashMap<>();
    int inv = 0;
    if (enabled && s != null) {
      if (s.has("vanillaHide") && s.get("vanillaHide").isJsonPrimitive())
        for (String p : s.get("vanillaHide").getAsString().split("[,\\s]+")) if (!p.isBlank()) hide.add(p.trim());
      if (s.has("vanillaMove") && s.get("vanillaMove").isJsonPrimitive())
        for (String m : s.get("vanillaMove").getAsString().split("[,\\s]+")) {
          String[] a = m.split(":");
          // An entry must be exactly "key:dx:dy" with integer offsets, or it is dropped. For
          // example, "a:0:-10" becomes a → [0, -10]. A repeated key keeps its first position but
          // takes the last value.
          try { if (a.length == 3) move.put(a[0].trim(), new int[] {Integer.parseInt(a[1].trim()), Integer.parseInt(a[2].trim())}); }
          catch (NumberFormatException ignored) {}
        }
      // The value is clamped to -120..120, so 200 becomes 120. A non-numeric value leaves it at 0.
      try { if (s.has("inventoryY")) inv = Math.max(-120, Math.min(120, s.get("inventoryY").getAsInt())); }
      catch (RuntimeException ignored) {}
    }
    // custom HUD elements, at most 16
    List<HudDef> defs = new ArrayList<>();
    if (enabled && s != null && s.has("hud") && s.get("hud").isJsonArray())
      for (JsonElement e : s.getAsJsonArray("hud"))
        if (e.isJsonObject() && defs.size() < 16) { HudDef d = HudDef.of(e.getAsJsonObject()); if (d != null) defs.add(d); }
    // The flag is only set here; a reload with an equal list leaves it as it was.
    if (!defs.equals(hud)) hudChanged = true;
    hud = defs;
    // This is compared before the fields are replaced. sameMove is needed because int[] equality
    // is identity.
    boolean layoutChanged = !hide.equals(vanillaHide) || !sameMove(move, vanillaMove) || inv != inventoryY;
    JsonObject tt = null;
    if (enabled && s != null && Store.bool(s, "tooltips", false)) {
      tt = new JsonObject();
      tt.addProperty("on", true);
      tt.addProperty("compare", Store.bool(s, "tooltipCompare", true));
      if (s.has("rarityColors") && s.get("rarityColors").isJsonObject())
        tt.add("colors", s.getAsJsonObject("rarityColors").deepCopy());
    }
    // [[id,label,match,send], ...], at most 8; the label falls back to the id
    JsonArray tabs = new JsonArray();
    if (enabled && s != null && s.has("chatTabs") && s.get("chatTabs").isJsonArray())
      for (JsonElement e : s.getAsJsonArray("chatTabs"))
        if (e.isJsonObject() && tabs.size() < 8) {
          JsonObject t = e.getAsJsonObject();
          JsonArray row = new JsonArray();
          row.add(Store.str(t, "id", ""));
          row.add(Store.str(t, "label", Store.str(t, "id", "")));
          row.add(Store.str(t, "match", ""));
          row.add(Store.str(t, "send", ""));
          tabs.add(row);
        }
    Map<String, String> npc = new HashMap<>();
    if (enabled && s != null && s.has("npcStyles") && s.get("npcStyles").isJsonObject())
      for (Map.Entry<String, JsonElement> e : s.getAsJsonObject("npcStyles").entrySet())
        if (e.getValue().isJsonPrimitive() && npc.size() < 256)
          npc.put(npcKey(e.getKey()), e.getValue().getAsString());
    // The static map is replaced whole with an immutable copy, so npcStyle never sees a half-built
    // map. It is shared by all instances.
    NPC_STYLES = Map.copyOf(npc);
    boolean extrasChanged = !Objects.equals(tt, tooltips) || !tabs.equals(chatTabs);
    tooltips = tt;
    chatTabs = tabs;
    // This must run before on and style are overwritten, because it compares the new values
    // against the old ones.
    changed = on != enabled || !out.equals(style) || layoutChanged || extrasChanged;
    on = enabled;
    style = out;
    vanillaHide = hide;
    vanillaMove = move;
    inventoryY = inv;
  }

  /**
   * This is always true, whatever the enabled flag says; a disabled load just yields empty values.
   */
  @Override public boolean on() { return true; }

  record HudDef(String id, String text, String anchor, float x, float y,
                String icon, String bar, int color, int barColor, int width) {
    /** parses one definition; null when the id is invalid */
    static HudDef of(JsonObject o) {
      String id = str(o, "id").toLowerCase(Locale.ROOT);
      // The id is lower-cased and must be 1 to 28 characters. With the "cfg." prefix, the stored
      // id is at most 32 characters.
      if (!id.matches("[a-z0-9_.-]{1,28}")) return null;
      return new HudDef("cfg." + id, str(o, "text"),
          str(o, "anchor").isEmpty() ? "top_right" : str(o, "anchor"),
          num(o, "x", -1), num(o, "y", -1), str(o, "icon"), str(o, "bar"),
          color(o, "color", 0xFFFFFF), color(o, "barColor", 0xE0314B), (int) num(o, "width", 0));
    }
    private static String str(JsonObject o, String k) {
      return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString().trim() : "";
    }
    private static float num(JsonObject o, String k, float def) {
      // A non-numeric value falls back to the default instead of failing the load.
      try { return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsFloat() : def; }
      catch (RuntimeException e) { return def; }
    }
    private static int color(JsonObject o, String k, int def) {
      // Accepts "#RRGGBB" or "RRGGBB"; anything else falls back to the default. For example,
      // "#FF8800" gives 0xFF8800.
      String v = str(o, k).replace("#", "");
      try { return v.length() == 6 ? Integer.parseInt(v, 16) : def; }
      catch (NumberFormatException e) { return def; }
    }
  }

  /** the custom HUD elements; hudChanged is set when a reload changed them */
  private List<HudDef> hud = List.of();
  boolean hudChanged;
  List<HudDef> hud() { return hud; }

  /** vanilla elements to hide and move, and the inventory's vertical offset */
  private List<String> vanillaHide = List.of();
  private Map<String, int[]> vanillaMove = Map.of();
  private int inventoryY;

  List<String> vanillaHide() { return vanillaHide; }
  Map<String, int[]> vanillaMove() { return vanillaMove; }
  int inventoryY() { return inventoryY; }

  private static boolean sameMove(Map<String, int[]> a, Map<String, int[]> b) {
    if (a.size() != b.size()) return false;
    for (Map.Entry<String, int[]> e : a.entrySet())
      if (!Arrays.equals(e.getValue(), b.get(e.getKey()))) return false;
    return true;
  }

  /** speaker → style, rebuilt whole on reload */
  private static volatile Map<String, String> NPC_STYLES = Map.of();
  private JsonObject tooltips;

  private static String npcKey(String name) {
    // Load and lookup both normalize with this method, so keys match. Null is treated as "".
    return Store.strip(name == null ? "" : name).trim().toLowerCase(Locale.ROOT);
  }

  /** the declared style for a speaker; null when none */
  public static String npcStyle(String npc) { return NPC_STYLES.get(npcKey(npc)); }

  private JsonArray chatTabs = new JsonArray();

  /**
   * Copies are returned so callers cannot alter the loaded state.
   */
  JsonObject tooltips() { return tooltips == null ? null : tooltips.deepCopy(); }
  JsonArray chatTabs() { return chatTabs.deepCopy(); }

  JsonObject style() { return style.deepCopy(); }

  /** resend the styles after a change */
  @Override public void tick(Crux c) {
    if (!changed) return;
    // The flag is cleared before the resend, so one change triggers one resend.
    changed = false;
    c.api.resendStyles();
  }

  /** flat-merge scalar values into a json object, skipping nulls */
  static void put(JsonObject into, Map<String, Object> values) {
    for (Map.Entry<String, Object> e : values.entrySet()) {
      Object v = e.getValue();
      // Booleans and numbers keep their JSON types, other values become strings, and nulls are
      // skipped.
      if (v instanceof Boolean b) into.addProperty(e.getKey(), b);
      else if (v instanceof Number n) into.addProperty(e.getKey(), n);
      else if (v != null) into.addProperty(e.getKey(), v.toString());
    }
  }
}
