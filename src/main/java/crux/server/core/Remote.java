/*
 * Bridges the running server to a remote management side. tick takes a performance sample once a
 * minute into a bounded queue, and a reflective Log4j appender feeds log lines into a bounded
 * console buffer; callers drain both with takeSamples and takeConsole. Schedules are pushed in
 * through schedules() and checked from tick near the start of each 30-second window, and due
 * actions go to the host's sync runner. action turns one JSON command into console commands,
 * report updates, server.properties reads and edits, or host queries, and returns a JSON or text
 * reply.
 */
package crux.server.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;

final class Remote {
  private final Crux c;
  // Time series: {unixSec, tps, mspt, players, heapUsedMB, heapMaxMB, cpuPct} per minute
  private final java.util.ArrayDeque<double[]> samples = new java.util.ArrayDeque<>();
  /**
   * Recent log lines, at most 300 and each cut to 400 characters; guarded by locking on the deque
   * itself.
   */
  private final java.util.ArrayDeque<String> console = new java.util.ArrayDeque<>();
  /**
   * How many lines at the head of console were already handed out by takeConsole; line() moves it
   * down as old lines drop off so it keeps pointing at the next unsent line.
   */
  private int consoleSent;
  /**
   * Starts at 0, so the first tick takes a sample at once.
   */
  private long lastSample;

  private JsonArray schedules = new JsonArray();
  private int schedVer = -1;
  /**
   * Keyed by the schedule object's hash, valued in epoch seconds of its last run; two schedules
   * with identical contents share one key, and the map survives schedules() replacing the list.
   */
  private final java.util.Map<String, Long> ranAt = new java.util.concurrent.ConcurrentHashMap<>();

  /**
   * The only server.properties keys the "props" action may write or report back.
   */
  static final java.util.Set<String> PROPS = java.util.Set.of("motd", "max-players", "difficulty", "pvp",
      "white-list", "enforce-whitelist", "spawn-protection", "view-distance", "simulation-distance",
      "allow-flight", "gamemode", "force-gamemode", "spawn-monsters", "allow-nether",
      "player-idle-timeout", "enable-command-block", "hardcore");

  Remote(Crux c) {
    this.c = c;
    tapConsole();
  }

  void tick() {
    long now = System.currentTimeMillis();
    // With lastSample at 0 the first call samples; after that, a sample needs at least 60 000 ms
    // since the previous one.
    if (now - lastSample >= 60000) {
      lastSample = now;
      Runtime rt = Runtime.getRuntime();
      double cpu = -1;
      try {
        var os = ManagementFactory.getOperatingSystemMXBean();
        // Process CPU load is a fraction, scaled to percent; cpu stays -1 when the bean is not the
        // com.sun variant or the call fails.
        if (os instanceof com.sun.management.OperatingSystemMXBean sun) cpu = sun.getProcessCpuLoad() * 100.0;
      } catch (Throwable ignored) {}
      synchronized (samples) {
        // now / 1000 is integer division, so the timestamp is whole seconds.
        samples.add(new double[] { now / 1000, c.host.tps(), c.host.mspt(), c.host.players().size(),
            (rt.totalMemory() - rt.freeMemory()) / 1048576.0, rt.maxMemory() / 1048576.0, cpu });
        while (samples.size() > 20) samples.poll();
      }
    }
    // True during the first second of every 30-second wall-clock window; if tick runs several
    // times in that second, runSchedules runs several times and ranAt keeps actions from
    // repeating.
    if (now % 30000 < 1000) runSchedules();
  }

  int sampleCount() {
    return samples.size();
  }

  JsonArray takeSamples() {
    JsonArray out = new JsonArray();
    synchronized (samples) {
      for (double[] s : samples) {
        JsonArray row = new JsonArray();
        // Rounds to one decimal (19.96 → 199.6 → 200 → 20.0); NaN and infinities become -1.
        for (double v : s) row.add(Double.isFinite(v) ? Math.round(v * 10) / 10.0 : -1.0);
        out.add(row);
      }
      // Draining means each sample is delivered once.
      samples.clear();
    }
    return out;
  }

  void line(String s) {
    synchronized (console) {
      console.add(s.length() > 400 ? s.substring(0, 400) : s);
      while (console.size() > 300) {
        console.poll();
        // E.g. 300 lines with consoleSent 300: adding one drops the oldest and sets consoleSent to
        // 299, so the next take returns just the new line.
        consoleSent = Math.max(0, consoleSent - 1);
      }
    }
  }

