package crux.server.core;

import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j9.stub.java_base.J_U_List;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

// The stream module, pure logic: who is on stage, who waits, donation →
// command rules, vote state and teams. No I/O here; the caller acts on the
// decisions made in this class.
public final class Stream {
    // ── config ──
    private boolean enabled, donationsOn, chatHud;
    private int slots = 10, rotateMinutes;
    private String participantPrefix = L.t("p.688fe08a");
    private String waitMode = "spectator";
    private String playMode = "survival";

    private record Rule(long min, String command) {}
    private List<Rule> rules = J_U_List.of();

    // ── live state ──
    public final List<UUID> queue = new CopyOnWriteArrayList<>();
    // participant → time they came in (millis; rotation picks the longest-serving)
    public final Map<UUID, Long> playing = new ConcurrentHashMap<>();
    public final Set<UUID> broadcast = ConcurrentHashMap.newKeySet();
    // team name → members, round-robin from a shuffled participant list.
    public final Map<String, List<UUID>> teams = new LinkedHashMap<>();

    // Vote state: question, options, voter → option index, end time.
    public String voteQuestion;
    public List<String> voteOptions = new ArrayList<>();
    public final Map<UUID, Integer> votes = new ConcurrentHashMap<>();
    public long voteEnds;

    /**
     * Set when the object is created, so the first timed rotation waits a full interval.
     */
    private long lastRotate = System.currentTimeMillis();
    private final Random random = new Random();

    public void load(JsonObject cfg) {
        enabled = Store.bool(cfg, "enabled", false);
        slots = (int) Math.max(1, Math.min(200, Store.num(cfg, "slots", 10)));
        rotateMinutes = (int) Math.max(0, Math.min(600, Store.num(cfg, "rotateMinutes", 0)));
        participantPrefix = Store.str(cfg, "participantPrefix", L.t("p.688fe08a"));
        waitMode = Store.str(cfg, "waitMode", "spectator");
        playMode = Store.str(cfg, "playMode", "survival");
        chatHud = Store.bool(cfg, "chatHud", false);
        // A missing or non-object "donations" becomes empty, which leaves donations off and the
        // rule list empty.
        JsonObject don = cfg != null && cfg.has("donations") && cfg.get("donations").isJsonObject()
                ? cfg.getAsJsonObject("donations") : new JsonObject();
        donationsOn = Store.bool(don, "enabled", false);
        List<Rule> rs = new ArrayList<>();
        if (don.has("rules") && don.get("rules").isJsonArray()) {
            for (JsonElement e : don.getAsJsonArray("rules")) {
                // At most 20 rules are kept. Non-objects and rules with an empty command are
                // skipped without using a place.
                if (!e.isJsonObject() || rs.size() >= 20) continue;
                JsonObject o = e.getAsJsonObject();
                String cmd = Store.str(o, "command", "").trim();
                // A negative min becomes 0, and one leading slash is dropped, so "/give @p 1" is
                // stored as "give @p 1".
                if (!cmd.isEmpty()) rs.add(new Rule(Math.max(0L, Store.num(o, "min", 0)),
                        cmd.startsWith("/") ? cmd.substring(1) : cmd));
            }
        }
        rules = List.copyOf(rs);
    }

    public boolean donationsOn() { return enabled && donationsOn; }
    public boolean chatHud() { return enabled && chatHud; }

    // Commands to run for one donation, in rule order.
    public List<String> donationCommands(long amount) {
        if (!enabled || !donationsOn) return J_U_List.of();
        List<String> out = new ArrayList<>();
        for (Rule r : rules)
            if (amount >= r.min()) out.add(r.command());
        return out;
    }

    public boolean enabled() { return enabled; }
    public int slots() { return slots; }
    public String prefix() { return participantPrefix; }
    public String waitMode() { return waitMode; }
    public String playMode() { return playMode; }

    // ── queue ──
    public boolean join(UUID id) {
        // An id is in at most one of queue and playing.
        if (queue.contains(id) || playing.containsKey(id)) return false;
        queue.add(id);
        return true;
    }

    public boolean leave(UUID id) {
        // Non-short-circuit | so the entry is removed from both collections even when the queue
        // removal succeeds.
        return queue.remove(id) | playing.remove(id) != null;
    }

    // Promote from the head of the queue until the slots are full; returns
    // who just came in.
    public List<UUID> fill() {
        List<UUID> in = new ArrayList<>();
        while (playing.size() < slots && !queue.isEmpty()) {
            UUID id = queue.remove(0);
            // Join time is what raffle and rotate sort on to find the longest-serving participant.
            playing.put(id, System.currentTimeMillis());
            in.add(id);
        }
        return in;
    }

