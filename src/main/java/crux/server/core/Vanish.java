/*
 * Tracks which players are hidden and toggles that state through the vanish or v subcommand, which
 * needs the crux.vanish permission and a player sender. The host is asked to vanish first, and the
 * set changes only if it reports success, so the set stays in step with the host. Each join
 * re-hides every tracked player the host still returns, each quit drops the leaver, and hidden()
 * is true only while the module is on.
 */
package crux.server.core;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

// vanish 모듈: 숨김 토글 + 선택적 가짜 입장/퇴장 메시지(fakeQuit).
final class Vanish implements Module {
    /**
     * fakeQuit mirrors the setting of that name; when true, each toggle broadcasts a fake leave or join
     * line.
     */
    private boolean on, fakeQuit;
    /**
     * load never clears this set, so turning the module off only makes hidden() return false and
     * keeps the entries.
     */
    private final Set<UUID> hidden = new HashSet<>();

    static JsonObject defaults() { JsonObject d = new JsonObject(); d.addProperty("enabled", true); d.addProperty("fakeQuit", true); return d; }

    @Override public String id() { return "vanish"; }
    @Override public void load(JsonObject s, boolean enabled) {
        on = enabled;
        fakeQuit = Store.bool(s, "fakeQuit", true);
    }
    @Override public boolean on() { return on; }

    public boolean hidden(UUID id) { return on && hidden.contains(id); }

    @Override public boolean command(Crux c, Sender s, String sub, String[] args) {
        if (!sub.equals("vanish") && !sub.equals("v")) return false;
        if (!c.need(s, "crux.vanish")) return true;
        CPlayer p = s.player();
        if (p == null) { s.send(L.t("p.62326261")); return true; }
        // Example: a player not yet in the set gets next = true, so this call hides them.
        boolean next = !hidden.contains(p.id());
        if (!c.host.vanish(p, next)) {                 // 실패 시 상태 바뀌지 않음
            p.send(L.t("p.cefe40d8")); return true;
        }
        if (next) hidden.add(p.id()); else hidden.remove(p.id());
        p.send(line(next ? L.t("p.21e80403") : L.t("p.999a1d00")));
        if (fakeQuit) c.host.broadcast(Store.color(next ? player(p.name(), L.t("p.16cb14ef")) : player(p.name(), L.t("p.99de7c97"))));
        return true;
    }

    @Override public void join(Crux c, CPlayer p) {
        for (UUID id : hidden) { CPlayer v = c.host.player(id); if (v != null) c.host.vanish(v, true); } // 새로 접속한 플레이어에게도 숨김 재적용
    }
    @Override public void quit(Crux c, CPlayer p) { hidden.remove(p.id()); }

    private static String line(String message) { return "§c[Crux] §f" + message; }
    private static String player(String name, String text) { return "&e" + name + text; }
}
