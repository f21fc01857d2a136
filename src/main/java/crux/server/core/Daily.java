/*
 * Keeps a login streak for each player in daily.json: each player's record, keyed by UUID, holds
 * the ISO date of the last claim, the current streak and the total number of claims. nextDay
 * compares the last date with today to decide whether a claim is allowed and which day it grants.
 * claim then updates the record, hands a copy of all data to c.io for writing, pays the money and
 * runs the reward's console commands. On join the player is either claimed for on the sync thread
 * or reminded. The daily command opens a seven-tile panel or, when given "claim", claims directly.
 */
package crux.server.core;

import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_base.J_L_String;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j9.stub.java_base.J_U_List;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** A daily login streak cycling through the configured rewards. Missing a day restarts the
 *  streak at day 1. */
final class Daily implements Module {

  private final Path file;
  private boolean on, autoClaim;
  private JsonArray rewards = new JsonArray();
  private JsonObject data;

  Daily(Path dataDir) { this.file = dataDir.resolve("daily.json"); }

  static JsonObject defaults() {
    JsonObject d = new JsonObject();
    d.addProperty("enabled", true);
    d.addProperty("autoClaim", false);
    JsonArray r = new JsonArray();
    long[] money = {100, 150, 200, 250, 300, 400, 1000};
    for (int i = 0; i < 7; i++) {
      JsonObject o = new JsonObject();
      o.addProperty("money", money[i]);
      JsonArray cmds = new JsonArray();
      if (i == 6) cmds.add("give {player} minecraft:diamond 3");
      o.add("commands", cmds);
      o.addProperty("message", i == 6 ? L.t("p.270f6d86") : "");
      r.add(o);
    }
    d.add("rewards", r);
    return d;
  }

  @Override public String id() { return "daily"; }

  @Override public void load(JsonObject s, boolean enabled) {
    on = enabled;
    autoClaim = Store.bool(s, "autoClaim", false);
    rewards = Store.arr(s, "rewards");
    // The file is read only the first time; later reloads keep the data already in memory.
    if (data == null) data = Store.read(file);
  }
  @Override public boolean on() { return on; }

  /** Days in a row ending on the most recent completed claim (0 = never claimed). */
  long streak(UUID id) { return data == null ? 0 : Store.num(rec(id), "streak", 0); }

  private JsonObject rec(UUID id) { return Store.obj(data, id.toString()); }

  /** The day number a fresh claim would grant (>=1), or -1 if they already claimed today. A gap
   *  longer than a day starts again at day 1. */
  private int nextDay(UUID id) {
    JsonObject r = rec(id);
    String last = Store.str(r, "last", "");
    LocalDate today = LocalDate.now();
    if (last.equals(today.toString())) return -1;
    int streak = (int) Store.num(r, "streak", 0);
    if (last.equals(today.minusDays(1).toString())) return streak + 1;
    return 1;
  }

  private void claim(Crux c, CPlayer p) {
    int day = nextDay(p.id());
    if (day < 0) {
      p.send("§c[Crux] §f" + L.t("p.575fdc01") + Store.num(rec(p.id()), "streak", 0) + L.t("p.0943d98a"));
      return;
    }
    if (rewards.isEmpty()) { p.send("§c[Crux] §f" + L.t("p.b33471a9")); return; }
    // Rewards cycle through the list. With seven entries, day 8 uses the first reward again and
    // day 14 uses the seventh.
    JsonObject rw = rewards.get((day - 1) % rewards.size()).getAsJsonObject();

    JsonObject r = rec(p.id());
    r.addProperty("last", LocalDate.now().toString());
    r.addProperty("streak", day);
    r.addProperty("total", Store.num(r, "total", 0) + 1);
    // The write gets a snapshot taken now, so later changes to data are not part of it.
    JsonObject copy = data.deepCopy();
    c.io(() -> Store.write(file, copy));

    long money = Store.num(rw, "money", 0);
    // Zero or negative amounts pay nothing.
    if (money > 0) c.extras.addMoney(p.id(), money);
    for (JsonElement e : Store.arr(rw, "commands")) {
      // Each command runs on the console after {player} is replaced with the player's name.
      c.host.console(e.getAsString().replace("{player}", p.name()));
    }
    p.send("§c[Crux] §f" + L.t("p.f0f69d9a") + day + L.t("p.b93491e7")
        + (money > 0 ? L.t("p.b32392a7") + money + " " : "") + L.t("p.a3485ab0"));
    String msg = Store.str(rw, "message", "");
    if (!J_L_String.isBlank(msg)) p.send("§c[Crux] §f" + Store.color(msg.replace("{player}", p.name())));
  }

  @Override public void join(Crux c, CPlayer p) {
    // A player who has already claimed today gets neither an auto-claim nor a reminder.
    if (nextDay(p.id()) < 0) return;
    if (autoClaim) c.host.runSync(() -> claim(c, p));
    else p.send("§c[Crux] §f" + L.t("p.a84d5adb"));
  }

  @Override public boolean command(Crux c, Sender s, String sub, String[] a) {
    if (!sub.equals("daily")) return false;
    CPlayer p = s.player();
    if (p == null) { s.send("§c[Crux] §f" + L.t("p.86aa02ee")); return true; }
    // Only "claim" as the second argument claims; anything else opens the panel.
    if (a.length > 1 && a[1].equalsIgnoreCase("claim")) { claim(c, p); return true; }
    open(c, p);
    return true;
  }

  /** A 7-tile panel showing the current week of the streak. */
  private void open(Crux c, CPlayer p) {
    int next = nextDay(p.id());
    int streak = (int) Store.num(rec(p.id()), "streak", 0);
    Panel pn = new Panel(L.t("p.38943429") + streak + L.t("p.0943d98a"), 3);
    // base counts the days of the current streak already claimed: the streak if claimed today,
    // otherwise next - 1, which is 0 for a broken streak. With a streak of 9 claimed today,
    // weekStart is 7 and the tiles show days 8 to 14.
    int base = next < 0 ? streak : next - 1;
    int weekStart = (base / 7) * 7;
    for (int i = 0; i < 7; i++) {
      int day = weekStart + i + 1;
      JsonObject rw = rewards.isEmpty() ? new JsonObject()
          : rewards.get((day - 1) % rewards.size()).getAsJsonObject();
      boolean got = day <= (next < 0 ? streak : next - 1);
      // A tile is marked as today's only while an unclaimed day exists, and only for that day.
      boolean today = next > 0 && day == next;
      List<String> lore = new ArrayList<>();
      long money = Store.num(rw, "money", 0);
      if (money > 0) lore.add(L.t("p.81f773b4") + money);
      for (JsonElement e : Store.arr(rw, "commands")) lore.add("§7" + e.getAsString().replace("{player}", p.name()));
      lore.add(got ? L.t("p.19af1fe8") : today ? L.t("p.6444c8c0") : L.t("p.ecdd27f9"));
      pn.add(10 + i, got ? "minecraft:lime_stained_glass_pane"
              : today ? "minecraft:chest" : "minecraft:gray_stained_glass_pane",
          (today ? "§e" : "§f") + day + L.t("p.ebd56889"), lore, right -> {
        // After a claim the panel is opened again so the tiles show the new state.
        if (today) { claim(c, p); open(c, p); }
      });
    }
    pn.add(22, "minecraft:clock", L.t("p.ed7c2538") + Store.num(rec(p.id()), "total", 0) + L.t("p.80a88e1b"),
        J_U_List.of(L.t("p.eb43253a")), r -> {});
    c.host.openPanel(p, pn);
  }
}
