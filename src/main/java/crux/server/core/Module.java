package crux.server.core;

import com.google.gson.JsonObject;

import java.util.List;

/** A feature module: its own config section, switched on and off by Crux. */
public interface Module {
    String id();

    void load(JsonObject section, boolean enabled);

    boolean on();

    /** Every 40 ticks, only while on. */
    default void tick(Crux c) {}

    default void stop(Crux c) {}

    default void join(Crux c, CPlayer p) {}

    default void quit(Crux c, CPlayer p) {}

    /** False cancels the chat message. */
    default boolean chat(Crux c, CPlayer p, String message) { return true; }

    /** True when the sub-command was handled. */
    default boolean command(Crux c, Sender s, String sub, String[] args) { return false; }

    default List<String> complete(Crux c, Sender s, String[] args) { return List.of(); }

    default void beforeTeleport(Crux c, CPlayer p) {}

    default void death(Crux c, CPlayer p) {}
}