  void recent(int n) {
    synchronized (console) {
      // Rewinds so the next takeConsole returns the last n lines; n above the buffer size returns
      // all, n of 0 returns none.
      consoleSent = Math.max(0, console.size() - n);
    }
  }

  JsonArray takeConsole() {
    JsonArray out = new JsonArray();
    synchronized (console) {
      int i = 0;
      // Skips the first consoleSent lines by counting positions.
      for (String s : console) if (i++ >= consoleSent) out.add(s);
      consoleSent = console.size();
    }
    return out;
  }

  /** Captures the server log through a reflective Log4j appender. Guarded, so without Log4j
      the console simply stays empty. */
  private void tapConsole() {
    try {
      // Throws when Log4j core is absent, which lands in the catch below.
      var appenderType = Class.forName("org.apache.logging.log4j.core.Appender");
      // A dynamic proxy implements the Appender interface, so every interface call arrives in this
      // handler by method name.
      Object appender = java.lang.reflect.Proxy.newProxyInstance(appenderType.getClassLoader(),
          new Class<?>[] { appenderType }, (proxy, method, args) -> {
            switch (method.getName()) {
              case "append" -> {
                try {
                  Object event = args[0];
                  Object msg = event.getClass().getMethod("getMessage").invoke(event);
                  String text = String.valueOf(msg.getClass().getMethod("getFormattedMessage").invoke(msg));
                  Object lvl = event.getClass().getMethod("getLevel").invoke(event);
                  // Timestamps with the capture time, not the event's own time.
                  String time = java.time.LocalTime.now().withNano(0).toString();
                  line("[" + time + " " + String.valueOf(lvl) + "] "
                      + text.replaceAll("§[0-9a-fk-orx]", ""));
                } catch (Throwable ignored) {} // never break logging
                return null; // void
              }
              case "getName" -> { return "CruxRemote"; }
              case "isStarted" -> { return true; }
              case "isStopped", "ignoreExceptions" -> { return false; }
              case "getState" -> {
                Class<?> stateT = Class.forName("org.apache.logging.log4j.core.LifeCycle$State");
                // Returns the STARTED constant of Log4j's lifecycle state enum.
                return Enum.valueOf((Class<Enum>) stateT, "STARTED");
              }
              case "hashCode" -> { return System.identityHashCode(proxy); }
              case "equals" -> { return proxy == args[0]; }
              case "toString" -> { return "CruxRemote"; }
              default -> {
                var rt = method.getReturnType();
                // Primitive return types need a non-null value, because a proxy returning null for
                // them throws NullPointerException.
                return rt == boolean.class ? (Object) false : rt == int.class ? (Object) 0 : rt == long.class ? (Object) 0L : null;
              }
            }
          });
      Object root = Class.forName("org.apache.logging.log4j.LogManager").getMethod("getRootLogger")
          .invoke(null);
      // Registers the proxy on the root logger, so every logger that passes events up to it
      // reaches line().
      root.getClass().getMethod("addAppender", appenderType).invoke(root, appender);
    } catch (Throwable e) {
      c.host.log("[Crux] " + L.t("p.remote_console_off"));
    }
  }

  int schedVer() {
    return schedVer;
  }

  /**
   * Replaces the list and version together; a null list becomes empty, and run history in ranAt is
   * kept.
   */
  void schedules(int ver, JsonArray list) {
    this.schedVer = ver;
    this.schedules = list == null ? new JsonArray() : list;
  }

