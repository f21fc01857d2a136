/*
 * Handles the fly, god, heal and feed subcommands, on the sender or on a named player. Each needs
 * a "crux.<sub>" permission, plus "crux.<sub>.others" when it targets another player. Fly and god
 * are toggles whose state comes from two UUID sets, not from the player. A set changes only when
 * the player call reports success, and quit drops the player from both sets.
 */
package crux.server.core;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** Quick admin toggles for fly, god, heal and feed (yourself or another player). */
final class Admin implements Module {
    private boolean on;
    /**
     * Players this module has switched flight on for; the toggle reads only this set, so a player
     * absent from it is treated as not flying.
     */
    private final Set<UUID> flying = new HashSet<>();
    private final Set<UUID> god = new HashSet<>();

    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", true);
        return d;
    }

    public String id() { return "admin"; }

    public void load(JsonObject s, boolean enabled) { this.on = enabled; }

    public boolean on() { return on; }

    public boolean command(Crux c, Sender s, String sub, String[] args) {
        if (!(sub.equals("fly") || sub.equals("heal") || sub.equals("feed") || sub.equals("god")))
            return false;
        // Returns true even when the check fails, so a refused subcommand still counts as handled.
        if (!c.need(s, "crux." + sub)) return true;
        CPlayer target;
        // A second argument names another player, which needs the extra ".others" permission on
        // top of the base one.
        if (args.length > 1) {
            if (!c.need(s, "crux." + sub + ".others")) return true;
            target = c.host.player(args[1]);
            if (target == null) {
                s.send(L.t("p.1616c4bd") + args[1]);
                return true;
            }
        } else {
            target = s.player();
            if (target == null) {
                s.send(L.t("p.639b3c5f") + sub + L.t("p.9d4066a7"));
                return true;
            }
        }
        boolean ok;
        String done;
        switch (sub) {
            case "fly" -> {
                // The next state is the opposite of what the set records, e.g. a player not in the
                // set gets true and is asked to start flying.
                boolean next = !flying.contains(target.id());
                ok = target.fly(next);
                if (ok) {
                    // The set is updated only after a successful call, so a failed toggle leaves
                    // the recorded state unchanged for the next attempt.
                    if (next) flying.add(target.id()); else flying.remove(target.id());
                }
                done = next ? L.t("p.1cafa10a") : L.t("p.e85aa3b1");
            }
            case "god" -> {
                boolean next = !god.contains(target.id());
                ok = target.god(next);
                if (ok) {
                    if (next) god.add(target.id()); else god.remove(target.id());
                }
                done = next ? L.t("p.83713636") : L.t("p.27b0594f");
            }
            case "heal" -> { ok = target.heal(); done = L.t("p.c040f50a"); }
            default -> { ok = target.feed(); done = L.t("p.e68bf701"); }
        }
        if (!ok) {
            s.send(L.t("p.cefe40d8"));
            return true;
        }
        target.send("§c[Crux] §f" + done);
        // The sender gets a named copy unless they are the target; a sender with no player always
        // gets it.
        if (s.player() == null || !s.player().id().equals(target.id()))
            s.send("§c[Crux] §f" + target.name() + " — " + done);
        return true;
    }

    public void quit(Crux c, CPlayer p) {
        flying.remove(p.id());
        god.remove(p.id());
    }
}
