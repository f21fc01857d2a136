/*
 * Builds every server feature from the data folder, loads their settings through reload(), and
 * turns host events (login, join, chat, block changes, clicks, deaths) and /crux sub-commands into
 * calls on those features and on Host. reload() reads config.json into a raw tree, then builds an
 * effective copy. In that copy, sections covered by another plugin, or not kept in embedded mode,
 * are switched off, and most features load from it. Repeating work runs in two places: host tasks
 * registered by restartTasks(), which are cancelled and registered again on every reload, and a
 * single daemon I/O thread started in enable(). disable() unregisters the API, stops the modules,
 * writes pending saves on the calling thread and shuts the I/O thread down last.
 */
package crux.server.core;

import crux.api.CruxApiProvider;
import crux.server.CruxServerCore;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The policy layer of a CruxServer: moderation, perms, regions, maintenance +
 * MOTD, chat, tab/nametags/sidebar, scheduler, build tools, block log, stream
 * mode and the Discord bridge.
 *
 * <p>No loader imports. Every side effect goes through {@link Host}; every
 * {@code /crux} sub-command runs through {@link #command(Sender, String[])} so
 * console and players go through the same path.</p>
 *
 * <p>When a plugin that covers a feature is present, that feature is switched
 * off in the <i>effective</i> config (never the file), and the pairs are written
 * to {@code auto-off.json}.</p>
 */
public final class Crux {
    /**
     * Prefix for Crux chat lines: the section-sign codes colour the tag red and the text after it
     * white.
     */
    public static final String P = "\u00a7c[Crux] \u00a7f";

    /**
     * Every side effect on the server goes through this object: messages, kicks, scheduling, world
     * changes and panels.
     */
    public final Host host;
    /**
     * Loaded in enable(). /crux reload loads it again and publishes it before reload() rereads the
     * config.
     */
    public final CruxServerCore policy;
    /** Set when running inside Crux Editor; null otherwise. */
    public volatile static String EMBEDDED = System.getProperty("crux.embedded");
    /** Sections that stay enabled when embedded. */
    static final Set<String> EMBEDDED_KEEP = Set.of("protect", "extras", "tab", "holo", "lag", "daily", "menu",
            "ui", "api");

    /**
     * Handles player payloads, ticks once per host second, pumps assets every tick, and loads
     * model, ui and sound folders at the end of reload(). The constructor registers it with
     * CruxApiProvider and disable() clears it.
     */
    final ApiImpl api;
    public static final String API_CHANNEL = "crux:api";
    /** Hands a raw API payload from a player to the API. */
    public void apiPayload(CPlayer p, byte[] data) { api.receivePayload(p, data); }

    /**
     * Holds per-player chunk data; quit() drops a leaving player's entry.
     */
    public final ChunkCache chunks;
    /**
     * Loaded from the effective "perms" section. Used by every can() check, by nameplates, by the
     * chat format and by the group commands.
     */
    public final Perms perms;
    /**
     * Holds bans, mutes, kicks and warnings; login() asks it first.
     */
    public final Moderation mod;
    /**
     * Holds the protection areas and each player's wand selection; the build commands reuse that
     * selection.
     */
    public final Regions regions;

    /**
     * Records the breaks and places reported through broke() and placed(). The I/O thread flushes
     * it every two seconds and prunes it every six hours.
     */
    public final BlockLog blocklog;
    /**
     * Holds the wand item, the size limits, the clipboards, the pending pastes and the undo
     * history for the build commands.
     */
    public final Build build;
    /**
     * Holds the stream queue, the playing slots, the teams, votes and broadcast toggles.
     */
    public final Stream stream;
    /**
     * Registered as an API listener in the constructor and told about every join.
     */
    final StreamEvents streamEvents;

    /**
     * Bridges chat, joins, deaths and other events to the bot. It loads its section only when the
     * host supports "discord".
     */
    public final Discord discord;
    /**
     * Chat filter, join rewards, automation and the item-cleanup interval. The constructor gives
     * it the shared word filter.
     */
    public final Extras extras;


    /**
     * join() reads its enforced level and checks it again six host units later.
     */
    public final Entry entry = new Entry(this);
    /**
     * Ticked every 400 and every single host tick through restartTasks; disable() stops it.
     */
    public final Terrain terrain = new Terrain(this);
    public final SeedTerrain seed = new SeedTerrain(this);
    /**
     * Word list shared with extras. The I/O thread refreshes it every ten minutes while the Crux
     * word filter is on, and masked() uses it.
     */
    public final CruxFilter words;
    /**
     * Player reports, listed and resolved both by /crux report and by the bot.
     */
    public final ReportLog reports;
    /**
     * Ticked every second on the I/O thread and woken on join and quit. Supplies the bot's
     * credentials and carries the remote actions used by discordCommand.
     */
    public final Link link;
    /** Feature modules, in the order of Modules.ALL. */
    public final List<Module> modules = new ArrayList<>();
    /** Sections switched off because a plugin covers them: section -> plugin. */
    public final Map<String, String> autoOff = new LinkedHashMap<>();

    /** Effective view: the auto-off pass edits this copy, never the file on disk. */
    private JsonObject eff = new JsonObject();
    /**
     * config.json in the data folder. Rewritten on every reload with defaults merged in, and by
     * commands that toggle settings.
     */
    private final Path cfgFile;
    /**
     * Raw config as stored on disk. section() and saveCfg() use this tree, so command edits
     * persist while auto-off edits made in eff do not.
     */
    private JsonObject cfg = new JsonObject();
    /**
     * Handles returned by host.repeat. Running and clearing them first stops repeated reloads from
     * stacking duplicate tasks.
     */
    private final List<Runnable> cancels = new ArrayList<>();
    /**
     * One daemon thread runs the I/O schedules and deferred file writes one after another. Being a
     * daemon thread, it does not hold the JVM open.
     */
    private final ScheduledExecutorService io = java.util.concurrent.Executors
            .newSingleThreadScheduledExecutor(r -> { var t = new Thread(r, "Crux-IO"); t.setDaemon(true); return t; });

    // ---- tab / sidebar ----------------------------------------------------
    private boolean tabOn;
    /**
     * When false, nameplate() only pushes permission nodes and sets no prefix.
     */
    private boolean nametags;
    /**
     * Tab templates; fill() replaces their placeholders for each player.
     */
    private String header = "", footer = "";

    // ---- scheduler --------------------------------------------------------
    private int autosave;
    /**
     * Daily restart times as "HH:mm" strings, trimmed, checked once per clock minute.
     */
    private final List<String> restarts = new ArrayList<>();
    /**
     * Minutes before a restart at which a warning is broadcast. The defaults give 10, 5 and 1.
     */
    private final List<Integer> warn = new ArrayList<>();
    /**
     * Each entry is a one-element array holding the raw message, which is coloured only when
     * broadcast.
     */
    private final List<String[]> announce = new ArrayList<>();
    /**
     * announceIndex only counts up. Taking it modulo the list size picks the message, so the list
     * can change size on reload without going out of range.
     */
    private int announceMinutes, announceIndex;
    /**
     * Starts at construction time, so the first announcement waits one full interval.
     */
    private long lastAnnounce = System.currentTimeMillis();
    /**
     * The "HH:mm" minute last processed. It makes the restart block run once per minute, although
     * the tick comes every two seconds.
     */
    private String lastMinute = "";

    // ---- maintenance ------------------------------------------------------
    private boolean maint;
    /**
     * maintMessage is the login-deny and kick text; maintMotd replaces the MOTD while maintenance
     * is on.
     */
    private String maintMessage = "", maintMotd = "";

    // ---- chat -------------------------------------------------------------
    private String chatFormat = "";

    /**
     * Construction order matters: L is initialised before any L.t call, the API is built and given
     * its listener before it is published, and the modules are built last in Modules.ALL order.
     */
    public Crux(Host host, CruxServerCore policy) {
        this.host = host;
        this.policy = policy;
        Path d = host.dataDir();
        // Must run first, because later constructors and the handlers below call L.t.
        L.init(d);
        cfgFile = d.resolve("config.json");
        perms = new Perms(d);
        mod = new Moderation(d);
        regions = new Regions(d);

        blocklog = new BlockLog(d);
        build = new Build();
        stream = new Stream();
        api = new ApiImpl(this);
        chunks = new ChunkCache(this);
        streamEvents = new StreamEvents(this);
        // The listener is attached before register(), so code that reaches the API through the
        // provider already sees stream events wired.
        api.listen(streamEvents);
        // Publish only after the API exists.
        CruxApiProvider.register(api);
        discord = new Discord(d);
        extras = new Extras(d);
        words = new CruxFilter(d);
        // Extras and masked() share one filter instance, so a refresh reaches both.
        extras.words = words;
        link = new Link(this, d);
        reports = new ReportLog(d);
        // The bot reads status and runs remote commands through these.
        discord.cruxHooks(this::discordStatus, this::discordCommand);
        // A supplier, so the bot reads link's credentials at the time it asks for them, not a copy
        // taken here.
        discord.cruxCredentials(() -> link.credentials());
        // One instance per Modules.ALL entry, in the same order. reload() and complete() pair
        // modules.get(i) with Modules.ALL.get(i) by index.
        for (var e : Modules.ALL) modules.add(e.make().apply(d));

        // Three handlers: chat from the bot, redemption of link codes, and logging.
        discord.handlers(
                (name, text) -> host.runSync(() -> host.broadcast(L.t("p.8ee3506b") + masked(name) + "\u00a77: \u00a7f" + masked(text))),
                (discordId, code) -> {
                    // remove() makes each code single-use. An unknown or already used code does
                    // nothing.
                    var id = discord.linkCodes.remove(code);
                    if (id == null) return;
                    discord.saveLink(discordId, id);
                    // The message and the group sync run on the server thread. If the player is
                    // offline, only the sync happens.
                    host.runSync(() -> {
                        var p = host.player(id); if (p != null) p.send(P + L.t("p.ffc2d09b"));
                        syncDiscordGroup(id);
                    });
                },
                host::log);
    }

    /** Full default tree, keyed by the section each feature reads. */
    public static JsonObject defaults() {
        // reload() merges this tree into the loaded config with Store.defaults and writes the
        // result back, so new keys reach the file.
        var d = new JsonObject();

        d.add("moderation", o("enabled", true));

        var perms = o("enabled", true);
        perms.addProperty("opsHaveAll", true);
        perms.addProperty("defaultGroup", "default");
        d.add("perms", perms);

        var protect = o("enabled", true);
        protect.addProperty("message", L.t("p.4630de82"));
        d.add("protect", protect);

        var bl = o("enabled", true);
        bl.addProperty("days", 14);
        d.add("blocklog", bl);

        // Tab, maintenance, stream and the bot bridge start switched off; most other sections
        // start on.
        var tab = o("enabled", false);
        tab.addProperty("header", L.t("p.cce22afb"));
        tab.addProperty("footer", L.t("p.3bb98520"));
        tab.addProperty("nametags", true);
        tab.addProperty("chatFormat", "");
        d.add("tab", tab);

        // Schedule has no "enabled" key. The auto-off and embedded passes therefore skip it, and
        // reload() handles embedded mode for it separately.
        var sch = new JsonObject();
        sch.addProperty("autosaveMinutes", 10);
        sch.add("restarts", new JsonArray());
        var w = new JsonArray();
        // Default warning marks: broadcast at 10, 5 and 1 minutes before each restart.
        w.add(10); w.add(5); w.add(1);
        sch.add("restartWarn", w);
        sch.addProperty("announceMinutes", 0);
        sch.add("announce", new JsonArray());
        d.add("schedule", sch);

        var mt = o("enabled", false);
        mt.addProperty("message", L.t("p.331fa916"));
        mt.addProperty("motd", L.t("p.afb52a78"));
        d.add("maintenance", mt);

        d.add("worlds", o("enabled", true));

        var b = o("enabled", true);
        // maxBlocks caps set, walls, replace and copy by selection volume. The wand id is compared
        // with the held item in interact().
        b.addProperty("maxBlocks", 50000);
        b.addProperty("undo", 10);
        b.addProperty("perTick", 2000);
        b.addProperty("wand", "minecraft:golden_axe");
        d.add("build", b);

        var s = o("enabled", false);
        s.addProperty("slots", 10);
        s.addProperty("rotateMinutes", 0);
        s.addProperty("participantPrefix", L.t("p.688fe08a"));
        s.addProperty("waitMode", "spectator");
        s.addProperty("playMode", "survival");
        d.add("stream", s);

        // Channel and guild start empty, and roles is an empty object that groupFor presumably
        // maps to Crux groups.
        var dc = o("enabled", false);
        dc.addProperty("channel", "");
        dc.addProperty("guild", "");
        dc.addProperty("chatToDiscord", true);
        dc.addProperty("discordToChat", true);
        dc.addProperty("joinLeave", true);
        dc.addProperty("status", true);
        dc.add("roles", new JsonObject());
        d.add("discord", dc);
        d.add("extras", Extras.defaults());

        // Feature modules add their own sections.
        Modules.defaults(d);

        return d;
    }

    /**
     * Starts a section holding a single property, in practice its "enabled" flag.
     */
    private static JsonObject o(String k, boolean v) {
        var j = new JsonObject();
        j.addProperty(k, v);
        return j;
    }

    /** A feature's own config block, by the key it lives under. */
    public JsonObject section(String k) { return Store.obj(cfg, k); }

    // ---- lifecycle --------------------------------------------------------

    /** <feature, plugin that owns it>. The pair names the <i>config key</i> to switch off. */
    static final String[][] OVERLAP = {
            {"perms", "LuckPerms"}, {"perms", "PermissionsEx"},
            {"protect", "WorldGuard"}, {"protect", "GriefPrevention"},
            {"blocklog", "CoreProtect"},
            {"tab", "TAB"},
            {"build", "WorldEdit"}, {"build", "FastAsyncWorldEdit"},
            {"worlds", "Multiverse-Core"},
            {"discord", "DiscordSRV"},
            {"extras", "Essentials"}, {"extras", "CMI"},
            {"blocklog", "Ledger"},
            {"protect", "FTBChunks"},
            {"protect", "OpenPartiesAndClaims"}, {"protect", "Flan"},
            {"extras", "EssentialCommands"}, {"extras", "FTBEssentials"}
    };

    /** A section of the effective config. */
    private JsonObject sec(String k) { return Store.obj(eff, k); }

    /**
     * Reads the raw cfg section, not eff, so auto-off and embedded switches do not change it. A
     * missing "enabled" counts as on.
     */
    private boolean on(String feature, String section) {
        return host.supports(feature) && Store.bool(section(section), "enabled", true);
    }

    /** Rereads the config, applies it to every feature and restarts the repeating tasks. */
    public void reload() {
        // Reload order: read the file, fill missing keys from defaults(), write the file back,
        // then take a deep copy as the effective tree.
        cfg = Store.read(cfgFile);
        Store.defaults(cfg, defaults());
        Store.write(cfgFile, cfg);
        // A deep copy, so that the switches below change only eff and config.json keeps the user's
        // own values.
        eff = cfg.deepCopy();

        // Cleared before the scan, so a plugin that has been removed gives its section back on the
        // next reload.
        autoOff.clear();
        // Example: with two plugins for the same section, the first pair switches the section off.
        // The second then sees "enabled" false and is skipped, so autoOff names the first.
        // "force": true keeps a section on, and a top-level "autoOff": false skips the whole pass.
        for (var o : OVERLAP) {
            if (Store.bool(cfg, "autoOff", true) && host.hasPlugin(o[1])
                    && Store.bool(sec(o[0]), "enabled", true)
                    && !Store.bool(sec(o[0]), "force", false)) {
                sec(o[0]).addProperty("enabled", false);
                autoOff.put(o[0], o[1]);
                host.log(o[1] + L.t("p.8d664c84") + o[0] + L.t("p.67aaef41"));
            }
        }
        // Modules declare their own overlapping plugins.
        for (var m : Modules.ALL) for (var plugin : m.overlaps()) {
            // A module id already claimed by the table above, or by an earlier plugin of the same
            // module, is not switched off or logged twice.
            if (Store.bool(cfg, "autoOff", true) && !autoOff.containsKey(m.id())
                    && host.hasPlugin(plugin)
                    && Store.bool(sec(m.id()), "enabled", true)
                    && !Store.bool(sec(m.id()), "force", false)) {
                sec(m.id()).addProperty("enabled", false);
                autoOff.put(m.id(), plugin);
                host.log(plugin + L.t("p.8d664c84") + m.id() + L.t("p.67aaef41"));
            }
        }

        // Embedded under Crux Editor, only the kept sections stay on. The config
        // file is untouched, so moving to the real plugin keeps the settings.
        if (EMBEDDED != null) {
            // Only object sections that have an "enabled" key are touched; sections without one
            // keep their values.
            for (var k : eff.keySet())
                if (eff.get(k).isJsonObject() && eff.getAsJsonObject(k).has("enabled")
                        && !EMBEDDED_KEEP.contains(k))
                    eff.getAsJsonObject(k).addProperty("enabled", false);
            host.log("Crux: running inside Crux Editor (" + EMBEDDED
                    + ") — only protection, warps, spawn, shop, kits, daily, menus, scoreboard, tab, holograms, lag cleanup and the server API are on. Installing the Crux plugin later keeps the same settings.");
        }

        // Record which plugin switched which section off.
        var off = new JsonObject();
        // Maps each section to the plugin that took it over. The file is rewritten on every reload
        // and is an empty object when nothing was switched off.
        autoOff.forEach(off::addProperty);
        Store.write(host.dataDir().resolve("auto-off.json"), off);

        // Features load from eff, so auto-off and embedded switches reach them while the file
        // stays untouched.
        perms.load(sec("perms"));
        mod.load(sec("moderation"));
        regions.load(sec("protect"));

        blocklog.load(sec("blocklog"));
        build.load(sec("build"));
        stream.load(sec("stream"));
        extras.load(sec("extras"));
        if (host.supports("discord")) discord.load(sec("discord"));
        // A module runs only when the host supports its declared feature (or it declares none) and
        // its effective section is enabled.
        for (int i = 0; i < modules.size(); i++) {
            var e = Modules.ALL.get(i);
            var ms = sec(e.id());
            modules.get(i).load(ms, (e.feature() == null || host.supports(e.feature()))
                    && Store.bool(ms, "enabled", true));
        }

        var tab = sec("tab");
        // Both flags need host support for "tab". The tab defaults to off, nametags to on.
        tabOn = host.supports("tab") && Store.bool(tab, "enabled", false);
        nametags = host.supports("tab") && Store.bool(tab, "nametags", true);
        header = Store.str(tab, "header", "");
        footer = Store.str(tab, "footer", "");
        chatFormat = Store.str(tab, "chatFormat", "");

        // Schedule and maintenance read the raw cfg; embedded mode is applied to them by the
        // explicit checks below.
        var sch = section("schedule");
        // Clamped to 0..240 minutes: 300 becomes 240 and -5 becomes 0. Zero means restartTasks
        // registers no autosave.
        autosave = (int) Math.max(0, Math.min(240, Store.num(sch, "autosaveMinutes", 10)));
        restarts.clear();
        // Trimmed, so " 04:00" still parses in everyTwoSeconds.
        for (var e : Store.arr(sch, "restarts")) restarts.add(e.getAsString().trim());
        warn.clear();
        for (var e : Store.arr(sch, "restartWarn")) warn.add(e.getAsInt());
        // Negative values become 0, and 0 switches rotation off.
        announceMinutes = (int) Math.max(0, Store.num(sch, "announceMinutes", 0));
        announce.clear();
        for (var e : Store.arr(sch, "announce")) announce.add(new String[]{e.getAsString()});
        if (EMBEDDED != null) {          // the editor owns restarts/announce/autosave
            restarts.clear(); announce.clear(); autosave = 0;
        }

        var mt = section("maintenance");
        // Forced off in embedded mode, whatever the file says.
        maint = EMBEDDED == null && Store.bool(mt, "enabled", false);
        maintMessage = Store.str(mt, "message", "");
        maintMotd = Store.str(mt, "motd", "");
        // The MOTD is changed only when maintenance is on and a text is set.
        if (maint && !maintMotd.isEmpty()) host.motd(Store.color(maintMotd));

        // Reapplied to everyone online, so group, nametag and stream changes show at once.
        for (var p : host.players()) nameplate(p);
        // Runs after every feature has loaded, because it reads extras.cleanupMinutes() and
        // autosave.
        restartTasks();
        // Custom models, ui images and sounds are loaded from their folders.
        int models = api.loadModelFolder(Path.of("crux-models"));
        // Totals from two folders are added; each count is logged only when it is above zero.
        models += api.loadModelFolder(host.dataDir().resolve("models"));
        if (models > 0) host.log("Crux models: " + models);
        int uis = api.loadUiFolder(host.dataDir().resolve("ui"));
        if (uis > 0) host.log("Crux ui images: " + uis);
        int sounds = api.loadSoundFolder(host.dataDir().resolve("sounds"));
        if (sounds > 0) host.log("Crux sounds: " + sounds);
    }

    /**
     * Writes the raw cfg, so only deliberate command edits are persisted.
     */
    private void saveCfg() { Store.write(cfgFile, cfg); }

    /**
     * Loads the policy core, then the config, then starts the I/O thread's schedules.
     */
    public void enable() {
        policy.load();
        reload();
        // Block log writes are batched and flushed every two seconds off the server thread.
        io.scheduleAtFixedRate(blocklog::flush, 2, 2, TimeUnit.SECONDS);
        // First prune after one minute, then every 360 minutes.
        io.scheduleAtFixedRate(blocklog::prune, 1, 60 * 6, TimeUnit.MINUTES);
        // The bot's presence line.
        io.scheduleAtFixedRate(() -> discord.presence(host.players().size(), host.maxPlayers()),
                20, 60, TimeUnit.SECONDS);
        // Link ticks once per second, starting after three seconds.
        io.scheduleAtFixedRate(link::tick, 3, 1, TimeUnit.SECONDS);
        // The word list is only refreshed while the Crux word filter is on.
        io.scheduleAtFixedRate(() -> {
            if (extras.enabled() && extras.cruxWords()) words.refresh(link.api());
        }, 30, 600, TimeUnit.SECONDS);
        // Runs after reload(), so the link publishes the loaded settings.
        link.republish();
        discord.event("start");
    }

    public void disable() {
        // Unregistered first, so the provider stops handing out the API before anything is torn
        // down.
        CruxApiProvider.register(null);
        // Each module stops in its own try, so one failing stop neither skips the other modules
        // nor the rest of shutdown.
        for (var m : modules) try { m.stop(this); } catch (RuntimeException e) {
            host.log(m.id() + L.t("p.9e1e1869") + e);
        }
        // Write pending saves now instead of on the I/O thread.
        flushSaves(true);
        // Repeating host tasks are cancelled after the final save and before the last block log
        // flush.
        terrain.stop();
        for (Runnable r : cancels) r.run();
        cancels.clear();
        blocklog.flush();
        discord.statusOffline();
        discord.event("stop");
        discord.stop();
        // Shut down last. After this, io() runs tasks on the calling thread when the executor
        // rejects them.
        io.shutdown();
    }

    /**
     * Cancels every task from the last call, then registers them again with the current settings.
     */
    private void restartTasks() {
        for (Runnable r : cancels) r.run();
        cancels.clear();
        // Periods passed to host.repeat: 40 for everyTwoSeconds, which matches two seconds at 20
        // ticks per second, 20 for the API, 400 for terrain, and 1 for terrain filling and asset
        // pumping.
        cancels.add(host.repeat(40, this::everyTwoSeconds));
        cancels.add(host.repeat(20, api::tick));
        cancels.add(host.repeat(400, terrain::tick));
        cancels.add(host.repeat(1, terrain::fillTick));
        cancels.add(host.repeat(1, api::pumpAssets));
        // Minutes become repeat units through ×1200: a 5-minute cleanup repeats every 6000.
        if (extras.enabled() && extras.cleanupMinutes() > 0)
            cancels.add(host.repeat(extras.cleanupMinutes() * 1200, () -> {
                // A broadcast is sent only when at least one item was removed.
                int n = host.clearItems();
                if (n > 0) host.broadcast(P + L.t("p.fca72190") + n + L.t("p.aee281d1"));
            }));
        // Autosave needs both a positive interval and host support for "schedule".
        if (autosave > 0 && host.supports("schedule"))
            cancels.add(host.repeat(autosave * 1200, () -> {
                host.saveAll();
                host.log(L.t("p.f79024b5"));
            }));
    }

    /** Saves, module ticks, tab, sidebar, scheduled restarts, announcements, TPS alert and stream rotation. */
    private void everyTwoSeconds() {
        // Throttled inside flushSaves to one batch per ten seconds, although it is called every
        // two.
        flushSaves(false);
        // Only enabled modules tick, and a failing tick is logged per module without stopping the
        // others.
        for (var m : modules) if (m.on()) try { m.tick(this); } catch (RuntimeException e) {
            host.log(m.id() + L.t("p.3ca5cf42") + e);
        }

        // Placeholders are filled per player, because {ping}, {player}, {group} and {world} differ
        // between players.
        if (tabOn) {
            List<CPlayer> all = host.players();
            int online = all.size();
            double tps = host.tps(), mspt = host.mspt();
            for (CPlayer p : all) {
                String h = fill(header, p, online, tps, mspt);
                String f = fill(footer, p, online, tps, mspt);
                // The NUL character joins header and footer into a single cache key for the
                // comparison below.
                String both = h + "\0" + f;
                // put() returns the previous text. When it equals the new one, nothing is sent, so
                // a tab that has not changed costs no packet. quit() removes the entry, so a
                // player who rejoins gets a fresh send.
                if (both.equals(lastTab.put(p.id(), both))) continue;
                host.tabHeaderFooter(p, h, f);
            }
        }

        // Read from the effective tree. A missing section or a missing "enabled" key leaves the
        // sidebar off.
        var sb = sec("sidebar");
        // When off or unsupported, the sidebar is cleared with nulls on every pass.
        if (Store.bool(sb, "enabled", false) && host.supports("tab")) {
            List<String> lines = new ArrayList<>();
            // {tps} is clamped to 0..20 with one decimal, so 20.3 shows as 20.0.
            for (var e : Store.arr(sb, "lines"))
                lines.add(Store.color(e.getAsString()
                        .replace("{online}", String.valueOf(host.players().size()))
                        .replace("{max}", String.valueOf(host.maxPlayers()))
                        .replace("{tps}", String.format(Locale.ROOT, "%.1f", Math.min(20.0, Math.max(0, host.tps()))))));
            // The title defaults to a red bold "Crux" when none is set.
            host.sidebar(Store.color(Store.str(sb, "title", "&c&lCrux")), lines);
        } else host.sidebar(null, null);

        // ---- once a minute -------------------------------------------------
        LocalTime now = LocalTime.now();
        // Compared with lastMinute, so the block below runs once per clock minute.
        String minute = String.format("%02d:%02d", now.getHour(), now.getMinute());
        if (!minute.equals(lastMinute)) {
            lastMinute = minute;
            // The try sits around each entry, so a time that cannot be parsed skips only that
            // entry.
            for (String r : restarts) try {
                LocalTime at = LocalTime.parse(r);
                // Minutes left are counted modulo one day. At 03:55 with "04:00", 300 seconds give
                // 5. At 04:01 the same entry gives floorMod(-60, 86400) = 86340 seconds, which is
                // 1439 minutes, so the passed time waits for the next day.
                long left = Math.floorMod(at.toSecondOfDay() - now.withSecond(0).toSecondOfDay(), 86400) / 60;
                // At zero minutes: broadcast, save every world, write the restart flag file, then
                // shut down.
                if (left == 0) {
                    host.broadcast(P + L.t("p.57667370"));
                    host.saveAll();
                    // Flag the shutdown as a scheduled restart.
                    try { java.nio.file.Files.writeString(host.root().resolve("crux-restart.flag"), "scheduled"); }
                    catch (Exception ignored) {}
                    host.shutdown(L.t("p.dff20ad0"));
                } else if (warn.contains((int) left)) {
                    host.broadcast(P + "\u00a7e" + left + L.t("p.5a64efee"));
                    discord.event("restart", "minutes", String.valueOf(left));
                }
            } catch (Exception ignored) {}
        }

        // Timed announcements, in rotation.
        if (announceMinutes > 0 && !announce.isEmpty()
                && System.currentTimeMillis() - lastAnnounce >= announceMinutes * 60000L) {
            // With three messages, announceIndex runs 0, 1, 2, 3… and picks messages 0, 1, 2, 0….
            lastAnnounce = System.currentTimeMillis();
            host.broadcast(Store.color(announce.get(announceIndex++ % announce.size())[0]));
        }

        // TPS monitor.
        double nowTps = host.tps();
        // A TPS of zero or below (unknown) never alerts. Alerts come at most once per 600000 ms,
        // which is ten minutes. lastTpsWarn starts at 0, so the first drop is reported at once.
        if (nowTps > 0 && nowTps < 15 && System.currentTimeMillis() - lastTpsWarn > 600000L) {
            lastTpsWarn = System.currentTimeMillis();
            discord.event("tps", "tps", String.format(Locale.ROOT, "%.1f", nowTps));
        }

        // ---- Stream: rotation + votes ---------------------------------------
        if (stream.enabled()) {
            // Timed rotation; r holds the players going out at index 0 and the players coming in
            // at index 1.
            var r = stream.rotate(false);
            if (r != null) applyRotation(r.get(0), r.get(1));
            // Non-null only when a vote has a result. Each line is broadcast, and the bot gets the
            // lines colour-stripped and joined with " / ".
            List<String> v = stream.voteResult();
            if (v != null) {
                v.forEach(host::broadcast);
                discord.event("stream", "message", Store.strip(String.join(" / ", v)));
            }
        }
    }

    /**
     * Last header + NUL + footer sent to each player; concurrent because of the cross-thread
     * access patterns here.
     */
    private final Map<UUID, String> lastTab = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * A literal backslash-n in the config becomes a line break. For example "{online}/{max}" with
     * 3 of 20 online gives "3/20", and a negative TPS shows "?".
     */
    String fill(String t, CPlayer p, int online, double tps, double mspt) {
        String g = perms.groupOf(p.id());
        return Store.color(t.replace("\\n", "\n")
                .replace("{online}", String.valueOf(online))
                .replace("{max}", String.valueOf(host.maxPlayers()))
                .replace("{tps}", tps < 0 ? "?" : String.format(Locale.ROOT, "%.1f", Math.min(20.0, tps)))
                .replace("{mspt}", String.format(Locale.ROOT, "%.1f", mspt))
                .replace("{ping}", String.valueOf(p.ping()))
                .replace("{player}", p.name())
                .replace("{group}", g)
                .replace("{world}", p.world()));
    }

    /** The Afk module's state for a player. */
    public boolean isAfk(UUID id) {
        // Asks the first module of that type. When none is loaded the result is false; the methods
        // below fall back to 0 or "" in the same way.
        for (Module m : modules) if (m instanceof Afk a) return a.isAfk(id);
        return false;
    }

    /** Playtime as the Ranking module counts it. */
    public long playtime(UUID id) {
        for (Module m : modules) if (m instanceof Ranking r) return r.playtime(id);
        return 0;
    }

    /** A player's daily-reward streak, as the Daily module counts it. */
    public long dailyStreak(UUID id) {
        for (var m : modules) if (m instanceof Daily d) return d.streak(id);
        return 0;
    }

    /** The active title, as the Titles module tracks them; empty when none. */
    public String titleOf(UUID id) {
        for (var m : modules) if (m instanceof Titles t) return t.titleOf(id);
        return "";
    }

    /**
     * Sets the name tag prefix, suffix and team for a player.
     */
    public void nameplate(CPlayer p) {
        // Permission nodes are pushed first, even when nametags are off.
        if (perms.enabled()) host.onPerms(p, perms.nodes(p.id()));
        if (!nametags) return;
        if (stream.enabled() && stream.playing.containsKey(p.id())) {
            // Stream participants show their team, or the participant prefix.
            String team = teamOf(p.id());
            if (team != null) {
                // The team id is "c0team" followed by the team name's hash modulo 1000, and the
                // prefix shows the team in its colour.
                host.prefix(p, "c0team" + (team.hashCode() % 1000),
                        Store.color(Stream.teamColor(team) + "[" + team + "] "), "");
            } else host.prefix(p, "c0play", Store.color(stream.prefix()), "");
            return;
        }
        var g = perms.enabled() ? perms.display(p.id()) : null;
        // Team names sort by group weight; the title hash keeps titled players apart.
        String title = titleOf(p.id());
        String titlePrefix = title.isEmpty() ? "" : Store.color(title) + " ";
        // Four hex digits from the low 16 bits of the title's hash; empty when there is no title.
        String titleHash = title.isEmpty() ? "" : String.format("%04x", title.hashCode() & 0xffff);
        // Without a group the team is "c9none", or "c9t" plus the hash when a title is set.
        if (g == null) { host.prefix(p, title.isEmpty() ? "c9none" : "c9t" + titleHash, titlePrefix, ""); return; }
        // Weight 100 in group "admin" gives "c899admin". Higher weights give smaller numbers, and
        // weights above 999 clamp to "c000".
        String n = "c" + String.format("%03d", Math.max(0, 999 - g.weight())) + g.name();
        // Cut so that name plus hash stays within 16 characters. With a title the base keeps 12
        // characters.
        n = n.length() > 16 - titleHash.length() ? n.substring(0, 16 - titleHash.length()) : n;
        host.prefix(p, n + titleHash, titlePrefix + Store.color(g.prefix()), Store.color(g.suffix()));
    }

    /**
     * Name of the first team that lists the id, or null when the player is in none.
     */
    private String teamOf(UUID id) {
        for (var e : stream.teams.entrySet()) if (e.getValue().contains(id)) return e.getKey();
        return null;
    }


    /** null = admitted. Ban wins over maintenance so reason is not ambiguous. */
    public String login(UUID id, String name) {
        // Checked before maintenance, so a banned player sees the ban reason.
        String ban = mod.denyLogin(id);
        if (ban != null) return ban;
        // Ops pass, and so do players holding crux.maintenance.bypass; the node is checked without
        // the op flag.
        if (maint && !host.isOp(id) && !perms.has(id, false, "crux.maintenance.bypass"))
            return Store.color(maintMessage);
        return null;
    }

    /** Called when a player has joined. */
    public void join(CPlayer p) {
        // Wakes the link so it reports the join without waiting for its next tick.
        link.wake();
        // Returns whether this is the player's first join; that decides the "first" event and
        // automation below.
        boolean first = mod.join(p.id(), p.name());
        perms.remember(p.id(), p.name());
        nameplate(p);

        // Stream: players not yet admitted wait in the queue.
        if (stream.enabled() && !stream.playing.containsKey(p.id()) && !can(p, "crux.stream")) {
            // Staff holding crux.stream are not put into the waiting mode.
            p.gamemode(stream.waitMode());
            p.send(P + L.t("p.b1ae1d75") + stream.queue.size() + L.t("p.8038a031"));
        }
        streamEvents.join(p);

        if (first) discord.event("first", "player", p.name());
        else discord.joinLeave(p.name(), true);
        if (extras.enabled()) {
            extras.reward(host, p);
            extras.automate(host, first ? "first" : "join", p, null);
        }
        // Checked six host units later and looked up again by name, so a player who has already
        // left is not kicked.
        int need = entry.enforced();
        if (need > 0 && !can(p, "crux.cruxonly.bypass")) {
            String name = p.name();
            host.later(6, () -> {
                CPlayer q = host.player(name);
                if (q != null && !entry.allows(need, name))
                    q.kick(Store.color(L.t("p.163026a6")));
            });
        }
        // Moves the player into the group their bot-side role maps to.
        if (discord.enabled()) syncDiscordGroup(p.id());
        // Only enabled modules get join calls; quit() below calls every module.
        for (var m : modules) if (m.on()) m.join(this, p);

        api.joined(p);
        if (SelfTest.ON) SelfTest.saw("join", p.name());
    }

    public void quit(CPlayer p) {
        // The cached tab text is dropped, so a rejoining player gets the header again.
        lastTab.remove(p.id());
        link.wake();   // report the leave promptly
        api.quit(p);
        chunks.quit(p.id());
        terrain.quit(p.id());
        mod.quit(p.id());
        stream.queue.remove(p.id());
        // remove() returns the old value. Only a player who held a slot opens one, and the queue
        // is filled only while stream mode is on.
        if (stream.playing.remove(p.id()) != null && stream.enabled()) {
            // A slot just opened up; admit from the queue.
            for (UUID in : stream.fill()) admit(in);
        }
        // An unconfirmed paste preview is forgotten.
        build.pendingPaste.remove(p.id());
        extras.automate(host, "quit", p, null);
        discord.joinLeave(p.name(), false);
        // Every module gets quit, enabled or not, so modules can drop per-player state.
        for (var m : modules) m.quit(this, p);
    }

    /** "***" when the Crux word filter flags the text; the text itself otherwise. */
    public String masked(String s) {
        // Null passes through unchanged. The text is masked only while extras and its Crux word
        // filter are both on.
        return s != null && extras.enabled() && extras.cruxWords() && words.find(s) != null ? "***" : s;
    }

    /** @return false to cancel the chat message. */
    public boolean chat(CPlayer p, String message) {
        // The order is mute, extras filter, then modules. The first refusal cancels the message,
        // so the bot only forwards messages that passed all three.
        String m = mod.muted(p.id());
        if (m != null) { p.send(m); return false; }
        String f = extras.enabled() ? extras.filter(p, message) : null;
        if (f != null) { p.send(f); return false; }
        if (SelfTest.ON) SelfTest.saw("chat", message);
        for (var mo : modules) if (mo.on() && !mo.chat(this, p, message)) return false;

        discord.chat(p.name(), message);
        // Chat automation is deferred to the server thread.
        if (extras.enabled()) host.runSync(() -> extras.automate(host, "chat", p, message));
        return true;
    }

    /**
     * null = leave the chat event alone. The message is inserted after colouring,
     * so players can't use colour codes.
     */
    public String chatFormat(CPlayer p, String message) {
        // A blank format returns null, and the chat event keeps its own format.
        if (chatFormat.isBlank()) return null;
        // A player without a display group gets an empty prefix and suffix.
        var g = perms.display(p.id());
        String fmt = Store.color(chatFormat
                .replace("{prefix}", g == null ? "" : g.prefix())
                .replace("{suffix}", g == null ? "" : g.suffix())
                .replace("{title}", titleOf(p.id()))
                .replace("{player}", p.name()));
        return fmt.replace("{message}", message);
    }

    // ---- regions (hooked by every plugin) ---------------------------------

    private boolean bypass(CPlayer p) { return can(p, "crux.region.bypass"); }

    /**
     * Denied breaks send the region's deny message to the player.
     */
    public boolean canBreak(CPlayer p, String world, int x, int y, int z) {
        if (!regions.allowed(p.id(), bypass(p), "break", world, x, y, z)) {
            p.send(regions.denyMessage());
            return false;
        }
        return true;
    }
    /**
     * A break is logged with air as the new state.
     */
    public void broke(CPlayer p, String world, int x, int y, int z, String before) {
        if (SelfTest.ON) SelfTest.saw("break", x + "," + y + "," + z);
        blocklog.record(p.id(), p.name(), 'b', world, x, y, z, before, "minecraft:air");
    }

    public boolean canPlace(CPlayer p, String world, int x, int y, int z) {
        if (!regions.allowed(p.id(), bypass(p), "build", world, x, y, z)) {
            p.send(regions.denyMessage());
            return false;
        }
        return true;
    }
    public void placed(CPlayer p, String world, int x, int y, int z, String before, String after) {
        // A null previous state is logged as air.
        blocklog.record(p.id(), p.name(), 'p', world, x, y, z, before == null ? "minecraft:air" : before, after);
    }

    /**
     * @return false to stop the vanilla action. The wand swallows clicks.
     */
    public boolean interact(CPlayer p, String world, int x, int y, int z, String item, boolean left) {
        // Wand clicks need build on, host support, the exact wand item id and crux.build.
        // Otherwise the click falls through to inspection and region checks.
        if (build.enabled() && host.supports("build") && build.wand().equals(item) && can(p, "crux.build")) {
            var s = regions.selection(p.id());
            // A fresh corner on the other world invalidates the old one.
            if (s.world != null && !s.world.equals(world)) { s.a = null; s.b = null; }
            s.world = world;
            // A left click sets corner a and a right click sets corner b.
            if (left) s.a = new int[]{x, y, z}; else s.b = new int[]{x, y, z};
            p.send(P + (left ? L.t("p.87b854a2") : L.t("p.62f1b2cf"))
                    + " \u00a77(" + x + ", " + y + ", " + z + ")"
                    + (s.complete() ? " \u00a7f\u00b7 " + s.volume() + L.t("p.479a1353") : ""));
            // The outline shows only after both corners exist.
            if (s.complete()) {
                // min() and max() order the corners, so the outline is right whichever corner was
                // set first.
                int[] a = s.min(), b = s.max();
                host.outline(p, world, a[0], a[1], a[2], b[0], b[1], b[2]);
            }
            return false;
        }
        // In inspect mode any click on a block lists up to 8 logged changes there, and the action
        // is cancelled.
        if (blocklog.inspecting.contains(p.id())) {
            var h = blocklog.find(world, x, y, z, -1, 0, null, 8);
            p.send(L.t("p.4201cac9") + x + ", " + y + ", " + z + (h.isEmpty() ? L.t("p.2ae7207b") : ""));
            for (var c : h) p.send(line(c));
            return false;
        }
        // Only right clicks are checked against "interact"; breaking is checked separately in
        // canBreak.
        if (!left && !regions.allowed(p.id(), bypass(p), "interact", world, x, y, z)) {
            p.send(regions.denyMessage());
            return false;
        }
        return true;
    }

    public boolean pvp(CPlayer attacker, CPlayer victim) {
        // Checked at the victim's position with no player id and no bypass, so the region flag
        // alone decides.
        if (!regions.allowed(null, false, "pvp", victim.world(), victim.x(), victim.y(), victim.z())) {
            attacker.send(Store.color(L.t("p.c8ba6f38")));
            return false;
        }
        return true;
    }

    /**
     * Explosions are judged the same way, by the flag at the given position only.
     */
    public boolean explode(String world, int x, int y, int z) {
        return regions.allowed(null, false, "explosion", world, x, y, z);
    }

    /**
     * A break shows the state that was removed; any other action shows the state that was placed.
     */
    private static String line(BlockLog.Change c) {
        return " \u00a78" + BlockLog.ago(c.at()) + " \u00a7f" + c.name() + " "
                + (c.action() == 'b' ? L.t("p.9d549059") + BlockLog.shortState(c.before())
                        : L.t("p.0fc83f2e") + BlockLog.shortState(c.after()))
                + " \u00a78(" + c.x() + ", " + c.y() + ", " + c.z() + ")";
    }

    // ---- permissions ------------------------------------------------------

    public boolean can(Sender s, String node) {
        // Console and other senders without a player pass every node.
        var p = s.player();
        return p == null || can(p, node);
    }
    /** Crux's own perms first, then the host's permission checks. */
    public boolean can(CPlayer p, String node) {
        // Falls back to the host's checks for the node itself or the wildcard crux.*.
        return perms.has(p.id(), p.op(), node)
                || p.external(node) || p.external("crux.*");
    }

    // ---- shared infra -----------------------------------------------------

    public void io(Runnable task) {
        // When the executor is shut down, the task runs on the calling thread.
        try { io.execute(task); } catch (RejectedExecutionException e) { task.run(); }
    }

    /** Queues a file write; the latest copy for a file wins. */
    public synchronized void saveSoon(Path file, java.util.function.Supplier<JsonElement> copy) {
        pendingSaves.put(file, copy);
    }
    private final Map<Path, java.util.function.Supplier<JsonElement>> pendingSaves = new LinkedHashMap<>();
    private long lastSaveFlush;

    /** At most one write per file per interval, unless {@code now}. */
    private synchronized void flushSaves(boolean now) {
        // Nothing is done when no saves are pending, and the time stamp only moves when a batch is
        // actually written.
        if (pendingSaves.isEmpty()) return;
        // Without now, batches are at least 10 seconds apart; pending files keep waiting until
        // then.
        if (!now && System.currentTimeMillis() - lastSaveFlush < 10_000L) return;
        lastSaveFlush = System.currentTimeMillis();
        for (var e : pendingSaves.entrySet()) {
            Path f = e.getKey();
            JsonElement j;
            // The supplier runs on the flushing thread. One that throws is logged and skipped, and
            // the other files are still written.
            try { j = e.getValue().get(); }
            catch (RuntimeException ex) { host.log("save " + f.getFileName() + ": " + ex); continue; }
            // With now, writes happen on the calling thread; otherwise each write is handed to the
            // I/O thread.
            if (now) Store.write(f, j); else io(() -> Store.write(f, j));
        }
        // Cleared after the loop, so a file whose supplier failed is dropped, not retried.
        pendingSaves.clear();
    }
    /** Lets enabled modules act before a player is teleported. */
    public void beforeTeleport(CPlayer p) {
        // Only enabled modules take part.
        for (var m : modules) if (m.on()) m.beforeTeleport(this, p);
    }

    /**
     * Same as death with no message; the bot event then uses the player's name.
     */
    public void death(CPlayer p) { death(p, null); }

    public void death(CPlayer p, String message) {
        if (SelfTest.ON) SelfTest.saw("death", p.name());
        for (var m : modules) if (m.on()) m.death(this, p);
        // A null or blank message becomes the player's name; any other message is sent
        // colour-stripped.
        discord.event("death", "player", p.name(),
                "message", message == null || message.isBlank() ? p.name() : Store.strip(message));
    }

    public void advancement(CPlayer p, String title) {
        discord.event("advancement", "player", p.name(), "advancement", Store.strip(title));
    }

    /** Server status for the Discord bridge. */
    JsonObject discordStatus() {
        // Player names, counts, loader kind and, when known, TPS, read by the bot.
        var s = new JsonObject();
        JsonArray names = new JsonArray();
        for (CPlayer p : host.players()) names.add(p.name());
        s.add("players", names);
        s.addProperty("online", names.size());
        s.addProperty("max", host.maxPlayers());
        // Rounded to one decimal and capped at 20: 19.87 becomes 19.9. The key is left out when
        // TPS is negative.
        if (host.tps() >= 0) s.addProperty("tps", Math.round(Math.min(20, host.tps()) * 10) / 10.0);
        s.addProperty("loader", host.kind());
        return s;
    }

    /** A command from the bot. Runs on the server thread and answers a
     *  plain-text string the bridge prints back into the channel. */
    String discordCommand(JsonObject m) {
        // Missing "by" defaults to "Discord"; that name shows in broadcasts and report
        // resolutions.
        String action = Store.str(m, "action", "");
        String by = Store.str(m, "by", "Discord");
        CompletableFuture<String> f = new CompletableFuture<>();
        // Runs on the server thread while the bot's thread waits on the future below.
        host.runSync(() -> {
            try {
                String s;
                switch (action) {
                    case "players" -> {
                        List<String> n = new ArrayList<>();
                        for (CPlayer p : host.players()) n.add(p.name());
                        // For example "2/20 — Alex, Sam", or just "0/20" when nobody is online.
                        s = n.size() + "/" + host.maxPlayers() + (n.isEmpty() ? "" : " — " + String.join(", ", n));
                    }
                    case "say" -> {
                        // Line breaks become spaces, so one bot message gives one chat line. Empty
                        // text answers "?".
                        String text = Store.str(m, "text", "").replaceAll("[\\r\\n]", " ").trim();
                        if (text.isEmpty()) { s = "?"; break; }
                        host.broadcast("\u00a79[Discord] \u00a7f" + by + "\u00a77: \u00a7f" + masked(text));
                        s = "OK";
                    }
                    case "console" -> {
                        // Line breaks are removed before the line goes to the console, and the
                        // original line is logged with the sender's name.
                        host.console(Store.str(m, "line", "").replaceAll("[\\r\\n]", " "));
                        host.log("[Crux] Discord console (" + by + "): " + Store.str(m, "line", ""));
                        s = "OK";
                    }
                    case "top" -> {
                        List<String> out = new ArrayList<>();
                        // Runs /crux top with a console sender that collects its output, then
                        // strips the colours.
                        command(Sender.console(out::add), new String[]{"top"});
                        s = Store.strip(String.join("\n", out));
                    }
                    case "reports" -> {          // the last player reports
                        var b = new StringBuilder();
                        // Lists the ten most recent reports, one per line; "-" when there are
                        // none.
                        for (var e : reports.recent(10)) {
                            JsonObject r = e.getAsJsonObject();
                            b.append('#').append(Store.num(r, "id", 0)).append(' ')
                             .append(Store.str(r, "target", "?")).append(" \u2190 ")
                             .append(Store.str(r, "reporter", "?")).append(" (")
                             .append(Store.str(r, "reason", "")).append(") ")
                             .append(Store.str(r, "status", "open")).append('\n');
                        }
                        s = b.length() == 0 ? "-" : b.toString().trim();
                    }
                    case "report" -> {          // resolve a report from Discord
                        long id = Store.num(m, "rid", 0);
                        String op = Store.str(m, "op", "ignore");
                        if (!op.equals("ignore")) {
                            var act = new JsonObject();
                            // Only ban and kick exist as remote actions; any other op except
                            // ignore is sent as a kick.
                            act.addProperty("action", op.equals("ban") ? "ban" : "kick");
                            act.addProperty("player", Store.str(m, "player", ""));
                            act.addProperty("reason", Store.str(m, "reason", "Report #" + id));
                            link.remote.action(act);
                        }
                        // The status maps ban to "banned", kick to "kicked" and everything else to
                        // "ignored".
                        reports.resolve(id, op.equals("ban") ? "banned" : op.equals("kick") ? "kicked" : "ignored", by);
                        s = "OK";
                    }
                    // Any other action goes to the link's remote handler, which returns the reply
                    // text.
                    default -> s = link.remote.action(m);
                }
                f.complete(s);
            } catch (Exception e) { f.completeExceptionally(e); }
        });
        try {
            // Waits up to 8 seconds. A failure rethrows its cause's message; anything else,
            // including the timeout, becomes "timeout".
            return f.get(8, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            throw new RuntimeException(e.getCause().getMessage());
        } catch (Exception e) {
            throw new RuntimeException("timeout");
        }
    }

    /** The running instance of a module type, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Module> T module(Class<T> type) {
        // The first module that is an instance of the type, subclasses included.
        for (var m : modules) if (type.isInstance(m)) return (T) m;
        return null;
    }

    /**
     * On refusal the sender is told which node was missing.
     */
    public boolean need(Sender s, String node) {
        if (can(s, node)) return true;
        s.send(L.t("p.f51cdc2d") + node + ")");
        return false;
    }

    // ---- commands ---------------------------------------------------------

    public void command(Sender s, String[] a) {
        // Sub-commands are matched lower-case. No arguments give "", which falls through to the
        // default branch.
        String sub = a.length == 0 ? "" : a[0].toLowerCase(Locale.ROOT);
        if (SelfTest.ON && sub.equals("selftest")) { SelfTest.run(this, s, a.length > 1 ? a[1] : ""); return; }
        if (SelfTest.ON && s.player() != null) SelfTest.saw("cmd", String.join(" ", a));
        // Runtime errors from any sub-command, such as NumberFormatException from Integer.parseInt
        // in restart or lookup, are shown to the sender and logged.
        try {
        switch (sub) {
            case "report" -> {   // resolve a player report
                if (!need(s, "crux.kick")) return;
                // The id must be 1–12 digits; anything else looks up -1. Fewer than three
                // arguments gives null, and null prints the usage line.
                var r = a.length < 3 ? null : reports.find(a[1].matches("[0-9]{1,12}") ? Long.parseLong(a[1]) : -1);
                String op = a.length < 3 ? "" : a[2].toLowerCase(Locale.ROOT);
                if (r == null || !(op.equals("kick") || op.equals("ban") || op.equals("ignore"))) {
                    s.send(P + "/crux report <id> <kick|ban|ignore>"); return;
                }
                long id = Store.num(r, "id", 0);
                // The target is reduced to letters, digits, underscore and dot before it goes into
                // a console command.
                String target = Store.str(r, "target", "").replaceAll("[^A-Za-z0-9_.]", "");
                if (!op.equals("ignore") && !target.isEmpty())
                    host.console((op.equals("ban") ? "ban " : "kick ") + target + " Report #" + id);
                String st = op.equals("ban") ? "banned" : op.equals("kick") ? "kicked" : "ignored";
                reports.resolve(id, st, s.name());
                s.send(P + "#" + id + " " + target + " \u2192 " + st);
            }
            case "users", "features", "notice" -> {
                // "notice" needs crux.notice; "users" and "features" need crux.users.
                if (!need(s, sub.equals("notice") ? "crux.notice" : "crux.users")) return;
                List<String> names = new ArrayList<>();
                for (CPlayer p : host.players()) names.add(p.name());
                // The policy core gets the arguments plus the online names and returns the lines
                // to send.
                policy.command(a, names).forEach(s::send);
            }
            case "reload" -> {
                if (!need(s, "crux.reload")) return;
                // The policy core is loaded and published before this class rereads its config.
                policy.load();
                policy.publish();
                reload();
                s.send(P + L.t("p.89fd149a"));
            }
            case "panel", "gui" -> panelCmd(s, a);
            // The node is chosen inside moderate; unban and unmute reuse crux.ban and crux.mute.
            case "kick", "ban", "unban", "mute", "unmute", "warn" -> moderate(s, sub, a);
            case "info", "record" -> info(s, a);
            case "bans", "mutes" -> {
                if (!need(s, "crux.ban")) return;
                // The entries are arrays; indexes 1–3 hold the name, the reason and the third
                // field shown in brackets.
                var l = mod.list(sub.equals("bans") ? "ban" : "mute");
                s.send(P + (sub.equals("bans") ? L.t("p.ca139249") : L.t("p.625e1571")) + L.t("p.a566e286") + l.size() + L.t("p.5a62fd50"));
                for (var x : l) s.send(" \u00a7f" + x[1] + " \u00a77\u2014 " + x[2] + " \u00a78(" + x[3] + ")");
            }
            case "group", "perm" -> permsCmd(s, sub, a);
            case "maintenance" -> maintenance(s, a);
            case "region", "rg" -> region(s, a);
            case "wand" -> wand(s);
            case "inspect", "i" -> inspect(s);
            case "log", "lookup" -> lookup(s, a);
            case "rollback" -> rollback(s, a);
            case "tps" -> tps(s);
            case "lag" -> {
                if (!need(s, "crux.lag")) return;
                s.send(P + L.t("p.3ef3ba86"));
                var l = host.lag(10);
                if (l.isEmpty()) s.send(L.t("p.5359b5ba"));
                l.forEach(s::send);
            }
            case "save" -> { if (!need(s, "crux.save")) return; host.saveAll(); s.send(P + L.t("p.34c10556")); }
            case "restart" -> restart(s, a);
            case "crash" -> {
                if (!need(s, "crux.crash")) return;
                // Sends the lines CrashScan.latest returns for the server root.
                CrashScan.latest(host.root()).forEach(s::send);
            }
            case "world", "worlds" -> world(s, a);
            case "pregen" -> pregenCmd(s, a);
            // Build and wand-selection commands share build().
            case "set", "replace", "walls", "copy", "paste", "undo", "pos1", "pos2", "sel" -> build(s, sub, a);
            case "join", "leave", "queue", "next", "raffle", "rotate", "teams", "vote",
                 "broadcast", "stream" -> stream(s, sub, a);
            case "discord" -> discordCmd(s, a);
            case "link" -> link.command(s, a);
            case "api" -> api.receive(s.player(), a);
            case "model" -> {
                if (!need(s, "crux.model")) return;
                String op = a.length > 1 ? a[1].toLowerCase(Locale.ROOT) : "";
                // The player name must match [A-Za-z0-9_.]+ and the model name [a-z0-9_]{1,40}
                // before they are put into a console command.
                if (op.equals("give") && a.length > 3 && a[2].matches("[A-Za-z0-9_.]+") && a[3].matches("[a-z0-9_]{1,40}")) {
                    // Gives one paper item whose item_model component points to "crux:<model>".
                    host.console("give " + a[2]
                            + " minecraft:paper[minecraft:item_model=\"crux:" + a[3] + "\"] 1");
                    s.send(P + a[2] + L.t("p.48a36a5b") + a[3]);
                } else if (op.equals("spawn") && a.length > 2 && a[2].matches("[a-z0-9_]{1,40}") && s.player() != null) {
                    // Summoned as a tagged item display showing the model.
                    host.console("execute at " + s.player().name()
                            + " run summon minecraft:item_display ~ ~1 ~"
                            + " {item:{id:\"minecraft:paper\",count:1,components:{\"minecraft:item_model\":\"crux:" + a[2] + "\"}},Tags:[\"crux_model\"]}");
                    s.send(P + L.t("p.55fa9283") + a[2] + L.t("p.197f385f"));
                } else s.send(P + L.t("p.8e52f1f4"));
            }
            case "testserver" -> {   // handed to the launcher through the log
                if (!need(s, "crux.testserver")) return;
                String op = a.length > 1 ? a[1].toLowerCase(Locale.ROOT) : "";
                if (!op.equals("create") && !op.equals("upload")) { s.send(P + "/crux testserver create \u00b7 upload"); return; }
                host.log("@crux-launcher testserver " + op);
                s.send(P + L.t("p.d8140010"));
            }
            default -> {
                // Enabled modules get the sub-command first, then extras. When neither handles it,
                // the help is shown.
                for (var m : modules) if (m.on() && m.command(this, s, sub, a)) return;
                if (!extras.command(this, host, s, a)) help(s);
            }
        }
        } catch (RuntimeException e) {
            s.send(L.t("p.454340b9") + e.getMessage());
            host.log(L.t("p.65cb4f7b") + e);
        }
    }

    /**
     * Lists only the commands the sender may use, then extras, the auto-off pairs and the plan
     * line.
     */
    private void help(Sender s) {
        s.send(L.t("p.a9f5f978"));
        String[][] l = {
                {"crux.panel", L.t("p.3b02efcb")},
                {"crux.kick", L.t("p.5dc81b55")},
                {"crux.ban", L.t("p.23facb80")},
                {"crux.mute", L.t("p.b027e712")},
                {"crux.warn", L.t("p.1878694f")},
                {"crux.perms", L.t("p.166484d7")},
                {"crux.region", "/region create|remove|flag|member|list|info \u00b7 /wand"},
                {"crux.log", L.t("p.ac0a1754")},
                {"crux.build", L.t("p.6298b925")},
                {"crux.world", L.t("p.4055dce4")},
                {"crux.maintenance", L.t("p.fb14d31e")},
                {"crux.lag", "/tps \u00b7 /lag \u00b7 /crux save \u00b7 /crash"},
                {"crux.stream", L.t("p.54a67306")},
                {"crux.notice", L.t("p.1d1e3548")},
        };
        // Each entry pairs a node with its help line and is shown only when can() passes.
        for (String[] x : l) if (can(s, x[0])) s.send(" \u00a7f" + x[1]);
        s.send(L.t("p.ce0fdb3f"));
        s.send(L.t("p.0e845545"));
        if (extras.enabled()) {
            s.send(L.t("p.45e663fd"));
            if (can(s, "crux.backup")) s.send(L.t("p.0f6568f6"));
        }
        // Lists the sections switched off by other plugins, as the map's text form.
        if (!autoOff.isEmpty()) s.send(L.t("p.69e86ab4") + autoOff);
        // The plan line, when the link has one.
        String plan = link.planLine();
        // Shown only when the link has a plan line and the sender holds crux.link.
        if (plan != null && can(s, "crux.link")) s.send(plan);
    }

    // ---- moderation -------------------------------------------------------

    private record Target(UUID id, String name, CPlayer online) {}

    /** An online player by name, else a known or offline id; null (and a message) when none. */
    private Target target(Sender s, String name) {
        // An online player first, then a name known to moderation, then the host's offline lookup.
        CPlayer p = host.player(name);
        if (p != null) return new Target(p.id(), p.name(), p);
        UUID id = mod.find(name);
        if (id == null) id = host.offlineId(name);
        // When all three fail, the sender gets a message and null comes back.
        if (id == null) { s.send("\u00a7c'" + name + L.t("p.224a6536")); return null; }
        return new Target(id, name, null);
    }

    /**
     * {"ban","Bob","1d","spam","bots"} with from = 3 gives "spam bots". Too few or blank parts
     * give def.
     */
    private static String rest(String[] a, int from, String def) {
        if (a.length <= from) return def;
        String r = String.join(" ", java.util.Arrays.copyOfRange(a, from, a.length)).trim();
        return r.isEmpty() ? def : r;
    }

    private void moderate(Sender s, String sub, String[] a) {
        // unban and unmute reuse the ban and mute nodes; the others map to "crux." plus the
        // sub-command.
        String node = switch (sub) {
            case "unban" -> "crux.ban";
            case "unmute" -> "crux.mute";
            default -> "crux." + sub;
        };
        if (!need(s, node)) return;
        // Refused when the host lacks moderation or the section is off.
        if (!host.supports("moderation") || !mod.enabled()) {
            s.send(L.t("p.2b945ce5")); return;
        }
        // The usage line adds a duration hint only for ban and mute.
        if (a.length < 2) {
            s.send(L.t("p.9041d537") + sub + L.t("p.1171b537") + (sub.equals("ban") || sub.equals("mute") ? L.t("p.1c8f30bf") : "") + L.t("p.2b7ad17f")); return;
        }
        Target t = target(s, a[1]);
        if (t == null) return;

        switch (sub) {
            case "kick" -> {
                // Only online players can be kicked; the kick is still recorded.
                if (t.online() == null) { s.send(L.t("p.2dce6064")); return; }
                String reason = rest(a, 2, L.t("p.52eb00dd"));
                mod.add(t.id(), t.name(), "kick", reason, 0, s.name());
                t.online().kick(L.t("p.acb64dc3") + reason);
                s.send(P + t.name() + L.t("p.7d3e7370"));
                discord.event("punish", "player", t.name(), "action", L.t("p.3d641929"), "reason", reason);
            }
            case "ban", "mute" -> {
                // "/ban Bob 1d spam" reads 1d as the duration, and the reason starts at index 3.
                // "/ban Bob spam" gets a negative result, so the reason starts at index 2 and sec
                // becomes 0.
                long sec = a.length > 2 ? Moderation.duration(a[2]) : 0;
                int reasonAt = (a.length > 2 && sec >= 0) ? 3 : 2;
                if (sec < 0) sec = 0;
                String reason = rest(a, reasonAt, sub.equals("ban") ? L.t("p.df353503") : L.t("p.6c2ab2ef"));
                mod.add(t.id(), t.name(), sub, reason, sec, s.name());
                // A banned player who is online is kicked with the same text login() would show.
                if (sub.equals("ban") && t.online() != null) t.online().kick(mod.denyLogin(t.id()));
                if (sub.equals("mute") && t.online() != null)
                    t.online().send(L.t("p.fb971664") + reason + " \u00b7 " + Moderation.span(sec) + ")");
                s.send(P + t.name() + " " + (sub.equals("ban") ? L.t("p.ca139249") : L.t("p.625e1571")) + " \u2014 " + Moderation.span(sec) + " \u00b7 " + reason);
                discord.event("punish", "player", t.name(), "action",
                        (sub.equals("ban") ? L.t("p.ca139249") : L.t("p.625e1571")) + " " + Moderation.span(sec), "reason", reason);
            }
            // substring(2) turns "unban" into "ban" and "unmute" into "mute" for lift().
            case "unban", "unmute" ->
                s.send(mod.lift(t.id(), sub.substring(2), s.name())
                        ? P + t.name() + " " + Moderation.label(sub) + L.t("p.47cd7c3c") : L.t("p.6d590d9f"));
            case "warn" -> {
                String reason = rest(a, 2, null);
                if (reason == null) { s.send(L.t("p.e1125ae5")); return; }
                mod.add(t.id(), t.name(), "warn", reason, 0, s.name());
                if (t.online() != null) t.online().send(L.t("p.01120db6") + reason);
                // Counts every warn in the history, the one just added included.
                long n = mod.history(t.id()).stream().filter(e -> e.type().equals("warn")).count();
                s.send(P + t.name() + L.t("p.413b5d8c") + n + L.t("p.96ed0ad3") + reason);
                discord.event("punish", "player", t.name(), "action", L.t("p.adcddfbd") + n + L.t("p.038b2ca1"), "reason", reason);
            }
        }
    }

    /**
     * Shows the moderation card plus the player's group; needs crux.warn.
     */
    private void info(Sender s, String[] a) {
        if (!need(s, "crux.warn")) return;
        if (a.length < 2) { s.send(L.t("p.429f67a7")); return; }
        Target t = target(s, a[1]);
        if (t == null) return;
        mod.card(t.id(), t.name()).forEach(s::send);
        s.send(L.t("p.716d8550") + perms.groupOf(t.id()));
    }

    private void permsCmd(Sender s, String sub, String[] a) {
        if (!need(s, "crux.perms")) return;
        // "/group" alone or "/group list" lists the groups.
        if (sub.equals("group") && (a.length < 2 || a[1].equalsIgnoreCase("list"))) {
            s.send(P + L.t("p.0f0415f7"));
            for (var g : perms.groups().values())
                s.send(" \u00a7f" + g.name() + " \u00a77" + Store.color(g.prefix())
                        + L.t("p.d00ac11a") + g.weight() + L.t("p.7cbc3e32") + g.perms().size() + L.t("p.11600c9a")
                        + (g.parents().isEmpty() ? "" : L.t("p.829db1e2") + g.parents()));
            return;
        }
        if (a.length < 3) { s.send(L.t("p.4eaf7896")); return; }
        Target t = target(s, a[1]);
        if (t == null) return;
        if (sub.equals("group")) {
            // The group must exist before anyone is moved into it.
            if (perms.group(a[2]) == null) { s.send(L.t("p.5c7e1c1b") + a[2]); return; }
            perms.setGroup(t.id(), t.name(), a[2]);
            // An online player's nameplate updates at once.
            if (t.online() != null) nameplate(t.online());
            s.send(P + t.name() + " \u2192 " + a[2]);
        } else {
            // Granted unless a fourth argument is "false", in any case.
            boolean add = a.length < 4 || !a[3].equalsIgnoreCase("false");
            perms.setPerm(t.id(), t.name(), a[2], add);
            s.send(P + t.name() + " " + (add ? "+" : "-") + a[2]);
        }
    }

    private void maintenance(Sender s, String[] a) {
        if (!need(s, "crux.maintenance")) return;
        // With no argument the state flips. With one, only "on" (any case) enables, and any other
        // word disables.
        boolean v = a.length > 1 ? a[1].equalsIgnoreCase("on") : !maint;
        // Written to the raw cfg and saved, so the state survives the next reload.
        section("maintenance").addProperty("enabled", v);
        saveCfg();
        maint = v;
        if (v) {
            if (!maintMotd.isEmpty()) host.motd(Store.color(maintMotd));
            // On enabling, everyone who is neither op nor holding the bypass node is kicked with
            // the maintenance message.
            for (CPlayer p : host.players())
                if (!p.op() && !can(p, "crux.maintenance.bypass")) p.kick(Store.color(maintMessage));
        }
        s.send(P + L.t("p.d58dd30e") + (v ? L.t("p.197ac35f") : L.t("p.0d8a7c3c")));
        discord.event("maintenance", "state", v ? L.t("p.8f13d839") : L.t("p.66770937"));
    }

    private long lastTpsWarn;

    /**
     * Needs crux.maintenance. The delay is clamped to 0..3600 and defaults to 10, and a non-number
     * reaches command()'s error handler.
     */
    private void restart(Sender s, String[] a) {
        if (!need(s, "crux.maintenance")) return;
        int sec = a.length > 1 ? Math.max(0, Math.min(3600, Integer.parseInt(a[1]))) : 10;
        host.broadcast(P + "\u00a7e" + sec + L.t("p.dd5a7b13"));
        host.later(sec, () -> { host.saveAll(); host.shutdown(L.t("p.f0c84f85")); });
    }

    // ---- tps ---------------------------------------------------------------

    private void tps(Sender s) {
        double t = host.tps(), ms = host.mspt();
        // Colours: grey when unknown, green at 19 or more, yellow at 15 or more, red below.
        String c = t < 0 ? "\u00a77" : t >= 19 ? "\u00a7a" : t >= 15 ? "\u00a7e" : "\u00a7c";
        s.send(P + "TPS " + c + (t < 0 ? "?" : String.format(Locale.ROOT, "%.2f", Math.min(20.0, t)))
                + L.t("p.1e74d785") + String.format(Locale.ROOT, "%.1f", ms) + L.t("p.2da4ac8a")
                + host.players().size() + "/" + host.maxPlayers());
        Runtime r = Runtime.getRuntime();
        // Used and maximum heap in MB, from the Runtime totals divided by 1048576.
        s.send(L.t("p.b969f2f7") + ((r.totalMemory() - r.freeMemory()) / 1048576) + "/" + (r.maxMemory() / 1048576) + "MB");
    }

    // ---- regions ----------------------------------------------------------

    private void region(Sender s, String[] a) {
        if (!need(s, "crux.region")) return;
        if (!host.supports("protect")) { s.send(L.t("p.9c044295")); return; }
        // "list" is the default when no action is given.
        String op = a.length > 1 ? a[1].toLowerCase(Locale.ROOT) : "list";
        CPlayer p = s.player();
        switch (op) {
            case "list" -> {
                s.send(P + L.t("p.222e3a23") + regions.all().size() + L.t("p.11600c9a"));
                for (var r : regions.all()) s.send(" \u00a7f" + r.name + " \u00a77" + r.world
                        + " (" + r.x1 + "," + r.y1 + "," + r.z1 + ")~(" + r.x2 + "," + r.y2 + "," + r.z2 + L.t("p.ba7762f1") + r.priority);
            }
            case "create", "define" -> {
                // Needs a player, a name, and a complete wand selection.
                if (p == null || a.length < 3) { s.send(L.t("p.9a8fde71")); return; }
                var sel = regions.selection(p.id());
                if (!sel.complete()) { s.send(L.t("p.48c4aefc")); return; }
                regions.create(a[2], sel, p.id());
                s.send(P + L.t("p.285306de") + a[2] + L.t("p.94021be1"));
            }
            case "spawn" -> {
                // A no-pvp region around the player, full height.
                if (p == null) return;
                // A region of side 2r+1, default r = 16, from y -64 to 320, with no owner and pvp
                // off.
                int r = a.length > 2 ? Integer.parseInt(a[2]) : 16;
                var sel = new Regions.Selection();
                sel.world = p.world();
                sel.a = new int[]{p.x() - r, -64, p.z() - r};
                sel.b = new int[]{p.x() + r, 320, p.z() + r};
                var rg = regions.create("spawn", sel, null);
                rg.flags.put("pvp", false);
                regions.save();
                s.send(P + L.t("p.fc05ee37") + r + L.t("p.d8791b37"));
            }
            // Unknown names get the not-found message.
            case "remove", "delete" ->
                s.send(a.length > 2 && regions.remove(a[2]) ? P + L.t("p.dafca601") : L.t("p.08ed4ca2"));
            case "flag" -> {
                if (a.length < 5) { s.send(L.t("p.cb587cdb") + String.join("|", Regions.FLAGS) + "> <true|false>"); return; }
                var r = regions.get(a[2]);
                if (r == null) { s.send(L.t("p.08ed4ca2")); return; }
                // Flag names are stored lower-case; any value other than "true" (any case) stores
                // false.
                r.flags.put(a[3].toLowerCase(), Boolean.parseBoolean(a[4]));
                regions.save();
                s.send(P + r.name + " " + a[3] + " = " + a[4]);
            }
            case "member" -> {
                if (a.length < 5) { s.send(L.t("p.5f6ab778")); return; }
                var r = regions.get(a[2]);
                if (r == null) { s.send(L.t("p.08ed4ca2")); return; }
                Target t = target(s, a[4]);
                if (t == null) return;
                // Removed first, so "add" never creates a duplicate and any other word removes the
                // member.
                r.members.remove(t.id().toString());
                if (a[3].equalsIgnoreCase("add")) r.members.add(t.id().toString());
                regions.save();
                s.send(P + r.name + L.t("p.a80e5fde") + r.members.size() + L.t("p.5a62fd50"));
            }
            case "info" -> {
                // Without a name, the region at the player's position is shown; the console must
                // give a name.
                var r = a.length > 2 ? regions.get(a[2])
                        : p != null ? regions.at(p.world(), p.x(), p.y(), p.z()) : null;
                if (r == null) { s.send(L.t("p.8b700799")); return; }
                StringBuilder f = new StringBuilder();
                // Each flag in Regions.FLAGS is shown with a tick or a cross.
                for (String fl : Regions.FLAGS) f.append(fl).append(r.flag(fl) ? "\u00a7a\u2714\u00a77 " : "\u00a7c\u2715\u00a77 ");
                s.send(P + r.name + " \u00a77\u2014 " + f + L.t("p.2a8b93d2") + r.members.size() + L.t("p.5a62fd50"));
            }
            default -> s.send("\u00a77/region list|create|spawn|remove|flag|member|info");
        }
    }

    // ---- block log / wand -------------------------------------------------

    private void wand(Sender s) {
        // Passes with crux.build; otherwise need() checks crux.region and sends the denial.
        if (!can(s, "crux.build") && !need(s, "crux.region")) return;
        s.send(P + "\u00a7e" + build.wand().replace("minecraft:", "") + L.t("p.043afde3"));
    }

    private void inspect(Sender s) {
        if (!need(s, "crux.log")) return;
        CPlayer p = s.player();
        if (p == null) return;
        // add() returns false when the player was already inspecting, so the second call toggles
        // the mode off.
        boolean on = blocklog.inspecting.add(p.id());
        if (!on) blocklog.inspecting.remove(p.id());
        s.send(P + L.t("p.7972eb40") + (on ? L.t("p.cf3e12d9") : L.t("p.cf041839")));
    }

    private void lookup(Sender s, String[] a) {
        if (!need(s, "crux.log")) return;
        CPlayer p = s.player();
        if (p == null) { s.send(L.t("p.4c6ac267")); return; }
        // Radius defaults to 5 and is capped at 64 in the query. The time defaults to 86400
        // seconds (one day) and at most 15 changes are listed.
        int r = a.length > 1 ? Integer.parseInt(a[1]) : 5;
        long sec = a.length > 2 ? Moderation.duration(a[2]) : 86400;
        String who = a.length > 3 ? a[3] : null;
        var l = blocklog.find(p.world(), p.x(), p.y(), p.z(), Math.min(r, 64), sec, who, 15);
        s.send(P + L.t("p.b07f9b85") + r + " \u00b7 " + Moderation.span(sec) + (who == null ? "" : " \u00b7 " + who)
                + " \u2014 " + l.size() + L.t("p.d202b4d7"));
        for (var c : l) s.send(line(c));
    }

    private void rollback(Sender s, String[] a) {
        if (!need(s, "crux.rollback")) return;
        CPlayer p = s.player();
        if (p == null || a.length < 3) { s.send(L.t("p.33aeebc2")); return; }
        long sec = Moderation.duration(a[2]);
        // Radius defaults to 20 and is capped at 256; a duration of zero or below becomes 3600
        // seconds.
        int r = a.length > 3 ? Math.min(256, Integer.parseInt(a[3])) : 20;
        // Changes by the named player within range and time, up to 200000, are restored to their
        // "before" states.
        var l = blocklog.find(p.world(), p.x(), p.y(), p.z(), r, sec <= 0 ? 3600 : sec, a[1], 200_000);
        if (l.isEmpty()) { s.send(L.t("p.e5f2acb9")); return; }
        List<int[]> pos = new ArrayList<>();
        List<String> st = new ArrayList<>();
        for (var c : l) { pos.add(new int[]{c.x(), c.y(), c.z()}); st.add(c.before()); }
        // Returns the count to report now; the callback fires when the work is done.
        int n = build.apply(host, p.id(), p.world(), pos, st, null,
                () -> s.send(P + L.t("p.8dc986d9")));
        s.send(P + a[1] + L.t("p.08d37733") + l.size() + L.t("p.7d632871") + n + L.t("p.5f4818e8"));
    }

    // ---- world edit -------------------------------------------------------

    private void build(Sender s, String sub, String[] a) {
        if (!need(s, "crux.build")) return;
        if (!host.supports("build") || !build.enabled()) { s.send(L.t("p.a8ee6a02")); return; }
        CPlayer p = s.player();
        if (p == null) return;
        var sel = regions.selection(p.id());

        switch (sub) {
            case "pos1", "pos2" -> {
                // A corner from another dimension would silently stretch the volume.
                if (sel.world != null && !sel.world.equals(p.world())) { sel.a = null; sel.b = null; }
                sel.world = p.world();
                int[] here = {p.x(), p.y(), p.z()};
                if (sub.equals("pos1")) sel.a = here; else sel.b = here;
                s.send(P + (sub.equals("pos1") ? L.t("p.87b854a2") : L.t("p.62f1b2cf"))
                        + L.t("p.77799a46") + (sel.complete() ? " \u00b7 " + sel.volume() + L.t("p.479a1353") : ""));
                if (sel.complete()) { int[] min = sel.min(), max = sel.max();
                    host.outline(p, sel.world, min[0], min[1], min[2], max[0], max[1], max[2]); }
            }
            case "sel" -> {
                if (!sel.complete()) { s.send(L.t("p.940cd905")); return; }
                int[] min = sel.min(), max = sel.max();
                host.outline(p, sel.world, min[0], min[1], min[2], max[0], max[1], max[2]);
                s.send(P + L.t("p.91d234db") + sel.volume() + L.t("p.479a1353"));
            }
            case "set", "walls", "replace" -> {
                if (!sel.complete()) { s.send(L.t("p.35f51205")); return; }
                // Refused when the selection volume exceeds maxBlocks, 50000 by default.
                if (sel.volume() > build.maxBlocks()) {
                    s.send(L.t("p.eb83b9d7") + sel.volume() + " > " + build.maxBlocks() + ")"); return; }
                // replace needs both a source and a target block; set and walls need one.
                if (a.length < (sub.equals("replace") ? 3 : 2)) {
                    s.send(L.t("p.9041d537") + sub + (sub.equals("replace") ? L.t("p.7b66ba56") : L.t("p.a9ff889d"))); return; }
                // Block ids without a namespace get "minecraft:", so "stone" becomes
                // "minecraft:stone".
                String to = full(a[sub.equals("replace") ? 2 : 1]);
                String from = sub.equals("replace") ? full(a[1]) : null;
                // walls fills only the sides of the selection; set and replace fill every cell.
                List<int[]> cells = sub.equals("walls") ? Build.walls(sel) : Build.cells(sel);
                int n = build.apply(host, p.id(), sel.world, cells, List.of(to), from,
                        () -> p.send(P + L.t("p.d6afce87")));
                s.send(P + n + L.t("p.4a5521aa"));
            }
            case "copy" -> {
                if (!sel.complete()) { s.send(L.t("p.07589b22")); return; }
                if (sel.volume() > build.maxBlocks()) { s.send(L.t("p.30196341")); return; }
                // Stored relative to the player's position, which becomes the origin when pasting.
                build.clipboard.put(p.id(), build.copy(host, sel, new int[]{p.x(), p.y(), p.z()}));
                s.send(P + L.t("p.19c1defa") + sel.volume() + L.t("p.36d0faa5"));
            }
            case "paste" -> {
                var c = build.clipboard.get(p.id());
                if (c == null) { s.send(L.t("p.f3ca316a")); return; }
                String op = a.length > 1 ? a[1].toLowerCase() : "";
                if (op.equals("confirm")) {
                    // Confirm pastes at the world and origin stored with the preview, not at the
                    // player's current spot.
                    Object[] at = build.pendingPaste.remove(p.id());
                    if (at == null) { s.send(L.t("p.200d4f26")); return; }
                    // The ghost preview is cleared before the real blocks are placed.
                    host.ghost(p, (String) at[0], null, null);
                    List<int[]> pos = new ArrayList<>();
                    int[] o = (int[]) at[1];
                    for (var r : c.rel()) pos.add(new int[]{o[0] + r[0], o[1] + r[1], o[2] + r[2]});
                    int n = build.apply(host, p.id(), (String) at[0], pos, c.states(), null,
                            () -> p.send(P + L.t("p.cdd49ca8")));
                    s.send(P + n + L.t("p.17bd4076"));
                } else if (op.equals("cancel")) {
                    Object[] at = build.pendingPaste.remove(p.id());
                    if (at != null) host.ghost(p, (String) at[0], null, null);
                    s.send(P + L.t("p.9e3f465c"));
                } else {
                    // Preview only: an outline plus ghost blocks until confirmed.
                    int[] o = {p.x(), p.y(), p.z()};
                    // Storing a new preview replaces any earlier one for this player.
                    build.pendingPaste.put(p.id(), new Object[]{p.world(), o});
                    List<int[]> pos = new ArrayList<>();
                    List<String> st = new ArrayList<>();
                    // The bounding box is built over every cell, air included, for the outline.
                    int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
                    int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
                    for (int i = 0; i < c.rel().size(); i++) {
                        int[] r = c.rel().get(i);
                        int x = o[0] + r[0], y = o[1] + r[1], z = o[2] + r[2];
                        minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
                        maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
                        // Air cells are left out of the ghost preview, but a confirmed paste still
                        // writes them.
                        if (!c.states().get(i).endsWith("air")) { pos.add(new int[]{x, y, z}); st.add(c.states().get(i)); }
                    }
                    host.outline(p, p.world(), minX, minY, minZ, maxX, maxY, maxZ);
                    host.ghost(p, p.world(), pos, st);
                    // The message depends on whether the host can show ghost blocks.
                    s.send(P + L.t(host.supports("ghost") ? "p.bcaf41c1" : "p.paste_nopreview"));
                }
            }
            case "undo" -> {
                // A negative count means nothing was there to undo.
                int n = build.undo(host, p.id(), () -> p.send(P + L.t("p.8dc986d9")));
                s.send(n < 0 ? L.t("p.8d45cf84") : P + n + L.t("p.958bb2bc"));
            }
        }
    }

    /**
     * "oak_log" becomes "minecraft:oak_log"; "mod:block" is kept as given.
     */
    private static String full(String id) { return id.contains(":") ? id : "minecraft:" + id; }

    // ---- worlds -----------------------------------------------------------

    private void world(Sender s, String[] a) {
        if (!need(s, "crux.world")) return;
        // Reads the effective section, so auto-off or embedded mode blocks the command.
        if (!host.supports("worlds") || !Store.bool(sec("worlds"), "enabled", true)) {
            s.send(L.t("p.a51a95a6")); return;
        }
        String op = a.length > 1 ? a[1].toLowerCase() : "list";
        // The action defaults to "list", missing arguments are passed as "", and a null reply
        // sends the failure message.
        String r = host.worldOp(s.player(), op, a.length > 2 ? a[2] : "", a.length > 3 ? a[3] : "");
        s.send(r == null ? L.t("p.b58b466b") : P + r);
    }

    // ---- pregen -----------------------------------------------------------

    private volatile int[] pregen;      // {radiusChunks, idx, total, cx, cz}
    private volatile String pregenWorld;
    private Runnable pregenCancel;

    private void pregenCmd(Sender s, String[] a) {
        if (!need(s, "crux.world")) return;
        if (!host.supports("pregen")) { s.send(L.t("p.d9928bd0")); return; }
        // Stop clears the state and cancels the repeating step.
        if (a.length > 1 && a[1].equalsIgnoreCase("stop")) {
            pregen = null;
            if (pregenCancel != null) { pregenCancel.run(); pregenCancel = null; }
            s.send(P + L.t("p.f49a02a0"));
            return;
        }
        // Without arguments, reports progress as index/total or that nothing is running.
        if (a.length < 2) {
            int[] g = pregen;
            s.send(g == null ? L.t("p.fd6ab15b")
                    : P + L.t("p.f28d7c93") + g[1] + "/" + g[2] + L.t("p.de3cac69"));
            return;
        }
        // Clamped to 16..20000 blocks. 500 blocks give r = 31 chunks and (2·31+1)² = 3969 chunks;
        // 20000 gives 2501² = 6255001.
        int blocks = Math.max(16, Math.min(20000, Integer.parseInt(a[1])));
        int r = blocks / 16;
        CPlayer p = s.player();
        // An explicit world, else the player's world, else the first world the host lists.
        pregenWorld = a.length > 2 ? a[2] : (p != null ? p.world() : host.worlds().iterator().next());
        // Block to chunk by shifting four bits: x = -1 gives chunk -1 and x = 31 gives 1. The
        // console centres on 0, 0.
        int cx = p != null ? p.x() >> 4 : 0, cz = p != null ? p.z() >> 4 : 0;
        pregen = new int[]{r, 0, (2 * r + 1) * (2 * r + 1), cx, cz};
        // A new run cancels the old repeating step, so only one runs.
        if (pregenCancel != null) pregenCancel.run();
        pregenCancel = host.repeat(1, this::pregenStep);
        s.send(P + pregenWorld + L.t("p.f841c673") + blocks + L.t("p.7aabc273") + pregen[2] + L.t("p.7ca8fb1b"));
    }

    private void pregenStep() {
        // Works on a local copy, so a stop that nulls the field mid-step does not break this step.
        int[] g = pregen;
        if (g == null) return;
        long t0 = System.nanoTime();
        // Stops after about 20 ms, so one tick does not stall the server.
        while (g[1] < g[2] && System.nanoTime() - t0 < 20_000_000L) {     // ~20ms budget
            int[] xy = spiral(g[1]);
            // When generate returns false, the index stays put and the same chunk is tried on the
            // next tick.
            if (!host.generate(pregenWorld, g[3] + xy[0], g[4] + xy[1])) break;
            g[1]++;
            // Progress is logged about ten times per run, every total/10 chunks.
            if (g[1] % Math.max(1, g[2] / 10) == 0)
                host.log(L.t("p.f28d7c93") + (g[1] * 100 / g[2]) + "%");
            if (host.tps() > 0 && host.tps() < 15) break;                 // come back next tick
        }
        // Once every chunk is done, the state is cleared, the step cancelled and the result
        // broadcast.
        if (g[1] >= g[2]) {
            pregen = null;
            if (pregenCancel != null) { pregenCancel.run(); pregenCancel = null; }
            host.broadcast(P + L.t("p.969bf9f4") + g[2] + L.t("p.4fe0d873"));
        }
    }

    /** Ring-by-ring spiral from the centre, so a cancelled run still leaves an explored circle. */
    static int[] spiral(int n) {
        // Ring k holds indexes (2k-1)² to (2k+1)²-1. n = 1..8 give (1,-1), (1,0), (1,1), (0,1),
        // (-1,1), (-1,0), (-1,-1), (0,-1), and n = 9 opens ring 2 at (2,2).
        if (n == 0) return new int[]{0, 0};
        // k is the ring index: n = 8 gives ceil((3-1)/2) = 1, and n = 9 gives ceil(1.08) = 2.
        int k = (int) Math.ceil((Math.sqrt(n + 1) - 1.0) / 2.0);
        int t = 2 * k + 1, m = t * t;
        t -= 1;
        if (n >= m - t) return new int[]{k - (m - n), -k};
        m -= t;
        if (n >= m - t) return new int[]{-k, -k + (m - n)};
        m -= t;
        if (n >= m - t) return new int[]{-k + (m - n), k};
        return new int[]{k, k - (m - n - t)};
    }

    // ---- stream privilege mode -------------------------------------------

    private void stream(Sender s, String sub, String[] a) {
        CPlayer p = s.player();
        // With stream mode off, only the "stream" toggle itself runs.
        if (!stream.enabled() && !sub.equals("stream")) {
            s.send(L.t("p.d3279074") + (can(s, "crux.stream") ? " \u2014 /stream on" : ""));
            return;
        }
        switch (sub) {
            case "join" -> {
                if (p == null) return;
                if (!stream.join(p.id())) { s.send(L.t("p.756f5c21")); return; }
                // Shows the 1-based queue position, then fills any open slots.
                s.send(P + L.t("p.c2901a4b") + (stream.queue.indexOf(p.id()) + 1) + L.t("p.038b2ca1"));
                for (UUID in : stream.fill()) admit(in);
            }
            case "leave" -> {
                if (p == null) return;
                // Noted before leaving, because only players who held a slot go back to waiting
                // and free a place.
                boolean was = stream.playing.containsKey(p.id());
                if (!stream.leave(p.id())) { s.send(L.t("p.e2559b14")); return; }
                if (was) { p.gamemode(stream.waitMode()); nameplate(p);
                    for (UUID in : stream.fill()) admit(in); }
                s.send(P + L.t("p.be362260"));
            }
            case "queue" -> {
                s.send(P + L.t("p.e4565112") + stream.playing.size() + "/" + stream.slots()
                        + L.t("p.386433f7") + stream.queue.size() + L.t("p.5a62fd50"));
                List<String> names = new ArrayList<>();
                for (UUID id : stream.queue) { CPlayer q = host.player(id); if (q != null) names.add(q.name()); }
                if (!names.isEmpty()) s.send(L.t("p.daf811e3") + String.join(", ", names));
            }
            case "next" -> {
                if (!need(s, "crux.stream")) return;
                // A manual rotation; a null result means nobody could be rotated.
                var r = stream.rotate(true);
                if (r == null) { s.send(L.t("p.3bb29a9c")); return; }
                applyRotation(r.get(0), r.get(1));
            }
            case "rotate" -> {
                if (!need(s, "crux.stream")) return;
                // Saves the interval and reloads stream settings; zero or less switches rotation
                // off.
                int m = a.length > 1 ? Integer.parseInt(a[1]) : 0;
                section("stream").addProperty("rotateMinutes", m);
                saveCfg();
                stream.load(section("stream"));
                s.send(P + (m <= 0 ? L.t("p.6a866c9d") : m + L.t("p.e208b12c")));
            }
            case "raffle" -> {
                if (!need(s, "crux.stream")) return;
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                List<UUID> outs = new ArrayList<>();
                // outs are benched and won are admitted; an empty draw broadcasts the no-winner
                // text.
                List<UUID> won = stream.raffle(n, outs);
                for (UUID id : outs) bench(id);
                List<String> names = new ArrayList<>();
                for (UUID id : won) { admit(id);
                    CPlayer q = host.player(id); if (q != null) names.add(q.name()); }
                host.broadcast(L.t("p.ff3b5920")
                        + (names.isEmpty() ? L.t("p.168b88ec") : String.join(", ", names) + L.t("p.95c47721")));
            }
            case "teams" -> {
                if (!need(s, "crux.stream")) return;
                // Splits players into n teams (default 2), refreshes their nameplates and
                // announces each team.
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 2;
                Map<String, List<UUID>> t = stream.split(n);
                for (var e : t.entrySet()) {
                    List<String> names = new ArrayList<>();
                    for (UUID id : e.getValue()) { CPlayer q = host.player(id);
                        if (q != null) { names.add(q.name()); nameplate(q); } }
                    host.broadcast(Store.color(Stream.teamColor(e.getKey()) + "[" + e.getKey() + L.t("p.5437e843") + String.join(", ", names)));
                }
            }
            case "vote" -> {
                // `/vote 2` is a player voting; any other form starts a vote,
                // which only staff should be able to do.
                if (a.length == 2 && a[1].matches("\\d+")) {
                    // A number alone is a player's vote and needs a vote in progress.
                    if (p == null || !stream.voting()) { s.send(L.t("p.09eb44f9")); return; }
                    // Votes are 1-based for players and stored 0-based; a later vote from the same
                    // player replaces the earlier one.
                    int i = Integer.parseInt(a[1]) - 1;
                    if (i < 0 || i >= stream.voteOptions.size()) {
                        s.send("\u00a771~" + stream.voteOptions.size() + L.t("p.6443c407")); return; }
                    stream.votes.put(p.id(), i);
                    s.send(P + (i + 1) + L.t("p.d14d0bca"));
                    return;
                }
                if (!need(s, "crux.stream")) return;
                // `"question" option|option|option [seconds]`
                String all = rest(a, 1, "");
                // "\"Best map?\" a|b|c 30" gives question "Best map?", options "a|b|c" and 30
                // seconds. Without the number, 60 seconds are used.
                var m = java.util.regex.Pattern.compile("^\"([^\"]+)\"\\s+(\\S.*?)(?:\\s+(\\d+))?$").matcher(all);
                if (!m.find()) { s.send(L.t("p.cc81f594")); return; }
                // Options are split on | and trimmed.
                List<String> opts = new ArrayList<>(java.util.Arrays.asList(m.group(2).split("\\|")));
                opts.replaceAll(String::trim);
                stream.startVote(m.group(1), opts, m.group(3) == null ? 60 : Integer.parseInt(m.group(3)));
                host.broadcast(L.t("p.2b48451e") + m.group(1));
                for (int i = 0; i < opts.size(); i++)
                    host.broadcast(" \u00a7e/vote " + (i + 1) + " \u00a7f\u2014 " + opts.get(i));
            }
            case "broadcast" -> {
                if (p == null) return;
                // add() returning false means the player already had it, so the call toggles off;
                // reduced debug info follows the toggle.
                boolean on = stream.broadcast.add(p.id());
                if (!on) stream.broadcast.remove(p.id());
                p.reducedDebug(on);
                s.send(P + L.t("p.28b9217c") + (on ? L.t("p.c80808a5") : L.t("p.cf041839")));
            }
            case "stream" -> {
                if (!need(s, "crux.stream")) return;
                // No argument flips the mode. With one, only "on" enables it.
                boolean v = a.length > 1 ? a[1].equalsIgnoreCase("on") : !stream.enabled();
                section("stream").addProperty("enabled", v);
                saveCfg();
                stream.load(section("stream"));
                // Switching off clears queue, slots and teams, and puts every player back into the
                // play mode. Switching on puts non-staff into the waiting mode.
                if (!v) {
                    stream.queue.clear(); stream.playing.clear(); stream.teams.clear();
                    for (CPlayer q : host.players()) { q.gamemode(stream.playMode()); nameplate(q); }
                } else for (CPlayer q : host.players())
                    if (!can(q, "crux.stream")) q.gamemode(stream.waitMode());
                host.broadcast(P + L.t("p.e7c7df0e") + (v ? L.t("p.7a38693d") : L.t("p.6cf1df45")));
            }
        }
    }

    /**
     * The player gets the play mode and a refreshed nameplate; offline ids are skipped.
     */
    private void admit(UUID id) {
        CPlayer q = host.player(id);
        if (q == null) return;
        q.gamemode(stream.playMode());
        nameplate(q);
        q.send(P + L.t("p.3d69b671"));
    }

    /**
     * The reverse of admit: back to waiting, with the queue length in the message.
     */
    private void bench(UUID id) {
        CPlayer q = host.player(id);
        if (q == null) return;
        q.gamemode(stream.waitMode());
        nameplate(q);
        q.send(P + L.t("p.a646b019") + stream.queue.size() + L.t("p.39306be0"));
    }

    /**
     * Benches the players going out, admits the ones coming in, and announces the newcomers in
     * chat and to the bot.
     */
    private void applyRotation(List<UUID> outs, List<UUID> ins) {
        for (UUID id : outs) bench(id);
        List<String> names = new ArrayList<>();
        for (UUID id : ins) { admit(id); CPlayer q = host.player(id); if (q != null) names.add(q.name()); }
        if (!names.isEmpty()) {
            host.broadcast(L.t("p.aec129b6") + String.join(", ", names) + L.t("p.ae6238e0"));
            discord.event("stream", "message",
                    L.t("p.8111fca6") + String.join(", ", names) + L.t("p.ae6238e0"));
        }
    }

    // ---- discord ----------------------------------------------------------

    private void discordCmd(Sender s, String[] a) {
        // "link" is open to any player while the bridge is on; any other action needs crux.discord
        // and shows the status.
        String op = a.length > 1 ? a[1].toLowerCase() : "status";
        if (op.equals("link")) {
            CPlayer p = s.player();
            if (p == null || !discord.enabled()) { s.send(L.t("p.b83dc439")); return; }
            // The link code comes from discord.newLinkCode and is redeemed by the handler set in
            // the constructor.
            s.send(P + L.t("p.9f22229f") + discord.newLinkCode(p.id()) + L.t("p.e8704e9c"));
            return;
        }
        if (!need(s, "crux.discord")) return;
        discord.status().forEach(s::send);
    }

    /** Moves a player into the Crux group their Discord role maps to. */
    private void syncDiscordGroup(UUID id) {
        // The callback may run off the server thread, so the group change itself is scheduled
        // through runSync.
        discord.groupFor(id).thenAccept(g -> {
            // Skipped when there is no mapped group, the group does not exist, or the player is
            // already in it.
            if (g == null || perms.group(g) == null || g.equals(perms.groupOf(id))) return;
            host.runSync(() -> {
                perms.setGroup(id, null, g);
                CPlayer p = host.player(id);
                if (p != null) { nameplate(p);
                    p.send(P + L.t("p.5bfdc9dd") + g + L.t("p.eebc5d2b")); }
            });
        });
    }

    // ---- GUI --------------------------------------------------------------

    private final Map<UUID, Integer> panelPage = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Needs a player sender and host panel support. A name that is online opens that player's
     * panel; otherwise the main panel opens.
     */
    private void panelCmd(Sender s, String[] a) {
        if (!need(s, "crux.panel")) return;
        CPlayer p = s.player();
        if (p == null) { s.send(L.t("p.4c6ac267")); return; }
        if (!host.supports("panel")) { s.send(L.t("p.6f72369e")); return; }
        if (a.length > 1) {
            CPlayer t = host.player(a[1]);
            if (t != null) { playerPanel(p, t); return; }
        }
        mainPanel(p, 0);
    }

    /**
     * Paged list of online players, with server controls in the bottom row of a six-row panel.
     */
    public void mainPanel(CPlayer viewer, int page) {
        List<CPlayer> all = host.players();
        // 45 heads per page: 46 players give (46+44)/45 = 2 pages, and an empty server still has
        // one.
        int pages = Math.max(1, (all.size() + 44) / 45);
        // The requested page is clamped into range and remembered, so controls can reopen the same
        // page.
        page = Math.max(0, Math.min(page, pages - 1));
        panelPage.put(viewer.id(), page);

        Panel pn = new Panel("\u2063\u2063" + L.t("p.7c931548"), 6);
        for (int i = 0; i < 45 && page * 45 + i < all.size(); i++) {
            CPlayer t = all.get(page * 45 + i);
            List<String> lore = new ArrayList<>();
            lore.add(L.t("p.1457e372") + perms.groupOf(t.id()));
            lore.add(L.t("p.da7ca9c4") + t.ping() + "ms \u00a77\u00b7 " + t.world());
            if (mod.active(t.id(), "mute") != null) lore.add(L.t("p.f80e8b9e"));
            lore.add("");
            lore.add(L.t("p.7cef161f"));
            // A right click prints the moderation card in chat; a left click opens the player
            // panel.
            pn.add(i, "minecraft:player_head", "\u00a7f" + t.name(), lore, right -> {
                if (right) mod.card(t.id(), t.name()).forEach(viewer::send);
                else playerPanel(viewer, t);
            });
        }

        double tps = host.tps();
        pn.add(45, "minecraft:clock", "\u00a7fTPS " + (tps < 0 ? "?" : String.format(Locale.ROOT, "%.1f", Math.min(20.0, tps))),
                List.of(L.t("p.b3450d91") + String.format(Locale.ROOT, "%.1f", host.mspt()) + "ms",
                        L.t("p.a5bf5ef7") + all.size() + "/" + host.maxPlayers(), L.t("p.9d2acea9")),
                r -> host.lag(8).forEach(viewer::send));
        pn.add(46, "minecraft:chest", L.t("p.e45ba4fc"), List.of(L.t("p.b4d3ba01")),
                r -> { host.saveAll(); viewer.send(P + L.t("p.34c10556")); });
        pn.add(47, maint ? "minecraft:red_concrete" : "minecraft:lime_concrete",
                L.t("p.a5e39c14") + (maint ? L.t("p.538020b5") : L.t("p.9861085a")),
                List.of(L.t("p.85a31d3e"), L.t("p.591ce3a0")),
                r -> { maintenance(Sender.of(viewer), new String[]{"maintenance", maint ? "off" : "on"});
                    mainPanel(viewer, panelPage.getOrDefault(viewer.id(), 0)); });
        pn.add(48, "minecraft:writable_book", L.t("p.d6e65dcd"),
                List.of("\u00a77config.json \u00b7 groups.json \u00b7 crux.properties"),
                r -> command(Sender.of(viewer), new String[]{"reload"}));
        pn.add(49, "minecraft:spyglass", L.t("p.e120c504") + (blocklog.inspecting.contains(viewer.id())
                ? L.t("p.ba2bf2c5") : L.t("p.71af7d0b")), List.of(L.t("p.e2eade11")),
                r -> { inspect(Sender.of(viewer)); mainPanel(viewer, panelPage.getOrDefault(viewer.id(), 0)); });
        if (stream.enabled()) pn.add(50, "minecraft:amethyst_shard", L.t("p.1bbcbbab"),
                List.of(L.t("p.2c853480") + stream.playing.size() + L.t("p.386433f7") + stream.queue.size()),
                r -> { var x = stream.rotate(true); if (x != null) applyRotation(x.get(0), x.get(1));
                    mainPanel(viewer, panelPage.getOrDefault(viewer.id(), 0)); });

        // Arrows appear only when a previous or next page exists; pg captures the page for the
        // click handler.
        if (page > 0) { int pg = page; pn.add(52, "minecraft:arrow", L.t("p.8f2ec38d"), List.of(), r -> mainPanel(viewer, pg - 1)); }
        if (page < pages - 1) { int pg = page; pn.add(53, "minecraft:arrow", L.t("p.25add681"), List.of(), r -> mainPanel(viewer, pg + 1)); }
        host.openPanel(viewer, pn);
    }

    /**
     * Three-row action panel for one target player.
     */
    public void playerPanel(CPlayer viewer, CPlayer t) {
        Panel pn = new Panel("\u2063\u2063" + L.t("p.6c90094e") + t.name(), 3);
        Sender sv = Sender.of(viewer);
        pn.add(0, "minecraft:player_head", "\u00a7f" + t.name(),
                mod.card(t.id(), t.name()).subList(1, Math.min(4, mod.card(t.id(), t.name()).size())), r -> {});
        pn.add(2, "minecraft:leather_boots", L.t("p.ea4ada80"), List.of(L.t("p.5b256fc3")),
                r -> { command(sv, new String[]{"kick", t.name(), L.t("p.c29fba5a"), L.t("p.3da7db2e")}); viewer.closePanel(); });
        pn.add(3, "minecraft:paper", L.t("p.8a00cfef"), List.of(),
                r -> command(sv, new String[]{"mute", t.name(), "10m", L.t("p.c29fba5a"), L.t("p.2fa92e95")}));
        pn.add(4, "minecraft:book", L.t("p.a9c76865"), List.of(),
                r -> command(sv, new String[]{"mute", t.name(), "1h", L.t("p.c29fba5a"), L.t("p.2fa92e95")}));
        pn.add(5, "minecraft:feather", L.t("p.e0733be3"), List.of(), r -> command(sv, new String[]{"unmute", t.name()}));
        pn.add(6, "minecraft:bell", L.t("p.dd730831"),
                List.of(L.t("p.64dfb3f5")), r -> command(sv, new String[]{"warn", t.name(), L.t("p.c29fba5a"), L.t("p.2fa92e95"), L.t("p.2f05eb04")}));
        pn.add(11, "minecraft:red_wool", L.t("p.49ec1ec3"), List.of(), r -> { command(sv, new String[]{"ban", t.name(), "1d", L.t("p.c29fba5a"), L.t("p.2fa92e95")}); viewer.closePanel(); });
        pn.add(12, "minecraft:red_concrete", L.t("p.0c4449f2"), List.of(), r -> { command(sv, new String[]{"ban", t.name(), "7d", L.t("p.c29fba5a"), L.t("p.2fa92e95")}); viewer.closePanel(); });
        // The permanent ban fires only on a right click; a left click does nothing.
        pn.add(13, "minecraft:tnt", L.t("p.a618d192"), List.of(L.t("p.85b7c515")),
                r -> { if (r) { command(sv, new String[]{"ban", t.name(), "perm", L.t("p.c29fba5a"), L.t("p.2fa92e95")}); viewer.closePanel(); } });
        pn.add(15, "minecraft:chest", L.t("p.5052f281"), List.of(),
                r -> { if (!host.inventory(viewer, t)) viewer.send(L.t("p.c4f87df9")); });
        pn.add(16, "minecraft:ender_pearl", L.t("p.4e6c2b0a"), List.of(),
                r -> { viewer.closePanel(); viewer.teleport(t.world(), t.x() + .5, t.y(), t.z() + .5); });
        // A right click sets creative, a left click survival.
        pn.add(20, "minecraft:grass_block", L.t("p.1965ff02"), List.of(L.t("p.37167535")),
                r -> t.gamemode(r ? "creative" : "survival"));
        pn.add(21, "minecraft:ender_eye", L.t("p.cb76f6ae"), List.of(), r -> t.gamemode("spectator"));

        List<String> gs = new ArrayList<>(perms.groups().keySet());
        String cur = perms.groupOf(t.id());
        pn.add(23, "minecraft:name_tag", L.t("p.7c7171c3") + cur,
                List.of(L.t("p.ff75c445") + String.join(" \u2192 ", gs) + ")"), r -> {
                    // Needs crux.perms, checked on each click.
                    if (!can(viewer, "crux.perms")) { viewer.send(L.t("p.d0c08e18")); return; }
                    // Moves to the next group in key order and wraps to the start; a group not in
                    // the list gives index -1 and so moves to the first group.
                    String next = gs.get((gs.indexOf(cur) + 1) % gs.size());
                    perms.setGroup(t.id(), t.name(), next);
                    nameplate(t);
                    playerPanel(viewer, t);
                });
        // Returns to the page the viewer last opened on the main panel.
        pn.add(26, "minecraft:arrow", L.t("p.61d7a02d"), List.of(),
                r -> mainPanel(viewer, panelPage.getOrDefault(viewer.id(), 0)));
        host.openPanel(viewer, pn);
    }

    // ---- tab completion ---------------------------------------------------

    public static final List<String> SUBS = List.of(
            "panel", "kick", "ban", "unban", "mute", "unmute", "warn", "info",
            "bans", "mutes", "group", "perm", "maintenance", "region", "wand",
            "inspect", "log", "rollback", "tps", "lag", "save", "restart",
            "crash", "world", "pregen", "set", "replace", "walls", "copy",
            "paste", "undo", "pos1", "pos2", "join", "leave", "queue",
            "next", "raffle", "rotate", "teams", "vote", "broadcast", "stream",
            "discord", "users", "notice", "features", "reload", "money", "pay", "eco", "home", "sethome", "delhome", "homes",
            "warp", "setwarp", "warps", "spawn", "setspawn", "tpa", "tpaccept",
            "tpdeny", "kit", "clear", "backup", "shop", "buy", "chunks", "link", "testserver", "model");

    /** Built-ins plus every module's commands, all handled through {@link #command}. */
    public static final List<String> ALL_SUBS = java.util.stream.Stream
            .concat(SUBS.stream(), Modules.commands().stream()).distinct().toList();

    /** ALL_SUBS without a few common server verbs. */
    public static final List<String> SHORT = ALL_SUBS.stream()
            .filter(c -> !List.of("kick","ban","clear","reload","list","save","link").contains(c)).toList();

    /**
     * Completes sub-command names, player names for targeted commands, and group names for /group.
     */
    public List<String> complete(Sender s, String[] a) {
        List<String> out = new ArrayList<>();
        if (a.length == 1) {
            // Prefix match against ALL_SUBS, case-insensitive on the input.
            for (String c : ALL_SUBS) if (c.startsWith(a[0].toLowerCase())) out.add(c);
        } else if (a.length == 2 && List.of("kick","ban","unban","mute","unmute","warn","info","group","perm","panel").contains(a[0].toLowerCase())) {
            for (CPlayer p : host.players()) if (p.name().toLowerCase().startsWith(a[1].toLowerCase())) out.add(p.name());
        } else if (a.length == 3 && a[0].equalsIgnoreCase("group")) {
            for (String g : perms.groups().keySet()) if (g.startsWith(a[2].toLowerCase())) out.add(g);
        }
        // Enabled modules that own the sub-command add their own suggestions after the built-in
        // ones.
        if (a.length > 1) for (int i = 0; i < modules.size(); i++)
            if (modules.get(i).on() && Modules.ALL.get(i).commands().contains(a[0].toLowerCase())) out.addAll(modules.get(i).complete(this, s, a));
        return out;
    }
}
