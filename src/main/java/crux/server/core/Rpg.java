/*
 * Loads the RPG module's settings from a JSON object and exposes them through getters, where each
 * feature flag is ANDed with the module's enabled state but colours and hpSeconds are returned
 * raw. defaults() writes the same fallback values that load uses. command handles only the stats
 * subcommand: it needs a player sender and the stats flag, asks the externally set statsWindow
 * function for a window, and opens it through CruxApi.
 */
package crux.server.core;

import crux.api.CruxApi;
import crux.api.CruxWindow;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j9.stub.java_base.J_U_List;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.UUID;
import java.util.function.Function;

// RPG module settings: damage numbers, HP bars, mana HUD, skill bar and the
// stats window opened by the `stats` subcommand.
public final class Rpg implements Module {
    private boolean on, damageNumbers, hpBars, manaHud, skillBar, stats;
    private int damageColor, critColor, hpSeconds;

    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", true);
        d.addProperty("damageNumbers", false);
        d.addProperty("damageColor", "#FFDD55");
        d.addProperty("critColor", "#FF5555");
        d.addProperty("hpBars", false);
        d.addProperty("hpSeconds", 5);
        d.addProperty("manaHud", true);
        d.addProperty("skillBar", true);
        d.addProperty("stats", true);
        return d;
    }

    @Override public String id() { return "rpg"; }

    // Builds the stats window for a player; set from outside, null when
    // nothing provides one.
    public static volatile Function<UUID, CruxWindow> statsWindow;

    @Override public void load(JsonObject s, boolean enabled) {
        on = enabled;
        damageNumbers = Store.bool(s, "damageNumbers", false);
        hpBars = Store.bool(s, "hpBars", false);
        manaHud = Store.bool(s, "manaHud", true);
        skillBar = Store.bool(s, "skillBar", true);
        stats = Store.bool(s, "stats", true);
        damageColor = color(Store.str(s, "damageColor", "#FFDD55"), 0xFFDD55);
        critColor = color(Store.str(s, "critColor", "#FF5555"), 0xFF5555);
        // Clamped to 1..30 seconds, so 0 becomes 1 and 45 becomes 30.
        hpSeconds = (int) Math.max(1, Math.min(30, Store.num(s, "hpSeconds", 5)));
    }

    private static int color(String v, int def) {
        try {
            // Strips a leading # and parses as hex, keeping the low 24 bits; "#FFDD55" gives
            // 0xFFDD55. A null, non-hex or out-of-int-range value throws and falls back to def.
            return Integer.parseInt(v.trim().replace("#", ""), 16) & 0xFFFFFF;
        } catch (RuntimeException e) {
            return def;
        }
    }

    @Override public boolean on() { return on; }
    /**
     * Every feature getter returns false while the module is off, whatever its own flag says.
     */
    public boolean damageNumbers() { return on && damageNumbers; }
    public boolean hpBars() { return on && hpBars; }
    public boolean manaHud() { return on && manaHud; }
    public boolean skillBar() { return on && skillBar; }
    public int damageColor() { return damageColor; }
    public int critColor() { return critColor; }
    public int hpSeconds() { return hpSeconds; }

    @Override public boolean command(Crux c, Sender s, String sub, String args[]) {
        if (!sub.equals("stats")) return false;
        CPlayer p = s.player();
        // A console sender gets no reply, but the subcommand still counts as handled.
        if (p == null) return true;
        if (!stats) { s.send(L.t("p.rpg_off")); return true; }
        // Reads the volatile field once so a concurrent change to null between the check and apply
        // cannot throw.
        var f = statsWindow;
        var w = f == null ? null : f.apply(p.id());
        if (w == null) { s.send(L.t("p.rpg_nostats")); return true; }
        CruxApi.get().window(p.id(), w);
        return true;
    }

    @Override public List<String> complete(Crux c, Sender s, String args[]) {
        return J_U_List.of();
    }
}
