/*
 * Loads the JSON config, fills in defaults, writes it back, and builds an effective copy in which
 * a feature is switched off when a matching proxy plugin is installed. The moderation, antibot and
 * queue engines load from that effective copy. After load, the proxy layer calls tick on a timer
 * for announcements and the queue. It calls preLogin, login, connect, serverDeny and motd at the
 * matching connection stages, and joined and quit around each session. Maintenance flags live in
 * the raw config, and the maintenance command edits them in place and rewrites the file. The
 * command method parses cross-server subcommands and sends replies through a callback.
 */
package crux.server.core;

import crux.api.CruxApiProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** Networking suite: maintenance, ban/kick/punish, announcements, cross-server commands, staff chat. */
public final class Network {

    /**
     * Abstraction over the proxy platform: every player lookup, message, kick, transfer and
     * permission check in this class goes through it.
     */
    public interface Proxy {
        /**
         * Snapshot of one connected player: unique id, name and the name of the backend server
         * they are on.
         */
        record Online(java.util.UUID id, String name, String server) {}
        List<Online> online();
        /**
         * Maps backend server names to an integer per server. The servers command prints that
         * integer next to each name, and each queue tick receives the whole map.
         */
        Map<String, Integer> servers();
        void kick(java.util.UUID id, String reason);
        /**
         * Returns whether the transfer was accepted. The send command counts only players for
         * which this is true, and the lobby command reports a failure when it is false.
         */
        boolean send(java.util.UUID id, String server);
        boolean has(java.util.UUID id, String perm);
        void broadcast(String message);
        void message(java.util.UUID id, String message);
        /**
         * These defaults report no support, so a platform that does not override them makes these
         * calls return false.
         */
        default boolean isCrux(java.util.UUID id) { return false; }
        default boolean raw(java.util.UUID id, String json) { return false; }
        void log(String message);
        /** Checks whether a backend server is reachable; by default it is reported reachable. */
        default void ping(String server, java.util.function.Consumer<Boolean> done) { done.accept(true); }
        /**
         * Defaults to an empty list. Overlap detection in this class calls hasPlugin, not this
         * method.
         */
        default List<String> plugins() { return List.of(); }
        /** Whether a proxy plugin with this name is installed. */
        boolean hasPlugin(String name);
    }

    /** Overlapping systems: when an overlap plugin is detected, Crux's feature flips OFF and the plugin wins. */
    static final String[][] OVERLAP = {
        {"moderation","LibertyBans"}, {"moderation","LiteBans"}, {"moderation","AdvancedBan"},
        {"antibot","LimboFilter"}, {"antibot","EpicGuard"}, {"antibot","Sonar"}, {"antibot","BotSentry"},
        {"queue","ajQueue"},
        {"motd","MiniMOTD"}, {"motd","ServerListPlus"}, {"motd","AdvancedServerList"},
        {"staffchat","StaffChat"}, {"staffchat","StaffChatPlus"}
    };

    /** Core Moderation + AntiBot + Queue live in their own classes; this facade delegates. */
    private final Proxy proxy; private final Path cfgFile; public Path configFile() { return cfgFile; } public void registerApi(boolean on) { CruxApiProvider.registerNet(on ? netApi : null); } private final NetApiImpl netApi; public final Moderation mod;
    /**
     * Raw config as stored on disk, after defaults are applied. Maintenance state and the lobby
     * name are read from here, so edits made by the maintenance command take effect without a
     * reload.
     */
    private JsonObject cfg = new JsonObject();
    /**
     * Rebuilt by each load as a deep copy, so flags switched off here are never written back to
     * config.json.
     */
    private JsonObject eff = new JsonObject();   // cfg minus auto-disabled overlaps
    /**
     * Maps each feature to the plugin that switched it off. Insertion order is kept, so
     * auto-off.json lists features in OVERLAP order. Only one plugin is recorded per feature,
     * because load skips features already present.
     */
    private final java.util.Map<String, String> autoOff = new java.util.LinkedHashMap<>();
    final AntiBot antibot = new AntiBot();
    final NetQueue queue = new NetQueue();

