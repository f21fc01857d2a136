/*
 * Holds the per-server state and command handling for homes, warps, spawn, teleport requests, a
 * balance-based shop, daily rewards, kits, a chat filter and admin tools. Settings come from the
 * config object passed to load, while player data lives in a JSON document that is re-read at load
 * and written back after each change. The command method maps a subcommand to a feature group,
 * refuses groups switched off in config, then dispatches on the subcommand, with most actions
 * ending in host console commands. The filter, teleport-request and chat maps are in-memory only
 * and are lost when the object is discarded.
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
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Player-facing extras: sethome/home, setwarp/warp, spawn, tpa, a simple
 * economy with a shop, daily rewards, kits, a chat filter, and admin tools
 * (forced chunks, item cleanup, backups). Commands run through the shared
 * {@link Host} console.
 */
public final class Extras {
    private final Path file;
    /**
     * Player data read from the data file by load; it stays an empty object until then.
     */
    private JsonObject data = new JsonObject();
    /**
     * Settings object from load; before load it is empty, so every lookup falls back to its
     * default.
     */
    private JsonObject cfg = new JsonObject();
    private final Map<UUID, UUID> tpa = new ConcurrentHashMap<>(); // target -> requester
    /**
     * Per player, send times in milliseconds within the last five seconds, used by the anti-flood
     * check in filter.
     */
    private final Map<UUID, List<Long>> chatTimes = new ConcurrentHashMap<>();
    /**
     * Per player, times of hits against the shared word list within the last ten minutes.
     */
    private final Map<UUID, List<Long>> strikes = new ConcurrentHashMap<>();
    /**
     * Per player, the time in milliseconds at which a strike mute ends.
     */
    private final Map<UUID, Long> chatMuted = new ConcurrentHashMap<>();
    /**
     * Assigned from outside this class; while it is null the shared-list check in filter is
     * skipped.
     */
    CruxFilter words; // shared Crux word list (used when filter.crux is on)

    public Extras(Path dataDir) {
        this.file = dataDir.resolve("extras.json");
    }

    // ---- config defaults ---------------------------------------------------------

    public static JsonObject defaults() {
        // Builds a fresh default settings tree on each call, with the same keys that the getters
        // and command read.
        JsonObject d = new JsonObject();
        d.addProperty("enabled", true);
        d.addProperty("maxHomes", 3);
        d.addProperty("cleanupMinutes", 0); // 0 = off
        d.addProperty("cruxOnly", false);
        JsonObject ft = new JsonObject(); // per-feature switches, all on by default
        for (String k : FEATURES) ft.addProperty(k, true);
        d.add("features", ft);

        JsonObject f = new JsonObject();
        f.addProperty("enabled", true);
        JsonArray w = new JsonArray();
        // The own-word list is seeded from localized entries plus one literal; each is matched as
        // a lowercase substring.
        for (String s : new String[]{L.t("p.e06e4c82"), L.t("p.90d25d1b"), L.t("p.da4b8ca1"), L.t("p.c2d8b675"), "fuck"}) w.add(s);
        f.add("words", w);
        f.addProperty("crux", false); // also block the shared Crux word list
        // strikes counts shared-list hits within ten minutes; at 0 the mute branch never runs and
        // each hit is only blocked.
        f.addProperty("strikes", 3); // hits before a timed mute (0 = just block)
        f.addProperty("muteMinutes", 5);
        f.addProperty("spam", true); // anti-flood rate limit
        d.add("filter", f);

        JsonObject r = new JsonObject();
        r.addProperty("enabled", false);
        JsonArray rc = new JsonArray();
        rc.add("give {player} minecraft:bread 8");
        r.add("commands", rc);
        d.add("reward", r);

        JsonObject kits = new JsonObject();
        JsonArray starter = new JsonArray();
        starter.add("give {player} minecraft:stone_sword 1");
        starter.add("give {player} minecraft:bread 16");
        kits.add("starter", starter);
        d.add("kits", kits);
        return d;
    }

