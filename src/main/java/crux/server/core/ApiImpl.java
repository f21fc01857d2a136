/*
 * Builds the server half of the client API: nearly every outbound feature creates a small
 * {"v":1,"t":type} JSON object with msg(), clamps or filters its fields, and hands it to sendTo()
 * or send(), which pick the payload channel or a console tellraw. Per-player State objects live in
 * a concurrent map, are created lazily and are guarded by synchronizing on the State itself; they
 * hold open screens, registered keys, HUD caches, offered assets, rate windows and calls held
 * during the join grace. joined() opens that grace window and schedules greet(), which sends the
 * one-time setup once the player is known to run the client. Inbound traffic enters through
 * receive() or receivePayload(), is flood-capped and checked against State before listeners run.
 * tick() and pumpAssets() must be called periodically to repaint HUD slots and stream queued asset
 * parts.
 */
package crux.server.core;

import crux.api.CruxApi;
import crux.api.CruxDialog;
import crux.api.CruxHud;
import crux.api.CruxListener;
import crux.api.CruxMenu;
import crux.api.CruxRpg;
import crux.api.CruxStyle;
import crux.api.CruxWindow;
import crux.server.CruxServerCore;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_base.J_L_String;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_base.J_N_F_Files;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_net_http.J_N_H_HttpClient;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_net_http.J_N_H_HttpRequest;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_net_http.J_N_H_HttpResponse;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j16.stub.java_base.J_U_S_Stream;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j17.stub.java_base.J_U_HexFormat;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j9.stub.java_base.J_U_List;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j9.stub.java_base.J_U_Map;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j9.stub.java_base.J_U_Set;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/** The server side of the Crux API. Messages reach Crux clients over the API payload
 *  channel once confirmed, otherwise as a hidden {@code crux.api} tellraw translation;
 *  vanilla players get plain chat fallbacks where a feature has one. */
final class ApiImpl implements CruxApi {

