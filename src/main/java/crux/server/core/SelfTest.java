/*
 * Runs a self-test sweep, started from the console, against one online player and logs each check
 * as OK or FAIL, counting failures in one shared counter. run builds an instance, and all first
 * turns on config features and reloads, then calls host and player methods one after another
 * through t. It then schedules follow-ups on later ticks. After three ticks it checks the
 * scheduling results and runs the command sweep, then chains mods, api and events through next
 * callbacks, so each phase starts only after the previous one finishes or times out. The static
 * sent and saw methods record into a set and capped lists that the api and events phases read.
 */
package crux.server.core;

import crux.api.CruxDialog;
import crux.api.CruxHud;
import crux.api.CruxListener;
import crux.api.CruxMenu;
import crux.api.CruxRpg;
import crux.api.CruxStyle;
import crux.api.CruxWindow;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/// Server self-test. Enabled with `-Dcrux.srvtest=true`; run from the console against a named player.
///
/// Every step logs `srvtest host <name> OK [ret]` or `FAIL <why>`; unsupported features log OK unsupported.
final class SelfTest {
  /// -Dcrux.srvtest=true.
  static final boolean ON = Boolean.getBoolean("crux.srvtest");

  // Message types sent while recording (the api phase); "selftest" itself is left out.
  private static final Set<String> SENT = ConcurrentHashMap.newKeySet();
  /**
   * Set true only for the length of api(), so message types sent at any other time are not
   * recorded.
   */
  private static volatile boolean recording;

  /**
   * Duplicates collapse because SENT is a set, and the api phase clears it before it turns
   * recording on.
   */
  static void sent(String type) {
    if (recording && !"selftest".equals(type)) SENT.add(type);
  }

  // Recent inbound values per kind (join/chat/cmd/death/break ...), capped at 32 each.
  private static final Map<String, List<String>> SAW = new ConcurrentHashMap<>();

  /** Records an inbound value for a kind. */
  static void saw(String kind, String value) {
    // Each kind gets its own copy-on-write list, so seen can read while saw appends. The trim
    // below drops the oldest entries first, so the 33rd value for a kind evicts the first. A null
    // value is stored as the string "null".
    List<String> l = SAW.computeIfAbsent(kind, k -> new CopyOnWriteArrayList<>());
    l.add(String.valueOf(value));
    while (l.size() > 32) l.remove(0);
  }

  /**
   * True only if the kind has been recorded and its list still holds an equal string; values
   * already evicted by the 32-entry cap no longer match.
   */
  private static boolean seen(String kind, String value) {
    List<String> l = SAW.get(kind);
    return l != null && l.contains(value);
  }

  private final Crux crux;
  private final Host host;
  /**
   * Set only by the constructor; each phase reads world, position and id from it at the moment
   * that phase runs.
   */
  private CPlayer p; // subject of the test
  /**
   * Shared by fail and event; the final done line logs its total.
   */
  private final AtomicInteger fails = new AtomicInteger();

  private SelfTest(Crux crux, CPlayer p) {
    this.crux = crux;
    this.host = crux.host;
    this.p = p;
  }

  /** Console-only entry: runs the sweep against the named player. */
  static void run(Crux crux, Sender s, String name) {
    // Does nothing unless the system property is set, and ignores senders that are players, so
    // only the console can start a sweep.
    if (!ON) return;
    if (s.player() != null) return;
    CPlayer p = crux.host.player(name);
    if (p == null) {
      s.send("srvtest: no player " + name);
      return;
    }
    // all returns once its later phases are scheduled; the rest of the sweep continues on later
    // ticks.
    new SelfTest(crux, p).all();
  }

  // ===== runner / reporting =====================================================================

  @FunctionalInterface private interface Step { Object run() throws Throwable; }

  /** Runs a step; a non-boolean result is the OK detail; exception or false is FAIL. */
  private void t(String name, Step st) {
    // Only Boolean.FALSE counts as failure. True and null log a bare OK, and any other value is
    // appended as detail with newlines flattened, e.g. a step returning "a\nb" logs OK a b.
    try {
      Object r = st.run();
      if (Boolean.FALSE.equals(r)) fail(name, "false");
      else host.log("srvtest host " + name + " OK"
        + (r == null || r instanceof Boolean ? "" : " " + String.valueOf(r).replace('\n', ' ')));
    } catch (Throwable e) {
      // Any Throwable, errors included, becomes a FAIL line with its class and message, so one
      // broken step does not stop the sweep.
      fail(name, e.getClass().getName() + ": " + e.getMessage());
    }
  }

  /**
   * Every failure of a host, mod or command step passes through here, so the counter covers all of
   * them except event results.
   */
  private void fail(String name, String why) {
    fails.incrementAndGet();
    host.log("srvtest host " + name + " FAIL " + why);
  }