  /** Called roughly every 30 seconds from tick; runs the interval and time-of-day schedules that are due. */
  private void runSchedules() {
    if (schedules.isEmpty()) return;
    long nowSec = System.currentTimeMillis() / 1000;
    for (JsonElement e : schedules) {
      if (!e.isJsonObject()) continue;
      JsonObject s = e.getAsJsonObject();
      String key = String.valueOf(s.hashCode());
      int every = (int) Store.num(s, "every", 0);
      boolean due;
      if (every > 0) {
        // every N minutes → interval schedule
        Long last = ranAt.get(key);
        // First run only when nowSec falls in the first 30 s of a period boundary (every=5 gives
        // 300 s, so nowSec % 300 < 30); later runs need every*60 - 15 seconds since the last, e.g.
        // last 1000 allows 1285 or later, so 30-second checks don't slip a whole window.
        due = last == null ? (nowSec % (every * 60L)) < 30 : nowSec - last >= every * 60L - 15;
      } else {
        var t = java.time.Instant.ofEpochSecond(nowSec)
            .atZone(java.time.ZoneOffset.ofTotalSeconds((int) Store.num(s, "tz", 0) * 60));
        String hm = String.format(java.util.Locale.ROOT, "%02d:%02d", t.getHour(), t.getMinute());
        boolean day = true;
        if (s.has("days") && s.get("days").isJsonArray() && !s.getAsJsonArray("days").isEmpty()) {
          day = false;
          for (JsonElement d : s.getAsJsonArray("days"))
            if (d.getAsInt() == t.getDayOfWeek().getValue() % 7) day = true;
        }
        Long last = ranAt.get(key);
        // at must match "HH:mm"; checks at 03:00:00 and 03:00:30 both match "03:00", and the
        // 90-second guard lets only the first one run.
        due = day && hm.equals(Store.str(s, "at", "")) && (last == null || nowSec - last > 90);
      }
      if (!due) continue;
      // Recorded before dispatch, so an action that fails is not retried in the next window.
      ranAt.put(key, nowSec);
      String action = Store.str(s, "action", "");
      c.host.runSync(() -> {
        switch (action) {
          case "restart" -> c.command(Sender.console(l -> {}),
              new String[] { "restart", String.valueOf((int) Math.max(10, Store.num(s, "sec", 60))) });
          case "notice" -> c.host.broadcast("§c[Crux] §f" + Store.color(Store.str(s, "text", "")));
          case "save" -> c.host.saveAll();
          case "clear" -> c.host.clearItems();
          case "command" -> c.host.console(Store.str(s, "line", ""));
          default -> {}
        }
      });
    }
  }

  // ---- Management actions ----

  private static JsonArray readJsonArray(Path file) {
    try {
      // A missing file, bad JSON, or a non-array top level all give an empty array.
      if (!Files.exists(file)) return new JsonArray();
      JsonElement e = JsonParser.parseString(Files.readString(file, java.nio.charset.StandardCharsets.UTF_8));
      return e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    } catch (Exception e) {
      return new JsonArray();
    }
  }

  private static String clean(String s) {
    // Leaves only letters, digits and underscore, so a name cannot carry spaces or extra words
    // into the console commands built from it.
    return s == null ? "" : s.replaceAll("[^A-Za-z0-9_]", "");
  }

