/*
 * Loads stream-events.json into an immutable rule list, re-reading it only when the file's
 * modification time changes, and turns matching stream events into console commands scheduled on
 * the host. fire() reloads and takes a snapshot of the list under the lock. It then filters by
 * kind, provider, amount and message text, applies a per-name cooldown, and schedules each
 * repetition at delay plus interval steps under a per-event command budget. Event placeholders are
 * filled when a command is scheduled, {random_player} and {online} only when it runs.
 */
package crux.server.core;

import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_base.J_N_F_Files;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j9.stub.java_base.J_I_InputStream;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j9.stub.java_base.J_U_List;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static crux.server.jvmdg.xyz.wagyourtail.jvmdg.j10.stub.java_base.J_U_List.copyOf;

/**
 * stream-events.json — which console commands a stream event fires.
 *
 * Reloaded whenever the file's modification time changes. Limits: at most
 * MAX_RULES rules, MAX_CMDS commands per rule, repeat 1..MAX_REPEAT,
 * delay 0..MAX_DELAY, interval 0..60, cooldown 0..86400 seconds, and at most
 * MAX_PER_EVENT commands per event.
 *
 * ── Rules ────────────────────────────────────────────────────────────────
 *   {
 *     "enabled": true,
 *     "rules": [
 *       {"name":"big donation", "on":["donation"], "min":500,
 *        "commands":["crux-announce title §6💎 {amount} ◆ {player} just donated!"]},
 *
 *       {"name":"heart hunt", "on":["donation"], "contains":"heart",
 *        "random": true, "repeat": 3, "interval": 2, "delay": 1, "cooldown": 30,
 *        "commands":["give {random_player} minecraft:apple 1"]}
 *     ]
 *   }
 *
 * ── Triggers ─────────────────────────────────────────────────────────────
 *   on          event kinds, e.g. donation cheer chat sub; unset = donation
 *   platform    providers; unset = any
 *   min / max / exact  — amount thresholds
 *   contains    substring the message must include (case-insensitive)
 *
 * ── Commands ─────────────────────────────────────────────────────────────
 *   commands (or command)   one or more templates, a leading "/" is dropped
 *   random      run ONE randomly picked command per repetition
 *   delay / repeat / interval   — schedule the commands
 *   enabled     false turns the rule off
 *
 *   Placeholders: {player} {message} {amount} {platform} {kind} {streamer},
 *   {n} for the repetition, {random_player} {online} filled when the command runs.
 *   The commands run as console; {player} and {message} come from viewers, so
 *   their spaces become no-break spaces and their @ is dropped: each stays one
 *   argument that reads the same in say or tellraw text and starts no selector.
 *
 *   "stop": true — once this rule fires, later rules are not evaluated.
 */
final class StreamRules {

    static final String FILE = "stream-events.json";
    /**
     * MAX_PER_EVENT is one budget shared by all rules and repetitions of a single event.
     */
    private static final int MAX_RULES = 100, MAX_CMDS = 20,
        MAX_REPEAT = 50, MAX_DELAY = 600, MAX_PER_EVENT = 200;

    private record Rule(String name, Set<String> on, Set<String> platforms,
                        long min, long max, long exact, String contains,
                        List<String> commands, boolean random, int delay,
                        int repeat, int interval, int cooldown, boolean stop) {}

    private final Crux crux;
    private final Path file;
    /**
     * -1 differs from both the missing-file stamp 0 and a normal timestamp, so the first reload()
     * parses the file.
     */
    private long mtime = -1;
    private boolean enabled;
    /**
     * Replaced as a whole on each reload and never changed in place, so fire() can iterate a
     * snapshot without the lock.
     */
    private List<Rule> rules = J_U_List.of();
    /** rule name -> last fire time (ms), for cooldowns. */
    private final Map<String, Long> fired = new ConcurrentHashMap<>();
    /**
     * Shared by the random command pick and the random player choice.
     */
    private final Random random = new Random();

    StreamRules(Crux crux, Path dataDir) {
        this.crux = crux;
        this.file = dataDir.resolve(FILE);
    }

    /** Copies the bundled example file if no rules file exists yet; never overwrites. */
    void ensureExample() {
        if (Files.exists(file)) return;
        try (InputStream in = StreamRules.class.getResourceAsStream("/crux-" + FILE)) {
            // If the bundled resource is absent nothing is written; any failure is swallowed so
            // joining goes on.
            if (in != null) Files.write(file, J_I_InputStream.readAllBytes(in));
        } catch (Exception ignored) {}
    }

