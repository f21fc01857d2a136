/*
 * Connects a proxy loader to a Discord bridge, a local analytics file and a remote panel that is
 * reached by HTTPS polling. The constructor wires the Discord callbacks, reads link.json and
 * analytics.json, and starts a one-second tick on one daemon thread. Each tick reloads link
 * changes, samples resources, pings backends, fires schedules pushed by the panel and saves stats.
 * When linked, it also posts status to the panel, runs the commands that come back, and queues
 * their results for the next poll. Loader events update per-player maps and analytics, then call
 * wake() to bring that poll forward.
 */
package crux.server.core;

import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_base.J_N_F_Files;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_net_http.J_N_H_HttpClient;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_net_http.J_N_H_HttpRequest;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_net_http.J_N_H_HttpResponse;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j17.stub.java_base.J_U_HexFormat;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j9.stub.java_base.J_U_Set;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.nio.file.Files;

/**
 * Crux Net — network glue for proxy loaders: Discord bridge, join/leave/switch
 * announcements, player analytics, and the outbound "link to Crux" (polled over HTTPS).
 *
 * Loader specifics come through the small {@link Platform} interface, whose console()
 * runs a line as the console sender.
 */
@xyz.wagyourtail.jvmdg.j11.NestMembers(NetHub.Platform.class)
public final class NetHub {

  /** What the loader must do; console() must execute a line as the console sender. */
  @xyz.wagyourtail.jvmdg.j11.NestHost(NetHub.class) public interface Platform extends Network.Proxy {
    void console(String line);
    /**
     * Reported as the loader in status and pairing bodies, and compared against "velocity" to
     * choose the console shutdown command.
     */
    String kind();
    /**
     * Reported in status snapshots, poll bodies and the Discord presence.
     */
    int maxPlayers();
  }

  /**
   * Default panel base URL, overridable with the crux.api system property; a per-install "api"
   * entry in link.json replaces it at runtime.
   */
  private static final String API = System.getProperty("crux.api", "https://api.panel.example");
  /**
   * One shared client for all panel calls; connects time out after 8 s, and each request sets its
   * own 15 s timeout in post().
   */
  private static final J_N_H_HttpClient HTTP =
      J_N_H_HttpClient.newBuilder().connectTimeout(java.time.Duration.ofSeconds(8)).build();
  private static final String P = "§c[Crux] §f";