  /** Turns on every `enabled` flag in config.json (except maintenance and discord), writes it back and reloads. */
  private void featuresOn() {
    t("features", () -> {
      // Edits the config file on disk and then calls reload, so the reload picks up the changed
      // flags.
      Path f = host.dataDir().resolve("config.json");
      JsonObject c = Store.read(f);
      // A one-cell array lets the recursive enable and this lambda share a mutable count.
      int[] n = {0};
      // Only top-level keys named maintenance and discord are skipped; an enabled flag nested
      // inside another section is still turned on, and top-level values that are not objects are
      // ignored.
      for (String k : new ArrayList<>(c.keySet()))
        if (!k.equals("maintenance") && !k.equals("discord"))
          if (c.get(k).isJsonObject()) enable(c.getAsJsonObject(k), n);
      Store.write(f, c);
      crux.reload();
      host.log("srvtest host features on " + n[0]);
      return true;
    });
  }

  /** Sets boolean `enabled` flags to true at every depth, including objects inside arrays. */
  private static void enable(JsonObject o, int[] n) {
    // Iterates over a copy of the key set because addProperty writes into the same object during
    // the loop.
    for (String k : new ArrayList<>(o.keySet())) {
      JsonElement e = o.get(k);
      // Only boolean enabled values are changed and counted. A flag that is already true still
      // counts, while a string or number named enabled is left alone.
      if (k.equals("enabled") && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()) {
        o.addProperty("enabled", true);
        n[0]++;
      } else if (e.isJsonObject()) {
        enable(e.getAsJsonObject(), n);
      } else if (e.isJsonArray()) {
        // Array elements that are not objects are skipped, so arrays nested directly inside arrays
        // are not descended into.
        for (JsonElement x : e.getAsJsonArray())
          if (x.isJsonObject()) enable(x.getAsJsonObject(), n);
      }
    }
  }

  // ===== phase 1: host =========================================================================