    public void load(JsonObject c) {
        // The settings object is kept as given, so later edits to it take effect without another
        // load.
        this.cfg = c;
        this.data = Store.read(file);
    }

    private void save() {
        Store.write(file, data);
    }

    public boolean enabled() {
        return Store.bool(cfg, "enabled", true);
    }

    public boolean cruxOnly() {
        return Store.bool(cfg, "cruxOnly", false);
    }

    public String entry() {
        return Store.str(cfg, "entry", "");
    }

    public boolean cruxWords() {
        JsonObject f = Store.obj(cfg, "filter");
        // True only when the filter as a whole and its shared-list option are both on.
        return Store.bool(f, "enabled", true) && Store.bool(f, "crux", false);
    }

    // ---- per-feature switches ----------------------------------------------------

    /** The commands that hand out value or warp players around — each switchable. */
    static final String[] FEATURES = {"home", "warp", "spawn", "tpa", "money", "shop", "kit"};

    /** The feature group a subcommand belongs to, or null (utility: chunks, backup…). */
    static String groupOf(String sub) {
        // Only subcommands listed here can be switched off; chunks, clear, cleanup and backup
        // return null and are never gated.
        return switch (sub) {
            case "sethome", "home", "delhome", "homes" -> "home";
            case "setwarp", "warp", "delwarp", "warps" -> "warp";
            case "setspawn", "spawn" -> "spawn";
            case "tpa", "tpaccept", "tpdeny" -> "tpa";
            case "money", "bal", "pay", "eco" -> "money";
            case "shop", "buy" -> "shop";
            case "kit" -> "kit";
            default -> null;
        };
    }

    public boolean feature(String group) {
        JsonObject f = Store.obj(cfg, "features");
        // shop is useless without money to spend
        if (group.equals("shop") && !Store.bool(f, "money", true)) return false;
        return Store.bool(f, group, true);
    }

    public int cleanupMinutes() {
        return (int) Store.num(cfg, "cleanupMinutes", 0);
    }

    /** null = allowed, otherwise the reason to block (and warn) the player. */
    public String filter(CPlayer p, String msg) {
        // Checks run in order: active mute, own words, shared list, then flood and repeat, so a
        // blocked line never enters the flood window.
        JsonObject f = Store.obj(cfg, "filter");
        if (!Store.bool(f, "enabled", true)) return null;
        long now = System.currentTimeMillis();
        Long until = chatMuted.get(p.id());
        if (until != null && until > now) {
            // Remaining seconds are rounded up: 1,500 ms left gives (1500 + 999) / 1000 = 2.
            return L.t("p.cf_muted_left").replace("{0}", String.valueOf((until - now + 999) / 1000));
        }
        // For example "b.a-d w*ord" becomes "badword" before matching; the shared-list check below
        // still receives the raw message.
        String low = msg.toLowerCase().replaceAll("[\\s.\\-_*]", ""); // strip spacing/punctuation used to dodge the list
        // instant block: your own words (always on once the filter is)
        for (JsonElement w : Store.arr(f, "words"))
            if (!J_L_String.isBlank(w.getAsString()) && low.contains(w.getAsString().toLowerCase()))
                return L.t("p.00d744b1");
        // crux filter: strikes accrue, then a timed mute — not an instant kick
        if (words != null && Store.bool(f, "crux", false) && words.find(msg) != null) {
            int limit = (int) Store.num(f, "strikes", 3);
            List<Long> hits = strikes.computeIfAbsent(p.id(), k -> new ArrayList<>());
            // The list is locked because two chat lines from one player can be filtered on
            // different threads.
            synchronized (hits) {
                // A hit is forgotten after ten minutes, so with the default of 3 only three hits
                // inside any ten-minute span cause a mute.
                hits.removeIf(t -> now - t > 600_000); // forget strikes older than 10 min
                hits.add(now);
                if (limit > 0 && hits.size() >= limit) {
                    // The mute length is clamped to 1 to 1440 minutes: a setting of 0 gives 1, and
                    // 3000 gives 1440.
                    long min = Math.max(1, Math.min(1440, Store.num(f, "muteMinutes", 5)));
                    chatMuted.put(p.id(), now + min * 60_000);
                    // Clearing the strikes means the player begins again at zero after the mute
                    // ends.
                    hits.clear();
                    return L.t("p.cf_muted").replace("{0}", String.valueOf(min));
                }
            }
            // A shared-list hit that stays below the limit is blocked and a strike is recorded,
            // but no mute follows.
            return L.t("p.cf_blocked");
        }
        if (!Store.bool(f, "spam", true)) return null;
        long sentAt = System.currentTimeMillis();
        List<Long> ts = chatTimes.computeIfAbsent(p.id(), k -> new ArrayList<>());
        // Only sends from the last five seconds are kept, so the sixth message within that span is
        // refused.
        ts.removeIf(t -> sentAt - t > 5000);
        ts.add(sentAt);
        if (ts.size() > 5) return L.t("p.fe3ad7e4");
        // The previous line is replaced even when this one is then refused as a repeat.
        String last = lastChat.put(p.id(), msg);
        // A repeat is refused only when it is longer than three characters and another message was
        // sent in the last five seconds.
        if (msg.equals(last) && msg.length() > 3 && ts.size() > 1) return L.t("p.a03aee7f");
        return null;
    }