  private final Platform px;
  private final Network net;
  private final java.nio.file.Path dir, linkFile, statsFile;
  private final String version;
  public final Discord discord;
  /**
   * Ticks, pairing requests and delayed restarts or stops all run on this single thread, so none
   * of them overlap, and a slow poll delays everything queued behind it.
   */
  private final java.util.concurrent.ScheduledExecutorService io =
      java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Crux-Net-IO"); t.setDaemon(true); return t;
      });

  /**
   * Field initializers declared further down run before this body, so the maps, queues and sets
   * used by the callbacks already exist here.
   */
  public NetHub(Platform px, Network net, java.nio.file.Path dataDir) {
    this.px = px; this.net = net; this.dir = dataDir; this.version = Link.version();
    this.linkFile = dataDir.resolve("link.json");
    this.statsFile = dataDir.resolve("analytics.json");
    this.discord = new Discord(dataDir);

    // Discord wiring: relayed messages are broadcast in-game, log lines go to the proxy log.
    discord.handlers(
        (name, msg) -> px.broadcast(L.t("p.8ee3506b") + name + "§7: §f" + msg),
        (l, b) -> {},
        px::log);
    // share the link credentials with the Discord bridge while linked
    discord.cruxCredentials(() -> (id == null || secret == null) ? null : new String[]{id, secret, api});
    // The first hook builds a status snapshot of players, counts and loader; the second answers
    // request maps by their "action" key.
    discord.cruxHooks(
        () -> {
          JsonObject s = new JsonObject();
          JsonArray names = new JsonArray();
          for (var o : px.online()) names.add(o.name() + " (" + o.server() + ")");
          s.add("players", names); s.addProperty("online", names.size());
          s.addProperty("max", px.maxPlayers()); s.addProperty("loader", px.kind());
          return s;
        },
        m -> {
          // whitelisted actions only
          String a = Store.str(m, "action", "");
          // Collects the lines that net.command prints; kick, ban and pardon fall through to the
          // join below, while the other cases return directly.
          java.util.List<String> out = new java.util.ArrayList<>();
          switch (a) {
            case "players" -> {
              java.util.List<String> n = new java.util.ArrayList<>();
              for (var o : px.online()) n.add(o.name() + "@" + o.server());
              return n.size() + " — " + String.join(", ", n);
            }
            case "say" -> { px.broadcast("§9[Discord] §f" + Store.str(m, "by", "Discord")
                + "§7: §f" + Store.str(m, "text", "")); return "OK"; }
            case "console" -> { px.console(Store.str(m, "line", "")); return "OK"; }
            // A non-empty reason is split on whitespace into extra arguments, e.g. reason "spam
            // bot" for Steve gives {"kick","Steve","spam","bot"}.
            case "kick", "ban" -> {
              String r = Store.str(m, "reason", "");
              net.command(r.isEmpty() ? new String[]{a, Store.str(m, "player", "")}
                  : concat(new String[]{a, Store.str(m, "player", "")}, r.split("\\s+")), out::add, nop -> true, null);
            }
            case "pardon" -> net.command(new String[]{"unban", Store.str(m, "player", "")}, out::add, nop -> true, null);
            default -> { return L.t("p.net_unsupported"); }
          }
          return Store.strip(String.join("\n", out));
        });
    readLink();
    stats = Store.read(statsFile);
    if (!stats.has("salt")) { // one random salt per install ⇒ stable hashed ids
      // 16 random bytes become a 32-character hex salt; it reaches disk only when saveStats writes
      // the stats tree.
      byte[] b = new byte[16];
      new java.security.SecureRandom().nextBytes(b);
      stats.addProperty("salt", J_U_HexFormat.of().formatHex(b));
    }
    // First tick after 3 s, then every second; several checks in tick() use a 1000 ms window that
    // relies on this one-second period.
    io.scheduleAtFixedRate(this::tick, 3, 1, java.util.concurrent.TimeUnit.SECONDS);
  }

  /**
   * Reads the discord and analytics config sections; config_set calls it again after reloading the
   * network config. Analytics stays on when the key is missing.
   */
  public void load() {
    discord.load(net.section("discord"));
    statsOn = Store.bool(net.section("analytics"), "enabled", true);
  }
  /**
   * Credits each still-open session to today's minutes before saving, e.g. a player who joined 125
   * s ago adds 2. shutdownNow also cancels any pending delayed restart or stop.
   */
  public void stop() {
    long now = System.currentTimeMillis();
    synchronized (this) {
      if (statsOn) for (Long t : since.values()) add(row(), "minutes", Math.max(0, (now - t) / 60000));
      // Cleared even when analytics is off, so a later quit finds no start time and adds nothing.
      since.clear();
    }
    saveStats();
    discord.event("stop");
    io.shutdownNow();
  }

  /**
   * Default config: the Discord bridge starts disabled with empty channel and guild, and analytics
   * starts enabled.
   */
  static void defaults(JsonObject def) {
    JsonObject dc = new JsonObject();
    dc.addProperty("enabled", false); dc.addProperty("channel", ""); dc.addProperty("guild", "");
    dc.addProperty("chatToDiscord", true); dc.addProperty("discordToChat", true);
    dc.addProperty("joinLeave", true); dc.addProperty("status", true);
    dc.add("roles", new JsonObject());
    def.add("discord", dc);
    JsonObject an = new JsonObject();
    an.addProperty("enabled", true);
    def.add("analytics", an);
  }

  // Loader join/quit/switch/chat events feed the Discord bridge and analytics.
  private final java.util.Map<java.util.UUID, String> where = new java.util.concurrent.ConcurrentHashMap<>();
  private final java.util.Map<java.util.UUID, Long> since = new java.util.concurrent.ConcurrentHashMap<>();
  /**
   * Link credentials; linked() needs both to be non-null. They are volatile because the link
   * command clears them on the caller's thread while the tick reads them.
   */
  private volatile String id, secret;

  /**
   * The parameter id shadows the link-id field, so in joined, switched and quit id means the
   * player's UUID.
   */
  public void joined(java.util.UUID id, String name) {
    discord.joinLeave(name, true);
    statJoin(id);
    since.put(id, System.currentTimeMillis());
    wake();
  }
  public void switched(java.util.UUID id, String name, String to) {
    // put returns the previous backend. The first connect after a join (null to "lobby") counts as
    // a visit only; "lobby" to "pvp" also counts a move and sends a Discord switch event.
    var from = where.put(id, to);
    if (from != null && !from.equals(to)) {
      discord.event("switch", "player", name, "from", from, "to", to);
      statMove(to, true);
    } else statMove(to, false);
    wake();
  }
  public void quit(java.util.UUID id, String name) {
    where.remove(id);
    // Minutes are floored, so a 59-second session adds 0; with no recorded start, for example
    // after stop(), nothing is added.
    Long t = since.remove(id);
    if (t != null) statMinutes((System.currentTimeMillis() - t) / 60000);
    discord.joinLeave(name, false);
    wake();
  }
  public void chat(String name, String server, String message) {
    discord.chat(name, server, message);
  }

  // ───── Crux link (outbound panel pairing)

  private volatile String api = API;
  /**
   * nextPoll is the earliest poll time in ms, and 0 means poll now. fileStamp is -1 until
   * link.json has been observed once.
   */
  private volatile long nextPoll, fileStamp = -1, lastSample;
  /**
   * busy blocks poll re-entry; watched comes from the panel and makes every poll carry samples;
   * announced makes the online message log once per link.
   */
  private volatile boolean busy, watched, announced;
  /**
   * Last failure message, kept so an identical error is logged only once in a row.
   */
  private volatile String lastError = "";
  /**
   * Command results waiting to be sent; poll() drains them into its body.
   */
  private final java.util.concurrent.ConcurrentLinkedQueue<JsonObject> results =
      new java.util.concurrent.ConcurrentLinkedQueue<>();
  /**
   * Rolling buffer of at most 20 sample rows, always accessed under its own lock.
   */
  private final java.util.ArrayDeque<double[]> samples = new java.util.ArrayDeque<>();
  private long lastPing;

  /**
   * Missing id or secret become null, which leaves the hub unlinked; a missing api falls back to
   * the default.
   */
  private void readLink() {
    JsonObject j = Store.read(linkFile);
    id = Store.str(j, "id", null); secret = Store.str(j, "secret", null);
    api = Store.str(j, "api", API);
  }
  public boolean linked() { return id != null && secret != null; }
  /**
   * Only ever moves the next poll earlier: a poll due in 60 s becomes now+2 s, and one already due
   * in 1 s is left alone.
   */
  private void wake() { long t = System.currentTimeMillis() + 2000; if (nextPoll > t) nextPoll = t; }

  private void tick() {
    long now = System.currentTimeMillis();
    try {
      // True during the first second of each 10-second wall-clock slot, so with a one-second tick
      // this runs about once per 10 s; the 60_000 check below runs about once a minute in the same
      // way.
      if (now % 10_000 < 1000) reloadIfChanged();
      if (now - lastSample >= 60_000) sample(now);
      if (now - lastPing >= 30_000) { lastPing = now; pingServers(); }
      if (now - lastSched >= 30_000) { lastSched = now; runSchedules(); }
      if (now % 60_000 < 1000) {
        discord.presence(px.online().size(), px.maxPlayers()); // keep presence fresh
        if (statsDirty) saveStats();
      }
      // The return still runs the finally block, so busy is always reset after poll() finishes or
      // throws.
      if (!linked() || busy || now < nextPoll) return;
      busy = true; poll();
    } catch (Exception e) {
      // Any failure in a step backs polling off for 60 s; a message is logged only when it differs
      // from the previous one.
      if (!String.valueOf(e.getMessage()).equals(lastError)) px.log("[Crux] " + L.t("p.link_poll_fail") + e.getMessage());
      lastError = String.valueOf(e.getMessage());
      nextPoll = System.currentTimeMillis() + 60_000;
    } finally { busy = false; }
  }

  /** Ping each backend and log when one stops responding or comes back. */
  private final java.util.Map<String, Boolean> up = new java.util.concurrent.ConcurrentHashMap<>();
  /**
   * The pings answer asynchronously. The first result for a server only records its state, so
   * nothing is logged at startup, and retainAll drops servers the proxy no longer lists.
   */
  private void pingServers() {
    for (String name : px.servers().keySet()) px.ping(name, ok -> {
      Boolean before = up.put(name, ok);
      if (before != null && before != ok) {
        px.log("[Crux] " + name + (ok ? " — back online" : " — not responding"));
        wake();                       // ship the change now
      }
    });
    up.keySet().retainAll(px.servers().keySet());
  }

  /** Schedules pushed from the panel: every N minutes, or at a time of day on given weekdays. */
  private JsonArray schedules = new JsonArray();
  /**
   * Sent with every poll; replaced whenever a response carries a schedules array.
   */
  private int schedVer = -1;
  /**
   * Keyed by the string hash of the schedule object's content, mapped to its last run time in
   * epoch seconds.
   */
  private final java.util.Map<String, Long> ranAt = new java.util.concurrent.ConcurrentHashMap<>();
  private long lastSched;
  /**
   * The whole analytics tree: salt, a "first" map of hashed ids, and per-day rows under "days".
   */
  private JsonObject stats;

  /**
   * Runs every 30 s.
   */
  private void runSchedules() {
    if (schedules.isEmpty()) return;
    long nowSec = System.currentTimeMillis() / 1000;
    for (var e : schedules) {
      if (!e.isJsonObject()) continue;
      JsonObject s = e.getAsJsonObject();
      String key = String.valueOf(s.hashCode());
      int every = (int) Store.num(s, "every", 0);
      Long last = ranAt.get(key);
      boolean due;
      if (every > 0) {
        // The first run needs the clock inside the first 30 s of an aligned interval; every=15
        // fires when nowSec%900<30, and a 30 s check always lands in that window. Later runs need
        // every*60-15 s, e.g. 885 s, so check jitter never skips a run.
        due = last == null ? (nowSec % (every * 60L)) < 30 : nowSec - last >= every * 60L - 15;
      } else {
        // offset by the configured timezone (minutes) so 17:05 means the admin's clock
        java.time.ZonedDateTime t = java.time.Instant.ofEpochSecond(nowSec)
            .atZone(java.time.ZoneOffset.ofTotalSeconds((int) Store.num(s, "tz", 0) * 60));
        // Compared exactly against "at", so "at" must be zero-padded 24-hour "HH:mm". The 90 s
        // guard below keeps the two checks inside the same minute from firing twice.
        String hm = String.format(java.util.Locale.ROOT, "%02d:%02d", t.getHour(), t.getMinute());
        // empty/missing days means "every day"
        boolean day = true;
        if (s.has("days") && s.get("days").isJsonArray() && !s.getAsJsonArray("days").isEmpty()) {
          day = false;
          // getValue() gives Monday=1 through Sunday=7; %7 maps these to Sunday=0 and Monday=1
          // through Saturday=6, the numbering "days" must use.
          for (var d : s.getAsJsonArray("days"))
            if (d.getAsInt() == (t.getDayOfWeek().getValue() % 7)) day = true;
        }
        due = day && hm.equals(Store.str(s, "at", "")) && (last == null || nowSec - last > 90);
      }
      if (!due) continue;
      // Recorded before the action runs, so an action that throws is not retried on the next
      // check.
      ranAt.put(key, nowSec);
      switch (Store.str(s, "action", "")) {
        case "notice" -> px.broadcast("§c[Crux] §f" + Store.color(Store.str(s, "text", "")));
        case "command" -> px.console(Store.str(s, "line", ""));
        // Restart delay is clamped to 10–600 s, with 60 s as the default.
        case "restart" -> restart((int) Math.max(10, Math.min(600, Store.num(s, "sec", 60))));
      }
    }
  }
  private void restart(int sec) {
    px.broadcast("§c[Crux] §f" + L.t("p.net_restart_in").replace("{0}", String.valueOf(sec)));
    // The console command runs on the io thread after the delay: "shutdown" on velocity, "end" on
    // any other loader.
    io.schedule(() -> px.console(px.kind().equals("velocity") ? "shutdown" : "end"), sec, java.util.concurrent.TimeUnit.SECONDS);
  }

  /** Pick up outside edits to link.json — adopt or drop the link. */
  private void reloadIfChanged() {
    try {
      // A missing file reads as stamp 0.
      long m = Files.exists(linkFile)
          ? Files.getLastModifiedTime(linkFile).toMillis() : 0;
      if (fileStamp == -1) { fileStamp = m; return; } // first observation: stamp, don't act
      if (m == fileStamp) return;
      fileStamp = m;
      // A deleted file unlinks. A changed file is re-read and polled at once, with the error and
      // online-announcement state reset; exceptions are ignored and the next check tries again.
      if (m == 0) { id = null; secret = null; }
      else { readLink(); nextPoll = 0; lastError = ""; announced = false; }
    } catch (Exception ignored) { }
  }

  /** Take a one-minute sample for the panel's live graphs; only the last 20 are kept. */
  private void sample(long now) {
    lastSample = now;
    Runtime r = Runtime.getRuntime();
    double cpu = -1;
    try {
      java.lang.management.OperatingSystemMXBean b = java.lang.management.ManagementFactory.getOperatingSystemMXBean();
      // getProcessCpuLoad gives a fraction from 0 to 1, or a negative value when unavailable; cpu
      // stays -1 when the extended bean is not present.
      if (b instanceof com.sun.management.OperatingSystemMXBean s) cpu = s.getProcessCpuLoad() * 100;
    } catch (Throwable ignored) { }
    // The newest 20 rows are kept, so adding a 21st drops the oldest.
    synchronized (samples) {
      // [t, tps, msptAvg, players, memUsed MB, memMax MB, cpu%] — -1 = not exposed by this loader
      samples.add(new double[]{now / 1000, -1, -1, px.online().size(),
          (r.totalMemory() - r.freeMemory()) / 1048576.0, r.maxMemory() / 1048576.0, cpu});
      while (samples.size() > 20) samples.poll();
    }
  }

  /**
   * Builds status, samples and pending results, posts them with "CruxServer id:secret"
   * authorization, then adopts the response's timing, watch flag, schedules and commands.
   */
  private void poll() throws Exception {
    JsonObject body = new JsonObject();
    JsonObject st = new JsonObject();
    JsonArray pl = new JsonArray();
    for (var o : px.online()) {
      JsonObject p = new JsonObject();
      p.addProperty("name", o.name()); p.addProperty("uuid", o.id().toString());
      p.addProperty("server", o.server()); pl.add(p);
    }
    st.add("players", pl); st.addProperty("max", px.maxPlayers());
    st.addProperty("loader", px.kind()); st.addProperty("plugin", version);
    JsonArray sv = new JsonArray();
    for (var e : px.servers().entrySet()) {
      JsonObject s = new JsonObject();
      s.addProperty("name", e.getKey()); s.addProperty("players", e.getValue());
      // Only a backend known to be down is flagged; up or unknown backends omit "up".
      if (Boolean.FALSE.equals(up.get(e.getKey()))) s.addProperty("up", false);
      sv.add(s);
    }
    st.add("servers", sv);
    body.add("status", st);
    synchronized (samples) {
      // Samples ship when the panel is watching or once 5 are buffered, then they are cleared so
      // each row is sent once. Rounding keeps one decimal: 12.345 becomes 123.45, rounds to 123
      // and ends as 12.3.
      if (watched || samples.size() >= 5) {
        JsonArray a = new JsonArray();
        for (double[] s : samples) {
          JsonArray x = new JsonArray();
          for (double v : s) x.add(Math.round(v * 10) / 10.0);
          a.add(x);
        }
        samples.clear();
        body.add("samples", a);
      }
    }
    JsonArray res = new JsonArray();
    var r = results.poll();
    while (r != null) { res.add(r); r = results.poll(); }
    body.add("results", res);
    body.addProperty("wantPolicy", false);
    body.addProperty("schedVer", schedVer);

    JsonObject out = post("/v1/server/poll", body, "CruxServer " + id + ":" + secret);
    // An error without commands backs off for 10 minutes and leaves watched, schedules and the
    // announcement unchanged.
    if (out.has("error") && !out.has("commands")) { px.log("[Crux] " + Store.str(out, "error", "")); nextPoll = System.currentTimeMillis() + 600_000; return; }

    if (!announced) { announced = true; px.log("[Crux] " + L.t("p.link_online")); }
    lastError = "";
    // "next" is in seconds, clamped to 2–300 with a default of 60: next=1 waits 2 s and next=1000
    // waits 300 s.
    nextPoll = System.currentTimeMillis() + Math.max(2, Math.min(300, Store.num(out, "next", 60))) * 1000;
    watched = out.has("watch") && out.get("watch").getAsBoolean();
    // A response without a schedules array keeps the current schedules and version.
    if (out.has("schedules") && out.get("schedules").isJsonArray()) {
      schedVer = (int) Store.num(out, "schedVer", 0);
      schedules = out.getAsJsonArray("schedules");
    }

    // Commands run on this thread right away; if results were just sent or new ones are queued,
    // the next poll comes within about 2 s.
    for (var el : Store.arr(out, "commands")) results.add(run(el.getAsJsonObject()));
    if (!res.isEmpty() || !results.isEmpty()) wake(); // ship results now
  }

  /**
   * Returns {id, ok, text} for one panel command; any exception turns into ok=false with its
   * message in the text.
   */
  private JsonObject run(JsonObject cmd) {
    JsonObject r = new JsonObject();
    r.addProperty("id", Store.num(cmd, "id", 0));
    java.util.List<String> out = new java.util.ArrayList<>();
    boolean ok = true;
    try {
      switch (Store.str(cmd, "type", "")) {
        case "notice" -> { px.broadcast("§c[Crux] §f" + Store.color(Store.str(cmd, "text", "")));
          out.add(L.t("p.link_notice_sent")); }
        case "console" -> { px.console(Store.str(cmd, "line", ""));
          out.add(L.t("p.link_console_ran")); }
        case "crux" -> { // run our own subcommand, as if typed by the proxy admin
          String line = Store.str(cmd, "line", "").trim();
          // The optional "crux " prefix is stripped regardless of case: "CRUX find Steve" becomes
          // ["find","Steve"]; "?" marks a subcommand that net.command rejected.
          if (line.toLowerCase(java.util.Locale.ROOT).startsWith("crux ")) line = line.substring(5);
          if (!net.command(line.isEmpty() ? new String[0] : line.split("\\s+"), out::add, nop -> true, null))
            out.add("?");
        }
        case "status" -> { StringBuilder b = new StringBuilder(px.kind() + " · " + px.online().size() + "/" + px.maxPlayers());
          for (var e : px.servers().entrySet()) b.append("\n").append(e.getKey()).append(": ").append(e.getValue());
          out.add(b.toString()); }
        case "action" -> out.add(action(cmd));
        case "config_get" -> out.add(Files.exists(net.configFile())
            ? J_N_F_Files.readString(net.configFile(), java.nio.charset.StandardCharsets.UTF_8) : "{}");
        // Only a JSON object is accepted; it is written, then the network config and this hub's
        // sections are reloaded.
        case "config_set" -> { var j = JsonParser.parseString(Store.str(cmd, "json", "{}"));
          if (!j.isJsonObject()) throw new IllegalArgumentException("JSON");
          Store.write(net.configFile(), j); net.load(); load(); out.add(L.t("p.link_config_saved")); }
        default -> { ok = false; out.add(L.t("p.net_unsupported")); }
      }
    } catch (Exception e) { ok = false; out.add(L.t("p.link_cmd_error") + e.getMessage()); }
    // Also marks failure when a nested handler, such as action()'s default branch, returned the
    // unsupported text.
    if (out.size() == 1 && out.get(0).equals(L.t("p.net_unsupported"))) ok = false;
    r.addProperty("ok", ok);
    // Removes each § together with the character after it, so formatting codes do not reach the
    // panel.
    r.addProperty("text", String.join("\n", out).replaceAll("§.", ""));
    return r;
  }

  /**
   * Actions that need no player; every other action requires a name of 1–16 characters from
   * [A-Za-z0-9_].
   */
  private static final java.util.Set<String> NO_PLAYER = J_U_Set.of(
      "maintenance", "servers", "antibot", "plugins", "restart", "stop");

  /**
   * Whitelisted panel-driven management.
   * - {action:"player",player} → {name,online,uuid,server}
   * - kick|ban{reason} pardon|find|send{server} → runs crux and returns its output
   * - maintenance{op[,server]} servers{} antibot{op} restart{sec} stop{} plugins{}
   */
  private String action(JsonObject cmd) {
    String name = Store.str(cmd, "player", "").trim();
    String act = Store.str(cmd, "action", "");
    if (!NO_PLAYER.contains(act) && !name.matches("[A-Za-z0-9_]{1,16}"))
      throw new IllegalArgumentException("player");
    // The server name keeps only letters, digits, '_', '.' and '-'; line breaks in the reason
    // become spaces so it stays one command line.
    String server = Store.str(cmd, "server", "").replaceAll("[^A-Za-z0-9_.-]", "");
    String reason = Store.str(cmd, "reason", "").replaceAll("[\\r\\n]", " ").trim();
    java.util.List<String> out = new java.util.ArrayList<>();
    switch (act) {
      case "player" -> {
        JsonObject o = new JsonObject();
        o.addProperty("name", name); Network.Proxy.Online hit = null;
        // The match is case-insensitive, and the last match in the online list wins.
        for (var x : px.online()) if (x.name().equalsIgnoreCase(name)) hit = x;
        o.addProperty("online", hit != null);
        if (hit != null) { o.addProperty("uuid", hit.id().toString()); o.addProperty("server", hit.server()); }
        return o.toString();
      }
      case "kick" -> net.command(reason.isEmpty() ? new String[]{"kick", name}
          : concat(new String[]{"kick", name}, reason.split("\\s+")), out::add, nop -> true, null);
      case "ban" -> net.command(reason.isEmpty() ? new String[]{"ban", name}
          : concat(new String[]{"ban", name}, reason.split("\\s+")), out::add, nop -> true, null);
      case "pardon" -> net.command(new String[]{"unban", name}, out::add, nop -> true, null);
      // Any op other than "off" turns maintenance on, either globally or for the named server.
      case "maintenance" -> net.command(server.isEmpty()
          ? new String[]{"maintenance", Store.str(cmd, "op", "on").equals("off") ? "off" : "on"}
          : new String[]{"maintenance", server, Store.str(cmd, "op", "on").equals("off") ? "off" : "on"}, out::add, nop -> true, null);
      case "send" -> { if (server.isEmpty()) throw new IllegalArgumentException("server");
        net.command(new String[]{"send", name, server}, out::add, nop -> true, null); }
      case "find" -> net.command(new String[]{"find", name}, out::add, nop -> true, null);
      case "servers" -> { StringBuilder b = new StringBuilder();
        for (var e : px.servers().entrySet())
          b.append(e.getKey()).append(": ").append(e.getValue())
              .append(Boolean.FALSE.equals(up.get(e.getKey())) ? " (" + L.t("p.net_down") + ")" : "").append("\n");
        return b.toString().trim(); }
      case "antibot" -> net.command(Store.str(cmd, "op", "").equals("unlock")
          ? new String[]{"antibot", "unlock"} : new String[]{"antibot"}, out::add, nop -> true, null);
      case "plugins" -> { JsonArray a = new JsonArray();
        for (String n : px.plugins()) a.add(n); return a.toString(); }
      // Clamped to 5–3600 s here, wider than the scheduled restart's 10–600; the returned text
      // recomputes the same value.
      case "restart" -> { restart((int) Math.max(5, Math.min(3600, Store.num(cmd, "sec", 60))));
        return L.t("p.net_restart_in").replace("{0}", String.valueOf((int) Math.max(5, Math.min(3600, Store.num(cmd, "sec", 60))))); }
      // The shutdown runs on the io thread after 2 s; "OK" is returned right away.
      case "stop" -> { io.schedule(() -> px.console(px.kind().equals("velocity") ? "shutdown" : "end"), 2, java.util.concurrent.TimeUnit.SECONDS); return "OK"; }
      default -> { return L.t("p.net_unsupported"); }
    }
    return String.join("\n", out);
  }

  /**
   * Returns a new array holding a followed by b.
   */
  private static String[] concat(String[] a, String[] b) {
    String[] r = new String[a.length + b.length];
    System.arraycopy(a, 0, r, 0, a.length); System.arraycopy(b, 0, r, a.length, b.length); return r;
  }

  // ───── /crux link

  public void linkCommand(String[] a, java.util.function.Consumer<String> out) {
    // a[0] is the subcommand word; with no argument after it, the current link state and usage are
    // printed.
    if (a.length < 2) {
      out.accept("§c[Crux] §f" + (linked() ? L.t("p.link_linked") + id : L.t("p.link_none")));
      out.accept(L.t("p.link_usage"));
      return;
    }
    if (a[1].equalsIgnoreCase("off")) {
      // Clears the credentials in memory and deletes the file; the next file check then sees stamp
      // 0 and stays unlinked.
      secret = null; id = null;
      try { Files.deleteIfExists(linkFile); } catch (Exception ignored) { }
      out.accept("§c[Crux] §f" + L.t("p.link_off"));
      return;
    }
    // The code is uppercased and stripped of anything that is not a letter or digit, e.g. "ab-12
    // cd" becomes "AB12CD".
    String code = a[1].toUpperCase(java.util.Locale.ROOT).replaceAll("[^A-Z0-9]", "");
    out.accept("§c[Crux] §f" + L.t("p.link_trying"));
    // Pairing runs on the io thread, so out is called from that thread rather than from the
    // caller's.
    io.execute(() -> {
      try {
        JsonObject body = new JsonObject();
        body.addProperty("code", code); body.addProperty("loader", px.kind());
        body.addProperty("plugin", version);
        // Pairing is sent without an authorization header, since no credentials exist yet.
        JsonObject res = post("/v1/server/pair", body, null);
        if (!res.has("id")) { out.accept("§c[Crux] §f§c" + Store.str(res, "error", L.t("p.link_fail"))); return; }
        id = res.get("id").getAsString(); secret = res.get("secret").getAsString();
        JsonObject save = new JsonObject();
        save.addProperty("id", id); save.addProperty("secret", secret);
        // api is stored only when it differs from the default, so an unchanged install follows the
        // system property.
        if (!API.equals(api)) save.addProperty("api", api);
        Store.write(linkFile, save);
        // Stamping the new modification time stops reloadIfChanged from treating this write as an
        // outside edit.
        fileStamp = Files.getLastModifiedTime(linkFile).toMillis();
        nextPoll = 0;
        out.accept("§c[Crux] §f§a" + L.t("p.link_ok") + Store.str(res, "name", ""));
      } catch (Exception e) { out.accept("§c[Crux] §f§c" + L.t("p.link_fail") + " (" + e.getMessage() + ")"); }
    });
  }

  /**
   * The HTTP status is not inspected. An empty body becomes {}, a non-object JSON value becomes an
   * empty object, and malformed JSON throws to the caller.
   */
  private JsonObject post(String path, JsonObject body, String auth) throws Exception {
    var b = J_N_H_HttpRequest.newBuilder(URI.create(api + path))
        .timeout(java.time.Duration.ofSeconds(15))
        .header("content-type", "application/json")
        .header("user-agent", "CruxProxy/" + version)
        .header("x-crux-lang", L.lang())
        .POST(J_N_H_HttpRequest.BodyPublishers.ofString(body.toString(), java.nio.charset.StandardCharsets.UTF_8));
    if (auth != null) b.header("authorization", auth);
    J_N_H_HttpResponse<String> res = HTTP.send(b.build(), J_N_H_HttpResponse.BodyHandlers.ofString(java.nio.charset.StandardCharsets.UTF_8));
    JsonElement j = JsonParser.parseString(res.body().isEmpty() ? "{}" : res.body());
    return j.isJsonObject() ? j.getAsJsonObject() : new JsonObject();
  }

  // ───── analytics: minimal, hashed buckets by default (no panel required)

  private volatile boolean statsOn = true, statsDirty;
  /**
   * Hashed ids seen today, and those first seen today; saved as _seen and _new so a same-day
   * restart does not count them again.
   */
  private final java.util.Set<String> today = new java.util.HashSet<>(), todayNew = new java.util.HashSet<>();
  /**
   * Date of the cached row; the empty start value forces a rollover on the first call.
   */
  private String day = "";

  /**
   * On a date change, days older than 90 are pruned (ISO date strings sort in date order), the
   * _seen and _new lists are dropped from every other day, and today's sets are reloaded from the
   * stored row.
   */
  private synchronized JsonObject row() {
    String d = java.time.LocalDate.now().toString();
    JsonObject days = Store.obj(stats, "days");
    if (!d.equals(day)) {
      day = d; today.clear(); todayNew.clear();
      String cut = java.time.LocalDate.now().minusDays(90).toString();
      days.keySet().removeIf(k -> k.compareTo(cut) < 0); // rolling 90-day window
      for (String k : days.keySet()) // forget older days' first-seen markers too (bounded file)
        if (!k.equals(d) && days.get(k).isJsonObject()) { days.getAsJsonObject(k).remove("_seen"); days.getAsJsonObject(k).remove("_new"); }
      var r = Store.obj(days, d);
      for (var e : Store.arr(r, "_seen")) today.add(e.getAsString());
      for (var e : Store.arr(r, "_new")) todayNew.add(e.getAsString());
    }
    return Store.obj(days, d);
  }
  /**
   * A missing counter starts at 0.
   */
  private static void add(JsonObject row, String k, long v) {
    row.addProperty(k, (row.has(k) ? row.get(k).getAsLong() : 0) + v);
  }
  /**
   * SHA-256 of the salt followed by the UUID string, cut to 12 hex characters; this needs the salt
   * that the constructor guarantees.
   */
  private String hash(java.util.UUID id) {
    try {
      byte[] h = java.security.MessageDigest.getInstance("SHA-256")
          .digest((stats.get("salt").getAsString() + id).getBytes(java.nio.charset.StandardCharsets.UTF_8));
      return J_U_HexFormat.of().formatHex(h).substring(0, 12);
    } catch (Exception e) { return Integer.toHexString(id.hashCode()); }
  }
  /**
   * sessions counts every join, while players, new and returning count a hash once per day.
   * "first" keeps each hash's first day beyond the 90-day window, and peak is the highest online
   * count seen at a join.
   */
  private synchronized void statJoin(java.util.UUID id) {
    if (!statsOn) return;
    var r = row();
    String h = hash(id);
    var first = Store.obj(stats, "first");
    boolean isNew = !first.has(h);
    if (isNew) first.addProperty(h, day);
    add(r, "sessions", 1);
    if (today.add(h)) {
      add(r, "players", 1);
      if (isNew) { todayNew.add(h); add(r, "new", 1); } else add(r, "returning", 1);
    }
    int online = px.online().size();
    if (!r.has("peak") || r.get("peak").getAsInt() < online) r.addProperty("peak", online);
    statsDirty = true;
  }
  private synchronized void statMove(String server, boolean moved) {
    if (!statsOn || server == null) return;
    var r = row();
    // Per-server visit counts; names longer than 32 characters are cut to 32 to keep the keys
    // bounded.
    add(Store.obj(r, "servers"), server.length() > 32 ? server.substring(0, 32) : server, 1);
    if (moved) add(r, "moves", 1);
    statsDirty = true;
  }
  private synchronized void statMinutes(long minutes) {
    if (!statsOn) return;
    add(row(), "minutes", Math.max(0, minutes));
    statsDirty = true;
  }
  /**
   * Writes the whole tree even when nothing changed, as stop() relies on, and mirrors today's sets
   * into the row first.
   */
  private synchronized void saveStats() {
    if (!statsOn) return;
    var r = row();
    JsonArray a = new JsonArray(), n = new JsonArray();
    today.forEach(a::add); todayNew.forEach(n::add);
    r.add("_seen", a); r.add("_new", n);
    statsDirty = false;
    Store.write(statsFile, stats);
  }
}