  private void all() {
    featuresOn();
    // World and block position are captured once here; later steps teleport and place blocks
    // relative to this snapshot even after the player moves.
    String w = p.world();
    int x = p.x(), y = p.y(), z = p.z();
    UUID id = p.id();

    // identity / messaging
    t("player.id", () -> id != null);
    t("player.name", p::name);
    t("player.send", () -> { p.send("§7[srvtest] Crux selftest"); return true; });
    t("player.op", () -> "op=" + p.op());

    // movement / per-player state
    t("player.world", () -> w);
    t("player.pos", () -> x + "," + y + "," + z);
    t("player.teleport", () -> { p.teleport(w, x + .5, y, z + .5); return true; });
    t("player.gamemode", () -> { p.gamemode("survival"); return true; });
    t("player.ping", p::ping);
    t("player.external", () -> { p.external("crux.test"); return true; });
    t("player.entityId", p::entityId);
    // Passes only if fly returns true for both enabling and disabling; && short-circuits, so a
    // false on enable skips the disable call.
    t("player.fly", () -> p.fly(true) && p.fly(false));

    // core game API / per-player UI
    t("player.heal", p::heal);
    t("player.feed", p::feed);
    // A false from either toggle is reported as unsupported rather than as a failure.
    t("player.god", () -> p.god(true) && p.god(false) ? "on" : "unsupported");
    // nick(null) clears the nickname just set; both calls must return true.
    t("player.nick", () -> p.nick("SrvTest") && p.nick(null));
    t("player.reducedDebug", () -> { p.reducedDebug(false); return true; });
    // dispatches a real command; every sub is dispatched later, so use one safe sub
    t("player.run", () -> p.run("help"));

    // Host read-only / pure
    t("kind", host::kind);

    // support flags / data dir -- none changes state
    t("supports", () -> {
      List<String> on = new ArrayList<>();
      for (String f : new String[] { "moderation", "perms", "protect", "blocklog", "tab", "panel",
          "worlds", "pregen", "build", "stream", "discord", "schedule", "network", "rtp", "items" })
        if (host.supports(f)) on.add(f);
      return String.join(",", on);
    });
    t("dataDir", host::dataDir);

    // server-wide query
    t("players", () -> host.players().stream().anyMatch(q -> q.id().equals(id)));
    t("player(uuid)", () -> host.player(id) != null);
    t("player(name)", () -> host.player(p.name()) != null);
    t("offlineId", () -> { host.offlineId(p.name()); return true; });
    t("isOp", () -> { host.isOp(id); return true; });
    t("broadcast", () -> { host.broadcast("§7[srvtest] broadcast"); return true; });
    // A TPS of zero returns false and fails; any other value is logged as the detail.
    t("tps", () -> host.tps() != 0 ? host.tps() : false);
    t("mspt", host::mspt);
    t("maxPlayers", () -> host.maxPlayers() > 0);
    t("motd", () -> { host.motd("Crux srvtest"); return true; });

    // world states / tab / worlds
    t("worlds", () -> host.worlds().contains(w) ? String.join(",", host.worlds()) : false);
    t("prefix", () -> { host.prefix(p, "c999srvtest", "§c[T]", "§7!"); return true; });
    t("prefix.clear", () -> { host.prefix(p, "c999srvtest", "", ""); return true; });
    t("tabHeaderFooter", () -> { host.tabHeaderFooter(p, "§bsrvtest", "§7footer"); return true; });
    t("setTeam", () -> {
      host.setTeam("crux_srvtest", "{\"block\":[\"zoom\",\"minimap\",\"freelook\"],\"from\":\"srvtest server name\"}");
      return true;
    });

    // build: place a block at y+3, read it back, then clear it
    if (host.supports("build")) {
      t("block", () -> host.block(w, x, y - 1, z));
      t("setBlock", () -> host.setBlock(w, x, y + 3, z, "minecraft:stone"));
      // startsWith lets extra state text after the block id pass, as long as the value begins with
      // the stone id.
      t("setBlock.read", () -> { String b = host.block(w, x, y + 3, z); return b != null && b.startsWith("minecraft:stone") ? b : false; });
      t("setBlock.air", () -> host.setBlock(w, x, y + 3, z, "minecraft:air"));
      // highestY is called twice; a null from the first call fails the step.
      t("highestY", () -> host.highestY(w, x, z) != null ? host.highestY(w, x, z) : false);
    } else {
      t("setBlock(region)", () -> host.setBlock(w, x, y + 3, z, "minecraft:air"));
    }

    // per-player visuals: outline and ghost blocks
    t("outline", () -> { host.outline(p, w, x - 1, y, z - 1, x + 1, y + 2, z + 1); return true; });
    // The second ghost call, with null lists, follows the first at once.
    t("ghost", () -> { host.ghost(p, w, List.of(new int[] { x, y + 4, z }), List.of("minecraft:glass")); host.ghost(p, w, null, null); return true; });

    // x >> 4 divides by 16 and rounds toward negative infinity, so x=100 gives 6 and x=-1 gives
    // -1; adding 20 moves the target 20 units along each axis.
    if (host.supports("pregen"))
      t("generate", () -> { host.generate(w, (x >> 4) + 20, (z >> 4) + 20); return true; });

    t("gamerule", () -> { host.gamerule("doDaylightCycle", "true"); return true; });

    // sidebar: a long line, then clear
    t("sidebar", () -> { host.sidebar("§bsrvtest", List.of("§fline one which is fairly long to test limits", "§7two")); host.sidebar(null, List.of()); return true; });

    // misc queries and dispatch
    t("forcedChunks", () -> host.forcedChunks().size());
    // Any value of -1 or more passes, so -1 is accepted as well as a count.
    t("clearItems", () -> host.clearItems() >= -1);
    t("placeholders", () -> host.placeholders(p, "%player_name%"));
    t("console", () -> { host.console("say [srvtest] console"); return true; });
    t("hasPlugin", () -> { host.hasPlugin("Crux"); return true; });
    t("pluginList", () -> host.pluginList().size());
    t("lag", () -> host.lag(3).size());
    t("root", host::root);

    // world ops: list branch only
    t("worldOp.list", () -> { host.worldOp(p, "list", "", ""); return true; });
    t("onPerms", () -> { host.onPerms(p, List.of("crux.test")); return true; });
    // Reports unsupported when turning vanish on returns false; the off call is made either way.
    t("vanish", () -> { boolean a = host.vanish(p, true); host.vanish(p, false); return a ? "on" : "unsupported"; });

    // panel / storage: open and close right away
    t("openPanel", () -> {
      // Three items go into slots 4, 5 and 6, and the panel is closed right after it opens.
      Panel panel = new Panel("§bsrvtest panel with a rather long title here", 3);
      panel.add(4, "minecraft:red_concrete", "§cred", List.of("§7lore"), right -> {});
      panel.add(5, "minecraft:player_head", "§fhead", List.of(), right -> {});
      panel.add(6, "minecraft:golden_axe", "§eaxe", List.of(), right -> {});
      host.openPanel(p, panel);
      p.closePanel();
      return true;
    });
    // The viewer and the target are the same player; a false result is reported as unsupported.
    t("inventory", () -> { boolean a = host.inventory(p, p); p.closePanel(); return a ? "on" : "unsupported"; });
    // openStorage: the close callback must fire
    AtomicBoolean closed = new AtomicBoolean();
    // The close callback nests three more steps that run only if the host invokes it; the flag set
    // here is checked three ticks later as openStorage.callback.
    t("openStorage", () -> host.openStorage(p, "§bsrvtest box", 1, null, data -> {
      closed.set(true);
      t("openStorage.closed", () -> data);
      t("giveItems", () -> host.giveItems(p, data));
      t("describeItems", () -> host.describeItems(data));
    }));
    // Closes the storage opened above, so its close callback can run before the three-tick check.
    t("storage.close", () -> { p.closePanel(); return true; });
    t("takeHand", () -> String.valueOf(host.takeHand(p)));

    t("canApiPayload", () -> "payload=" + host.canApiPayload());

    // scheduling -- register immediately, observe on later ticks
    AtomicBoolean synced = new AtomicBoolean();
    // These are written by scheduled tasks and read in the later(3) task, so atomics are used
    // instead of plain locals.
    AtomicInteger reps = new AtomicInteger();
    t("runSync", () -> { host.runSync(() -> synced.set(true)); return true; });
    // A one-element array lets the repeat lambda store the stop handle where the later task can
    // read it; the handle stays null if repeat throws.
    Runnable[] stop = { null };
    t("repeat", () -> { stop[0] = host.repeat(2, () -> { reps.incrementAndGet(); }); return true; });

    // Three ticks later the repeating task is stopped before its count is checked. Then the
    // command sweep runs, and mods, api and events are chained so that each starts from the
    // previous one's callback, with done and the failure count logged last.
    host.later(3, () -> {
      if (stop[0] != null) stop[0].run();
      t("runSync.ran", synced::get);
      t("repeat.ran", () -> reps.get() > 0 ? reps.get() : false);
      t("later.ran", () -> true); // runs on the tick = it ran
      t("openStorage.callback", closed::get);
      commands();
      mods(() -> api(() -> events(() -> host.log("srvtest host done " + fails.get()))));
    });
  }