    private final Map<UUID, String> lastChat = new ConcurrentHashMap<>();

    /**
     * Returns -1 for text that is not a whole number; callers treat any negative result as invalid
     * input.
     */
    static long parse(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ---- economy -----------------------------------------------------------------

    public long balance(UUID id) {
        // Balances are keyed by the UUID string, and a player with no entry reads as 0.
        return Store.num(Store.obj(data, "money"), id.toString(), 0);
    }

    /**
     * Synchronized so that concurrent changes to one balance cannot both read the same starting
     * value.
     */
    public synchronized boolean addMoney(UUID id, long delta) {
        JsonObject m = Store.obj(data, "money");
        long v = Store.num(m, id.toString(), 0) + delta;
        // A change that would drop the balance below zero is refused and nothing is saved: with 30
        // held, a delta of -50 returns false.
        if (v < 0) return false;
        m.addProperty(id.toString(), v);
        save();
        return true;
    }

    /** Charges the player for the named shop entry, then runs its command or gives its item. */
    private void buy(Host host, CPlayer p, String name) {
        // Entries are matched by name, ignoring case and surrounding spaces, and the first match
        // wins.
        for (JsonElement e : Store.arr(cfg, "shop")) {
            JsonObject o = e.getAsJsonObject();
            if (!Store.str(o, "name", "").equalsIgnoreCase(name.trim())) continue;
            long price = Store.num(o, "price", 0);
            // The charge happens before the reward, so an entry is only handed out once the player
            // can pay for it.
            if (!addMoney(p.id(), -price)) {
                p.send(L.t("p.71e6a926") + balance(p.id()) + L.t("p.294411c1") + price + ")");
                return;
            }
            String cmd = Store.str(o, "command", "");
            if (J_L_String.isBlank(cmd))
                cmd = "give {player} " + Store.str(o, "item", "minecraft:stone") + " " + Store.num(o, "amount", 1);
            // The player name fills {player}, and one leading slash is dropped because console
            // commands are sent without it.
            host.console(cmd.replace("{player}", p.name()).replaceFirst("^/", ""));
            p.send("\u00a7c[Crux] \u00a7f" + Store.str(o, "name", "") + L.t("p.c6841f6b") + price + L.t("p.499c2ad2") + balance(p.id()) + ")");
            return;
        }
        // Reached only when no entry name matched.
        p.send(L.t("p.0b350fc7"));
    }

    /**
     * Runs the configured console commands for entries whose event (and
     * optional "contains" text) match. config: "automation".
     */
    public void automate(Host host, String event, CPlayer p, String message) {
        if (!enabled()) return;
        for (JsonElement e : Store.arr(cfg, "automation")) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            // Each entry in the list whose event matches is run, so one event can fire several
            // commands.
            if (!event.equals(Store.str(o, "event", ""))) continue;
            String c = Store.str(o, "contains", "");
            // A non-empty contains value requires a message that includes it, so such entries
            // never fire for a null message.
            if (!c.isEmpty() && (message == null || !message.contains(c))) continue;
            // only safe text ever reaches the console: {message} is stripped to
            // plain words/punctuation so a crafted line can't inject another command
            String cmd = Store.str(o, "command", "")
                .replace("{player}", p == null ? "" : p.name())
                .replace("{message}", message == null ? "" : message.replaceAll("[^\\p{L}\\p{N} ?!.,]", ""));
            // A leading slash is removed, and a command left blank after substitution is skipped.
            if (!J_L_String.isBlank(cmd)) host.console(cmd.startsWith("/") ? cmd.substring(1) : cmd);
        }
    }