    // scheduler state (engine ticks it)
    private final List<String> announce = new ArrayList<>();
    /**
     * An interval of 0 disables announcements. announceIndex keeps growing and is taken modulo the
     * list size when used, so a reload that shrinks the list cannot index past its end.
     */
    private int announceMinutes; private int announceIndex;
    /**
     * Set at construction and not reset by load, so the first announcement fires one full interval
     * after startup.
     */
    private long lastAnnounce = System.currentTimeMillis();
    // rotating MOTD lines
    private final List<String> motd = new ArrayList<>();
    /**
     * A motdNext of 0 makes the next ping advance the rotation immediately; load resets it to 0.
     */
    private int motdSeconds; private int motdIndex; private long motdNext;

    /**
     * Only wires collaborators and paths; config.json is not read until load runs, so cfg and eff
     * stay empty objects until then.
     */
    public Network(Proxy proxy, Path dataDir) {
        this.proxy = proxy;
        this.netApi = new NetApiImpl(proxy);
        cfgFile = dataDir.resolve("config.json");
        this.mod = new Moderation(dataDir);
    }

    /**
     * Reads config.json, applies the default tree built below through Store.defaults, and writes
     * cfg back to the same file before any engine is configured.
     */
    public void load() {
        cfg = Store.read(cfgFile);
        // Default tree: moderation and staff chat start enabled, maintenance starts off with an
        // empty per-server map, and announcements start with an interval of 0.
        JsonObject def = new JsonObject();
        JsonObject m = new JsonObject(); m.addProperty("enabled", true); def.add("moderation", m);
        JsonObject mt = Store.obj(def, "maintenance");
        mt.addProperty("enabled", false);
        mt.addProperty("message", L.t("p.331fa916"));
        mt.add("servers", new JsonObject());
        def.addProperty("lobby", "lobby");
        def.addProperty("autoOff", true);
        JsonObject sc = new JsonObject(); sc.addProperty("enabled", true); sc.addProperty("format", L.t("p.eb3170aa")); def.add("staffchat", sc);
        JsonObject sch = new JsonObject(); sch.addProperty("announceMinutes", 0); sch.add("announce", new JsonArray()); def.add("schedule", sch);
        def.add("motd", Motd.defaults());
        def.add("antibot", AntiBot.defaults());
        def.add("queue", NetQueue.defaults());
        NetHub.defaults(def);
        Store.defaults(cfg, def);
        Store.write(cfgFile, cfg);

        // overlap detection: if a dedicated system is present, Crux's feature disables
        eff = cfg.deepCopy(); autoOff.clear();
        for (String[] o : OVERLAP) {
            // A feature is switched off only when all of these hold: the global autoOff flag is
            // true, no earlier row switched it, a matching plugin is installed, the feature is
            // currently enabled, and its section does not set force to true. Example: with two
            // moderation plugins installed, only the first matching row is recorded.
            if (Store.bool(cfg, "autoOff", true) && !autoOff.containsKey(o[0]) && proxy.hasPlugin(o[1])
                    && Store.bool(Store.obj(eff,o[0]), "enabled", true)
                    && !Store.bool(Store.obj(eff,o[0]), "force", false)) {
                Store.obj(eff,o[0]).addProperty("enabled", false);
                autoOff.put(o[0], o[1]);
                proxy.log(o[1] + L.t("p.8d664c84") + o[0] + L.t("p.67aaef41"));
            }
        }
        // auto-off.json is rewritten on every load, and it holds an empty object when nothing
        // overlaps.
        JsonObject off = new JsonObject(); autoOff.forEach(off::addProperty);
        Store.write(cfgFile.resolveSibling("auto-off.json"), off);

        // engines read the effective config (overlaps already OFF)
        mod.load(Store.obj(eff, "moderation"));
        // When the enabled key is absent from the effective section, antibot defaults to enabled
        // and the queue to disabled.
        antibot.load(Store.obj(eff, "antibot"), Store.bool(Store.obj(eff, "antibot"), "enabled", true));
        queue.load(Store.obj(eff, "queue"), Store.bool(Store.obj(eff, "queue"), "enabled", false));

        JsonObject schedule = Store.obj(eff, "schedule");
        // Clamped to 0..1440 minutes, so a negative value disables announcements and any value
        // above 1440 becomes 1440.
        announceMinutes = (int) Math.max(0, Math.min(1440, Store.num(schedule, "announceMinutes", 0)));
        announce.clear();
        // Blank entries are dropped. Each entry is read with getAsString.
        for (JsonElement e : Store.arr(schedule, "announce")) if (!e.getAsString().isBlank()) announce.add(e.getAsString());
        JsonObject motdSection = Store.obj(eff, "motd");
        // an empty MOTD list leaves the proxy's own MOTD untouched
        // Rebuilt under the lock motd() reads it under, so a ping never sees a half-built list.
        synchronized (motd) {
            motd.clear();
            // Lines are loaded only when the motd section's enabled flag is true, and that flag
            // defaults to false; a disabled section leaves the list empty.
            if (Store.bool(motdSection, "enabled", false))
                for (JsonElement e : Store.arr(motdSection, "lines")) if (!e.getAsString().isBlank()) motd.add(e.getAsString());
        }
        // The rotation period is clamped to 2..3600 seconds, with a default of 10.
        motdSeconds = (int) Math.max(2, Math.min(3600, Store.num(motdSection, "seconds", 10)));
        motdNext = 0;
    }