    // Raffle `n` waiting viewers onto the stage. When the slots are full,
    // each new entry sends the longest-playing participant back to the end
    // of the queue; those are added to `out`.
    public List<UUID> raffle(int n, List<UUID> out) {
        List<UUID> pool = new ArrayList<>(queue);
        Collections.shuffle(pool, random);
        // A negative n makes subList throw. The pool is a snapshot, so anyone displaced below
        // cannot be picked again in this raffle.
        List<UUID> picked = pool.subList(0, Math.min(n, pool.size()));
        for (UUID id : picked) {
            queue.remove(id);
            // With the slots full, each pick swaps out the participant with the earliest join
            // time.
            if (playing.size() >= slots) {
                UUID oldest = playing.entrySet().stream()
                        .min(Map.Entry.comparingByValue())
                        .map(Map.Entry::getKey).orElse(null);
                if (oldest != null) {
                    playing.remove(oldest);
                    queue.add(oldest);            // back to the waiters, in line
                    out.add(oldest);
                }
            }
            playing.put(id, System.currentTimeMillis());
        }
        return new ArrayList<>(picked);
    }

    // Move the longest-playing participants (as many as are waiting) back
    // into the queue and promote from the waiting line. Returns [out, in],
    // or null when it is not time yet or nobody waits.
    public List<List<UUID>> rotate(boolean force) {
        // force skips only the timer. lastRotate is reset even when nobody waits, so the next
        // timed rotation waits a full interval.
        if (!force && (rotateMinutes <= 0
                || System.currentTimeMillis() - lastRotate < rotateMinutes * 60_000L)) return null;
        lastRotate = System.currentTimeMillis();
        if (queue.isEmpty()) return null;
        // With 3 waiting and 10 playing, the 3 earliest joiners go out. They are queued behind the
        // existing waiters, so fill() takes those 3 waiters first.
        int n = Math.min(queue.size(), playing.size());
        List<UUID> outs = new ArrayList<>();
        playing.entrySet().stream().sorted(Map.Entry.comparingByValue())
                .limit(n).forEach(e -> outs.add(e.getKey()));
        for (UUID id : outs) {
            playing.remove(id);
            queue.add(id);
        }
        // The outer list is immutable and holds [out, in].
        return List.of(outs, fill());
    }

    // ── teams (round-robin split of the participants) ──
    public Map<String, List<UUID>> split(int n) {
        String[] names = {L.t("p.013ec913"), L.t("p.5ed07479"), L.t("p.0f4913ab"), L.t("p.4e982834"), L.t("p.47576cd9"), L.t("p.adde156c"), L.t("p.c3d78839"), L.t("p.b95dce44")};
        // The shared map is cleared and refilled in place, so earlier references see the new
        // split.
        teams.clear();
        List<UUID> l = new ArrayList<>(playing.keySet());
        Collections.shuffle(l, random);
        // Clamped to 2..8 teams. Five participants in 2 teams split 3 and 2.
        n = Math.max(2, Math.min(names.length, n));
        for (int i = 0; i < n; i++) teams.put(names[i], new ArrayList<>());
        for (int i = 0; i < l.size(); i++)
            teams.get(names[i % n]).add(l.get(i));
        return teams;
    }

    // Colour code for one team name.
    public static String teamColor(String team) {
        // Only the first seven names have a colour. The eighth team and unknown names get "&d".
        // Matching uses the translated text.
        String[] keys = {"p.013ec913", "p.5ed07479", "p.0f4913ab", "p.4e982834", "p.47576cd9", "p.adde156c", "p.c3d78839"};
        String[] colors = {"&c", "&9", "&a", "&e", "&5", "&6", "&b"};
        for (int i = 0; i < keys.length; i++) if (L.t(keys[i]).equals(team)) return colors[i];
        return "&d";
    }

    // ── votes ──
    public void startVote(String question, List<String> options, int seconds) {
        voteQuestion = question;
        voteOptions = new ArrayList<>(options);
        votes.clear();
        // A vote lasts at least 10 seconds.
        voteEnds = System.currentTimeMillis() + Math.max(10, seconds) * 1000L;
    }

    public boolean voting() {
        return voteQuestion != null && System.currentTimeMillis() < voteEnds;
    }

    // null until the timer is up; then the result lines to broadcast.
    public List<String> voteResult() {
        if (voteQuestion == null || System.currentTimeMillis() < voteEnds) return null;
        int[] c = new int[voteOptions.size()];
        // Out-of-range indices are not tallied but still count in votes.size() in the header.
        for (int v : votes.values()) if (v >= 0 && v < c.length) c[v]++;
        List<String> out = new ArrayList<>();
        out.add(L.t("p.72863b5d") + voteQuestion + " §7(" + votes.size() + L.t("p.8038a031"));
        int best = 0;
        // Ties go to the lowest option. The winner is highlighted only when it has at least one
        // vote.
        for (int i = 0; i < c.length; i++) if (c[i] > c[best]) best = i;
        for (int i = 0; i < c.length; i++)
            out.add((i == best && c[i] > 0 ? " §a§l" : " §f") + (i + 1) + ". " + voteOptions.get(i) + " §7— " + c[i] + L.t("p.c31907e6"));
        // Clearing the question makes each vote give its result only once.
        voteQuestion = null;
        return out;
    }
}
