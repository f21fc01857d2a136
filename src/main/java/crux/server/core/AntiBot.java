package crux.server.core;

import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Connection-flood protection. Counts joins over a rolling ~3-second window; past
 * a threshold it "locks" the server, rejecting NEW usernames while still letting
 * already-known regular players rejoin. Optional reconnect-pacing throttles a
 * single name re-hammering faster than a normal client does, and an optional
 * per-IP limit caps simultaneous connections from one address.
 */
final class AntiBot {
    private boolean on, reconnect;
    private int perSecond, lockSeconds, maxPerIp;
    private final ArrayDeque<Long> recent = new ArrayDeque<>();
    private long lockedUntil;
    // Cheap "real players never reconnect in under this long" check.
    private final Map<String, Long> firstSeen = new HashMap<>();
    private final Map<UUID, String> ipOf = new HashMap<>();
    private final Map<String, Integer> perIp = new HashMap<>();

    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", true);
        d.addProperty("joinsPerSecond", 8);
        d.addProperty("lockSeconds", 60);
        d.addProperty("maxPerIp", 3);
        d.addProperty("reconnectCheck", false);
        return d;
    }

    synchronized void load(JsonObject s, boolean enabled) {
        this.on = enabled;
        // Clamped ranges: 1..1000 joins per second, 5..3600 lock seconds, 0..100 per IP. maxPerIp
        // 0 disables the IP cap.
        this.perSecond = (int) Math.max(1, Math.min(1000, Store.num(s, "joinsPerSecond", 8)));
        this.lockSeconds = (int) Math.max(5, Math.min(3600, Store.num(s, "lockSeconds", 60)));
        this.maxPerIp = (int) Math.max(0, Math.min(100, Store.num(s, "maxPerIp", 3)));
        this.reconnect = Store.bool(s, "reconnectCheck", false);
    }

    /** Whether the server is currently in lock mode (new non-regulars refused). */
    boolean locked(long now) { return now < lockedUntil; }

    /**
     * Decision for an incoming login attempt. Returns a kick message to reject it,
     * or {@code null} to allow. {@code known} tests whether the name is a known
     * regular; {@code onSpike} is invoked once when a join spike first trips the lock.
     */
    synchronized String check(String name, String ip, long now,
                              Predicate<String> known, Runnable onSpike) {
        // When disabled, every attempt is allowed and nothing is recorded in the rate window.
        if (!on) return null;
        // Rate accounting over ~3s (lets THIS join count toward the spike too).
        recent.addLast(now);
        while (!recent.isEmpty() && now - recent.peekFirst() > 3000) recent.removeFirst();
        // The threshold covers the 3-second window. With the default of 8, the 25th attempt within
        // 3 s trips the lock. It is not re-armed while locked, so onSpike runs once per lock and a
        // continuing flood does not extend it.
        if (recent.size() > perSecond * 3 && !locked(now)) {
            lockedUntil = now + lockSeconds * 1000L;
            onSpike.run();
        }
        // Known names pass the lock but are still subject to the per-IP cap.
        boolean isKnown = known.test(name);
        if (locked(now) && !isKnown)
            return L.t("p.f6411c14");
        // perIp counts only connections registered through joined. With the limit at 3, a fourth
        // one from the same address is refused. A null IP skips the check.
        if (maxPerIp > 0 && ip != null && perIp.getOrDefault(ip, 0) >= maxPerIp)
            return L.t("p.cbf4f045") + maxPerIp + L.t("p.d1fa7edd");
        if (reconnect && !isKnown) {
            // bots reconnect far faster than humans
            String k = name.toLowerCase(Locale.ROOT);
            Long prev = firstSeen.get(k);
            // An unknown name's first attempt, or one after 5 minutes, is refused and timestamped.
            // A retry within 5 minutes but no sooner than 1.5 s is accepted.
            if (prev == null || now - prev > 300_000) {
                firstSeen.put(k, now);
                // Pruning runs only past 5000 entries and removes those older than 5 minutes. If
                // all entries are recent, the map can stay above 5000.
                if (firstSeen.size() > 5000)
                    firstSeen.entrySet().removeIf(en -> now - en.getValue() > 300_000);
                return L.t("p.7dcafea2");
            }
            if (now - prev < 1500)
                return L.t("p.46cc25cc");
            // The entry is removed on success, so a later login by the same unknown name faces the
            // challenge again.
            firstSeen.remove(k);
        }
        return null;
    }

    synchronized void joined(UUID id, String ip) {
        // Connections without an IP are never counted, and quit has nothing to undo for them.
        if (ip == null) return;
        ipOf.put(id, ip);
        perIp.merge(ip, 1, Integer::sum);
    }

    synchronized void quit(UUID id) {
        String ip = ipOf.remove(id);
        // Returning null removes the key, so perIp never holds zero counts.
        if (ip != null) perIp.computeIfPresent(ip, (k, v) -> v <= 1 ? null : v - 1);
    }

    synchronized String status(long now) {
        if (!on) return L.t("p.7f38b1ac");
        return L.t("p.a9ef8f86") + recent.size() + L.t("p.eb22c036")
                + perSecond * 3 + ")" + (locked(now)
                    ? L.t("p.e5ba109a")
                        + (lockedUntil - now) / 1000 + L.t("p.cc9f2112") : "")
                + (reconnect ? L.t("p.a1c5d86f") : "")
                + (maxPerIp > 0 ? L.t("p.1c050339") + maxPerIp + L.t("p.5a62fd50") : "");
    }

    /** Operator override: release an active lock immediately. */
    synchronized void unlock() { lockedUntil = 0; recent.clear(); }
}