  /**
   * Dispatches on "action": queries return a JSON string, restart and maintenance return captured
   * command output, the rest return "ok"; unknown actions and bad inputs throw
   * IllegalArgumentException naming the field.
   */
  String action(JsonObject cmd) throws Exception {
    String type = Store.str(cmd, "action", "");
    String name = clean(Store.str(cmd, "player", ""));
    Path root = c.host.root();
    switch (type) {
      case "player": {
        CPlayer p = c.host.player(name);
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("online", p != null);
        if (p != null) {
          o.addProperty("uuid", p.id().toString());
          o.addProperty("world", p.world());
          o.addProperty("pos", p.x() + ", " + p.y() + ", " + p.z());
          o.addProperty("ping", p.ping());
          o.addProperty("op", p.op());
        }
        return o.toString();
      }
      case "kick":
        // Line breaks in the reason become spaces so it stays one console command.
        c.host.console("kick " + name + " " + Store.str(cmd, "reason", "").replaceAll("[\\r\\n]", " "));
        break;
      case "ban":
        c.host.console("ban " + name + " " + Store.str(cmd, "reason", "").replaceAll("[\\r\\n]", " "));
        break;
      case "pardon":
        c.host.console("pardon " + name);
        break;
      case "op":
        c.host.console("op " + name);
        break;
      case "deop":
        c.host.console("deop " + name);
        break;
      case "gamemode": {
        String m = Store.str(cmd, "mode", "survival");
        if (!java.util.Set.of("survival", "creative", "adventure", "spectator").contains(m))
          throw new IllegalArgumentException("mode");
        c.host.console("gamemode " + m + " " + name);
        break;
      }
      case "clear":
        c.host.console("clear " + name);
        break;
      case "whitelist": {
        // The default "list" issues no command and only reads the current state.
        String op = Store.str(cmd, "op", "list");
        switch (op) {
          case "add" -> c.host.console("whitelist add " + name);
          case "remove" -> c.host.console("whitelist remove " + name);
          case "on" -> c.host.console("whitelist on");
          case "off" -> c.host.console("whitelist off");
          default -> {}
        }
        JsonObject o = new JsonObject();
        JsonArray names = new JsonArray();
        for (JsonElement e : readJsonArray(root.resolve("whitelist.json")))
          if (e.isJsonObject()) names.add(Store.str(e.getAsJsonObject(), "name", "?"));
        o.add("names", names);
        // "on" is true only when server.properties holds exactly white-list=true.
        o.addProperty("on", "true".equals(props(root).getProperty("white-list")));
        return o.toString();
      }
      case "reports":
        // n defaults to 50 and is clamped to 1..100, e.g. 500 → 100.
        return c.reports.recent(Math.max(1, Math.min(100, (int) Store.num(cmd, "n", 50)))).toString();
      case "report": {
        long id = Store.num(cmd, "rid", 0);
        String op = Store.str(cmd, "op", "ignore");
        // Calls action recursively with a kick or ban for the player, reason "Report #id"; with an
        // empty name no command runs but the report is still resolved.
        if (!op.equals("ignore") && !name.isEmpty()) {
          JsonObject act = new JsonObject();
          act.addProperty("action", op.equals("ban") ? "ban" : "kick");
          act.addProperty("player", name);
          act.addProperty("reason", "Report #" + id);
          action(act);
        }
        c.reports.resolve(id, op.equals("ban") ? "banned" : op.equals("kick") ? "kicked" : "ignored", "web");
        return "OK";
      }
      case "bans": {
        JsonArray out = new JsonArray();
        for (JsonElement e : readJsonArray(root.resolve("banned-players.json"))) {
          if (!e.isJsonObject()) continue;
          JsonObject b = e.getAsJsonObject();
          JsonObject o = new JsonObject();
          o.addProperty("name", Store.str(b, "name", "?"));
          o.addProperty("reason", Store.str(b, "reason", ""));
          o.addProperty("created", Store.str(b, "created", ""));
          o.addProperty("expires", Store.str(b, "expires", ""));
          out.add(o);
        }
        return out.toString();
      }
      case "props": {
        var p = props(root);
        JsonObject set = cmd.has("set") && cmd.get("set").isJsonObject() ? cmd.getAsJsonObject("set") : null;
        if (set != null) {
          for (var en : set.entrySet()) {
            // An unknown key aborts before writeProps, so the file stays untouched even if earlier
            // keys were already set in memory.
            if (!PROPS.contains(en.getKey())) throw new IllegalArgumentException(en.getKey());
            String v = en.getValue().getAsString().replaceAll("[\\r\\n]", " ");
            // The 200-character limit applies after line breaks are replaced.
            if (v.length() > 200) throw new IllegalArgumentException(en.getKey());
            p.setProperty(en.getKey(), v);
          }
          writeProps(root, p);
        }
        JsonObject o = new JsonObject();
        for (String k : PROPS) if (p.getProperty(k) != null) o.addProperty(k, p.getProperty(k));
        // _restart only reports whether a write happened.
        o.addProperty("_restart", set != null);
        return o.toString();
      }
      case "gamerule":
        String rule = Store.str(cmd, "rule", "").replaceAll("[^A-Za-z_]", "");
        String value = Store.str(cmd, "value", "").replaceAll("[^A-Za-z0-9]", "");
        // Rule keeps letters and underscore, value keeps letters and digits, e.g. keepInventory /
        // true; either empty after filtering is rejected.
        if (rule.isEmpty() || value.isEmpty()) throw new IllegalArgumentException("rule");
        c.host.gamerule(rule, value);
        break;
      case "world":
        switch (Store.str(cmd, "op", "")) {
          case "day" -> c.host.console("time set day");
          case "night" -> c.host.console("time set night");
          case "clear" -> c.host.console("weather clear");
          case "rain" -> c.host.console("weather rain");
          case "border" -> {
            // Clamped to 16..60 000 000; a missing size (0) becomes 16.
            int size = (int) Math.max(16, Math.min(60000000, Store.num(cmd, "size", 0)));
            c.host.console("worldborder set " + size);
          }
          default -> throw new IllegalArgumentException("op");
        }
        break;
      case "restart": {
        java.util.List<String> out = new java.util.ArrayList<>();
        c.command(Sender.console(out::add), new String[] { "restart",
            String.valueOf((int) Math.max(5, Math.min(3600, Store.num(cmd, "sec", 60)))) });
        return String.join("\n", out);
      }
      case "stop":
        c.host.broadcast("§c[Crux] §f" + L.t("p.remote_stopping"));
        // Players get the notice first; saving and shutdown come through host.later.
        c.host.later(3, () -> {
          c.host.saveAll();
          c.host.shutdown(L.t("p.remote_stopping"));
        });
        break;
      case "maintenance": {
        java.util.List<String> out = new java.util.ArrayList<>();
        c.command(Sender.console(out::add),
            new String[] { "maintenance", Store.str(cmd, "op", "on").equals("off") ? "off" : "on" });
        return String.join("\n", out);
      }
      case "save":
        c.host.saveAll();
        break;
      case "clearitems":
        return String.valueOf(c.host.clearItems());
      case "lag": {
        JsonArray out = new JsonArray();
        for (String s : c.host.lag(15)) out.add(s.replaceAll("§[0-9a-fk-orx]", ""));
        return out.toString();
      }
      case "plugins": {
        JsonArray out = new JsonArray();
        for (String s : c.host.pluginList()) out.add(s);
        return out.toString();
      }
      default:
        throw new IllegalArgumentException("action");
    }
    return "ok";
  }

