/*
 * Keeps a waiting line for each server that has a configured seat limit. connect runs before a
 * transfer and either lets it proceed or returns a Route that redirects the player to the lobby or
 * keeps them in place with their position. tick drops players who left or already arrived and
 * moves players from the front of a line into free seats. A moved player receives a one-shot pass
 * so the connect check for their transfer lets them through. All mutating methods synchronize on
 * the instance, since several callers reach this shared state.
 */
package crux.server.core;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Queues for full servers: a player sent to a server at its limit waits in line for that server and is sent
 *  once a seat opens. */
public final class NetQueue {

    /** Where a blocked or queued player is sent: a target server, or {@code null} to stay put, with a message. */
    public record Route(String server, String message) {}

    private boolean on;
    /**
     * Seat limits by server name, holding only positive values; servers without an entry are never
     * queued.
     */
    private final Map<String, Integer> limits = new LinkedHashMap<>();
    /**
     * Waiting players by server in arrival order, where index 0 is served next.
     */
    private final Map<String, List<UUID>> lines = new LinkedHashMap<>();
    /**
     * One-shot passes for players being sent out of a line; connect consumes a pass, and leave or
     * a failed send clears it.
     */
    private final Set<UUID> passes = new HashSet<>();
    /**
     * Time of the last position broadcast, used to space notices at least 15 seconds apart.
     */
    private long lastNotice;

    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", false);
        d.add("servers", new JsonObject());
        return d;
    }

    synchronized void load(JsonObject s, boolean enabled) {
        on = enabled;
        limits.clear();
        for (var e : Store.obj(s, "servers").entrySet()) {
            try {
                // Entries that are not numbers throw and are skipped, and zero or negative limits
                // are ignored.
                int n = e.getValue().getAsInt();
                if (n > 0) {
                    limits.put(e.getKey(), n);
                }
            } catch (Exception ignored) {
            }
        }
        // Lines of servers that are still limited survive a reload with their order intact, and
        // lines of servers that lost their limit are discarded.
        lines.keySet().removeIf(k -> !limits.containsKey(k));
    }

    boolean on() {
        return on && !limits.isEmpty();
    }

    /** Called before a transfer. Returns the route to use instead (lobby, or stay with a queue message), or null to
     *  send ahead. */
    synchronized Route connect(UUID id, String target, boolean initial, boolean bypass,
                               Map<String, Integer> count, String lobby) {
        if (!on() || bypass || !limits.containsKey(target)) {
            return null;
        }
        // A pass granted by tick lets exactly one transfer through without re-queueing the player.
        if (passes.remove(id)) {
            return null;
        }
        List<UUID> line = lines.computeIfAbsent(target, k -> new ArrayList<>());
        int limit = limits.get(target), online = count.getOrDefault(target, 0);
        // A non-empty line also blocks the transfer, so with a limit of 50 and 40 online a
        // newcomer still queues behind the existing waiters instead of taking a free seat first.
        if (online >= limit || !line.isEmpty()) {
            // Retrying the connection keeps the player's place instead of adding them twice.
            if (!line.contains(id)) {
                line.add(id);
            }
            String msg = "\u00A7e" + target + L.t("p.1c85bf65")
                    + (online >= limit ? L.t("p.d14309b6") : L.t("p.0f90042b"))
                    + L.t("p.e0534f03") + (line.indexOf(id) + 1) + L.t("p.97841ea8");
            // A player with no current server is parked in the lobby. Without a usable lobby (none
            // given, the target itself, or absent from the count map), they are removed from the
            // line and let through.
            if (initial) {
                if (lobby == null || lobby.equals(target) || !count.containsKey(lobby)) {
                    line.remove(id);
                    return null;
                }
                return new Route(lobby, msg);
            }
            // A null server means the player stays where they are and only gets the message.
            return new Route(null, msg);
        }
        return null;
    }

    /** One pass: drop players who left or already reached the server, pull queued players into free seats via
     *  {@code send}, and periodically tell the rest their place. */
    synchronized void tick(Map<String, Integer> count, java.util.function.BiPredicate<UUID, String> send,
                           java.util.function.Function<UUID, String> where,
                           java.util.function.BiConsumer<UUID, String> tell, long nowMs) {
        if (!on()) {
            return;
        }
        // Notices share the same 15-second spacing across all lines.
        boolean notice = nowMs - lastNotice >= 15000;
        if (notice) {
            lastNotice = nowMs;
        }
        for (Map.Entry<String, List<UUID>> e : lines.entrySet()) {
            String s = e.getKey();
            List<UUID> line = e.getValue();
            line.removeIf(id -> {
                String w = where.apply(id);
                // A null location means the player is no longer online, and a match means they
                // already reached this server; both are removed.
                return w == null || w.equals(s);
            });
            // Free seats come from the count snapshot passed in, which is not refreshed during
            // this loop, so each successful send lowers free by one instead.
            int free = limits.getOrDefault(s, 0) - count.getOrDefault(s, 0);
            while (free > 0 && !line.isEmpty()) {
                UUID id = line.remove(0);
                // The pass is granted before send so that a connect check for this player made
                // during the transfer goes through; if send fails, the pass is withdrawn and the
                // player has already lost their place in line.
                passes.add(id);
                if (send.test(id, s)) {
                    tell.accept(id, "\u00A7a" + s + L.t("p.12370b06"));
                    free--;
                } else {
                    passes.remove(id);
                }
            }
            // Positions are announced after this pass's removals, so they reflect the shortened
            // line.
            if (notice) {
                for (int i = 0; i < line.size(); i++) {
                    tell.accept(line.get(i), "\u00A77" + s + L.t("p.254636eb") + (i + 1) + "\u00A77/" + line.size() + L.t("p.038b2ca1"));
                }
            }
        }
    }

    synchronized boolean leave(UUID id) {
        boolean any = false;
        for (List<UUID> l : lines.values()) {
            // The player is removed from every line, and the result is true if any line held them.
            any |= l.remove(id);
        }
        passes.remove(id);
        return any;
    }

    synchronized String position(UUID id) {
        for (var e : lines.entrySet()) {
            int i = e.getValue().indexOf(id);
            if (i >= 0) {
                // Only the first line containing the player is reported, formatted as "server
                // 3/10".
                return e.getKey() + " " + (i + 1) + "/" + e.getValue().size();
            }
        }
        return null;
    }

    synchronized Map<String, Integer> sizes() {
        Map<String, Integer> m = new LinkedHashMap<>();
        for (String s : limits.keySet()) {
            // Every limited server is listed, with 0 for servers whose line is empty or was never
            // created.
            m.put(s, lines.getOrDefault(s, List.of()).size());
        }
        return m;
    }

    synchronized int limit(String server) {
        // Returns 0 for servers without a limit.
        return limits.getOrDefault(server, 0);
    }
}