  /** Runs args through the real Crux.command as this player, returns every reply line. */
  private List<String> run(String... args) {
    // Reply lines go into this list instead of reaching the player, so callers can inspect them;
    // it holds only what was sent before command returned.
    List<String> got = new ArrayList<>();
    crux.command(new Sender() {
      public String name() { return p.name(); }
      public void send(String m) { got.add(m); }
      public CPlayer player() { return p; }
    }, args);
    return got;
  }

  /** Logs mod.&lt;id&gt; as OK or FAIL. */
  private void mod(String id, boolean ok, String why) {
    // Unlike t, the OK line always carries why, and a failure goes through fail so that it is
    // counted.
    if (ok) host.log("srvtest host mod." + id + " OK " + why);
    else fail("mod." + id, why);
  }

  /// Module checks driven through real commands; back and rtp wait across ticks for the teleports to land.
  private void mods(Runnable next) {
    // Base is the block centre of the player's position when mods starts; back and rtp return the
    // player here.
    UUID id = p.id();
    String w = p.world();
    double ax = p.x() + .5, ay = p.y(), az = p.z() + .5;
    // The synchronous module checks share one try, so an exception skips the rest of them with a
    // single mod FAIL, while back and rtp below still run.
    try {
      // afk: toggle on and off, flag must round trip
      Afk afk = crux.module(Afk.class);
      if (afk == null || !afk.on()) host.log("srvtest host mod.afk OK unsupported");
      else {
        boolean before = afk.isAfk(id);
        run("afk");
        boolean after = afk.isAfk(id);
        run("afk");
        // Passes only if the first toggle changed the flag and the second restored it, e.g.
        // false->true->false; false->false->false fails.
        mod("afk", after != before && afk.isAfk(id) == before, before + "->" + after + "->" + afk.isAfk(id));
      }

      // vanish: same round trip
      Vanish vanish = crux.module(Vanish.class);
      if (vanish == null || !vanish.on()) host.log("srvtest host mod.vanish OK unsupported");
      else {
        boolean before = vanish.hidden(id);
        run("vanish");
        boolean after = vanish.hidden(id);
        run("vanish");
        mod("vanish", after != before && vanish.hidden(id) == before, before + "->" + after + "->" + vanish.hidden(id));
      }

      // nick: set then clear
      Nick nick = crux.module(Nick.class);
      if (nick == null || !nick.on()) host.log("srvtest host mod.nick OK unsupported");
      else {
        run("nick", "SrvNick");
        String a = nick.of(id);
        run("nick", "off");
        // Both halves are checked: the nick must contain SrvNick after being set and be null after
        // off.
        mod("nick", a != null && a.contains("SrvNick") && nick.of(id) == null, "nick=" + a);
      }

      // mail: send to self, count must go up by 1
      Mail mail = crux.module(Mail.class);
      if (mail == null || !mail.on()) host.log("srvtest host mod.mail OK unsupported");
      else {
        int n0 = mail.count(id);
        run("mail", "send", p.name(), "srvtest");
        int n1 = mail.count(id);
        // Exactly one more is required, so 2->3 passes while 2->2 or 2->4 fails.
        mod("mail", n1 == n0 + 1, n0 + "->" + n1);
      }

      // daily: run the command and close the panel it opens
      Daily daily = crux.module(Daily.class);
      if (daily == null || !daily.on()) host.log("srvtest host mod.daily OK unsupported");
      else {
        run("daily");
        // Closes the panel daily may open; the check always passes and only reports the streak.
        p.closePanel();
        mod("daily", true, "streak=" + daily.streak(id));
      }

      // title: report the current title
      Titles titles = crux.module(Titles.class);
      if (titles == null || !titles.on()) host.log("srvtest host mod.title OK unsupported");
      else {
        mod("title", true, "title=" + titles.titleOf(id));
      }
    } catch (Throwable e) {
      fail("mod", e.getClass().getName() + ": " + e.getMessage());
    }

    // back, then rtp; each waits for the player to arrive before judging
    Back bk = crux.module(Back.class);
    Rtp rtp = crux.module(Rtp.class);
    // rtp runs after back, or directly when back is off, and every path ends by calling next, so
    // the api phase starts either way.
    Runnable doRtp = () -> {
      if (rtp == null || !rtp.on()) {
        host.log("srvtest host mod.rtp OK unsupported");
        next.run();
        return;
      }
      int bx = p.x(), bz = p.z();
      rtp.resetCooldown(id); // so rtp can run right away
      List<String> got = run("rtp");
      // With dx=3 and dz=4 the squared distance is exactly 25 and counts as not moved; dx=5 and
      // dz=1 give 26 and pass.
      BooleanSupplier moved = () -> { int dx = p.x() - bx, dz = p.z() - bz; return dx * dx + dz * dz > 25; }; // moved more than 5 blocks
      Runnable judge = () -> {
        mod("rtp", moved.getAsBoolean(), bx + "," + bz + "->" + p.x() + "," + p.z() + " " + String.join(" / ", got).replaceAll("§.", ""));
        p.teleport(w, ax, ay, az); // return the player to base
        // next runs one tick after the return teleport rather than at once.
        host.later(1, next);
      };
      // check from the next tick on, for up to 20 s
      host.later(1, () -> waitFor(moved, 20, judge));
    };
    if (bk == null || !bk.on()) {
      host.log("srvtest host mod.back OK unsupported");
      doRtp.run();
      return;
    }
    // back: teleport to base, then 6 blocks east, then run back and expect to land at base (within 1.5)
    bk.resetCooldown(id);
    p.teleport(w, ax, ay, az);
    // The player's block x plus .5 is compared to the base centre: with ax=10.5, block x 11 is 1
    // away and counts as home, while block 12 is 2 away and does not. away uses ax+6 as its
    // centre.
    BooleanSupplier home = () -> Math.abs(p.x() + .5 - ax) <= 1.5 && Math.abs(p.z() + .5 - az) <= 1.5,
      away = () -> Math.abs(p.x() + .5 - (ax + 6)) <= 1.5 && Math.abs(p.z() + .5 - az) <= 1.5;
    // Each wait also runs its next step on timeout, so the chain always reaches doRtp; a missed
    // arrival shows up only as a failed back check.
    waitFor(home, 8, () -> {
      // Called with the player still at base, just before the move east; the test then expects
      // back to land at base again.
      crux.beforeTeleport(p);
      p.teleport(w, ax + 6, ay, az);
      waitFor(away, 8, () -> {
        List<String> got = run("back");
        Runnable judge = () -> {
          // The log shows the final block position and the floored base, with colour codes
          // stripped from the reply lines.
          mod("back", home.getAsBoolean(), p.x() + "," + p.z() + " (기준 " + (int) Math.floor(ax) + "," + (int) Math.floor(az) + ") " + String.join(" / ", got).replaceAll("§.", ""));
          doRtp.run();
        };
        waitFor(home, 8, judge);
      });
    });
  }