    /**
     * Lowercase letters, digits, underscore, dot and hyphen, 1 to 32 characters: "quest.1" and
     * "boss-bar_2" match, "Quest" or a 33-character string do not. Every screen, slot, key, tab
     * and asset id passes through id(), which is also what keeps file stems from the asset folders
     * usable as ids.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_.\\-]{1,32}");
    /* The REST API base, overridable by the crux.api system property. */
    private static final String API = System.getProperty("crux.api", "https://api.service.example");
    /**
     * One shared client for all REST calls; it only bounds connecting, so badges() adds its own
     * per-request timeout as well.
     */
    private static final J_N_H_HttpClient HTTP = J_N_H_HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8)).build();
    /**
     * The owning instance, reached for the host adapter, the player policy, modules and the report
     * ledger.
     */
    private final Crux crux;
    /**
     * Copy-on-write so listeners can be added or removed while a dispatch loop is iterating
     * without a ConcurrentModificationException.
     */
    private final List<CruxListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by player UUID; entries are made on demand by state() and dropped in quit(). Methods
     * that only read use states.get() so they do not create an entry for a player who never had
     * one.
     */
    private final Map<UUID, State> states = new ConcurrentHashMap<>();
    /**
     * Server-wide style layered between the Ui style and a player's own style in styleMsg(); null
     * when unset or set to an empty style.
     */
    private volatile CruxStyle styleOverride;
    /**
     * Length of the join grace in milliseconds, compared against State.joinedAt in undecided().
     */
    private static final long HOLD_MS = 5000;

    /**
     * Every field is read and written while holding this object's monitor; that lock is held
     * briefly and sends are made after releasing it.
     */
    private static final class State {
        /**
         * Replaced on every valid hello; null until the first one, so clientInfo() reports empty
         * before then.
         */
        ClientInfo info;
        /**
         * Dialog id to the choice ids it offered; removed on the first reply, so a dialog answers
         * once.
         */
        final Map<String, Set<String>> dialogs = new HashMap<>();
        /**
         * Menu id to its button ids, consumed on the first reply like dialogs.
         */
        final Map<String, Set<String>> menus = new HashMap<>();
        /**
         * Window id to its slot and button ids; kept across clicks and removed only by a close.
         */
        final Map<String, Set<String>> windows = new HashMap<>();
        /**
         * Ids of text prompts awaiting an "i" answer; each answer removes its id.
         */
        final Set<String> asks = new HashSet<>();
        /**
         * Registered key ids, at most 16 per player; "k" messages for ids not in here are ignored.
         */
        final Set<String> keys = new HashSet<>();
        /**
         * Compared with the asset's current hash so unchanged content is offered once while
         * replaced content is offered again.
         */
        final Map<String, String> offered = new HashMap<>(); // asset id → hash last offered
        /**
         * When set, an "x camera" message from the client is treated as a closed screen and
         * reported to listeners.
         */
        boolean camera;                          // a cutscene camera is engaged
        final Set<String> partyIds = new HashSet<>(); // CruxRpg.party slots last sent (for clearing on the next frame)
        final Set<String> questIds = new HashSet<>(); // CruxRpg.quest slots last sent
        final Map<String, Live> live = new LinkedHashMap<>(); // hudLive slots, re-published in tick()
        final Map<String, String> cfgHud = new HashMap<>(); // config-authored Hud slots last sent, for diff
        final Map<String, String> sentHud = new HashMap<>(); // hud(id,…) dedup — last wire payload sent per slot
        /**
         * windowStart and count form the one-second flood window in receive(); payload records
         * whether the client confirmed the payload channel since its last hello; joinedAt starts
         * the grace window, zero meaning not started.
         */
        long windowStart; int count; boolean payload; long joinedAt;
        final List<Runnable> waiting = new ArrayList<>(); // messages held until this player's client is known
        CruxStyle style;
        /**
         * greeted makes greet() run once per State; probed is set when a hello probe was sent,
         * allowing an "h" reply to brand the player.
         */
        boolean greeted, probed;
        /**
         * Each entry is {time in ms, high 64 bits of the target's UUID}; pruned after an hour in
         * report().
         */
        final List<long[]> reports = new ArrayList<>(); // {time, target uuid high bits} — per-player report flood guard
        /**
         * Replaces the server default for this viewer only; tooltips(null) stores {"on":false}
         * rather than null, so it turns the overlay off instead of falling back.
         */
        JsonObject tooltips; // this viewer's tooltip look — null = server default
        JsonArray chatTabs; // this viewer's chat tabs — null = server default
    }

    /** A live HUD slot: the placeholder template + repaint cadence. */
    private static final class Live {
        /**
         * Raw template; {player} and host placeholders are resolved on each repaint in tick().
         */
        final String template;
        /**
         * Repaint interval counted in tick() calls, clamped to 1..60 by hudLive().
         */
        final int every;
        /**
         * Countdown to the next repaint; it starts at 0, so the first tick() decrements it to -1
         * and paints immediately.
         */
        int wait;
        /**
         * Last text published for this slot; an identical re-evaluation is not sent.
         */
        String last;
        Live(String template, int every) { this.template = template; this.every = every; }
    }

    /**
     * Stores the owner only; nothing is sent until joined() and the periodic pumps are driven.
     */
    ApiImpl(Crux crux) { this.crux = crux; }

    /**
     * Creates the State on first use; atomic under ConcurrentHashMap, so two threads get the same
     * instance.
     */
    private State state(UUID id) { return states.computeIfAbsent(id, k -> new State()); }

    /**
     * Fixed API level reported to plugins.
     */
    @Override public int apiVersion() { return 11; }
    @Override public String serverVersion() {
        // Read from the jar manifest's Implementation-Version; a null package or a missing
        // attribute both yield "dev".
        String v = Crux.class.getPackage() == null ? null : Crux.class.getPackage().getImplementationVersion();
        return v != null ? v : "dev";
    }

    /**
     * Linear scan of the host's player list on every call; a null id or a player not in the list
     * gives null.
     */
    private CPlayer online(UUID id) {
        if (id == null) return null;
        for (CPlayer p : crux.host.players()) if (id.equals(p.id())) return p;
        return null;
    }

    // ---- detection grace: a Crux hello landing a beat late must upgrade, not downgrade ----

    /** True while a player whose client is not yet identified is still inside the
     *  join grace window. Identified Crux players and branded clients are never held. */
    private boolean undecided(CPlayer p) {
        // A player counted as a Crux user, or one whose brand is already known, is decided and
        // never held.
        if (crux.policy.isCruxPlayer(p.name()) || crux.policy.brandOf(p.name()) != null) return false;
        State s = state(p.id());
        long now = System.currentTimeMillis();
        synchronized (s) {
            // If joined() has not stamped the time yet, the first check starts the window.
            // Example: joinedAt 1000 ms, a call at 5999 ms gives 4999 < 5000 and holds; a call at
            // 6000 ms no longer holds.
            if (s.joinedAt == 0) s.joinedAt = now;
            return now - s.joinedAt < HOLD_MS;
        }
    }

    /** The send gate: hold {@code again} while the player is still undecided.
     *  True = nothing sent now (the held call runs again later and re-gates itself). */
    private boolean hold(CPlayer p, Runnable again) {
        // Returns false for decided players, which lets callers fall through to their Crux or
        // vanilla path, or lets sendTo() report failure.
        if (!undecided(p)) return false;
        State s = state(p.id());
        boolean first;
        synchronized (s) {
            // Only the call that finds the queue empty schedules a flush, so one scheduled flush
            // serves a whole batch of held calls.
            first = s.waiting.isEmpty();
            // Up to 64 held calls per player; later ones are discarded while the method still
            // returns true.
            if (s.waiting.size() < 64) s.waiting.add(again); // bounded; excess drops (best-effort)
        }
        // If the player is still undecided when this flush runs, the queue is left intact;
        // joined()'s scheduled flushWaiting() calls or the hello-probe reply in receive() drain it
        // later.
        if (first) crux.host.later(6, () -> flushWaiting(p.id()));
        return true;
    }

    /**
     * Runs held calls only once the player is online and decided; a player who left keeps no queue
     * because quit() removed the State.
     */
    private void flushWaiting(UUID id) {
        State s = states.get(id);
        CPlayer p = online(id);
        if (s == null || p == null || undecided(p)) return; // left, or still undecided
        List<Runnable> todo;
        // The queue is copied and cleared under the lock and replayed outside it, so each held
        // call runs once and a replayed call that reaches hold() again cannot modify the list
        // being iterated.
        synchronized (s) { todo = new ArrayList<>(s.waiting); s.waiting.clear(); }
        for (Runnable r : todo) safe(r);
    }

    /** Online + Crux → the player, else null (the shared validity gate). */
    private CPlayer cruxPlayer(UUID id) {
        // The common precondition for Crux-only features: online and flagged by the policy.
        // Undecided and vanilla players both get null here.
        CPlayer p = online(id);
        return p != null && crux.policy.isCruxPlayer(p.name()) ? p : null;
    }

    @Override public boolean isCruxPlayer(UUID player) { return cruxPlayer(player) != null; }

    /**
     * Empty for offline players and for brands without the version marker.
     */
    @Override public Optional<String> clientVersion(UUID player) {
        CPlayer p = online(player);
        return p == null ? Optional.empty() : versionOf(p);
    }

    private Optional<String> versionOf(CPlayer p) {
        String b = crux.policy.brandOf(p.name()); // the version follows "+crux/"
        // Takes everything after the first "+crux/": a brand "fabric+crux/1.4.2" gives "1.4.2",
        // and the probe brand "hybrid+crux/1.4.2" set in receive() parses the same way.
        int i = b == null ? -1 : b.indexOf("+crux/");
        return i < 0 ? Optional.empty() : Optional.of(b.substring(i + 6));
    }

    @Override public Map<UUID, String> cruxPlayers() {
        // Insertion order follows the host's player list; a Crux player whose brand has no version
        // maps to "".
        Map<UUID, String> out = new LinkedHashMap<>();
        for (CPlayer p : crux.host.players())
            if (crux.policy.isCruxPlayer(p.name())) out.put(p.id(), versionOf(p).orElse(""));
        return out;
    }

    @Override public Optional<ClientInfo> clientInfo(UUID player) {
        // Does not create state; stays empty until a valid hello has been parsed.
        State s = states.get(player);
        return s == null ? Optional.empty() : Optional.ofNullable(s.info);
    }

    @Override public CompletableFuture<List<String>> badges(UUID player) {
        // The service keys players by the 32-character undashed UUID, so the same string is used
        // both in the query and to look up the answer.
        String id = player.toString().replace("-", "");
        // GET /v1/players?uuids=<undashed uuid> → {"players":{"<uuid>":{"badges":[...]}}}
        J_N_H_HttpRequest req = J_N_H_HttpRequest.newBuilder(URI.create(API + "/v1/players?uuids=" + id))
                .timeout(Duration.ofSeconds(8)).GET().build();
        // Asynchronous; the returned future completes on the HTTP client's executor, not the
        // server thread.
        return HTTP.sendAsync(req, J_N_H_HttpResponse.BodyHandlers.ofString()).thenApply(r -> {
            List<String> out = new ArrayList<>();
            // Any non-200 status yields an empty list rather than an exception.
            if (r.statusCode() != 200) return out;
            // A body that is not a JSON object makes the parser throw inside thenApply; the
            // exceptionally stage then turns that into an empty list. Badge entries that are not
            // primitives are skipped.
            JsonObject players = JsonParser.parseString(r.body()).getAsJsonObject().getAsJsonObject("players");
            JsonElement e = players == null ? null : players.get(id);
            if (e != null && e.isJsonObject() && e.getAsJsonObject().has("badges"))
                for (JsonElement b : e.getAsJsonObject().getAsJsonArray("badges"))
                    if (b.isJsonPrimitive()) out.add(b.getAsString());
            return out;
        }).exceptionally(t -> new ArrayList<>()); // no badges > a broken call
    }

    @Override public boolean toast(UUID player, String title, String text) {
        // Convenience overload with no style block.
        return toast(player, title, text, null);
    }

    @Override public boolean toast(UUID player, String title, String text, CruxStyle style) {
        // Routed through sendTo(), so undecided players get it after the grace and vanilla players
        // get false.
        JsonObject o = msg("toast");
        o.addProperty("title", nn(title)); o.addProperty("text", nn(text)); style(o, style);
        return sendTo(player, o);
    }

    @Override public boolean notify(UUID player, String text) {
        // Unlike the pure Crux features, this one has a vanilla path; returns true whether the
        // text was sent, held or sent as chat.
        CPlayer p = online(player);
        if (p == null) return false;
        if (hold(p, () -> notify(player, text))) return true; // grace: may upgrade to Crux
        if (crux.policy.isCruxPlayer(p.name())) { JsonObject o = msg("notify"); o.addProperty("text", nn(text)); send(p, o); }
        else crux.host.runSync(() -> p.send(nn(text))); // vanilla gets an ordinary chat line
        return true;
    }

    // ---- HUD overlays + keybinds ----

    @Override public boolean hud(UUID player, String id, String text) {
        // An empty or null text also removes any hudLive slot with the same id, so tick() stops
        // repainting it, and the empty line that follows clears the slot client-side.
        if (!id(id)) return false;
        State s = states.get(player);
        if (s != null && (text == null || text.isEmpty())) synchronized (s) { s.live.remove(id); }
        return hud(player, CruxHud.line(id, nn(text)));
    }

    @Override public boolean hud(UUID player, CruxHud e) {
        // Builds the wire form of one slot; the anchor defaults to "top_right" when unset.
        if (e == null || !id(e.id())) return false;
        JsonObject o = msg("hud");
        o.addProperty("id", e.id()); o.addProperty("text", nn(e.text()));
        o.addProperty("anchor", e.anchor() == null ? "top_right" : e.anchor());
        // Alpha is masked away: 0xFF112233 becomes 0x112233.
        o.addProperty("color", e.color() & 0xFFFFFF);
        // A negative bar means no bar; values above 1 are capped, so 1.7 is sent as 1.0.
        if (e.bar() >= 0f) { o.addProperty("bar", Math.min(1f, e.bar())); o.addProperty("barColor", e.barColor() & 0xFFFFFF); }
        // Both coordinates must be non-negative to send a free position; x 0.5 with y -1 sends
        // neither, and the anchor applies.
        if (e.x() >= 0f && e.y() >= 0f) { o.addProperty("x", Math.min(1f, e.x())); o.addProperty("y", Math.min(1f, e.y())); } // free position (anchor preset otherwise)
        if (e.icon() != null && !e.icon().isEmpty()) o.addProperty("icon", e.icon());
        // Widths of 0 or less are omitted; larger ones are capped at 300.
        if (e.width() > 0) o.addProperty("width", Math.min(300, e.width()));
        // Per-slot dedup: a payload identical to the last one sent for this slot is not sent again.
        State st = states.get(player);
        // Deduplication needs an existing State; players without one are not deduplicated. The
        // whole serialized object is the comparison key, so any field change forces a send.
        if (st != null) synchronized (st) {
            String key = o.toString();
            if (key.equals(st.sentHud.get(e.id()))) return true; // unchanged: report delivered, skip the send
            // Up to 256 slot ids are remembered; a new slot beyond that is still sent but not
            // cached, while known slots keep updating.
            if (st.sentHud.size() < 256 || st.sentHud.containsKey(e.id()))
                st.sentHud.put(e.id(), key); // bounded cache
        }
        return sendTo(player, o);
    }

    // ---- Chat streaming ----

    /** Streams one chat line to a Crux viewer's overlay (no-op for vanilla). */
    void streamChat(UUID player, JsonObject line) {
        // Copies every field of the supplied line onto the message; fields named "v" or "t" in the
        // line would replace the header values.
        JsonObject o = msg("stream_chat");
        for (Map.Entry<String, JsonElement> e : line.entrySet()) o.add(e.getKey(), e.getValue());
        sendTo(player, o);
    }

    /** Relay-status frame. */
    void streamRelay(UUID player, boolean chat) {
        // Tells a Crux viewer whether chat relaying is on; vanilla and offline players get
        // nothing.
        JsonObject o = msg("stream_relay");
        o.addProperty("chat", chat);
        sendTo(player, o);
    }

    @Override public boolean inventoryOffset(UUID player, int y) {
        JsonObject o = msg("inventory");
        // Clamped to -120..120: 200 becomes 120, -500 becomes -120.
        o.addProperty("y", Math.max(-120, Math.min(120, y)));
        return sendTo(player, o);
    }

    // ---- vanilla HUD repositioning ----
    // The vanilla HUD part ids accepted: anything else is dropped.
    private static final Set<String> VANILLA_PARTS = J_U_Set.of(
        "hotbar", "health", "armor", "food", "air", "crosshair", "sidebar",
        "title", "bossbar", "actionbar", "effects", "xp", "chat", "tab", "debug");
    // Server-wide defaults (null = none set): defaultTooltips and defaultChatTabs.
    // A per-player tooltips/chatTabs still wins for that player.
    private volatile JsonObject tooltipsOverride;
    /**
     * Set by defaultChatTabs(), as tooltipsOverride above is by defaultTooltips(); both are read
     * by sendExtras() after the per-player value and before the Ui values.
     */
    private volatile JsonArray chatTabsOverride;

    /**
     * Null means sendLayout() falls back to Ui's values; once defaultHudVanilla() runs it becomes
     * non-null (possibly empty), so the Ui values are no longer consulted.
     */
    private volatile Collection<String> hudHide; // null = none configured
    /**
     * Part name to an {x, y} offset; follows the same null-means-fallback rule as hudHide.
     */
    private volatile Map<String, int[]> hudMove;

    /**
     * Both "hide" and "move" are always present, possibly empty. Example: move
     * {"hotbar":[0,-10],"foo":[1,2],"xp":[1]} sends only hotbar, since "foo" is unknown and xp has
     * one number instead of two.
     */
    @Override public boolean hudVanilla(UUID player, Collection<String> hide, Map<String, int[]> move) {
        JsonObject o = msg("hud_vanilla");
        JsonArray h = new JsonArray();
        if (hide != null) for (String p : hide) if (VANILLA_PARTS.contains(p)) h.add(p);
        o.add("hide", h);
        JsonObject m = new JsonObject();
        if (move != null) for (Map.Entry<String, int[]> en : move.entrySet()) {
            int[] d = en.getValue();
            if (VANILLA_PARTS.contains(en.getKey()) && d != null && d.length == 2) {
                JsonArray a = new JsonArray();
                a.add(d[0]); a.add(d[1]); // [x, y] offset
                m.add(en.getKey(), a);
            }
        }
        o.add("move", m);
        return sendTo(player, o);
    }

    /**
     * Crux players only, with no grace hold. At most 8 distinct slots; re-registering an existing
     * id replaces its template. seconds 0 becomes 1 and 300 becomes 60.
     */
    @Override public boolean hudLive(UUID player, String id, String template, int seconds) {
        if (!id(id) || template == null || cruxPlayer(player) == null) return false;
        State s = state(player);
        synchronized (s) {
            if (!s.live.containsKey(id) && s.live.size() >= 8) return false; // bounded
            // A fresh Live starts with wait 0 and last null, so the next tick() paints it even if
            // the text equals an earlier one.
            s.live.put(id, new Live(template, Math.max(1, Math.min(60, seconds))));
            return true; // first paint goes out on the next tick()
        }
    }

    /**
     * Forgets the live slots and both HUD caches first; otherwise the next identical hud() payload
     * would be deduplicated away after the client wiped its slots.
     */
    @Override public boolean clearHud(UUID player) {
        State s = states.get(player);
        if (s != null) synchronized (s) { s.live.clear(); s.sentHud.clear(); s.cfgHud.clear(); }
        return sendTo(player, msg("hud_clear"));
    }

    /**
     * Publishes the config-defined HUD slots to every Crux player, with placeholders
     * resolved per player. Diffed per slot: only slots whose text or bar value changed
     * are sent, and slots removed by a config reload are cleared.
     */
    private void tickConfigHud() {
        // Does nothing when the Ui module is absent.
        Ui ui = crux.module(Ui.class);
        if (ui == null) return;
        List<Ui.HudDef> defs = ui.hud();
        // The change flag is read and cleared in one pass, so the removal sweep below runs on the
        // first tick after a change only.
        boolean reset = ui.hudChanged;
        ui.hudChanged = false;
        for (Map.Entry<UUID, State> en : states.entrySet()) {
            CPlayer p = online(en.getKey());
            // Walks known States, skipping players who are offline or not Crux users.
            if (p == null || !crux.policy.isCruxPlayer(p.name())) continue;
            State s = en.getValue();
            List<CruxHud> out = new ArrayList<>();
            List<String> gone = new ArrayList<>();
            synchronized (s) {
                if (reset) { // config reloaded: slots that vanished from the config must clear
                    for (String id : s.cfgHud.keySet())
                        if (defs.stream().noneMatch(d -> d.id().equals(id))) gone.add(id);
                    s.cfgHud.clear();
                }
                for (Ui.HudDef d : defs) {
                    // An empty definition text stays "", otherwise {player} is replaced by the
                    // name before the host resolves the remaining placeholders.
                    String text = d.text().isEmpty() ? "" : crux.host.placeholders(p,
                            d.text().replace("{player}", p.name()));
                    // An empty bar definition yields -1, which hud() treats as no bar.
                    float bar = d.bar().isEmpty() ? -1f : barValue(crux.host.placeholders(p, d.bar()));
                    // Text and bar together form the change key, e.g. "HP 20|0.5"; a bar moving
                    // from 0.5 to 0.6 resends the slot even with identical text.
                    String key = text + "|" + bar;
                    if (key.equals(s.cfgHud.get(d.id()))) continue; // unchanged — nothing to tell
                    s.cfgHud.put(d.id(), key);
                    out.add(new CruxHud(d.id(), text, d.anchor(), d.color(),
                            bar, d.barColor(), d.x(), d.y(), d.icon(), d.width()));
                }
            }
            // Sends happen after the State lock is released; hud() takes the same lock for its own
            // cache.
            for (String g : gone) hud(p.id(), g, ""); // empty line = clear (after the state lock)
            for (CruxHud h : out) hud(p.id(), h);
        }
    }

    /** Parse a placeholder value into a 0–1 fraction: "12.5" → ratio/percent,
     *  "80/200" → ratio. Unparseable → 0 (the bar shows empty). */
    static float barValue(String v) {
        // Strips everything except digits, '.', '/' and '-', then reads a ratio or a single
        // number. "HP: 30 / 60" becomes "30/60" and gives 0.5; "5/0" gives 0; "abc" becomes "" and
        // the parse exception gives 0.
        try {
            v = v.replaceAll("[^0-9./-]", "");
            int slash = v.indexOf('/');
            if (slash >= 0) {
                double a = Double.parseDouble(v.substring(0, slash));
                double b = Double.parseDouble(v.substring(slash + 1));
                // Result clamped to 0..1: "250/200" gives 1.0, "-5/10" gives 0.
                return b <= 0 ? 0f : (float) Math.max(0, Math.min(1, a / b));
            }
            double d = Double.parseDouble(v);
            // Values up to 1 are fractions and larger ones percentages: "0.7" gives 0.7, "1" gives
            // 1.0, "12.5" gives 0.125, "150" gives 1.0.
            return (float) Math.max(0, Math.min(1, d > 1 ? d / 100.0 : d)); // 85 ≙ 85%
        } catch (RuntimeException e) { return 0f; }
    }

    /** Tick pump: config-defined HUD slots, then the hudLive slots re-evaluated
     *  against each player's placeholders and published only when the text changed. */
    void tick() {
        // Config slots go first, so within one tick a hudLive slot with the same id is sent after
        // the config version.
        tickConfigHud();
        // Offline entries are skipped rather than removed; quit() does the removal.
        for (Map.Entry<UUID, State> en : states.entrySet()) {
            CPlayer p = online(en.getKey());
            if (p == null) continue;
            State s = en.getValue();
            List<CruxHud> out = new ArrayList<>();
            synchronized (s) {
                for (Map.Entry<String, Live> l : s.live.entrySet()) {
                    Live v = l.getValue();
                    // Decrement first, then reset: with every = 3 a slot paints on one call and
                    // skips the next two.
                    if (--v.wait > 0) continue;
                    v.wait = v.every;
                    String text = crux.host.placeholders(p, v.template.replace("{player}", p.name()));
                    // The countdown was already reset, so an unchanged text waits a full interval
                    // before the next check.
                    if (text.equals(v.last)) continue;
                    v.last = text;
                    out.add(CruxHud.line(l.getKey(), text));
                }
            }
            // Published outside the lock through hud(), which adds its own payload deduplication.
            for (CruxHud h : out) hud(p.id(), h);
        }
    }

    /**
     * Null is ignored; adding the same listener twice makes it receive every event twice.
     */
    @Override public void listen(CruxListener listener) { if (listener != null) listeners.add(listener); }
    /**
     * Removes one occurrence of the listener.
     */
    @Override public void unlisten(CruxListener listener) { listeners.remove(listener); }

    /**
     * Crux players only. At most 16 distinct ids; re-registering an id already held is allowed and
     * resends it with the new key and label.
     */
    @Override public boolean registerKey(UUID player, String id, String key, String label) {
        if (!id(id) || key == null || key.isBlank() || cruxPlayer(player) == null) return false;
        State s = state(player);
        synchronized (s) {
            if (!s.keys.contains(id) && s.keys.size() >= 16) return false;
            s.keys.add(id);
        }
        // The key text is trimmed; blank keys were rejected above.
        JsonObject o = msg("key");
        o.addProperty("id", id); o.addProperty("key", key.trim()); o.addProperty("label", nn(label));
        return sendTo(player, o);
    }

    /**
     * After clearing, "k" messages for the old ids are ignored by receive().
     */
    @Override public boolean clearKeys(UUID player) {
        State s = states.get(player);
        if (s != null) synchronized (s) { s.keys.clear(); }
        return sendTo(player, msg("keys_clear"));
    }

    // ---- CruxUI: text input ----

    @Override public boolean askText(UUID player, String id, String title, String hint) {
        // Convenience overload without a style block.
        return askText(player, id, title, hint, null);
    }

    @Override public boolean askText(UUID player, String id, String title, String hint, CruxStyle style) {
        // Returns true whenever the prompt was sent, held or shown as the vanilla fallback; false
        // only for an offline player or an invalid id.
        CPlayer p = online(player);
        if (p == null || !id(id)) return false;
        if (hold(p, () -> askText(player, id, title, hint, style))) return true;
        State s = state(player);
        // The id is recorded before sending so the matching "i" reply is accepted; it is recorded
        // for vanilla players too, since their answer arrives in the same "i" form.
        synchronized (s) { s.asks.add(id); }
        if (crux.policy.isCruxPlayer(p.name())) {
            JsonObject o = msg("ask");
            o.addProperty("id", id); o.addProperty("title", nn(title)); o.addProperty("hint", nn(hint)); style(o, style);
            send(p, o);
        } else {
            // Vanilla fallback: the title plus a click that pre-fills the answer command
            // (suggest_command), so the player types the answer and presses Enter.
            String cmd = "/crux api i " + id + " ";
            // A single chat line: the title component, a space, then a red clickable marker that
            // pre-fills the command instead of running it.
            chat(p, "[" + text(nn(title)) + ",{\"text\":\" \"},"
                    + click("[\u270e]", cmd, "suggest_command", 0xE0314B) + "]");
        }
        return true;
    }

    // ---- CruxUI: dialog ----

    @Override public boolean dialog(UUID player, CruxDialog d) { return dialog(player, d, null); }

    /**
     * A null choice list or invalid dialog id fails; a dialog whose choices are all invalid is
     * still sent with an empty choice list.
     */
    @Override public boolean dialog(UUID player, CruxDialog d, CruxStyle style) {
        CPlayer p = online(player);
        if (p == null || d == null || !id(d.id()) || d.choices() == null) return false;
        if (hold(p, () -> dialog(player, d, style))) return true;
        Set<String> ids = new HashSet<>(); JsonArray choices = new JsonArray();
        // Choices with null or invalid ids are skipped before counting, so up to six valid choices
        // are kept.
        for (CruxDialog.Choice c : d.choices()) {
            if (c == null || !id(c.id())) continue;
            // With eight valid choices, the seventh and eighth are dropped from both the message
            // and the accepted id set.
            if (choices.size() >= 6) break;
            ids.add(c.id());
            JsonArray one = new JsonArray(); one.add(c.id()); one.add(nn(c.label()));
            choices.add(one);
        }
        State s = state(player);
        // Replaces any pending dialog with the same id, so only the newest choice set is accepted.
        synchronized (s) { s.dialogs.put(d.id(), ids); }
        if (crux.policy.isCruxPlayer(p.name())) {
            JsonObject o = msg("dialog");
            o.addProperty("id", d.id()); o.addProperty("speaker", nn(d.speaker())); o.addProperty("text", nn(d.text()));
            o.add("choices", choices); style(o, style);
            send(p, o);
        } else { // speaker + text, then one click per choice — no chest UI, just chat
            // Speaker in gold, formatting reset, then the text, all in one component.
            StringBuilder line = new StringBuilder("[")
                    .append(text("\u00a76" + nn(d.speaker()) + "\u00a7r  " + nn(d.text())));
            for (JsonElement c : choices) { JsonArray a = c.getAsJsonArray();
                // Each click runs "/crux api c <dialog> <choice>", the same shape receive()
                // handles as a "c" message.
                line.append(",{\"text\":\"  \"},").append(click("[" + a.get(1).getAsString() + "]",
                        "/crux api c " + d.id() + " " + a.get(0).getAsString(), "run_command", 0x55FF55)); }
            chat(p, line.append("]").toString());
        }
        return true;
    }

    // ---- CruxUI: menu ----

    @Override public boolean menu(UUID player, CruxMenu m) { return menu(player, m, null); }

    /**
     * Buttons are [id, label, tooltip, icon] rows, at most 24, invalid ones skipped.
     */
    @Override public boolean menu(UUID player, CruxMenu m, CruxStyle style) {
        CPlayer p = online(player);
        if (p == null || m == null || !id(m.id()) || m.buttons() == null) return false;
        if (hold(p, () -> menu(player, m, style))) return true;
        Set<String> ids = new HashSet<>(); JsonArray buttons = new JsonArray();
        for (CruxMenu.Button b : m.buttons()) {
            if (b == null || !id(b.id())) continue;
            if (buttons.size() >= 24) break;
            ids.add(b.id());
            JsonArray one = new JsonArray();
            one.add(b.id()); one.add(nn(b.label())); one.add(nn(b.tooltip())); one.add(nn(b.icon()));
            buttons.add(one);
        }
        State s = state(player);
        // One-shot like dialogs: the entry is consumed by the first "m" reply or a close.
        synchronized (s) { s.menus.put(m.id(), ids); }
        if (crux.policy.isCruxPlayer(p.name())) {
            JsonObject o = msg("menu");
            o.addProperty("id", m.id()); o.addProperty("title", nn(m.title())); o.addProperty("text", nn(m.text()));
            o.add("buttons", buttons); style(o, style);
            send(p, o);
        } else { // headline + detail, then every button as a click
            // Vanilla players get two lines: the gold title with an optional grey detail, then a
            // row of green clickable labels; tooltips and icons are not shown.
            chat(p, "[" + text("\u00a76" + nn(m.title())
                    + (m.text() == null || m.text().isEmpty() ? "" : "\u00a77  " + m.text())) + "]");
            // A leading empty component lets every button be appended with a comma prefix.
            StringBuilder line = new StringBuilder("[{\"text\":\"\"}");
            for (JsonElement b : buttons) { JsonArray a = b.getAsJsonArray();
                line.append(",").append(click("[" + a.get(1).getAsString() + "]",
                        "/crux api m " + m.id() + " " + a.get(0).getAsString(), "run_command", 0x55FF55))
                        .append(",{\"text\":\" \"}"); }
            chat(p, line.append("]").toString());
        }
        return true;
    }

    // ---- CruxUI: window ----

    @Override public boolean window(UUID player, CruxWindow w) { return window(player, w, null); }

    /**
     * Slots are capped at 162 and buttons at 8; slot and button ids share one accepted set, so a
     * "w" reply may name either.
     */
    @Override public boolean window(UUID player, CruxWindow w, CruxStyle style) {
        CPlayer p = online(player);
        if (p == null || w == null || !id(w.id()) || w.slots() == null) return false;
        if (hold(p, () -> window(player, w, style))) return true;
        Set<String> ids = new HashSet<>(); JsonArray slots = new JsonArray();
        for (CruxWindow.Slot sl : w.slots()) {
            if (sl == null || !id(sl.id())) continue;
            if (slots.size() >= 162) break;
            ids.add(sl.id());
            JsonArray one = new JsonArray();
            // Slot row layout: [id, item, count as text, name, lore joined with newlines, "1" or
            // "0" for highlight]; a count of -3 is sent as "0".
            one.add(sl.id()); one.add(nn(sl.item())); one.add(String.valueOf(Math.max(0, sl.count())));
            one.add(nn(sl.name())); one.add(sl.lore() == null ? "" : String.join("\n", sl.lore()));
            one.add(sl.highlight() ? "1" : "0");
            slots.add(one);
        }
        JsonArray buttons = new JsonArray();
        // A null button list simply yields no buttons.
        if (w.buttons() != null) for (CruxMenu.Button b : w.buttons()) {
            if (b == null || !id(b.id())) continue;
            if (buttons.size() >= 8) break;
            ids.add(b.id());
            JsonArray one = new JsonArray();
            one.add(b.id()); one.add(nn(b.label())); one.add(nn(b.tooltip())); one.add(nn(b.icon()));
            buttons.add(one);
        }
        JsonArray side = new JsonArray();
        // Null lines are skipped; at most 24 lines, each cut to 80 characters.
        if (w.side() != null) for (String line : w.side()) if (line != null) {
            if (side.size() >= 24) break;
            side.add(cut(line, 80));
        }
        State s = state(player);
        // Stays registered until a close, so the same slot can be clicked repeatedly.
        synchronized (s) { s.windows.put(w.id(), ids); }
        if (crux.policy.isCruxPlayer(p.name())) {
            JsonObject o = msg("window");
            o.addProperty("id", w.id()); o.addProperty("title", nn(w.title()));
            // Columns clamped to 1..9: 0 becomes 1, 12 becomes 9.
            o.addProperty("cols", Math.max(1, Math.min(9, w.columns())));
            o.add("slots", slots); o.add("side", side); o.add("buttons", buttons); o.addProperty("stay", w.stayOpen());
            style(o, style);
            send(p, o);
        } else { // the title, the sidebar lines, then up to 30 named slots and the buttons as clicks
            // Vanilla fallback: title, one grey line per sidebar entry, then one row of clickable
            // slots and buttons.
            chat(p, "[" + text("\u00a76" + nn(w.title())) + "]");
            for (JsonElement line : side) chat(p, "[" + text("\u00a77" + line.getAsString()) + "]");
            StringBuilder row = new StringBuilder("[{\"text\":\"\"}");
            int n = 0;
            for (JsonElement sl : slots) { JsonArray a = sl.getAsJsonArray();
                // The display name is preferred, the item id is the fallback; a slot with neither
                // is skipped without using one of the 30 places, because n is only incremented for
                // non-empty labels.
                String label = a.get(3).getAsString().isEmpty() ? a.get(1).getAsString() : a.get(3).getAsString();
                if (label.isEmpty() || n++ >= 30) continue;
                // Both § and & colour codes are stripped from the label: "&aSword" shows as
                // "[Sword]".
                row.append(",").append(click("[" + label.replaceAll("[\u00a7&][0-9a-fk-or]", "") + "]",
                        "/crux api w " + w.id() + " " + a.get(0).getAsString(), "run_command", 0x55FF55))
                        .append(",{\"text\":\" \"}"); }
            // Buttons use the same "w" command as slots but a yellow label to tell them apart.
            for (JsonElement b : buttons) { JsonArray a = b.getAsJsonArray();
                row.append(",").append(click("[" + a.get(1).getAsString() + "]",
                        "/crux api w " + w.id() + " " + a.get(0).getAsString(), "run_command", 0xFFD24A))
                        .append(",{\"text\":\" \"}"); }
            chat(p, row.append("]").toString());
        }
        return true;
    }

    // ---- CruxUI styling ----

    @Override public void defaultStyle(CruxStyle style) {
        // An empty style counts as clearing the default; every Crux player then gets the new
        // effective style, layout and extras.
        styleOverride = style == null || style.isEmpty() ? null : style;
        resendStyles();                           // re-declare to Crux clients
    }

    /**
     * The style is stored even for vanilla players; sendTo() then returns false for them unless
     * they are still in the grace window.
     */
    @Override public boolean style(UUID player, CruxStyle style) {
        CPlayer p = online(player);
        if (p == null) return false;
        State s = state(player);
        synchronized (s) { s.style = style == null || style.isEmpty() ? null : style; }
        return sendTo(player, styleMsg(player)); // re-declare the effective style immediately
    }

    /**
     * Starts from the Ui style, then applies the server-wide default and finally the player's own
     * style, each through Ui.put onto the same object.
     */
    private JsonObject styleMsg(UUID player) {
        JsonObject o = msg("ui_style");
        Ui ui = crux.module(Ui.class);
        if (ui != null) for (Map.Entry<String, JsonElement> e : ui.style().entrySet()) o.add(e.getKey(), e.getValue());
        CruxStyle over = styleOverride;
        if (over != null) Ui.put(o, over.values()); // the server-wide defaultStyle override
        State s = states.get(player);
        CruxStyle mine = s == null ? null : s.style;
        if (mine != null) Ui.put(o, mine.values());
        return o;
    }

    /** Re-declare the effective style, the default vanilla HUD layout and the
     *  tooltip / chat-tab blocks to every online Crux client. Vanilla players
     *  receive nothing. */
    void resendStyles() {
        // Vanilla players are skipped; undecided players get these blocks from greet() once
        // identified.
        for (CPlayer p : crux.host.players())
            if (crux.policy.isCruxPlayer(p.name())) {
                send(p, styleMsg(p.id())); sendLayout(p);
                sendExtras(p, true); // server-default tooltip/chat-tab blocks may have changed
            }
    }

    // ---- Tooltips + chat tabs ----

    private static JsonObject tooltipsJson(CruxRpg.Tooltips t) {
        // The overlay is on when rarity or comparison is enabled; a null argument gives just
        // {"on":false}.
        JsonObject o = new JsonObject();
        o.addProperty("on", t != null && t.rarity() || t != null && t.compare()); // any feature turns the overlay on
        if (t == null) return o;
        o.addProperty("compare", t.compare());
        // Rarity is written only when disabled, so its absence on the wire means enabled.
        if (!t.rarity()) o.addProperty("rarity", false);
        if (t.colors() != null && !t.colors().isEmpty()) {
            JsonObject c = new JsonObject();
            t.colors().forEach((k, v) -> {
                if (k != null && v != null && c.size() < 64)
                    c.addProperty(k, String.format("#%06X", v & 0xFFFFFF));
            });
            o.add("colors", c);
        }
        return o;
    }

    private static JsonArray chatTabsJson(List<CruxRpg.ChatTab> tabs) {
        // Keeps up to 8 tabs with valid ids; once 8 are in, later entries are skipped.
        JsonArray a = new JsonArray();
        if (tabs != null) for (CruxRpg.ChatTab t : tabs) {
            if (t == null || !id(t.id()) || a.size() >= 8) continue;
            JsonArray row = new JsonArray();
            // Row layout [id, label, match, send]; a blank label falls back to the id, other
            // labels are cut to 24 characters, match to 128 and send to 64.
            row.add(t.id()); row.add(nn(t.label()).isEmpty() ? t.id() : cut(t.label(), 24));
            row.add(cut(nn(t.match()), 128)); row.add(cut(nn(t.send()), 64));
            a.add(row);
        }
        return a;
    }

    /** Re-emit a viewer's effective tooltip look + chat tabs (per-player value, then the
     *  server-wide default, then the Ui config). {@code force} also emits when nothing is
     *  set, so a cleared default reaches the client. */
    private void sendExtras(CPlayer p, boolean force) {
        // For each block the per-player value wins, then the server default, then the Ui value.
        // With force false, as greet() uses, a block is sent only when something is set.
        State s = states.get(p.id());
        Ui ui = crux.module(Ui.class);
        JsonObject tt = s != null && s.tooltips != null ? s.tooltips
                      : tooltipsOverride != null ? tooltipsOverride
                      : ui == null ? null : ui.tooltips();
        if (tt != null || force) {
            JsonObject o = msg("tooltip");
            // With nothing set and force on, tooltips are explicitly turned off so a cleared
            // default takes effect client-side.
            if (tt == null) o.addProperty("on", false);
            else for (Map.Entry<String, JsonElement> e : tt.entrySet()) o.add(e.getKey(), e.getValue());
            send(p, o);
        }
        JsonArray tabs = s != null && s.chatTabs != null ? s.chatTabs
                      : chatTabsOverride != null ? chatTabsOverride
                      : ui == null ? new JsonArray() : ui.chatTabs();
        if (!tabs.isEmpty() || force) {
            JsonObject o = msg("chat_tabs");
            o.add("tabs", tabs);
            send(p, o);
        }
    }

    /**
     * Stored first so a held replay or a later greet() sees it. For a decided vanilla player this
     * returns false, the result of hold().
     */
    @Override public boolean tooltips(UUID viewer, CruxRpg.Tooltips t) {
        CPlayer p = online(viewer);
        if (p == null) return false;
        State s = state(viewer);
        synchronized (s) { s.tooltips = tooltipsJson(t); }
        if (cruxPlayer(viewer) == null) return hold(p, () -> tooltips(viewer, t));
        sendExtras(p, true);
        return true;
    }

    @Override public void defaultTooltips(CruxRpg.Tooltips t) {
        // Null clears the default, so players without their own setting fall back to Ui.
        tooltipsOverride = t == null ? null : tooltipsJson(t);
        for (CPlayer p : crux.host.players())
            if (crux.policy.isCruxPlayer(p.name())) sendExtras(p, true);
    }

    /**
     * Same flow as tooltips(): store, hold while undecided, otherwise resend both extra blocks.
     */
    @Override public boolean chatTabs(UUID viewer, List<CruxRpg.ChatTab> tabs) {
        CPlayer p = online(viewer);
        if (p == null) return false;
        State s = state(viewer);
        synchronized (s) { s.chatTabs = chatTabsJson(tabs); }
        if (cruxPlayer(viewer) == null) return hold(p, () -> chatTabs(viewer, tabs));
        sendExtras(p, true);
        return true;
    }

    @Override public void defaultChatTabs(List<CruxRpg.ChatTab> tabs) {
        // Null clears the default; forcing makes the cleared state reach every Crux client.
        chatTabsOverride = tabs == null ? null : chatTabsJson(tabs);
        for (CPlayer p : crux.host.players())
            if (crux.policy.isCruxPlayer(p.name())) sendExtras(p, true);
    }

    // ---- Waypoints (markers with the arrow on) ----

    @Override public boolean waypoint(UUID viewer, String id, double x, double y, double z,
                                      String label, int color) {
        // Uses the "marker" message with "arrow" set, so it shares the id space with marker(): a
        // waypoint and a marker with the same id replace each other.
        if (!id(id)) return false;
        JsonObject o = msg("marker");
        o.addProperty("id", id); o.addProperty("x", x); o.addProperty("y", y); o.addProperty("z", z);
        o.addProperty("label", nn(label)); o.addProperty("color", color & 0xFFFFFF);
        o.addProperty("arrow", true);
        return sendTo(viewer, o);
    }

    // ---- Entity highlights ----

    @Override public boolean highlight(UUID viewer, int entityId, int color, int distance) {
        // Entity id is not validated; distance clamped to 0..256.
        JsonObject o = msg("highlight");
        o.addProperty("e", entityId); o.addProperty("color", color & 0xFFFFFF);
        o.addProperty("distance", Math.max(0, Math.min(256, distance)));
        return sendTo(viewer, o);
    }

    @Override public boolean clearHighlight(UUID viewer, int entityId) {
        // Clears one highlight by entity id.
        JsonObject o = msg("highlight_clear");
        o.addProperty("e", entityId);
        return sendTo(viewer, o);
    }

    @Override public boolean clearHighlights(UUID viewer) {
        // Same message type without an "e" field.
        return sendTo(viewer, msg("highlight_clear")); // no id → all
    }

    // ---- vanilla HUD repositioning: default broadcast ----

    /** Sends the default vanilla HUD layout and inventory offset, when any is set.
     *  Explicit {@link CruxApi#hudVanilla(UUID, Collection, Map)}
     *  / {@link CruxApi#inventoryOffset(UUID, int)} calls override after this. */
    private void sendLayout(CPlayer p) {
        // Default values first, then Ui, then nothing; the inventory offset falls back from invY
        // to Ui to 0.
        Ui ui = crux.module(Ui.class);
        Collection<String> hide = hudHide != null ? hudHide
                : ui != null ? ui.vanillaHide() : J_U_List.of();
        Map<String, int[]> move = hudMove != null ? hudMove
                : ui != null ? ui.vanillaMove() : J_U_Map.of();
        int y = invY != null ? invY : ui != null ? ui.inventoryY() : 0;
        // Nothing is sent for an untouched layout, so clients keep their own HUD arrangement.
        if (!hide.isEmpty() || !move.isEmpty()) hudVanilla(p.id(), hide, move);
        if (y != 0) inventoryOffset(p.id(), y);
    }

    @Override public void defaultHudVanilla(Collection<String> hide, Map<String, int[]> move) {
        // Snapshots of the arguments; a null argument becomes an empty collection, which also
        // stops the Ui fallback in sendLayout().
        hudHide = hide == null ? J_U_List.of() : List.copyOf(hide);
        hudMove = move == null ? J_U_Map.of() : Map.copyOf(move);
        for (CPlayer p : crux.host.players()) if (crux.policy.isCruxPlayer(p.name()))
            hudVanilla(p.id(), hudHide, hudMove);
    }

    /**
     * Null until defaultInventoryOffset() runs; sendLayout() then uses it instead of the Ui value.
     */
    private volatile Integer invY;

    @Override public void defaultInventoryOffset(int y) {
        // Clamped like inventoryOffset() and pushed to Crux players now; later joiners get it
        // through greet() and sendLayout().
        invY = Math.max(-120, Math.min(120, y));
        for (CPlayer p : crux.host.players()) if (crux.policy.isCruxPlayer(p.name()))
            inventoryOffset(p.id(), invY);
    }

    /** Optional style fields, only when set. */
    private static void style(JsonObject o, CruxStyle style) {
        // A null or empty style adds no "style" key at all.
        if (style == null || style.isEmpty()) return;
        JsonObject st = new JsonObject();
        Ui.put(st, style.values());
        o.add("style", st);
    }

    // ---- Analytics ----

    @Override public void track(UUID player, String step) {
        // Silently does nothing without the Analytics module or with a null player.
        Analytics a = crux.module(Analytics.class);
        if (a != null && player != null) a.track(player, step);
    }

    // ---- Screens + markers ----

    @Override public boolean closeScreen(UUID player) {
        // Forgets every open dialog, menu, prompt and window id so stale replies are ignored; the
        // cutscene flag is left unchanged.
        State s = states.get(player);
        if (s != null) synchronized (s) { s.dialogs.clear(); s.menus.clear(); s.asks.clear(); s.windows.clear(); }
        return sendTo(player, msg("close"));
    }

    @Override public boolean marker(UUID player, String id, double x, double y, double z, String label, int color) {
        // Unlike waypoint(), no "arrow" field is sent.
        if (!id(id)) return false;
        JsonObject o = msg("marker");
        o.addProperty("id", id); o.addProperty("x", x); o.addProperty("y", y); o.addProperty("z", z);
        o.addProperty("label", nn(label)); o.addProperty("color", color & 0xFFFFFF);
        return sendTo(player, o);
    }

    @Override public boolean clearMarker(UUID player, String id) {
        // An invalid id fails before anything is sent.
        if (!id(id)) return false;
        JsonObject o = msg("marker_clear");
        o.addProperty("id", id);
        return sendTo(player, o);
    }

    /**
     * Removes all markers, including waypoints, since they share the message type.
     */
    @Override public boolean clearMarkers(UUID player) { return sendTo(player, msg("markers_clear")); }

    /**
     * Unknown modes fall back to "first": mode "orbit" with distance 50 sends "first" and 20.
     */
    @Override public boolean cameraMode(UUID player, String mode, float distance, float height, float side) {
        JsonObject o = msg("camera_mode");
        String m = mode == null ? "first" : mode;
        o.addProperty("mode", m.equals("back") || m.equals("front") || m.equals("shoulder") ? m : "first");
        // Distance 1..20, height -2..4, side -4..4.
        o.addProperty("distance", Math.max(1f, Math.min(20f, distance)));
        o.addProperty("height", Math.max(-2f, Math.min(4f, height)));
        o.addProperty("side", Math.max(-4f, Math.min(4f, side))); // shoulder offset (third-person)
        return sendTo(player, o);
    }

    // ---- Camera rig + director ops ----

    /** Numeric rig fields the sanitizer keeps (everything else is dropped, booleans
     *  and {@code look} handled separately). */
    private static final Set<String> CAM_NUM = J_U_Set.of(
        "fov", "roll", "dist", "spring", "rotLag", "collide",
        "pitchMin", "pitchMax", "lookLag", "blend", "yaw", "pitch", "ms", "s", "freq", "v");
    /**
     * Operation names cameraOp() accepts; any other name returns false.
     */
    private static final Set<String> CAM_OPS = J_U_Set.of("move", "release", "impulse", "fov", "roll");

    /** Sanitize a rig JSON object onto {@code out}; null when the JSON is not an object. */
    static JsonObject cameraJson(JsonObject out, String json) {
        // Copies only recognised keys from json onto out. Null or blank input copies nothing and
        // returns out; unparseable JSON or a non-object returns null.
        JsonObject in;
        try {
            JsonElement e = json == null || J_L_String.isBlank(json) ? new JsonObject() : JsonParser.parseString(json);
            if (!e.isJsonObject()) return null;
            in = e.getAsJsonObject();
        } catch (RuntimeException ex) { return null; }
        for (Map.Entry<String, JsonElement> en : in.entrySet()) {
            String k = en.getKey();
            JsonElement v = en.getValue();
            // Listed numeric keys are re-added as doubles, so {"fov":70} is sent as 70.0; the same
            // key holding a string is dropped.
            if (CAM_NUM.contains(k) && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) out.addProperty(k, v.getAsDouble());
            else if ((k.equals("on") || k.equals("orbit")) && v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean())
                out.addProperty(k, v.getAsBoolean());
            else if (k.equals("mode") && v.isJsonPrimitive())
                out.addProperty(k, v.getAsString().length() <= 16 ? v.getAsString() : "follow");
            else if ((k.equals("offset") || k.equals("pos")) && vec3(v) != null) out.add(k, vec3(v));
            else if (k.equals("look") && v.isJsonObject()) {
                // Within look, a valid pos wins over an entity id; when neither is valid the whole
                // look key is omitted.
                JsonObject l = v.getAsJsonObject();
                JsonObject lo = new JsonObject();
                if (vec3(l.get("pos")) != null) lo.add("pos", vec3(l.get("pos")));
                else if (l.has("e") && l.get("e").isJsonPrimitive() && l.get("e").getAsJsonPrimitive().isNumber())
                    lo.addProperty("e", l.get("e").getAsInt());
                if (lo.size() > 0) out.add("look", lo);
            }
        }
        return out;
    }

    /**
     * Returns a fresh array of doubles; wrong length, a non-number or a non-finite value rejects
     * the whole vector.
     */
    private static JsonArray vec3(JsonElement v) {
        if (v == null || !v.isJsonArray() || v.getAsJsonArray().size() != 3) return null;
        JsonArray r = new JsonArray();
        for (JsonElement n : v.getAsJsonArray()) {
            if (!n.isJsonPrimitive() || !n.getAsJsonPrimitive().isNumber() || !Double.isFinite(n.getAsDouble())) return null;
            r.add(n.getAsDouble());
        }
        return r;
    }

    /**
     * Fails when the settings JSON is unusable, before any routing.
     */
    @Override public boolean cameraRig(UUID player, String settingsJson) {
        JsonObject o = cameraJson(msg("camera_rig"), settingsJson);
        return o != null && sendTo(player, o);
    }

    /** The feature ids blockFeatures may name — anything else is dropped. */
    private static final Set<String> FEATURE_IDS = J_U_Set.of("freelook", "snaplook", "reach", "combo",
        "fullbright", "zoom", "autosprint", "hitbox", "time", "weather", "tnt",
        "waypoint", "minimap");

    /**
     * Width clamped to 0..8, colour masked to RGB.
     */
    @Override public boolean blockOutline(UUID player, int rgb, float width) {
        JsonObject o = msg("outline");
        o.addProperty("color", rgb & 0xFFFFFF);
        o.addProperty("width", Math.max(0f, Math.min(8f, width)));
        return sendTo(player, o);
    }

    /** The input ids blockInput may name — anything else is dropped. */
    private static final Set<String> INPUT_IDS = J_U_Set.of("move", "jump", "sneak", "sprint", "attack",
        "use", "pick", "drop", "inventory", "swap", "hotbar", "chat", "playerlist", "perspective");

    /**
     * The TreeSet sorts and de-duplicates, unknown ids are dropped, and an empty "block" array is
     * still sent.
     */
    @Override public boolean blockInput(UUID player, Collection<String> keys) {
        JsonObject o = msg("input");
        JsonArray b = new JsonArray();
        if (keys != null) for (String k : new TreeSet<>(keys))
            if (INPUT_IDS.contains(k)) b.add(k);
        o.add("block", b);
        return sendTo(player, o);
    }

    /**
     * Distance clamped to 0..64.
     */
    @Override public boolean nameTags(UUID player, int distance, boolean hide) {
        JsonObject o = msg("nametag");
        o.addProperty("dist", Math.max(0, Math.min(64, distance)));
        o.addProperty("hide", hide);
        return sendTo(player, o);
    }

    /**
     * Same filtering as blockInput() with the feature id set.
     */
    @Override public boolean blockFeatures(UUID player, Collection<String> features) {
        JsonObject o = msg("features");
        JsonArray b = new JsonArray();
        if (features != null) for (String f : new TreeSet<>(features)) // sorted for a stable order
            if (FEATURE_IDS.contains(f)) b.add(f);
        o.add("block", b);
        return sendTo(player, o);
    }

    /**
     * Only set, del and clear are forwarded, with their values passed through unchanged; null,
     * unparseable or non-object JSON returns false.
     */
    @Override public boolean solids(UUID player, String json) {
        JsonObject o = msg("solids");
        try { // only the set / del / clear fields are passed on
            JsonObject in = JsonParser.parseString(json).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : in.entrySet()) {
                String k = e.getKey();
                if (!k.equals("set") && !k.equals("del") && !k.equals("clear")) continue;
                o.add(k, e.getValue());
            }
        } catch (RuntimeException e) { return false; }
        return sendTo(player, o);
    }

    // ---- Binary delivery over the API payload channel, only to Crux players
    //      that confirmed the payload ----

    @Override public boolean scene(UUID player, byte[] frame) {
        // The frame must start with a zero byte and be 3 to 1048512 bytes long, 64 bytes under 1
        // MiB.
        if (frame == null || frame.length < 3 || frame[0] != 0x00
                || frame.length > 1048512) return false;
        CPlayer p = cruxPlayer(player);
        State s = p == null ? null : states.get(player);
        if (s == null) return false;
        boolean up; String v;
        synchronized (s) { up = s.payload; v = s.info == null ? "" : s.info.version(); }
        // No tellraw fallback and no grace hold: the client must have confirmed the payload
        // channel and report a version containing "+v"; the result is whatever the host payload
        // send returns.
        return up && v.contains("+v") && crux.host.apiPayload(p, frame); // only clients reporting a "+v" version
    }

    @Override public boolean cameraOp(UUID player, String op, String argsJson) {
        // The op is checked first, then the args are filtered like a rig; "op" is added last so an
        // args key cannot replace it.
        if (op == null || !CAM_OPS.contains(op)) return false;
        JsonObject o = cameraJson(msg("camera_op"), argsJson);
        if (o == null) return false;
        o.addProperty("op", op);
        return sendTo(player, o);
    }

    /**
     * Strength 0..1, duration 1..200 ticks.
     */
    @Override public boolean shake(UUID player, float strength, int ticks) {
        JsonObject o = msg("shake");
        o.addProperty("s", Math.max(0f, Math.min(1f, strength)));
        o.addProperty("ticks", Math.max(1, Math.min(200, ticks)));
        return sendTo(player, o);
    }

    @Override public boolean fade(UUID player, int argb, int fadeInTicks, int holdTicks, int fadeOutTicks) {
        // Negative phases count as 0. Example: 20 + 500 + 100 = 620 exceeds 600 and nothing is
        // sent; 20 + 400 + 100 = 520 is sent.
        int in = Math.max(0, fadeInTicks), hold = Math.max(0, holdTicks), out = Math.max(0, fadeOutTicks);
        if (in + hold + out > 600) return false; // a 30 s cap
        JsonObject o = msg("fade");
        // The colour keeps its alpha byte, unlike most colours here.
        o.addProperty("c", argb);
        o.addProperty("in", in); o.addProperty("hold", hold); o.addProperty("out", out);
        return sendTo(player, o);
    }

    // ---- RPG effect messages ----

    @Override public boolean overlay(UUID viewer, int entityId, String text, int color, float bar, int barColor) {
        // The bar and its colour are sent only for a non-negative bar value, capped at 1.
        JsonObject o = msg("overlay");
        o.addProperty("e", entityId); o.addProperty("text", nn(text)); o.addProperty("color", color & 0xFFFFFF);
        if (bar >= 0) { o.addProperty("bar", Math.min(1f, bar)); o.addProperty("barColor", barColor & 0xFFFFFF); }
        return sendTo(viewer, o);
    }

    @Override public boolean clearOverlay(UUID viewer, int entityId) {
        // Clears one overlay by entity id.
        JsonObject o = msg("overlay_clear"); o.addProperty("e", entityId);
        return sendTo(viewer, o);
    }

    @Override public boolean clearOverlays(UUID viewer) {
        // Clears every overlay for the viewer.
        return sendTo(viewer, msg("overlay_clear")); // no "e" field = clear all
    }

    @Override public boolean floatingText(UUID viewer, double x, double y, double z, String text, int color, long millis) {
        // Sent as type "number"; coordinates and duration are not clamped.
        JsonObject o = msg("number");
        o.addProperty("x", x); o.addProperty("y", y); o.addProperty("z", z);
        o.addProperty("text", nn(text)); o.addProperty("color", color & 0xFFFFFF);
        o.addProperty("ms", millis);
        return sendTo(viewer, o);
    }

    @Override public boolean telegraph(UUID viewer, CruxRpg.Telegraph t) {
        // Only the id is validated; shape, sizes and duration pass through unchanged.
        if (t == null || !id(t.id())) return false;
        JsonObject o = msg("tele");
        o.addProperty("id", t.id());
        o.addProperty("shape", nn(t.shape()));
        o.addProperty("x", t.x()); o.addProperty("y", t.y()); o.addProperty("z", t.z());
        o.addProperty("r", t.radius()); o.addProperty("yaw", t.yaw()); o.addProperty("angle", t.angle());
        o.addProperty("len", t.length()); o.addProperty("w", t.width());
        o.addProperty("color", t.color() & 0xFFFFFF);
        o.addProperty("ms", t.millis());
        return sendTo(viewer, o);
    }

    @Override public boolean clearTelegraph(UUID viewer, String id) {
        JsonObject o = msg("tele_clear");
        // The id is not validated here; null clears all.
        if (id != null) o.addProperty("id", id); // absent = clear all
        return sendTo(viewer, o);
    }

    @Override public boolean effect(UUID viewer, String type, double x, double y, double z,
                                    double x2, double y2, double z2, float radius, int color, int count) {
        // No clamping: type, radius and count go out as given, with only the colour masked.
        JsonObject o = msg("fx");
        o.addProperty("type", nn(type));
        o.addProperty("x", x); o.addProperty("y", y); o.addProperty("z", z);
        o.addProperty("x2", x2); o.addProperty("y2", y2); o.addProperty("z2", z2);
        o.addProperty("r", radius); o.addProperty("color", color & 0xFFFFFF);
        o.addProperty("n", count);
        return sendTo(viewer, o);
    }

    @Override public boolean skillBar(UUID viewer, List<CruxRpg.Skill> skills) {
        // Up to 10 skills with valid ids, each row [id, icon, key].
        JsonObject o = msg("skills");
        JsonArray a = new JsonArray();
        if (skills != null) for (CruxRpg.Skill k : skills) {
            if (k == null || !id(k.id())) continue;
            if (a.size() >= 10) break;
            JsonArray one = new JsonArray();
            one.add(k.id()); one.add(nn(k.icon())); one.add(nn(k.key()));
            a.add(one);
        }
        o.add("slots", a);
        return sendTo(viewer, o);
    }

    @Override public boolean cooldown(UUID viewer, String skillId, long millis) {
        // Invalid skill ids fail before sending; the duration is not clamped.
        if (!id(skillId)) return false;
        JsonObject o = msg("cooldown");
        o.addProperty("id", skillId); o.addProperty("ms", millis);
        return sendTo(viewer, o);
    }

    @Override public boolean timer(UUID viewer, String id, String text, long millis, int barColor) {
        if (!id(id)) return false;
        // Timer bar colour masked to RGB; text and duration unclamped.
        JsonObject o = msg("timer");
        o.addProperty("id", id); o.addProperty("text", nn(text)); o.addProperty("ms", millis);
        o.addProperty("barColor", barColor & 0xFFFFFF);
        return sendTo(viewer, o);
    }

    @Override public boolean subtitle(UUID viewer, String text, long millis) {
        // Text and duration unclamped.
        JsonObject o = msg("subtitle");
        o.addProperty("text", nn(text)); o.addProperty("ms", millis);
        return sendTo(viewer, o);
    }

    @Override public boolean cutscene(UUID viewer, List<CruxRpg.CameraPoint> path) {
        // Crux players only, with no hold; an empty or null path fails.
        if (path == null || path.isEmpty() || cruxPlayer(viewer) == null) return false;
        JsonObject o = msg("camera");
        JsonArray a = new JsonArray();
        for (CruxRpg.CameraPoint p : path) {
            // Null points are skipped and points past 64 are dropped; each row is [x, y, z, yaw,
            // pitch, millis].
            if (p == null || a.size() >= 64) continue; // payload-bound
            JsonArray one = new JsonArray();
            one.add(p.x()); one.add(p.y()); one.add(p.z());
            one.add(p.yaw()); one.add(p.pitch());
            one.add(p.millis());
            a.add(one);
        }
        o.add("points", a);
        State s = state(viewer);
        // Marked before sending so a client-side "x camera" close can be reported to listeners.
        synchronized (s) { s.camera = true; }
        return sendTo(viewer, o);
    }

    @Override public boolean stopCutscene(UUID viewer) {
        // Clearing the flag stops a later "x camera" from being reported.
        State s = states.get(viewer);
        if (s != null) synchronized (s) { s.camera = false; }
        return sendTo(viewer, msg("camera_stop"));
    }

    @Override public boolean music(UUID viewer, String sound, float volume, int fadeTicks, boolean loop) {
        // A message is sent even for a null sound, as "", and volume and fade are not clamped.
        CPlayer p = cruxPlayer(viewer);
        // The asset offer goes out first, so the client can fetch the bundle before or while it
        // handles the music message.
        if (p != null && sound != null) offerAsset(p, sound); // a registered custom sound streams like a model
        JsonObject o = msg("bgm");
        o.addProperty("sound", nn(sound)); o.addProperty("volume", volume);
        o.addProperty("fade", fadeTicks); o.addProperty("loop", loop);
        return sendTo(viewer, o);
    }

    @Override public boolean stopMusic(UUID viewer, int fadeTicks) {
        // Fade length passed through unclamped.
        JsonObject o = msg("bgm_stop");
        o.addProperty("fade", fadeTicks);
        return sendTo(viewer, o);
    }

    /** Server-registered sound ids: OGG bytes registered as assets, offered and
     *  streamed like models. */
    private final Set<String> soundAssets = ConcurrentHashMap.newKeySet();

    /**
     * Accepted only with a valid id and an Ogg header: the bytes 'O','g','g','S' first.
     */
    @Override public void registerSound(String id, byte[] ogg) {
        // OggS magic check
        if (!id(id) || ogg == null || ogg.length < 4 || ogg[0] != 'O' || ogg[1] != 'g'
            || ogg[2] != 'g' || ogg[3] != 'S') return;
        // Wrapped as an asset with a minimal JSON part, so sounds go through the same offer and
        // stream path as models.
        registerAsset(id, "{\"sound\":{}}", ogg); // minimal JSON part: registerAsset owns the size cap
        if (assets.containsKey(id)) soundAssets.add(id); // registered OR replaced; over-cap refusals are NOT sounds
    }

    /** (Re)load every {@code <dir>/<id>.ogg} — id = lowercased filename stem. */
    int loadSoundFolder(Path dir) {
        // The id set is cleared before scanning so deleted files stop being offered; their asset
        // entries stay registered.
        soundAssets.clear();
        if (!Files.isDirectory(dir)) return 0;
        // Stream closed by try-with-resources; an unreadable directory is logged and gives the
        // count so far.
        try (java.util.stream.Stream<Path> files = Files.list(dir)) {
            for (Path f : J_U_S_Stream.toList(files.filter(x ->
                    x.getFileName().toString().toLowerCase().endsWith(".ogg")))) {
                String file = f.getFileName().toString();
                // The stem is lowercased: "Boss_Theme.OGG" registers "boss_theme"; stems that fail
                // the id rule are logged instead.
                String name = file.substring(0, file.length() - 4).toLowerCase();
                try {
                    registerSound(name, Files.readAllBytes(f));
                    if (!soundAssets.contains(name))
                        crux.host.log("Crux sounds " + file + L.t("p.effae02b"));
                } catch (IOException e) { crux.host.log("Crux sounds " + file + ": " + e.getMessage()); }
            }
        } catch (IOException e) { crux.host.log("Crux sounds: " + e.getMessage()); }
        // Counts every id in the set after the scan.
        return soundAssets.size();
    }

    @Override public boolean sound(UUID viewer, String sound, float volume, float pitch) {
        // Plain sound, no position.
        return playSound(viewer, sound, volume, pitch, null);
    }

    @Override public boolean soundAt(UUID viewer, String sound, double x, double y, double z, float volume, float pitch) {
        // Positioned sound; the coordinates travel as a three-element array.
        return playSound(viewer, sound, volume, pitch, new double[]{x, y, z});
    }

    private boolean playSound(UUID viewer, String sound, float volume, float pitch, double[] at) {
        CPlayer p = cruxPlayer(viewer);
        // A non-Crux player is held during the grace and its replay re-checks; a decided vanilla
        // or offline player returns false.
        if (p == null) return (p = online(viewer)) != null && hold(p, () -> playSound(viewer, sound, volume, pitch, at));
        // Names must be 1 to 96 characters; checked only once the player is confirmed as a Crux
        // user.
        if (sound == null || sound.isEmpty() || sound.length() > 96) return false;
        offerAsset(p, sound); // no-op unless it is a registered custom id
        JsonObject o = msg("sound");
        o.addProperty("id", sound);
        o.addProperty("volume", Math.max(0f, Math.min(4f, volume)));
        // Volume clamped to 0..4, pitch to 0.5..2: pitch 3 becomes 2.
        o.addProperty("pitch", Math.max(0.5f, Math.min(2f, pitch)));
        if (at != null) { o.addProperty("x", at[0]); o.addProperty("y", at[1]); o.addProperty("z", at[2]); }
        send(p, o);
        return true;
    }

    /** A registered asset bundle: its SHA-256 hash and the framed bytes. */
    private record Asset(String hash, byte[] data) {}
    /**
     * Re-registering an id replaces the entry and its hash, which makes offerAsset() offer the new
     * content again.
     */
    private final Map<String, Asset> assets = new ConcurrentHashMap<>();

    /** (Re)load every {@code <dir>/<id>.json} that has an {@code <id>.png} sibling.
     *  Returns the registered count. */
    int loadModelFolder(Path dir) {
        // Existing assets are not cleared; only .json files with a same-stem .png are read.
        if (!Files.isDirectory(dir)) return 0;
        int n = 0;
        try (java.util.stream.Stream<Path> files = Files.list(dir)) {
            for (Path json : J_U_S_Stream.toList(files.filter(f -> f.getFileName().toString().toLowerCase().endsWith(".json")))) {
                String file = json.getFileName().toString();
                String name = file.substring(0, file.length() - 5).toLowerCase();
                // The png sibling keeps the original case: "Golem.json" looks for "Golem.png" and
                // registers "golem".
                Path png = json.resolveSibling(file.substring(0, file.length() - 5) + ".png");
                if (!id(name) || !Files.exists(png)) continue;
                try {
                    registerAsset(name, J_N_F_Files.readString(json), Files.readAllBytes(png));
                    // A file that fails to read or register is logged and skipped without ending
                    // the scan.
                    if (assets.containsKey(name)) n++; // registered OR replaced; over-cap refusals don't count
                } catch (IOException | RuntimeException e) {
                    crux.host.log("Crux model " + file + ": " + e.getMessage());
                }
            }
        } catch (IOException e) { crux.host.log("Crux models: " + e.getMessage()); }
        return n;
    }

    /* UI art: {@code <dir>/<id>.png} plus an optional {@code <id>.json} carrying
     * {@code "slice"}, registered as assets and offered to each Crux client on greet. */
    private final Set<String> uiAssets = ConcurrentHashMap.newKeySet();

    /**
     * Each png is registered with a JSON part of {"ui":{}} or {"ui":{"slice":n}}.
     */
    int loadUiFolder(Path dir) {
        // Cleared first so removed files stop being offered on greet.
        uiAssets.clear();
        if (!Files.isDirectory(dir)) return 0;
        try (java.util.stream.Stream<Path> files = Files.list(dir)) {
            for (Path png : J_U_S_Stream.toList(files.filter(f -> f.getFileName().toString().toLowerCase().endsWith(".png")))) {
                String file = png.getFileName().toString();
                String name = file.substring(0, file.length() - 4).toLowerCase();
                if (!id(name)) continue; // valid ids only — never a path
                try {
                    JsonObject ui = new JsonObject();
                    Path json = png.resolveSibling(file.substring(0, file.length() - 4) + ".json");
                    if (Files.exists(json)) {
                        JsonObject j = JsonParser.parseString(J_N_F_Files.readString(json)).getAsJsonObject();
                        // A malformed sibling JSON or a non-integer slice throws and skips that
                        // png with a log line.
                        if (j.has("slice")) ui.addProperty("slice", j.get("slice").getAsInt());
                    }
                    JsonObject o = new JsonObject();
                    o.add("ui", ui);
                    registerAsset(name, o.toString(), Files.readAllBytes(png));
                    if (assets.containsKey(name)) uiAssets.add(name); // registered OR replaced; over-cap refusals don't count
                } catch (IOException | RuntimeException e) {
                    crux.host.log("Crux ui " + file + ": " + e.getMessage());
                }
            }
        } catch (IOException e) { crux.host.log("Crux ui: " + e.getMessage()); }
        return uiAssets.size();
    }

    /**
     * Rejects invalid ids and null parts silently.
     */
    @Override public void registerAsset(String id, String modelJson, byte[] texturePng) {
        if (!id(id) || modelJson == null || texturePng == null) return;
        byte[] j = modelJson.getBytes(StandardCharsets.UTF_8);
        // Frame layout is a big-endian 4-byte JSON length, the JSON and then the PNG. Example: 10
        // JSON bytes and 100 PNG bytes make a 114-byte frame starting 00 00 00 0A.
        byte[] data = new byte[4 + j.length + texturePng.length]; // [u32 jsonLen][json][png]
        data[0] = (byte) (j.length >>> 24); data[1] = (byte) (j.length >>> 16);
        data[2] = (byte) (j.length >>> 8);  data[3] = (byte) j.length;
        System.arraycopy(j, 0, data, 4, j.length);
        System.arraycopy(texturePng, 0, data, 4 + j.length, texturePng.length);
        // Frames over 16 MiB (16,777,216 bytes) are ignored and any previous entry with that id
        // stays.
        if (data.length > 16 * 1024 * 1024) return; // 16 MiB cap
        // The hash covers the whole frame, so a change to either the JSON or the texture changes
        // it.
        assets.put(id, new Asset(sha256(data), data));
    }

    @Override public boolean entityModel(UUID viewer, int entityId, String model, String state, boolean replace, float scale) {
        // Crux players only, with no grace hold.
        CPlayer p = cruxPlayer(viewer);
        if (p == null || model == null || model.isEmpty()) return false;
        offerAsset(p, model); // offer the bundle first if this client hasn't seen it
        JsonObject o = msg("model");
        // State defaults to "idle" and a scale of 0 or less becomes 1.
        o.addProperty("e", entityId); o.addProperty("asset", model); o.addProperty("state", state == null ? "idle" : state);
        o.addProperty("replace", replace); o.addProperty("scale", scale <= 0 ? 1f : scale);
        send(p, o);
        return true;
    }

    @Override public boolean clearEntityModel(UUID viewer, int entityId) {
        // Clears one entity's model for one viewer.
        JsonObject o = msg("model_clear");
        o.addProperty("e", entityId);
        return sendTo(viewer, o);
    }

    /** Server-global model attachments: entity id → its current {model,state,replace,scale}. */
    private record GlobalModel(String model, String state, boolean replace, float scale) {}
    /**
     * Entity id to its current shared attachment, at most 4096 entries; replayed to each Crux
     * client on greet.
     */
    private final Map<Integer, GlobalModel> globalModels = new ConcurrentHashMap<>();

    @Override public void entityModelAll(int entityId, String model, String state, boolean replace, float scale) {
        if (model == null || model.isEmpty()) return;
        // A new entity beyond 4096 is refused; entities already present can still be updated.
        if (!globalModels.containsKey(entityId) && globalModels.size() >= 4096) return; // bounded
        GlobalModel g = new GlobalModel(model, state == null ? "idle" : state, replace, scale <= 0 ? 1f : scale);
        globalModels.put(entityId, g);
        // Sent to current Crux players now; later joiners get it from sendGlobalModels() during
        // greet().
        for (UUID id : cruxPlayers().keySet())
            entityModel(id, entityId, g.model(), g.state(), g.replace(), g.scale());
    }

    @Override public void entityModelStateAll(int entityId, String state) {
        GlobalModel g = globalModels.get(entityId);
        // Does nothing for an unknown entity, a null state or an unchanged state.
        if (g == null || state == null || state.equals(g.state())) return;
        // re-declare the cached model with the new state
        entityModelAll(entityId, g.model(), state, g.replace(), g.scale());
    }

    @Override public void clearEntityModelAll(int entityId) {
        // Broadcasts a clear only when an attachment existed.
        if (globalModels.remove(entityId) == null) return;
        for (UUID id : cruxPlayers().keySet()) clearEntityModel(id, entityId);
    }

    /** Send every currently-attached entity model to {@code p} (on Crux client greet). */
    private void sendGlobalModels(CPlayer p) {
        // Replays every cached attachment through entityModel(), which also offers the asset
        // bundles.
        globalModels.forEach((e, g) -> entityModel(p.id(), e, g.model(), g.state(), g.replace(), g.scale()));
    }

    /** Offer {@code model}'s bundle to {@code p} if it is registered and this exact
     *  content wasn't offered yet (hash-deduped). The client answers with an "a" message. */
    private void offerAsset(CPlayer p, String model) {
        // Unregistered names, such as built-in sounds, are ignored.
        Asset a = assets.get(model);
        if (a == null) return; // only registered assets stream
        State s = state(p.id());
        synchronized (s) {
            // Recording the hash before sending means a second call for the same content returns
            // here.
            if (a.hash().equals(s.offered.get(model))) return; // already offered this content
            s.offered.put(model, a.hash());
        }
        JsonObject o = msg("asset_offer");
        o.addProperty("id", model); o.addProperty("hash", a.hash());
        send(p, o);
    }

    /** One in-flight outbound transfer; {@code next} is a one-element int[] holding the
     *  index of the next part to send. */
    private record AssetJob(UUID player, String id, byte[] data, int raw, int parts, int[] next) {}
    /**
     * ArrayDeque is not thread-safe, so every access synchronizes on it; the same player and asset
     * can be queued twice if "a 0" repeats.
     */
    private final ArrayDeque<AssetJob> assetJobs = new ArrayDeque<>();
    /**
     * 512 KiB, i.e. 524,288 raw bytes per pumpAssets() call.
     */
    private static final int PUMP_BYTES = 512 * 1024; // total outbound asset budget per pump

    /** Start streaming {@code id}'s bundle to {@code p} (driven by a cache-miss
     *  {@code a,0} reply). Parts are sent by {@link #pumpAssets}. */
    private void streamAsset(CPlayer p, String id) {
        // Unknown ids queue nothing.
        Asset a = assets.get(id);
        if (a == null) return;
        State st = state(p.id());
        int raw;
        // Part size in raw bytes; Base64 grows it by a third, 45000 to 60000 characters and 18000
        // to 24000.
        synchronized (st) { raw = st.payload ? 45000 : 18000; } // larger parts over the payload channel
        // Ceiling division: a 100,000-byte bundle at 45000 gives 3 parts of 45000, 45000 and 10000
        // bytes.
        int parts = (a.data().length + raw - 1) / raw;
        if (parts == 0) return;
        synchronized (assetJobs) {
            assetJobs.addLast(new AssetJob(p.id(), id, a.data(), raw, parts, new int[]{0}));
        }
    }

    /** Spends up to {@link #PUMP_BYTES} per call across every active transfer, round-robin,
     *  so two receivers split the budget instead of one starving the rest. */
    void pumpAssets() {
        // The budget is checked before each part, so one call can overshoot by up to one part:
        // with 45000-byte parts, 12 parts totalling 540,000 bytes go out.
        int budget = PUMP_BYTES;
        synchronized (assetJobs) {
            while (budget > 0 && !assetJobs.isEmpty()) {
                AssetJob j = assetJobs.pollFirst();
                CPlayer p = online(j.player());
                // The job is polled and not re-queued, so a departed receiver's transfer ends.
                if (p == null) continue; // receiver left — drop the job
                // The counter lives in a one-element array because records are immutable; it
                // advances before the send.
                int i = j.next()[0]++;
                int from = i * j.raw(), to = Math.min(j.data().length, from + j.raw());
                JsonObject o = msg("asset");
                o.addProperty("id", j.id()); o.addProperty("part", i); o.addProperty("parts", j.parts());
                o.addProperty("data", Base64.getEncoder().encodeToString(Arrays.copyOfRange(j.data(), from, to)));
                send(p, o);
                // Counts raw bytes, not the Base64 length actually sent.
                budget -= (to - from);
                if (j.next()[0] < j.parts()) assetJobs.addLast(j); // round-robin: back of the queue
            }
        }
    }

    /**
     * Lowercase hex of the SHA-256 digest, 64 characters; a missing algorithm becomes an
     * IllegalStateException.
     */
    static String sha256(byte[] b) {
        try { return J_U_HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b)); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * Crux players only. Members fill slots "party.0" to "party.7", with a "party.Nm" mana slot
     * when mana is known.
     */
    @Override public boolean party(UUID viewer, List<CruxRpg.PartyMember> members) {
        if (cruxPlayer(viewer) == null) return false;
        State s = state(viewer);
        Set<String> now = new HashSet<>();
        int i = 0;
        if (members != null) for (CruxRpg.PartyMember m : members) {
            if (m == null || i >= 8) continue; // bounded
            String hid = "party." + i++;
            now.add(hid);
            // Health is clamped to at least -1, so a negative value shows no bar; below 0.3 the
            // bar is red, otherwise green, e.g. 0.25 is red.
            hud(viewer, new CruxHud(hid, nn(m.name()), "left", 0xFFFFFF, Math.max(-1f, m.health()),
                m.health() < 0.3f ? 0xE0314B : 0x3FB950));
            if (m.mana() >= 0f) { // a second bar for mana when known
                String mid = hid + "m"; now.add(mid);
                hud(viewer, new CruxHud(mid, "", "left", 0xFFFFFF, m.mana(), 0x3B82F6));
            }
        }
        // clear the slots a now-smaller party no longer uses
        List<String> gone = new ArrayList<>();
        synchronized (s) {
            // Slots from the previous call not used now are cleared: a party going from four
            // members to two clears party.2, party.3 and their mana slots.
            for (String old : s.partyIds) if (!now.contains(old)) gone.add(old);
            s.partyIds.clear(); s.partyIds.addAll(now);
        }
        for (String g : gone) hud(viewer, g, "");
        return true;
    }

    /**
     * Crux players only. The title goes to "quest.t" and objectives to "quest.0" through
     * "quest.9".
     */
    @Override public boolean quest(UUID viewer, CruxRpg.Quest q) {
        if (cruxPlayer(viewer) == null) return false;
        State s = state(viewer);
        Set<String> now = new HashSet<>();
        if (q != null) {
            now.add("quest.t");
            hud(viewer, new CruxHud("quest.t", "\u00a76" + nn(q.title()), "right", 0xFFFFFF, -1f, 0));
            int i = 0;
            if (q.objectives() != null) for (String line : q.objectives()) {
                if (i >= 10) break; // bounded objective list
                String hid = "quest." + i++;
                now.add(hid);
                hud(viewer, new CruxHud(hid, "\u00a77- \u00a7f" + nn(line), "right", 0xFFFFFF, -1f, 0));
            }
        }
        List<String> gone = new ArrayList<>();
        // A null quest leaves the current set empty, so every slot from the previous call is
        // cleared.
        synchronized (s) {
            for (String old : s.questIds) if (!now.contains(old)) gone.add(old);
            s.questIds.clear(); s.questIds.addAll(now);
        }
        for (String g : gone) hud(viewer, g, "");
        return true; // null q ⇒ all slots cleared
    }

    // ---- Recommended HUD layout ----

    @Override public boolean recommendHud(UUID viewer, String title, List<CruxRpg.HudLayout> groups) {
        // Null or empty groups fail before routing.
        if (groups == null || groups.isEmpty()) return false;
        JsonObject o = msg("hud_layout");
        o.addProperty("title", nn(title));
        JsonArray a = new JsonArray();
        for (CruxRpg.HudLayout g : groups) {
            // Invalid or null groups are skipped and at most 32 are kept.
            if (g == null || !id(g.group()) || a.size() >= 32) continue; // bounded
            JsonArray one = new JsonArray();
            // Row layout [group, "1"/"0", x, y, scale], with the numbers sent as text.
            one.add(g.group()); one.add(g.enabled() ? "1" : "0");
            one.add(Float.toString(g.x())); one.add(Float.toString(g.y())); one.add(Float.toString(g.scale()));
            a.add(one);
        }
        o.add("groups", a);
        return sendTo(viewer, o);
    }

    // ---- in-game /report (server side) ----

    private static final Set<String> REPORT_REASONS = J_U_Set.of("abuse", "cheat", "spam", "other");
    /**
     * Guarded by synchronizing on the map itself; entries older than ten minutes from their first
     * report are pruned on each report.
     */
    private final Map<UUID, long[]> reportCounts = new HashMap<>(); // target → {count, firstSeen}

    /** ["api","rp",targetName,reason,note…] from a Crux client: rate-limited, then
     *  announced to staff, logged, passed to listeners, stored and mirrored. */
    private void report(CPlayer p, State s, String[] a) {
        // Needs a reason from the fixed set and a Crux reporter; other reports are dropped without
        // a reply.
        if (a.length < 4 || !crux.policy.isCruxPlayer(p.name()) || !REPORT_REASONS.contains(a[3])) return;
        ApiFeatures af = crux.module(ApiFeatures.class);
        if (af != null && !af.reports()) { p.send(L.t("p.449e6476")); return; } // reports turned off
        long now = System.currentTimeMillis();
        CPlayer target = crux.host.player(a[2]);
        // The target must be online under that name and differ from the reporter.
        if (target == null || target.id().equals(p.id())) return; // offline target, or self — the player hears nothing
        synchronized (s) { // per-reporter rate guard: hourly cap, 10-minute cap, same-target cooldown
            // Entries older than an hour are pruned; then a report is refused for the same target
            // within ten minutes, for a third report within ten minutes, or once ten remain within
            // the hour.
            s.reports.removeIf(x -> now - x[0] > 3_600_000);
            long recent = s.reports.stream().filter(x -> now - x[0] < 600_000).count();
            // Targets are compared by the high 64 bits of their UUID, as stored in the entry.
            boolean same = s.reports.stream().anyMatch(x -> x[1] == target.id().getMostSignificantBits() && now - x[0] < 600_000);
            if (same || recent >= 3 || s.reports.size() >= 10) return;
            s.reports.add(new long[]{now, target.id().getMostSignificantBits()});
        }
        // Tokens after the reason form the note, with § and & colour codes stripped and a
        // 120-character cap.
        String note = a.length > 4 ? cut(String.join(" ", Arrays.copyOfRange(a, 4, a.length))
                .replaceAll("[§&][0-9a-fk-or]", ""), 120) : "";
        String reason = a[3];
        int count;
        synchronized (reportCounts) {
            // The window runs from the first report: reports at 0, 4 and 9 minutes count 1, 2 and
            // 3, and one at 11 minutes starts again at 1.
            reportCounts.values().removeIf(x -> now - x[1] > 10 * 60_000);
            long[] c = reportCounts.computeIfAbsent(target.id(), k -> new long[]{0, now});
            c[0]++; count = (int) c[0];
        }
        // Staff are told on counts 1, 5, 10, 15 and so on; reports in between are still logged,
        // stored and passed to listeners.
        boolean shout = count == 1 || count % 5 == 0; // first report + every 5th
        String line = L.t("p.135836dd") + target.name() + " \u00a77\u2190 "
            + (count > 1 ? "\u00a7e" + count + L.t("p.5187400c") + p.name() + ")" : "\u00a7f" + p.name())
            + " \u00a77(" + reason + ")" + (note.isEmpty() ? "" : " \u00a7f" + note);
        int staff = 0;
        // Staff are counted whether or not this report is shouted, so the reporter's reply depends
        // on staff being online.
        for (CPlayer q : crux.host.players())
            if (crux.can(q, "crux.reports")) { if (shout) q.send(line); staff++; }
        crux.host.log("[Crux] report " + p.name() + " -> " + target.name() + " (" + reason + ") " + note);
        UUID rid = p.id(), tid = target.id();
        // Each listener runs through safe(), so one throwing listener does not stop the others.
        for (CruxListener l : listeners) safe(() -> l.onReport(rid, tid, reason, note));
        // The returned row id is passed along to the external mirror.
        long rep = crux.reports.add(p.name(), target.name(), tid.toString(), reason, note); // local ledger row
        crux.discord.report(rep, p.name(), target.name(), reason, note);
        if (staff > 0) p.send(L.t("p.1c61029f"));
        else p.send(L.t("p.ab40644e"));
    }

    @Override public CompletableFuture<Boolean> areFriends(UUID a, UUID b) {
        Link link = crux.link;
        // Null, identical or offline players, or no link, resolve to false at once without a call.
        if (a == null || b == null || a.equals(b) || link == null || online(a) == null || online(b) == null) return CompletableFuture.completedFuture(false);
        JsonObject body = new JsonObject();
        body.addProperty("a", a.toString().replace("-", ""));
        body.addProperty("b", b.toString().replace("-", ""));
        // a blocking call through the link, off-thread; no answer means "not friends"
        return CompletableFuture.supplyAsync(() -> {
            // Runs on the common ForkJoin pool; a null answer or a missing "friends" key gives
            // false.
            JsonObject r = link.call("/v1/server/friends", body);
            return r != null && r.has("friends") && r.get("friends").getAsBoolean();
        });
    }

    // ---- the wire ----

    /** Handle one decoded Crux message from {@code p}: {@code ["api", type, args…]}. */
    void receive(CPlayer p, String[] a) {
        // Needs at least the "api" marker and a type.
        if (p == null || a.length < 2) return;
        State s = state(p.id());
        // flood cap (20/s per player)
        long now = System.currentTimeMillis();
        synchronized (s) {
            // A fixed one-second window: 20 messages are accepted, the 21st at 500 ms is dropped,
            // and a message at 1001 ms opens a new window.
            if (now - s.windowStart > 1000) { s.windowStart = now; s.count = 0; }
            if (++s.count > 20) return;
        }
        UUID id = p.id();
        switch (a[1]) {
            // ["api","h",version,lang…,guiScale,fbW,fbH] with an optional trailing "p"
            // when the client wants the payload channel.
            case "h" -> {
                // A reply to the hybrid-host hello probe brands a still-unidentified player as Crux.
                boolean probedNow; synchronized (s) { probedNow = s.probed; }
                // Only after a probe was sent and while the player still has no brand; the brand
                // becomes "hybrid+crux/<version cut to 32>", after which greet() and the held
                // calls proceed.
                if (a.length >= 7 && probedNow && crux.policy.brandOf(p.name()) == null) {
                    crux.policy.brand(p.name(), "hybrid+crux/" + cut(a[2], 32));
                    greet(p.name(), p.id());
                    flushWaiting(p.id());
                }
                if (a.length >= 7 && crux.policy.isCruxPlayer(p.name())) {
                    // A trailing "p" is stripped before locating the three numeric fields.
                    boolean wantsPayload = "p".equals(a[a.length - 1]);
                    int end = a.length - (wantsPayload ? 1 : 0);
                    // Requires at least one language token. Example:
                    // ["api","h","1.4","en_us","2.0","1920","1080","p"] gives end 7, language
                    // "en_us", scale 2, 1920 by 1080, payload wanted.
                    if (end - 3 < 4) return;
                    try {
                        // Language tokens are re-joined with spaces and cut to 16 characters.
                        String lang = String.join(" ", Arrays.copyOfRange(a, 3, end - 3));
                        ClientInfo info = new ClientInfo(cut(a[2], 32), cut(lang, 16),
                            guiScale(a[end - 3]), Integer.parseInt(a[end - 2]),
                            Integer.parseInt(a[end - 1]));
                        // A malformed number skips this whole block, leaving the previous info in
                        // place.
                        synchronized (s) { s.info = info; s.payload = false; } // payload confirmation is per hello
                        if (SelfTest.ON) crux.host.log("srvtest api hello payload=" + wantsPayload
                            + " host=" + crux.host.canApiPayload());
                        // The probe frame asks the client to confirm; its "pp" answer arrives in
                        // receivePayload() and sets payload again.
                        if (wantsPayload && crux.host.canApiPayload()) crux.host.apiPayload(p, "{\"t\":\"pp\"}".getBytes(StandardCharsets.UTF_8));
                        for (CruxListener l : listeners) safe(() -> l.onCruxJoin(id, info));
                    } catch (NumberFormatException ignored) {}
                }
            }
            // Rate limits and validation live in report().
            case "rp" -> report(p, s, a); // ["api","rp",target,reason,note…]
            case "st" -> { // ["api","st",provider,kind,amount,user,msg…] — a streaming platform event
                // Needs a Crux sender holding crux.stream.
                if (a.length < 6 || !crux.policy.isCruxPlayer(p.name()) || !crux.can(p, "crux.stream")) return;
                String provider = a[2], kind = a[3];
                // The provider must be one of two fixed names and the kind one of five event
                // kinds.
                if (!provider.matches("chzzk|twitch") || !kind.matches("chat|donation|sub|cheer|follow")) return;
                // Amount clamped to 0..100,000,000; a non-number drops the event.
                long amount; try { amount = Math.max(0, Math.min(100_000_000L, Long.parseLong(a[4]))); } catch (NumberFormatException e) { return; }
                // the viewer's display name: underscores back to spaces, formatting and control codes stripped
                String user = cut(a[5].replace('_', ' '), 32).replaceAll("[§\\p{Cntrl}]", "");
                // The message is re-joined from the remaining tokens, trimmed, cut to 200
                // characters, then stripped of § and control characters.
                String text = cut(String.join(" ", Arrays.copyOfRange(a, 6, a.length)).trim(), 200).replaceAll("[§\\p{Cntrl}]", "");
                for (CruxListener l : listeners) safe(() -> l.onStream(id, provider, kind, user, amount, text));
            }
            case "k" -> { // ["api","k",id] — a keypress
                if (a.length < 3) return;
                // Keys not registered through registerKey() are ignored.
                boolean known; synchronized (s) { known = s.keys.contains(a[2]); }
                if (known) for (CruxListener l : listeners) safe(() -> l.onKey(id, a[2]));
            }
            case "c", "m" -> { // ["api","c|m",screenId,choiceId]
                if (a.length < 4) return;
                boolean dialog = a[1].equals("c");
                Set<String> ok;
                // Removed before checking the choice, so an unknown choice id also consumes the
                // screen and a second reply is ignored.
                synchronized (s) { ok = (dialog ? s.dialogs : s.menus).remove(a[2]); } // one-shot
                if (ok != null && ok.contains(a[3]))
                    for (CruxListener l : listeners) safe(() -> {
                        if (dialog) l.onDialog(id, a[2], a[3]); else l.onMenu(id, a[2], a[3]);
                    });
            }
            case "w" -> { // ["api","w",windowId,slotId]
                if (a.length < 4) return;
                boolean ok;
                // Read without removal, so window slots can be clicked repeatedly.
                synchronized (s) { ok = s.windows.getOrDefault(a[2], Set.of()).contains(a[3]); } // reusable
                if (ok) for (CruxListener l : listeners) safe(() -> l.onWindow(id, a[2], a[3]));
            }
            case "i" -> { // ["api","i",screenId, text…] — remaining tokens re-joined
                if (a.length < 3) return;
                // One-shot: a second answer for the same prompt is ignored.
                boolean asked; synchronized (s) { asked = s.asks.remove(a[2]); }
                if (!asked) return;
                // Tokens re-joined with spaces, trimmed and cut to 180 characters.
                String text = cut(String.join(" ", Arrays.copyOfRange(a, 3, a.length)).trim(), 180);
                for (CruxListener l : listeners) safe(() -> l.onText(id, a[2], text));
            }
            case "a" -> { // ["api","a",assetId,have] — reply to an asset_offer: 0 = stream me the bundle
                if (a.length < 4 || !crux.policy.isCruxPlayer(p.name())) return;
                // Only ids this player was offered are considered; a reply of "0" starts streaming
                // and any other value is ignored.
                boolean offered; synchronized (s) { offered = s.offered.containsKey(a[2]); }
                if (!offered) return;
                if (a[3].equals("0")) streamAsset(p, a[2]);
                break;
            }
            case "cc" -> crux.chunks.receive(p, a); // chunk cache protocol
            case "away" -> { // ["api","away",0|1]
                // "1" marks the player away and any other value back.
                if (a.length >= 3) crux.host.away(p, a[2].equals("1"));
            }
            case "x" -> { // ["api","x",screenId] — the client closed a screen
                if (a.length < 3) return;
                boolean open;
                synchronized (s) {
                    // The non-short-circuit | makes every collection drop the id even when an
                    // earlier one already matched.
                    open = s.dialogs.remove(a[2]) != null | s.menus.remove(a[2]) != null
                         | s.asks.remove(a[2]) | s.windows.remove(a[2]) != null;
                    // The id "camera" counts as a closed screen only while a cutscene flag is set.
                    if (a[2].equals("camera") && s.camera) { s.camera = false; open = true; } // cutscene ended client-side
                }
                if (open) for (CruxListener l : listeners) safe(() -> l.onClose(id, a[2]));
            }
            default -> { }
        }
    }

    // ---- lifecycle ----

    /** On join: start the detection grace window, then retry the greeting (and flush held
     *  messages) every second for 6 s and every 2 s up to 30 s. */
    void joined(CPlayer p) {
        // Name and id are captured so the scheduled lambdas do not keep the player object.
        String name = p.name();
        UUID id = p.id();
        State st = state(id);
        synchronized (st) { st.joinedAt = System.currentTimeMillis(); } // starts the detection grace window
        // Greeting attempts at 1 to 6 with a flush each time, then at 8, 10 up to 30; greet()
        // returns early after the first success.
        for (int sec = 1; sec <= 6; sec++) crux.host.later(sec, () -> { greet(name, id); flushWaiting(id); });
        for (int sec = 8; sec <= 30; sec += 2) crux.host.later(sec, () -> greet(name, id));
        // On a hybrid host, a player still unidentified after 7 s gets a hello probe through
        // the console; a Crux client's "h" reply then brands it (see receive).
        if ("hybrid".equals(crux.host.kind())) crux.host.later(7, () -> {
            // Skipped on other host kinds; at 7 it probes only a player still online and
            // unbranded. probed is set before sending so the "h" reply is accepted, and the empty
            // fallback renders nothing where the translation key is unknown.
            CPlayer q = crux.host.player(name);
            if (q == null || crux.policy.brandOf(name) != null) return; // gone, or already identified
            synchronized (st) { st.probed = true; }
            String cmd = "tellraw " + name + " {\"translate\":\"crux.api\",\"fallback\":\"\",\"with\":["
                + CruxServerCore.quote(msg("hello").toString()) + "]}";
            crux.host.runSync(() -> crux.host.console(cmd));
        });
    }

    /** Greet a Crux player once: hello, style, HUD layout, entity models, asset offers
     *  and the tooltip / chat-tab blocks. */
    private void greet(String name, UUID id) {
        // Needs the player online, a State and Crux identification; a later scheduled attempt
        // retries if any is missing.
        CPlayer q = crux.host.player(name);
        State s = states.get(id);
        if (q == null || s == null || !crux.policy.isCruxPlayer(name)) return;
        // Set under the lock so concurrent attempts send the setup once.
        synchronized (s) { if (s.greeted) return; s.greeted = true; }
        send(q, msg("hello"));
        JsonObject style = styleMsg(id);
        // Header-only style messages are skipped.
        if (style.size() > 2) send(q, style); // only when it carries more than "v" and "t"
        sendLayout(q);
        sendGlobalModels(q);
        for (String ui : uiAssets) offerAsset(q, ui);
        for (String snd : soundAssets) offerAsset(q, snd);
        // force false: the extra blocks go out only when configured.
        sendExtras(q, false); // server-default tooltip / chat-tab blocks, when configured
    }

    /**
     * Dropping the State discards held calls, caches and screens; a later call may create a fresh
     * one.
     */
    void quit(CPlayer p) {
        states.remove(p.id());
        StreamPack.INSTALL.remove(p.id());
    }

    // ---- internals ----

    private void safe(Runnable r) {
        // Catches only RuntimeException and logs it; Errors propagate.
        try { r.run(); } catch (RuntimeException e) { crux.host.log("Crux API listener: " + e); }
    }

    private static JsonObject msg(String type) {
        // Header used by every message; callers add fields after it.
        JsonObject o = new JsonObject(); o.addProperty("v", 1); o.addProperty("t", type); return o;
    }

    /** Sends a prebuilt JSON object verbatim to a Crux player (not validated). */
    public void raw(UUID player, String json) {
        // Crux players only, no hold; unparseable or non-object JSON is dropped without a reply.
        CPlayer p = cruxPlayer(player);
        if (p == null) return;
        try { send(p, JsonParser.parseString(json).getAsJsonObject()); } catch (RuntimeException ignored) {} // malformed frame → dropped
    }

    /** Route a message for {@code player}, holding it through their join grace if they are
     *  still undecided. False when the player is offline or a known non-Crux player. */
    private boolean sendTo(UUID player, JsonObject o) {
        // Crux players get it at once and true; undecided ones are held and the replay re-enters
        // sendTo(); decided vanilla or offline players give false.
        CPlayer p = cruxPlayer(player);
        if (p == null) {
            CPlayer q = online(player);
            return q != null && hold(q, () -> sendTo(player, o));
        }
        send(p, o);
        return true;
    }

    /** One inbound payload frame: "pp" confirms the payload channel (answered with
     *  "pok", plus chunk cache details when enabled); anything else is a space-separated
     *  message dispatched like the command path. */
    void receivePayload(CPlayer p, byte[] data) {
        // Frames of 1 to 32768 bytes only.
        if (p == null || data == null || data.length == 0 || data.length > 32768) return;
        String text = new String(data, StandardCharsets.UTF_8);
        if ("pp".equals(text)) {
            if (SelfTest.ON) crux.host.log("srvtest api payload pp back");
            // The confirmation is ignored for players not counted as Crux users.
            if (!crux.policy.isCruxPlayer(p.name())) return;
            State s = state(p.id());
            synchronized (s) { s.payload = true; }
            int vd = crux.host.viewDistance(p);
            // Chunk cache details are added when the cache is on and the player's address is not
            // owner-local, with "vd" only for a positive view distance.
            String ok = crux.chunks.on() && !ChunkCache.ownerLocal(p.ip())
                ? "{\"t\":\"pok\",\"cc\":\"" + crux.chunks.serverId() + "\",\"ch\":" + crux.host.chunkLayout()
                    + (vd > 0 ? ",\"vd\":" + vd : "") + "}" : "{\"t\":\"pok\"}";
            crux.host.apiPayload(p, ok.getBytes(StandardCharsets.UTF_8));
            // The channel works: outbound frames are packed from here on, after the "pok" went out.
            Runnable install = StreamPack.INSTALL.remove(p.id());
            if (install != null) install.run();
            return;
        }
        // "k jump" becomes ["api","k","jump"], the same shape the command path delivers.
        String[] parts = text.split(" ");
        String[] a = new String[parts.length + 1];
        a[0] = "api";
        System.arraycopy(parts, 0, a, 1, parts.length);
        receive(p, a);
    }

    /** Sends a self-test instruction to a Crux player. */
    void selftest(UUID player, String what, String name) {
        // Crux players only, no hold.
        CPlayer p = cruxPlayer(player);
        if (p == null) return;
        JsonObject o = msg("selftest");
        o.addProperty("do", what); o.addProperty("name", name);
        send(p, o);
    }

    /** Sends over the API payload channel when the client confirmed it and the send
     *  succeeds, otherwise as a console tellraw of the {@code crux.api} translation. */
    private void send(CPlayer p, JsonObject o) {
        // Records the message type for the self-test when it is on.
        if (SelfTest.ON) SelfTest.sent(o.get("t").getAsString());
        State s = state(p.id());
        boolean viaPayload;
        synchronized (s) { viaPayload = s.payload; }
        // If the client has confirmed the payload channel but the payload send fails, the message
        // falls back to tellraw in the same call.
        if (viaPayload && crux.host.apiPayload(p, o.toString().getBytes(StandardCharsets.UTF_8))) return;
        // The whole message travels as one quoted string argument of the crux.api translation.
        String cmd = "tellraw " + p.name() + " {\"translate\":\"crux.api\",\"with\":["
            + CruxServerCore.quote(o.toString()) + "]}";
        crux.host.runSync(() -> crux.host.console(cmd));
    }

    /** Vanilla-player fallback: one chat line of raw JSON components. */
    private void chat(CPlayer p, String components) {
        // components must already be a JSON array or object, as built from text() and click().
        String cmd = "tellraw " + p.name() + " " + components;
        crux.host.runSync(() -> crux.host.console(cmd));
    }

    /** A plain text chat component for the vanilla fallbacks. */
    private static String text(String s) { return "{\"text\":" + CruxServerCore.quote(s) + "}"; }

    /** A clickable chat component for the vanilla fallbacks — carries both the
     *  {@code clickEvent} and the {@code click_event} form. */
    private static String click(String label, String command, String action, int color) {
        // Both click field spellings are written, carrying the command under "value" and under
        // "command". The colour is formatted as "#RRGGBB": 0x55FF55 becomes "#55FF55".
        String c = CruxServerCore.quote(command);
        return "{\"text\":" + CruxServerCore.quote(label) + ",\"color\":\"#" + String.format("%06X", color)
            + "\",\"clickEvent\":{\"action\":\"" + action + "\",\"value\":" + c
            + "},\"click_event\":{\"action\":\"" + action + "\",\"command\":" + c + "}}";
    }

    /**
     * Null fails; otherwise the whole string must match ID.
     */
    private static boolean id(String s) { return s != null && ID.matcher(s).matches(); }
    /**
     * Turns null into "" for optional text fields.
     */
    private static String nn(String s) { return s == null ? "" : s; }
    /**
     * Truncates toward zero: "2.9" gives 2; non-numbers throw NumberFormatException, caught by the
     * hello handler.
     */
    private static int guiScale(String s) { return (int) Double.parseDouble(s); }
    /**
     * Truncates to max characters: ("abcdef", 3) gives "abc"; s must not be null.
     */
    private static String cut(String s, int max) { return s.length() > max ? s.substring(0, max) : s; }

}