    public void reward(Host host, CPlayer p) {
        JsonObject r = Store.obj(cfg, "reward");
        if (!Store.bool(r, "enabled", false)) return;
        // Stores the ISO local date string, so the reward becomes available again once the
        // server's local date changes.
        String today = LocalDate.now().toString();
        JsonObject got = Store.obj(data, "rewarded");
        if (today.equals(Store.str(got, p.id().toString(), ""))) return; // once a day
        // The claim is recorded and saved before the commands run, so a second call on the same
        // day returns above.
        got.addProperty(p.id().toString(), today);
        save();
        for (JsonElement c : Store.arr(r, "commands"))
            host.console(c.getAsString().replace("{player}", p.name()));
        p.send("\u00a7c[Crux] \u00a7f" + L.t("p.a9621a26"));
    }

    // ---- home / warp / spawn -------------------------------------------------------

    private static JsonObject loc(CPlayer p) {
        // Saves the world name and position for later use with go; 0.5 is added to x and z, while
        // y is stored as is.
        JsonObject o = new JsonObject();
        o.addProperty("w", p.world());
        o.addProperty("x", p.x() + 0.5);
        o.addProperty("y", p.y());
        o.addProperty("z", p.z() + 0.5);
        return o;
    }

    private static void go(CPlayer p, JsonObject o) {
        // A missing world name falls back to "world"; x, y and z must be present or getAsDouble
        // fails.
        p.teleport(Store.str(o, "w", "world"), o.get("x").getAsDouble(), o.get("y").getAsDouble(), o.get("z").getAsDouble());
    }

    // ---- command entry --------------------------------------------------------------