    /**
     * Returns the effective section, so a feature switched off by overlap detection reads as
     * disabled here even when the file says enabled.
     */
    public JsonObject section(String k) { return Store.obj(eff, k); }
    /**
     * Reads eff, so staff chat reports off when an overlapping plugin was detected; it defaults to
     * on when the key is missing.
     */
    public boolean staffchat() { return Store.bool(Store.obj(eff, "staffchat"), "enabled", true); }

    /** Broadcast schedule + drive the queue. Cheap when idle. */
    public void tick() {
        long now = System.currentTimeMillis();
        if (announceMinutes > 0 && !announce.isEmpty() && now - lastAnnounce >= announceMinutes * 60_000L) {
            lastAnnounce = now;
            proxy.broadcast(Store.color(announce.get(announceIndex++ % announce.size())));
        }
        if (queue.on()) {
            // Builds a player-to-server map once per tick and hands the queue its get method as
            // the lookup.
            java.util.Map<java.util.UUID, String> where = new java.util.HashMap<>();
            for (Proxy.Online o : proxy.online()) where.put(o.id(), o.server());
            queue.tick(proxy.servers(), proxy::send, where::get, proxy::message, now);
        }
    }
    /** Pre-login antibot gate. @param ip the connecting address. */
    public String preLogin(String name, String ip) {
        // Returns whatever antibot.check decides for this name and address. The predicate tells
        // antibot whether moderation resolves the name to an id. The callback messages every
        // holder of the staff chat or admin permission and logs the same text with Store.strip
        // applied.
        return antibot.check(name, ip, System.currentTimeMillis(), n -> mod.find(n) != null, () -> {
            String m = L.t("p.7c332a33");
            proxy.log(Store.strip(m));
            for (Proxy.Online o : proxy.online()) if (proxy.has(o.id(), "crux.staffchat") || proxy.has(o.id(), "crux.admin")) proxy.message(o.id(), m);
        });
    }
    /** Live MOTD: the maintenance MOTD first, else the rotating lines. Null = leave the proxy's own. */
    public String motd(int online, int max) {
        // Maintenance takes priority: while it is enabled, only its motd key is used, and a blank
        // value returns null instead of falling through to the rotating lines.
        if (Store.bool(maint(), "enabled", false)) {
            String m = Store.str(maint(), "motd", "");
            return m.isBlank() ? null : Store.color(Motd.fill(m, online, max, -1));
        }
        if (motd.isEmpty()) return null;
        long now = System.currentTimeMillis();
        synchronized (motd) {
            // Checked again here, since a reload may have emptied the list since the check above.
            if (motd.isEmpty()) return null;
            // The index advances before it is read, so with three lines the first ping shows index
            // 1. Later pings within the same period reuse the current line.
            if (now >= motdNext) { motdIndex = (motdIndex + 1) % motd.size(); motdNext = now + motdSeconds * 1000L; }
            // Math.min guards against an index left over from a longer list that a reload has
            // since shortened.
            return Store.color(Motd.fill(motd.get(Math.min(motdIndex, motd.size() - 1)), online, max, -1));
        }
    }
    /** Connection routing through the queue. Null = leave untouched. */
    public NetQueue.Route connect(java.util.UUID id, String target, boolean initial) {
        // Returns null when the queue is off, so the proxy keeps its normal routing. The lobby
        // name comes from the raw config, and the queue is told whether the player holds
        // crux.queue.bypass.
        if (!queue.on()) return null;
        return queue.connect(id, target, initial, proxy.has(id, "crux.queue.bypass"), proxy.servers(),
            Store.str(cfg, "lobby", "lobby"));
    }