  /** World folder ("world_nether", "world_the_end") → vanilla dimension id; namespaced ids pass through,
      anything else is the overworld. */
  static String dim(String w) {
    // E.g. "world_nether" → the_nether, "mymod:sky" passes through, "world" → overworld; the
    // suffix checks come first, so "x:foo_nether" also maps to the_nether.
    if (w.endsWith("_nether")) return "minecraft:the_nether";
    if (w.endsWith("_the_end")) return "minecraft:the_end";
    return w.contains(":") ? w : "minecraft:overworld";
  }

  private static java.util.Properties props(Path root) throws IOException {
    var p = new java.util.Properties();
    Path f = root.resolve("server.properties");
    // ISO-8859-1 matches the Properties file format; a missing file yields empty properties.
    if (Files.exists(f)) try (var in = Files.newBufferedReader(f, java.nio.charset.StandardCharsets.ISO_8859_1)) {
      p.load(in);
    }
    return p;
  }

  /** Rewrites only the lines of the managed keys so the file keeps its comments and other settings. */
  private static void writeProps(Path root, java.util.Properties p) throws IOException {
    Path f = root.resolve("server.properties");
    java.util.List<String> lines = Files.exists(f)
        ? Files.readAllLines(f, java.nio.charset.StandardCharsets.ISO_8859_1)
        : new java.util.ArrayList<>();
    java.util.Set<String> done = new java.util.HashSet<>();
    for (int i = 0; i < lines.size(); i++) {
      String l = lines.get(i);
      int eq = l.indexOf('=');
      // Comment lines and lines without '=' are kept as they are; the key is the trimmed text
      // before the first '=', so a "key: value" line is not matched and that key is appended again
      // at the end.
      if (l.startsWith("#") || eq < 0) continue;
      String k = l.substring(0, eq).trim();
      // Every matching line is rewritten, duplicates included.
      if (PROPS.contains(k) && p.getProperty(k) != null) {
        lines.set(i, k + "=" + escape(p.getProperty(k)));
        done.add(k);
      }
    }
    for (String k : PROPS)
      if (!done.contains(k) && p.getProperty(k) != null) lines.add(k + "=" + escape(p.getProperty(k)));
    // The full content goes to a sibling temp file first, then is moved over the original.
    Path tmp = f.resolveSibling("server.properties.crux-tmp");
    Files.write(tmp, lines, java.nio.charset.StandardCharsets.ISO_8859_1);
    Files.move(tmp, f, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
  }

  private static String escape(String v) {
    StringBuilder b = new StringBuilder();
    for (char ch : v.toCharArray()) {
      if (ch == ':' || ch == '=' || ch == '\\') b.append('\\').append(ch);
      else if (ch > 0x7e) b.append(String.format("\\u%04x", (int) ch));
      else b.append(ch);
    }
    return b.toString();
  }
}