    public boolean command(Crux crux, Host host, Sender sender, String[] args) {
        // Returns false when the module is off, when there are no arguments, or when the
        // subcommand is unknown, so the caller can treat the input as not handled.
        if (!enabled() || args.length == 0) return false;
        String sub = args[0].toLowerCase();
        // per-feature switches: a disabled feature group is refused for every sender
        String group = groupOf(sub);
        // The feature check runs before the player check, so a console sender is refused a
        // disabled group too.
        if (group != null && !feature(group)) {
            sender.send(L.t("p.feature_off"));
            return true;
        }
        CPlayer p = sender.player();
        final String P = "\u00a7c[Crux] \u00a7f";
        switch (sub) {
            case "sethome", "home", "delhome", "homes" -> {
                // Home commands need a player sender; from the console they do nothing and still
                // report as handled.
                if (p == null) return true;
                JsonObject homes = Store.obj(Store.obj(data, "homes"), p.id().toString());
                // Home names are lowercased and default to "home" when none is given.
                String name = args.length > 1 ? args[1].toLowerCase() : "home";
                if (sub.equals("sethome")) {
                    // The cap only applies to new names, so an existing home can always be moved;
                    // the unlimited permission skips the cap.
                    if (!homes.has(name) && homes.size() >= Store.num(cfg, "maxHomes", 3)
                        && !crux.can(p, "crux.home.unlimited")) {
                        p.send(L.t("p.d57accbb") + Store.num(cfg, "maxHomes", 3) + L.t("p.9adfa532"));
                        return true;
                    }
                    homes.add(name, loc(p));
                    save();
                    p.send(P + L.t("p.68582d6a") + name + L.t("p.6d9e56ab"));
                } else if (sub.equals("delhome")) {
                    homes.remove(name);
                    save();
                    p.send(P + L.t("p.68582d6a") + name + L.t("p.9a80fbdb"));
                } else if (sub.equals("homes")) {
                    p.send(P + L.t("p.fcc460dd") + String.join(", ", homes.keySet()));
                } else {
                    if (homes.has(name)) { crux.beforeTeleport(p); go(p, homes.getAsJsonObject(name)); p.send(P + L.t("p.6d948634")); }
                    else p.send(L.t("p.28bfc122") + name + L.t("p.aac23c76") + name);
                }
            }
            case "setwarp", "warp", "delwarp", "warps" -> {
                JsonObject warps = Store.obj(data, "warps");
                String name = args.length > 1 ? args[1].toLowerCase() : "";
                // A missing name on warp or delwarp lists the warps instead, so delwarp with no
                // name changes nothing.
                if (sub.equals("warps") || (name.isEmpty() && !sub.equals("setwarp"))) {
                    sender.send(P + L.t("p.2e0c6b0c") + String.join(", ", warps.keySet()));
                } else if (sub.equals("setwarp") || sub.equals("delwarp")) {
                    // Setting and deleting warps need the permission, checked against the sender
                    // so the console may also use them.
                    if (!crux.can(sender, "crux.warp.set")) { sender.send(L.t("p.d0c08e18")); return true; }
                    if (sub.equals("delwarp")) { warps.remove(name); save(); sender.send(P + L.t("p.d8b8bce7")); }
                    else if (p != null && !name.isEmpty()) { warps.add(name, loc(p)); save(); sender.send(P + L.t("p.11dbd1b9") + name + L.t("p.2793e35d")); }
                } else {
                    // Warping needs a player sender and an existing warp name; otherwise the
                    // sender gets the not-found message.
                    if (p != null && warps.has(name)) { crux.beforeTeleport(p); go(p, warps.getAsJsonObject(name)); }
                    else sender.send(L.t("p.20ee4de5"));
                }
            }
            case "setspawn", "spawn" -> {
                if (p == null) return true;
                if (sub.equals("setspawn")) {
                    if (!crux.can(p, "crux.warp.set")) { p.send(L.t("p.d0c08e18")); return true; }
                    // A single spawn point is stored at the top level of the data document, and
                    // each setspawn overwrites it.
                    data.add("spawn", loc(p));
                    save();
                    p.send(P + L.t("p.ed772602"));
                } else if (data.has("spawn")) {
                    crux.beforeTeleport(p); go(p, data.getAsJsonObject("spawn"));
                } else p.send(L.t("p.0fdc93b8"));
            }
            case "tpa", "tpaccept", "tpdeny" -> {
                if (p == null) return true;
                if (sub.equals("tpa")) {
                    CPlayer t = args.length > 1 ? host.player(args[1]) : null;
                    if (t == null || t.id().equals(p.id())) { p.send(L.t("p.15c0619f")); return true; }
                    // Requests are keyed by target, so a newer request to the same player replaces
                    // the earlier one.
                    tpa.put(t.id(), p.id());
                    t.send(P + p.name() + L.t("p.d112edb3"));
                    p.send(P + t.name() + L.t("p.867e6f44"));
                } else {
                    // The request is removed whether it is accepted or denied, so each request can
                    // be answered only once.
                    UUID from = tpa.remove(p.id());
                    CPlayer f = from == null ? null : host.player(from);
                    if (f == null) { p.send(L.t("p.502539f6")); return true; }
                    // The requester is moved to the accepting player's current position, offset by
                    // 0.5 on x and z like stored homes.
                    if (sub.equals("tpaccept")) { crux.beforeTeleport(f); f.teleport(p.world(), p.x() + 0.5, p.y(), p.z() + 0.5); f.send(P + p.name() + L.t("p.a37d2017")); }
                    else f.send(P + p.name() + L.t("p.072e4182"));
                }
            }
            case "shop", "buy" -> {
                JsonArray shop = Store.arr(cfg, "shop");
                if (p == null) {
                    sender.send(L.t("p.4c6ac267"));
                } else if (shop.isEmpty()) {
                    p.send(L.t("p.c4d5744f"));
                } else if (sub.equals("buy") && args.length > 1) {
                    // Arguments after "buy" are joined with spaces so that item names containing
                    // spaces still match.
                    buy(host, p, String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
                } else if (host.supports("panel")) {
                    Panel panel = new Panel(L.t("p.1128d2da") + balance(p.id()) + ")",
                            Math.min(6, (shop.size() + 8) / 9));
                    // At most 54 entries fill the six-row panel, and clicking a slot buys that
                    // entry by name.
                    for (int i = 0; i < Math.min(54, shop.size()); i++) {
                        JsonObject o = shop.get(i).getAsJsonObject();
                        String name = Store.str(o, "name", "?");
                        panel.add(i, Store.str(o, "item", "minecraft:chest"), "\u00a7f" + name,
                            J_U_List.of("\u00a7e" + Store.num(o, "price", 0) + " \u00a77\u2014 \u00a7a\ub20c\ub7ec\uc11c \uc0ac\uae30"),
                            right -> buy(host, p, name));
                    }
                    host.openPanel(p, panel);
                } else {
                    // Hosts without panel support get a plain text list of every entry and its
                    // price.
                    p.send(P + L.t("p.ec92921c"));
                    for (JsonElement e : shop)
                        p.send("\u00a77- \u00a7f" + Store.str(e.getAsJsonObject(), "name", "?") + " \u00a7e" + Store.num(e.getAsJsonObject(), "price", 0));
                }
            }
            case "chunks" -> {
                if (!crux.can(sender, "crux.chunks")) { sender.send(L.t("p.d0c08e18")); return true; }
                List<String> list = host.forcedChunks();
                sender.send(P + L.t("p.c38ebb9a") + list.size() + L.t("p.11600c9a") + (list.isEmpty() ? "" : L.t("p.20241d28")));
                // Only the first 20 chunks are printed; with 25 the line below reports the
                // remaining 5.
                for (int i = 0; i < Math.min(20, list.size()); i++) sender.send("\u00a77- " + list.get(i));
                if (list.size() > 20) sender.send("\u00a77\u2026 " + (list.size() - 20) + L.t("p.24b6e5bb"));
            }
            case "kit" -> {
                JsonObject kits = Store.obj(cfg, "kits");
                // A console sender, a missing name or an unknown kit gets the list of kit names.
                if (p == null || args.length < 2 || !kits.has(args[1].toLowerCase())) {
                    sender.send(P + L.t("p.1b5b25c7") + String.join(", ", kits.keySet()));
                    return true;
                }
                String k = args[1].toLowerCase();
                JsonObject used = Store.obj(Store.obj(data, "kits"), p.id().toString());
                // Any recorded claim blocks the kit for good unless the player has the unlimited
                // permission; the stored time is written but never compared.
                if (used.has(k) && !crux.can(p, "crux.kit.unlimited")) { p.send(L.t("p.9371177e")); return true; }
                // The claim is saved before the kit commands run, so the kit cannot be claimed
                // twice.
                used.addProperty(k, System.currentTimeMillis() / 1000);
                save();
                for (JsonElement c : kits.getAsJsonArray(k)) host.console(c.getAsString().replace("{player}", p.name()));
                p.send(P + L.t("p.9a5e3cf4") + k + L.t("p.eebc5d2b"));
            }
            case "money", "bal", "pay", "eco" -> {
                JsonObject m = Store.obj(data, "money");
                if (sub.equals("pay")) {
                    CPlayer t = args.length > 2 ? host.player(args[1]) : null;
                    // parse returns -1 for text that is not a number, so a bad amount is rejected
                    // together with zero and negatives.
                    long n = args.length > 2 ? parse(args[2]) : -1;
                    if (p == null || t == null || n <= 0) { sender.send(L.t("p.79ef6429")); return true; }
                    long mine = Store.num(m, p.id().toString(), 0);
                    if (mine < n) { p.send(L.t("p.a6a8d934") + mine + ")"); return true; }
                    // Both balances are written to the money object directly and saved once,
                    // instead of calling addMoney twice.
                    m.addProperty(p.id().toString(), mine - n);
                    m.addProperty(t.id().toString(), Store.num(m, t.id().toString(), 0) + n);
                    save();
                    p.send(P + t.name() + L.t("p.9976506d") + n + L.t("p.fbbc68dd"));
                    t.send(P + p.name() + L.t("p.7ff6204a") + n + L.t("p.f5b3db85"));
                } else if (sub.equals("eco")) {
                    if (!crux.can(sender, "crux.eco")) { sender.send(L.t("p.d0c08e18")); return true; }
                    CPlayer t = args.length > 3 ? host.player(args[2]) : null;
                    // Unlike pay, eco accepts an amount of 0, so "set" can reset a balance to
                    // zero.
                    long n = args.length > 3 ? parse(args[3]) : -1;
                    if (t == null || n < 0) { sender.send(L.t("p.363ea7c7")); return true; }
                    long cur = Store.num(m, t.id().toString(), 0);
                    // give adds, take floors at zero (50 take 80 gives 0), and any other action
                    // sets the balance to the amount.
                    long v = switch (args[1].toLowerCase()) { case "give" -> cur + n; case "take" -> Math.max(0, cur - n); default -> n; };
                    m.addProperty(t.id().toString(), v);
                    save();
                    sender.send(P + t.name() + " = " + v);
                } else if (p != null) {
                    p.send(P + L.t("p.1d94a38a") + Store.num(m, p.id().toString(), 0));
                }
            }
            case "clear", "cleanup" -> {
                if (!crux.can(sender, "crux.lag")) { sender.send(L.t("p.d0c08e18")); return true; }
                int n = host.clearItems();
                // A negative count from the host picks the separate message in place of a
                // removed-items count.
                sender.send(n < 0 ? L.t("p.cefe40d8") : P + L.t("p.e9bd45af") + n + L.t("p.aee281d1"));
            }
            case "backup" -> {
                if (!crux.can(sender, "crux.backup")) { sender.send(L.t("p.d0c08e18")); return true; }
                // With no operation given, backup defaults to making a new backup now.
                String op = args.length > 1 ? args[1].toLowerCase() : "now";
                if (op.equals("restore")) {
                    if (args.length < 3) { sender.send(P + L.t("p.0979058a") + String.join(", ", Backup.list(host.root()))); return true; }
                    // A null result means the restore request was accepted; any other text is an
                    // error shown to the sender.
                    String r = Backup.requestRestore(host.root(), args[2]);
                    if (r != null) { sender.send("\u00a7c" + r); return true; }
                    host.broadcast(P + L.t("p.f11f5ed5"));
                    host.saveAll();
                    // The world is saved first and the server is then shut down after a delay; the
                    // restore request was already filed by requestRestore.
                    host.later(3, () -> host.shutdown(L.t("p.823ab344")));
                } else if (op.equals("list")) {
                    sender.send(P + L.t("p.0979058a") + String.join(", ", Backup.list(host.root())));
                } else {
                    // The copy starts after a short delay on a separate named thread, and its
                    // result is sent back through runSync.
                    host.saveAll(); // save everything before copying
                    host.later(2, () -> new Thread(() -> {
                        String result = Backup.make(host.root());
                        // A result starting with "!" is an error message, sent without the "!"
                        // prefix; any other result follows the success text.
                        host.runSync(() -> sender.send(result.startsWith("!")
                            ? "\u00a7c" + result.substring(1) : P + L.t("p.471240e4") + result));
                    }, "Crux-Backup").start());
                }
            }
            default -> { return false; }
        }
        // Every case that does not return earlier counts as handled.
        return true;
    }
}