    synchronized boolean wantsChat() {
        reload();
        if (!enabled) return false;
        // Disabled rules never reach this list, since reload() skips them.
        for (Rule r : rules) if (r.on().contains("chat")) return true;   // any chat rule wants the relay
        return false;
    }

    private synchronized void reload() {
        try {
            // A missing file is stamped 0.
            long m = Files.exists(file) ? Files.getLastModifiedTime(file).toMillis() : 0;
            if (m == mtime) return;
            // The stamp is stored before parsing, so a file that fails to parse is not read again
            // until it changes, and the previous rules stay in use.
            mtime = m;
            // Deleting the file turns all rules off.
            if (m == 0) { enabled = false; rules = J_U_List.of(); return; }
            JsonElement e = JsonParser.parseString(
                J_N_F_Files.readString(file, StandardCharsets.UTF_8));
            // A root that is not an object is read as empty, giving enabled=true and no rules.
            JsonObject root = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            enabled = Store.bool(root, "enabled", true);
            List<Rule> out = new ArrayList<>();
            for (JsonElement x : Store.arr(root, "rules")) {
                // Rules beyond MAX_RULES are skipped. Disabled rules and rules without commands do
                // not count toward that limit.
                if (!x.isJsonObject() || out.size() >= MAX_RULES) continue;
                JsonObject o = x.getAsJsonObject();
                if (!Store.bool(o, "enabled", true)) continue;
                List<String> cmds = new ArrayList<>();
                for (JsonElement c : list(o, "commands", "command")) {
                    String s = c.isJsonPrimitive() ? c.getAsString().trim() : "";
                    if (s.startsWith("/")) s = s.substring(1);
                    // Empty entries are dropped, and so is every command after the twentieth;
                    // "/say hi" is stored as "say hi".
                    if (!s.isEmpty() && cmds.size() < MAX_CMDS) cmds.add(s);
                }
                if (cmds.isEmpty()) continue;
                Set<String> on = lower(list(o, "on", null));
                if (on.isEmpty()) on.add("donation");   // no trigger given: donations
                // An unnamed rule is called "#" plus its position among the kept rules, so the
                // third kept rule becomes "#3". Cooldowns are keyed by this name, so rules that
                // share a name share one cooldown.
                out.add(new Rule(Store.str(o, "name", "#" + (out.size() + 1)), on,
                    lower(list(o, "platform", null)),
                    Store.num(o, "min", Long.MIN_VALUE), Store.num(o, "max", Long.MAX_VALUE),
                    Store.num(o, "exact", -1),
                    Store.str(o, "contains", "").toLowerCase(Locale.ROOT),
                    copyOf(cmds), Store.bool(o, "random", false),
                    clamp(Store.num(o, "delay", 0), 0, MAX_DELAY),
                    clamp(Store.num(o, "repeat", 1), 1, MAX_REPEAT),
                    clamp(Store.num(o, "interval", 1), 0, 60),
                    clamp(Store.num(o, "cooldown", 0), 0, 86400),
                    Store.bool(o, "stop", false)));
            }
            // The new list is swapped in whole, only after every rule has parsed.
            rules = copyOf(out);
            crux.host.log("[Crux] " + FILE + ": " + rules.size() + " rules");
        } catch (Exception ex) {
            // The old rule list stays in effect after an error.
            crux.host.log("[Crux] " + FILE + " error: " + ex.getMessage());
        }
    }

    /** Accepts both "on":["chat"] and "on":"chat". */
    private static List<JsonElement> list(JsonObject o, String key, String alt) {
        List<JsonElement> out = new ArrayList<>();
        // The main key wins when both it and the alternative key are present.
        JsonElement e = o.has(key) ? o.get(key) : (alt != null && o.has(alt) ? o.get(alt) : null);
        if (e == null || e.isJsonNull()) return out;
        // A single value is wrapped so callers always get a list.
        if (e.isJsonArray()) e.getAsJsonArray().forEach(out::add); else out.add(e);
        return out;
    }