  /// Polls cond every tick for up to max seconds, then runs next once, also on timeout.
  private void waitFor(BooleanSupplier cond, int max, Runnable next) {
    // The long multiply keeps large second counts from overflowing int; the deadline is wall-clock
    // time, not a tick count.
    waitUntil(cond, System.currentTimeMillis() + max * 1000L, next);
  }

  private void waitUntil(BooleanSupplier cond, long deadline, Runnable next) {
    // The condition is checked before anything is scheduled, so a condition that is already true
    // runs next at once; otherwise it retries one tick later until the deadline.
    if (cond.getAsBoolean() || System.currentTimeMillis() >= deadline) {
      next.run();
    } else {
      host.later(1, () -> waitUntil(cond, deadline, next));
    }
  }

  /// A 1x1 PNG for the asset test.
  private static final byte[] PNG = Base64.getDecoder().decode(
    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

  /// ApiImpl smoke test; logs the message types sent meanwhile.
  private void api(Runnable next) {
    // Position is the player's block centre; e is the player's own entity, used for overlays,
    // models and highlights.
    ApiImpl impl = crux.api;
    UUID id = p.id();
    double x = p.x() + .5, y = p.y(), z = p.z() + .5;
    int e = p.entityId();
    // Clearing and enabling here limits the sent log to this phase; t catches every step, so
    // recording is always switched off again below.
    SENT.clear();
    recording = true;

    // read only
    t("api.apiVersion", impl::apiVersion);
    t("api.serverVersion", impl::serverVersion);
    t("api.isCruxPlayer", () -> impl.isCruxPlayer(id));
    t("api.clientVersion", () -> impl.clientVersion(id).orElse("none"));
    t("api.cruxPlayers", () -> impl.cruxPlayers().containsKey(id));
    t("api.clientInfo", () -> impl.clientInfo(id).map(Object::toString).orElse("none"));
    t("api.badges", () -> { impl.badges(id); return true; });

    // Event API
    CruxListener l = new CruxListener() {};
    // An empty listener is registered and removed at once, which only checks that neither call
    // throws.
    t("api.listen", () -> { impl.listen(l); impl.unlisten(l); return true; });

    // UI
    t("api.toast", () -> impl.toast(id, "srvtest", "toast"));
    t("api.toast.style", () -> impl.toast(id, "srvtest", "toast", CruxStyle.preset("fantasy")));
    t("api.notify", () -> impl.notify(id, "srvtest notify"));
    t("api.hud", () -> impl.hud(id, "srvtest", "§bsrvtest"));
    t("api.hud.element", () -> impl.hud(id, CruxHud.bar("srvtest_bar", "bar", 0.5f, 0x3FB950).at(0.1f, 0.2f)));
    t("api.hudLive", () -> impl.hudLive(id, "srvtest_live", "%player_name%", 2));
    t("api.hudVanilla", () -> impl.hudVanilla(id, List.of("air"), Map.of("hotbar", new int[] { 0, -2 })));
    t("api.inventoryOffset", () -> impl.inventoryOffset(id, 4));
    t("api.defaultHudVanilla", () -> { impl.defaultHudVanilla(List.of(), Map.of()); return true; });
    t("api.defaultInventoryOffset", () -> { impl.defaultInventoryOffset(0); return true; });
    t("api.registerKey", () -> impl.registerKey(id, "srvtest_key", "key.keyboard.j", "srvtest"));
    t("api.clearKeys", () -> impl.clearKeys(id));
    t("api.askText", () -> impl.askText(id, "srvtest_ask", "srvtest", "hint"));
    t("api.askText.style", () -> impl.askText(id, "srvtest_ask", "srvtest", "hint", CruxStyle.of().accent(0x3FB950)));
    t("api.dialog", () -> impl.dialog(id, CruxDialog.of("srvtest_dlg", "Crux", "srvtest", new CruxDialog.Choice("a", "A"))));
    t("api.dialog.style", () -> impl.dialog(id, CruxDialog.of("srvtest_dlg", "Crux", "srvtest", new CruxDialog.Choice("a", "A")), CruxStyle.preset("vanilla")));
    t("api.menu", () -> impl.menu(id, CruxMenu.of("srvtest_menu", "srvtest", "text", new CruxMenu.Button("a", "A"))));
    t("api.menu.style", () -> impl.menu(id, CruxMenu.of("srvtest_menu", "srvtest", "text", new CruxMenu.Button("a", "A")), CruxStyle.preset("future")));
    CruxWindow win = CruxWindow.of("srvtest_win", "srvtest", 3, List.of(CruxWindow.Slot.of("s1", "minecraft:stone", "Stone", "lore")));
    t("api.window", () -> impl.window(id, win));
    t("api.window.style", () -> impl.window(id, win, CruxStyle.preset("default")));

    // styles
    t("api.defaultStyle", () -> { impl.defaultStyle(CruxStyle.of()); return true; });
    t("api.style", () -> impl.style(id, CruxStyle.of().accent(0x3FB950)));

    // screen, markers, overlays, effects
    t("api.closeScreen", () -> impl.closeScreen(id));
    t("api.track", () -> { impl.track(id, "srvtest"); return true; });
    // Each set call is followed by its clear call, so the test markers, overlays, telegraphs and
    // highlights do not stay on the player.
    t("api.marker", () -> impl.marker(id, "srvtest_m", x, y + 2, z, "srvtest", 0x3FB950));
    t("api.clearMarker", () -> impl.clearMarker(id, "srvtest_m"));
    t("api.clearMarkers", () -> impl.clearMarkers(id));
    t("api.shake", () -> impl.shake(id, 0.2f, 5));
    t("api.fade", () -> impl.fade(id, 0x40000000, 2, 2, 2));
    t("api.overlay", () -> impl.overlay(id, e, "srvtest", 0xFFFFFF, 0.5f, 0x3FB950));
    t("api.clearOverlay", () -> impl.clearOverlay(id, e));
    t("api.clearOverlays", () -> impl.clearOverlays(id));
    t("api.floatingText", () -> impl.floatingText(id, x, y + 2, z, "12", 0xFF5555, 1000));
    t("api.telegraph", () -> impl.telegraph(id, CruxRpg.Telegraph.circle("srvtest_t", x, y, z, 2f, 0xE0314B, 1000)));
    t("api.clearTelegraph", () -> impl.clearTelegraph(id, "srvtest_t"));
    t("api.effect", () -> impl.effect(id, "ring", x, y, z, x, y + 2, z, 2f, 0x3FB950, 10));
    t("api.skillBar", () -> impl.skillBar(id, List.of(new CruxRpg.Skill("s1", "minecraft:blaze_rod", "1"))));
    t("api.cooldown", () -> impl.cooldown(id, "s1", 1000));
    t("api.timer", () -> impl.timer(id, "srvtest_timer", "srvtest", 2000, 0x3FB950));
    t("api.subtitle", () -> impl.subtitle(id, "srvtest", 1000));
    t("api.cutscene", () -> impl.cutscene(id, List.of(new CruxRpg.CameraPoint(x, y + 3, z, 0, 30, 500))));
    t("api.stopCutscene", () -> impl.stopCutscene(id));
    t("api.music", () -> impl.music(id, "minecraft:music_disc.cat", 0.1f, 10, false));
    t("api.stopMusic", () -> impl.stopMusic(id, 5));

    // assets, models, tooltips, chat tabs, waypoints, highlights, sounds
    t("api.registerAsset", () -> { impl.registerAsset("srvtest_model", "{}", PNG); return true; });
    t("api.entityModel", () -> impl.entityModel(id, e, "srvtest_model", "idle", false, 1f));
    t("api.clearEntityModel", () -> impl.clearEntityModel(id, e));
    t("api.entityModelAll", () -> {
      impl.entityModelAll(e, "srvtest_model", "idle", false, 1f);
      impl.entityModelStateAll(e, "walk");
      impl.clearEntityModelAll(e);
      return true;
    });
    t("api.tooltips", () -> impl.tooltips(id, CruxRpg.Tooltips.of(true)));
    t("api.defaultTooltips", () -> { impl.defaultTooltips(null); return true; });
    t("api.chatTabs", () -> impl.chatTabs(id, List.of(new CruxRpg.ChatTab("all", "All", "", ""))));
    t("api.defaultChatTabs", () -> { impl.defaultChatTabs(null); return true; });
    t("api.waypoint", () -> impl.waypoint(id, "srvtest_wp", x + 10, y, z, "wp", 0x3FB950));
    t("api.highlight", () -> impl.highlight(id, e, 0x3FB950, 32));
    t("api.clearHighlight", () -> impl.clearHighlight(id, e));
    t("api.clearHighlights", () -> impl.clearHighlights(id));
    // an Ogg header stub, not a playable sound
    t("api.registerSound", () -> {
      impl.registerSound("srvtest_snd", new byte[] { 'O', 'g', 'g', 'S', 0, 0, 0, 0 });
      return true;
    });
    t("api.sound", () -> impl.sound(id, "minecraft:block.note_block.pling", 0.3f, 1f));
    t("api.soundAt", () -> impl.soundAt(id, "minecraft:block.note_block.pling", x, y, z, 0.3f, 1f));

    // RPG push
    t("api.party", () -> impl.party(id, List.of(new CruxRpg.PartyMember("A", 0.8f, 0.5f))) && impl.party(id, List.of()));
    // quest(id, null) follows the quest set just before, and both must return true.
    t("api.quest", () -> impl.quest(id, new CruxRpg.Quest("srvtest", List.of("one"))) && impl.quest(id, null));
    t("api.recommendHud", () -> impl.recommendHud(id, "srvtest", List.of(new CruxRpg.HudLayout("minimap", true, 0.1f, 0.1f, 1f))));
    t("api.clearHud", () -> impl.clearHud(id));

    // SENT is copied into a TreeSet so the logged types come out sorted and without duplicates.
    recording = false;
    for (String type : new TreeSet<>(SENT))
      host.log("srvtest api sent " + type);
    host.later(2, next);
  }

  // ===== events ================================================================================

  private void event(String kind, boolean ok, String why) {
    // Uses its own log prefix but counts failures in the same counter as fail.
    if (ok) host.log("srvtest event " + kind + " OK");
    else {
      fails.incrementAndGet();
      host.log("srvtest event " + kind + " FAIL " + why);
    }
  }

  private void events(Runnable next) {
    ApiImpl impl = crux.api;
    UUID id = p.id();
    // unique token so values from earlier runs don't match
    String tok = Long.toString(System.nanoTime() & 0xFFFFFF, 36);
    String chat = "srvtest chat " + tok, cmd = "tps srvtest" + tok;
    String w = p.world();
    int x = p.x() + 1, y = p.y() + 1, z = p.z();
    boolean build = host.supports("build");
    // Removes this player's entry from blocklog inspecting before the simulated break.
    crux.blocklog.inspecting.remove(id);
    // Creative mode is set for the simulated break and put back to survival once the checks end.
    p.gamemode("creative");
    host.setBlock(w, x, y, z, "minecraft:stone");
    impl.selftest(id, "chat", chat);
    // The cmd is sent with a crux prefix but checked later as the bare cmd string.
    impl.selftest(id, "cmd", "crux " + cmd);
    host.later(1, () -> impl.selftest(id, "break", x + " " + y + " " + z)); // one tick after placing the block
    // After four ticks it waits up to 6 seconds for the chat, cmd and, with build support, break
    // values. break is sent with spaces but looked up with commas, e.g. 5 65 3 is checked as
    // 5,65,3.
    host.later(4, () -> waitFor(() -> seen("chat", chat) && seen("cmd", cmd) && (!build || seen("break", x + "," + y + "," + z)), 6, () -> {
      // No join is triggered here; it passes only if the player's name is among the recorded
      // joins.
      event("join", seen("join", p.name()), "no join");
      event("chat", seen("chat", chat), "saw " + SAW.get("chat"));
      event("cmd", seen("cmd", cmd), "saw " + SAW.get("cmd"));
      // Without build support the block is reported as ?, and the break result is still logged.
      String b = build ? host.block(w, x, y, z) : "?";
      event("break", seen("break", x + "," + y + "," + z), "block=" + b + " saw " + SAW.get("break"));
      if (build) host.setBlock(w, x, y, z, "minecraft:air");
      p.gamemode("survival");
      // God mode is switched off before the kill that the death check below relies on.
      p.god(false);
      // fall back to the console if the player can't run kill
      if (!p.run("kill")) host.console("kill " + p.name());
      host.later(2, () -> {
        // The death is checked two ticks after the kill; then a respawn is simulated, and next
        // follows two ticks later.
        event("death", seen("death", p.name()), "no death");
        impl.selftest(id, "respawn", "");
        host.later(2, next);
      });
    }));
  }

  // ===== phase 2: commands =====================================================================

  /** Subs the sweep does not run. */
  private static final Set<String> SKIP = Set.of("kick", "ban", "restart", "crash", "stop", "reload", "rollback",
    "pregen", "testserver", "maintenance", "api", "selftest", "link", "discord", "rtp");

  /** Runs every sub plus a few with arguments as the player; a reply starting with the error text or an exception is FAIL. */
  private void commands() {
    // A reply that begins with this localized text marks the command as failed.
    String err = L.t("p.454340b9");
    List<String[]> runs = new ArrayList<>();
    // Every sub except those in SKIP runs with no arguments; the array below adds argument forms,
    // so a sub such as info may run twice.
    for (String c : Crux.ALL_SUBS) if (!SKIP.contains(c)) runs.add(new String[] { c });
    String n = p.name();
    // mute comes before unmute for the test player, so the mute is lifted again within the same
    // sweep.
    for (String[] args : new String[][] {
      { "info", n }, { "warn", n, "srvtest" }, { "mute", n, "1m", "srvtest" }, { "unmute", n },
      { "bans" }, { "mutes" }, { "group", "list" }, { "perm", "list" }, { "region", "list" },
      { "top" }, { "players" }, { "tps" }, { "lag" }, { "help" }
    }) runs.add(args);
    int ok = 0;
    for (String[] args : runs) {
      List<String> got = new ArrayList<>();
      // A fresh sender per run keeps each command's replies apart.
      Sender s = new Sender() {
        public String name() { return p.name(); }
        public void send(String m) { got.add(m); }
        public CPlayer player() { return p; }
      };
      String label = "cmd." + String.join(" ", args);
      try {
        crux.command(s, args);
        // Null reply lines are ignored, and only the first error line is reported.
        String bad = got.stream().filter(m -> m != null && m.startsWith(err)).findFirst().orElse(null);
        if (bad != null) fail(label, bad);
        else {
          ok++;
          // The OK detail is the number of reply lines.
          host.log("srvtest host " + label + " OK " + got.size());
        }
      } catch (Throwable e) {
        fail(label, e.getClass().getName() + ": " + e.getMessage());
      }
      // Runs after every command, failed ones too, so a panel opened by one sub is not left open
      // for the next.
      try {
        p.closePanel();
      } catch (Throwable e) {
        /* closing gui is cleanup, don't make it fail the assertion */
      }
    }
    // The summary is passed runs over total runs, argument forms included.
    host.log("srvtest host cmd " + ok + "/" + runs.size());
  }
}
