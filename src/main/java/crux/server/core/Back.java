/*
 * Lets a player return to the position saved just before their last teleport, and optionally where
 * they last died. The teleport and death hooks record the position and world per player, and the
 * back command reads them back. It then routes its own jump through the shared teleport hooks and
 * stamps the time for the cooldown.
 */
package crux.server.core;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Return to the place you were before teleporting or dying. */
final class Back implements Module {
    private boolean on, onDeath;
    private int cooldown;

    private final Map<UUID, double[]> last = new HashMap<>();   // x, y, z
    private final Map<UUID, String> lastWorld = new HashMap<>();
    private final Map<UUID, Long> used = new HashMap<>();

    void resetCooldown(UUID id) {
        used.remove(id);
    }

    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", true);
        d.addProperty("death", true);
        d.addProperty("cooldownSeconds", 0);
        return d;
    }

    @Override public String id() {
        return "back";
    }

    @Override public void load(JsonObject s, boolean enabled) {
        on = enabled;
        onDeath = Store.bool(s, "death", true);
        // Clamped to 0 to 3600 seconds, and 0 switches the cooldown off.
        cooldown = (int) Math.max(0, Math.min(3600, Store.num(s, "cooldownSeconds", 0)));
    }

    @Override public boolean on() {
        return on;
    }

    private void remember(CPlayer p) {
        // Shifts x and z by half a unit, so a block x of 10 is stored as 10.5.
        last.put(p.id(), new double[]{p.x() + 0.5, p.y(), p.z() + 0.5});
        lastWorld.put(p.id(), p.world());
    }

    @Override public void beforeTeleport(Crux c, CPlayer p) {
        remember(p);
    }

    @Override public void death(Crux c, CPlayer p) {
        if (onDeath) remember(p);
    }

    @Override public boolean command(Crux c, Sender s, String sub, String[] args) {
        if (!sub.equals("back")) return false;
        CPlayer p = s.player();
        if (p == null) {
            s.send(L.t("p.62326261"));
            return true;
        }
        double[] to = last.get(p.id());
        if (to == null) {
            p.send(L.t("p.ab2964ec"));
            return true;
        }
        long now = System.currentTimeMillis();
        Long t = used.get(p.id());
        // Example: with a cooldown of 30 and a last use 12.4 s ago, the message shows (30000 -
        // 12400) / 1000 + 1 = 18 seconds.
        if (cooldown > 0 && t != null && now - t < cooldown * 1000L && !c.can(p, "crux.back.bypass")) {
            p.send("§7" + ((cooldown * 1000L - (now - t)) / 1000 + 1) + L.t("p.09e81ee0"));
            return true;
        }
        // Both the target and the world are read before the hooks run, because the hooks overwrite
        // this player's saved position with where they stand now.
        String world = lastWorld.get(p.id());
        c.beforeTeleport(p); // runs the teleport hooks, like any other teleport
        p.teleport(world, to[0], to[1], to[2]);
        used.put(p.id(), now);
        p.send("§c[Crux] §f" + L.t("p.2dd1cb24"));
        return true;
    }

    @Override public void quit(Crux c, CPlayer p) {
        // Only the cooldown stamp is cleared, so the saved position survives a rejoin.
        used.remove(p.id());
    }
}