    private static Set<String> lower(List<JsonElement> l) {
        Set<String> s = new HashSet<>();
        // Values are trimmed and lowercased, and non-primitive entries are ignored. fire()
        // compares kind and provider exactly, so only lowercase event values match these sets.
        for (JsonElement e : l) if (e.isJsonPrimitive()) s.add(e.getAsString().trim().toLowerCase(Locale.ROOT));
        return s;
    }

    /**
     * Bounds the long before casting, so no overflow occurs: clamp(900, 0, 600) gives 600 and
     * clamp(-5, 0, 600) gives 0.
     */
    private static int clamp(long v, int lo, int hi) { return (int) Math.max(lo, Math.min(hi, v)); }

    /** Runs the commands of the matching rules as console, placeholders filled
     *  from the event. */
    void fire(String provider, String kind, String who, long amount, String msg, String streamer) {
        // reload() takes the lock itself; the snapshot below takes it again only to read enabled
        // and rules together.
        reload();
        List<Rule> rs; synchronized (this) { if (!enabled) return; rs = rules; }
        String low = msg.toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        int budget = MAX_PER_EVENT;   // cap on commands per event
        for (Rule r : rs) {
            if (!r.on().contains(kind)) continue;
            if (!r.platforms().isEmpty() && !r.platforms().contains(provider)) continue;
            // A non-negative exact overrides min and max: exact 100 matches only 100, and exact 0
            // matches only 0. Otherwise both bounds are inclusive.
            if (r.exact() >= 0 ? amount != r.exact() : (amount < r.min() || amount > r.max())) continue;
            // Both sides are lowercase, so the match ignores case.
            if (!r.contains().isEmpty() && !low.contains(r.contains())) continue;
            // Cooldown tracked per rule by name; 0 = fire always.
            if (r.cooldown() > 0) synchronized (fired) {   // check and mark at once for concurrent events
                Long last = fired.get(r.name());
                // With a cooldown of 30, a rule last fired 20 s ago is skipped. The fire time is
                // recorded before any command is scheduled, even if the budget is already spent.
                if (last != null && now - last < r.cooldown() * 1000L) continue;
                fired.put(r.name(), now);
            }
            // The budget carries over between rules, so an earlier rule can use up what a later
            // one would get.
            for (int n = 1; n <= r.repeat() && budget > 0; n++) {
                // random:true = pick one command from the set for EACH repetition.
                List<String> pick = r.random()
                    ? J_U_List.of(r.commands().get(random.nextInt(r.commands().size()))) : r.commands();
                // With delay 1, interval 2 and repeat 3, the three repetitions are scheduled at 1,
                // 3 and 5.
                int at = r.delay() + (n - 1) * r.interval();
                for (String c : pick) {
                    // Post-decrement: the check uses the old value, so exactly MAX_PER_EVENT
                    // commands pass before the loop stops.
                    if (budget-- <= 0) break;
                    // Only viewer text goes through word(); streamer, provider and kind are
                    // inserted as received.
                    String line = c.replace("{player}", word(who))
                        .replace("{amount}", String.valueOf(amount))
                        .replace("{message}", word(msg))
                        .replace("{streamer}", streamer)
                        .replace("{platform}", provider)
                        .replace("{kind}", kind)
                        .replace("{n}", String.valueOf(n));
                    Runnable run = () -> crux.host.console(fill(line));   // random player resolved at FIRE time
                    // A zero delay runs through runSync; anything else goes through later with
                    // that delay.
                    if (at <= 0) crux.host.runSync(run); else crux.host.later(at, run);
                }
            }
            if (r.stop()) break;
        }
    }

    /** Viewer text as one command argument: a space no longer splits it, an @ starts no selector. */
    static String word(String s) { return s.replace(' ', '\u00A0').replace("@", ""); }

    /** {random_player} and {online} are filled when the command runs; with nobody
     *  online {random_player} becomes @r. */
    private String fill(String line) {
        // Returns early so no player list is built when neither runtime placeholder is present.
        if (!line.contains("{random_player}") && !line.contains("{online}")) return line;
        List<CPlayer> ps = new ArrayList<>(crux.host.players());
        // With nobody online, the @r selector is inserted instead of a name.
        String rp = ps.isEmpty() ? "@r" : ps.get(random.nextInt(ps.size())).name();
        return line.replace("{random_player}", rp).replace("{online}", String.valueOf(ps.size()));
    }
}