    /**
     * Reads the raw config, not eff. The maintenance command adds properties through this and then
     * writes cfg.
     */
    private JsonObject maint() { return Store.obj(cfg, "maintenance"); }

    /** Login gate: moderation first, then maintenance. Kick reason or null. */
    public String login(java.util.UUID id, boolean bypass) {
        // A moderation denial is checked before maintenance, so a player with the bypass flag is
        // still refused when moderation returns a message.
        String b = mod.denyLogin(id); if (b != null) return b;
        if (Store.bool(maint(), "enabled", false) && !bypass)
            return Store.color(Store.str(maint(), "message", ""));
        return null;
    }
    public void joined(java.util.UUID id, String name) { joined(id, name, null); }
    /**
     * The two-argument overload passes a null address to antibot.
     */
    public void joined(java.util.UUID id, String name, String ip) { mod.join(id, name); antibot.joined(id, ip); }
    /**
     * Notifies moderation and antibot, and removes the player from the queue.
     */
    public void quit(java.util.UUID id) { mod.quit(id); antibot.quit(id); queue.leave(id); }

    /** Per-server maintenance gate. Returns a deny message or null. */
    public String serverDeny(String server, boolean bypass) {
        // The bypass flag skips the check entirely. Servers absent from the maintenance servers
        // map count as open.
        if (bypass) return null;
        return Store.bool(Store.obj(maint(), "servers"), server, false)
            ? Store.color("&c" + server + L.t("p.4feb3575")) : null;
    }

