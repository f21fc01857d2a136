package crux.server.core;

import java.util.function.Consumer;

// Who issued a command — a player or the console. Commands answer through
// this so they work from either; anything that only makes sense for a
// player checks player().
public interface Sender {
    String name();
    void send(String message);
    CPlayer player();                   // null for console

    /**
     * Wraps a player. player() returns it, so player-only commands run for this sender.
     */
    static Sender of(CPlayer p) {
        return new Sender() {
            @Override public String name() { return p.name(); }
            @Override public void send(String msg) { p.send(msg); }
            @Override public CPlayer player() { return p; }
        };
    }

    /**
     * player() is always null here, so any command needing a player must answer and stop.
     */
    static Sender console(Consumer<String> out) {
        return new Sender() {
            @Override public String name() { return L.t("p.f3d56a14"); }
            // colour codes stripped for console output
            @Override public void send(String msg) {
                out.accept(Store.strip(msg));
            }
            @Override public CPlayer player() { return null; }
        };
    }
}