    /** Loose plugin name match (lowercase, drop non-alnum, optional velocity/bungee suffix) */
    public static boolean pluginMatch(String installed, String want) {
        // After normalising, 'My-Plugin' and 'myplugin' match exactly. An installed name that
        // merely starts with the wanted one also matches, but only if it ends with one of the
        // three listed suffixes. A wanted name that normalises to empty never matches.
        String a = installed.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]", "");
        String b = want.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]", "");
        return !b.isEmpty() && (a.equals(b) || (a.startsWith(b) && (a.endsWith("velocity") || a.endsWith("bungee") || a.endsWith("bungeecord"))));
    }

    /**
     * Case-insensitive exact name match by linear scan; returns the first online match or null.
     */
    private Proxy.Online find(String name) {
        for (Proxy.Online o : proxy.online()) if (o.name().equalsIgnoreCase(name)) return o;
        return null;
    }

    /** Cross-server commands. @param me player UUID or null for console. Returns false to let the caller handle it. */
    public boolean command(String[] a, Consumer<String> out, Predicate<String> can, java.util.UUID me) {
        // An empty argument array becomes the empty subcommand, which prints help. The method
        // returns false for unknown subcommands and for reload, so the caller can carry on with
        // its own handling.
        String sub = a.length == 0 ? "" : a[0].toLowerCase(Locale.ROOT);
        final String P = "§c[Crux] §f";
        switch (sub) {
            case "find" -> {
                if (!can.test("crux.find")) { out.accept(L.t("p.d0c08e18")); return true; }
                Proxy.Online o = a.length > 1 ? find(a[1]) : null;
                out.accept(o == null ? L.t("p.42ccbfaa") : P + o.name() + " §7→ §f" + o.server());
            }
            case "send" -> {
                if (!can.test("crux.send")) { out.accept(L.t("p.d0c08e18")); return true; }
                if (a.length < 3) { out.accept(L.t("p.4bed02b6")); return true; }
                int n = 0;
                // 'all' targets every online player; otherwise names are compared ignoring case. n
                // counts only transfers the proxy accepted.
                for (Proxy.Online o : proxy.online()) if ((a[1].equalsIgnoreCase("all") || o.name().equalsIgnoreCase(a[1])) && proxy.send(o.id(), a[2])) n++;
                out.accept(P + n + L.t("p.858a2688") + a[2] + L.t("p.02f2168b"));
            }
            case "lobby", "hub" -> {
                // Console has no player to move, so lobby and hub do nothing and send no reply.
                if (me == null) return true;
                String lobby = Store.str(cfg, "lobby", "lobby");
                if (!proxy.send(me, lobby)) out.accept(L.t("p.192e7a76") + lobby + L.t("p.05c3dd48"));
            }
            case "servers", "list" -> {
                if (!can.test("crux.find")) { out.accept(L.t("p.d0c08e18")); return true; }
                StringBuilder sb = new StringBuilder(P + L.t("p.d2d72cb9"));
                for (var e : proxy.servers().entrySet())
                    sb.append("§f").append(e.getKey()).append(" §7").append(e.getValue()).append(L.t("p.5a62fd50"))
                      .append(Store.bool(Store.obj(maint(),"servers"), e.getKey(), false) ? L.t("p.f37196ce") : "").append("  ");
                out.accept(sb.toString());
            }
            case "alert" -> {
                if (!can.test("crux.notice")) { out.accept(L.t("p.d0c08e18")); return true; }
                // Everything after the subcommand is joined. An empty message broadcasts nothing
                // and sends no reply.
                String text = String.join(" ", java.util.Arrays.copyOfRange(a, Math.min(1, a.length), a.length)).trim();
                if (!text.isEmpty()) proxy.broadcast(L.t("p.853c0a89") + Store.color(text));
            }
            case "toast" -> {   // toast <player|*> [title|]text
                if (!can.test("crux.notice")) { out.accept(L.t("p.d0c08e18")); return true; }
                // Arguments after the target are joined, and text before the first '|' becomes the
                // title. Example: 'toast * Hi | welcome back' gives title 'Hi' and text 'welcome
                // back'; text with no bar gets an empty title.
                String rest = a.length < 3 ? "" : String.join(" ", java.util.Arrays.copyOfRange(a, 2, a.length)).trim();
                if (rest.isEmpty()) { out.accept(L.t("p.net_toast_usage")); return true; }
                int bar = rest.indexOf('|');
                String title = bar < 0 ? "" : rest.substring(0, bar).trim();
                String text = bar < 0 ? rest : rest.substring(bar + 1).trim();
                // The '*' target goes to toastAll, and the count it returns is reported; break
                // leaves the switch so the method returns true.
                if (a[1].equals("*")) { out.accept(L.t("p.net_toast_all").replace("{0}", String.valueOf(netApi.toastAll(title, text)))); break; }
                Proxy.Online o = find(a[1]);
                if (o == null) { out.accept(L.t("p.net_toast_none").replace("{0}", a[1])); return true; }
                out.accept(netApi.toast(o.id(), title, text)
                    ? L.t("p.net_toast_ok").replace("{0}", o.name()) : L.t("p.net_toast_notcrux").replace("{0}", o.name()));
            }
            case "kick", "ban", "unban" -> {
                if (!can.test(sub.equals("kick") ? "crux.kick" : "crux.ban")) { out.accept(L.t("p.d0c08e18")); return true; }
                if (a.length < 2) { out.accept(L.t("p.9041d537") + sub + L.t("p.1171b537") + (sub.equals("ban") ? L.t("p.1c8f30bf") : "") + L.t("p.2b7ad17f")); return true; }
                Proxy.Online o = find(a[1]);
                // Offline players are resolved through moderation's name lookup, so ban and unban
                // also work for players who are not online.
                java.util.UUID id = o != null ? o.id() : mod.find(a[1]);
                if (id == null) { out.accept(L.t("p.8ce2e12f")); return true; }
                if (sub.equals("unban")) { out.accept(mod.lift(id, "ban", L.t("p.9ea257f7")) ? P + L.t("p.b11e7f50") : L.t("p.3f5b460e")); return true; }
                // For ban, the third argument is tried as a duration, and a negative result means
                // it was not one. Example: in 'ban Alex 7d spam', if '7d' yields a non-negative
                // value the reason is 'spam'; in 'ban Alex spam' the word 'spam' stays in the
                // reason. Negative values are stored as 0.
                long sec = sub.equals("ban") && a.length > 2 ? Moderation.duration(a[2]) : 0;
                int from = sub.equals("ban") && a.length > 2 && sec >= 0 ? 3 : 2;
                String reason = a.length > from ? String.join(" ", java.util.Arrays.copyOfRange(a, from, a.length)) : (sub.equals("ban") ? L.t("p.df353503") : L.t("p.52eb00dd"));
                mod.add(id, a[1], sub, reason, Math.max(0, sec), L.t("p.9ea257f7"));
                // Only online players are kicked. A banned player gets the same message the login
                // gate would return.
                if (o != null) proxy.kick(id, sub.equals("ban") ? mod.denyLogin(id) : L.t("p.acb64dc3") + reason);
                out.accept(P + a[1] + " " + (sub.equals("ban") ? L.t("p.9ee15941") + Moderation.span(sec) + ")" : L.t("p.3d641929")) + " — " + reason);
            }
            case "maintenance" -> {
                if (!can.test("crux.maintenance")) { out.accept(L.t("p.d0c08e18")); return true; }
                // Three or more arguments toggle one server's flag. Any value other than 'on'
                // turns it off, and the change is written to disk at once.
                if (a.length >= 3) {                    // toggle a single server
                    boolean v = a[2].equalsIgnoreCase("on");
                    Store.obj(maint(), "servers").addProperty(a[1], v);
                    Store.write(cfgFile, cfg);
                    out.accept(P + a[1] + L.t("p.7dfc52ea") + (v ? L.t("p.41f12583") : L.t("p.0d8a7c3c")));
                    return true;
                }
                // With no argument the global flag flips. Online players are notified only when
                // maintenance turns on, and nobody is kicked here.
                boolean v = a.length > 1 ? a[1].equalsIgnoreCase("on") : !Store.bool(maint(), "enabled", false);
                maint().addProperty("enabled", v);
                Store.write(cfgFile, cfg);
                if (v) for (Proxy.Online o : proxy.online()) proxy.message(o.id(), P + L.t("p.4259d0dc"));
                out.accept(P + L.t("p.9293a8d1") + (v ? L.t("p.41f12583") : L.t("p.0d8a7c3c")));
            }
            case "sc", "staffchat" -> {
                // The enabled check runs before the permission check. When overlap detection
                // turned staff chat off, the plugin's name is appended to the notice.
                if (!staffchat()) { out.accept(L.t("p.d19b3100") + (autoOff.containsKey("staffchat") ? " (" + autoOff.get("staffchat") + L.t("p.60016bde") : "")); return true; }
                if (!can.test("crux.staffchat")) { out.accept(L.t("p.d0c08e18")); return true; }
                String text = String.join(" ", java.util.Arrays.copyOfRange(a,
                    Math.min(1, a.length), a.length)).trim();
                if (text.isEmpty()) { out.accept(L.t("p.ff0782c3")); return true; }
                Proxy.Online from = null;
                if (me != null) for (Proxy.Online o : proxy.online()) if (o.id().equals(me)) from = o;
                // Store.color is applied after server and name are filled in but before the
                // message is inserted, so the sender's text is not passed through Store.color.
                String line = Store.color(Store.str(Store.obj(eff, "staffchat"), "format", L.t("p.eb3170aa"))
                    .replace("{server}", from == null ? L.t("p.f3d56a14") : from.server())
                    .replace("{name}", from == null ? L.t("p.f3d56a14") : from.name()))
                    .replace("{message}", text);
                for (Proxy.Online o : proxy.online()) if (proxy.has(o.id(), "crux.staffchat")) proxy.message(o.id(), line);
                proxy.log(Store.strip(line));
                // Console gets its own copy, because it is not one of the online players the loop
                // reaches.
                if (me == null) out.accept(line);
            }
            case "queue", "leave" -> {
                // Console gets the queue sizes instead of a position.
                if (me == null) { out.accept(P + L.t("p.e80e33be") + queue.sizes()); return true; }
                if (sub.equals("leave")) { out.accept(queue.leave(me) ? P + L.t("p.4ad250d3") : L.t("p.f890b7e5")); return true; }
                String pos = queue.position(me);
                out.accept(pos == null ? L.t("p.f890b7e5") : P + L.t("p.f28f0be3") + pos + L.t("p.038b2ca1"));
            }
            case "antibot" -> {
                if (!can.test("crux.admin")) { out.accept(L.t("p.d0c08e18")); return true; }
                if (a.length > 1 && a[1].equalsIgnoreCase("unlock")) { antibot.unlock(); out.accept(P + L.t("p.7a763375")); return true; }
                out.accept(antibot.status(System.currentTimeMillis()) + (autoOff.containsKey("antibot") ? " §7(" + autoOff.get("antibot") + L.t("p.60016bde") : ""));
            }
            // Without the permission, load is skipped. Either way the method returns false, so the
            // caller can run its own reload as well.
            case "reload" -> { if (!can.test("crux.reload")) return false; load(); return false; }
            case "", "help" -> {
                out.accept(L.t("p.61b9631c"));
                out.accept(L.t("p.b89fcdf0"));
                out.accept(L.t("p.742ad7de"));
                out.accept(L.t("p.7083ef7c"));
                out.accept(L.t("p.9fbe1547"));
                out.accept(L.t("p.e30b1ae5"));
            }
            default -> { return false; }
        }
        return true;
    }

    /**
     * Suggests subcommands for the first argument, online names for the second argument of find,
     * send, kick and ban, and every server name for send's third argument. The server names are
     * not filtered by prefix.
     */
    public List<String> complete(String[] a) {
        List<String> out = new ArrayList<>();
        if (a.length <= 1) {
            for (String c : List.of("find","send","servers","lobby","kick","ban","unban","alert","notice","users","maintenance","reload","sc","queue","leave","antibot"))
                if (c.startsWith(a.length == 0 ? "" : a[0].toLowerCase())) out.add(c);
        } else if (a.length == 2 && List.of("find","send","kick","ban").contains(a[0].toLowerCase())) {
            for (Proxy.Online o : proxy.online()) if (o.name().toLowerCase().startsWith(a[1].toLowerCase())) out.add(o.name());
        } else if (a.length == 3 && a[0].equalsIgnoreCase("send")) {
            out.addAll(proxy.servers().keySet());
        }
        return out;
    }
}
