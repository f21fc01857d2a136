package crux.server.core;

import java.util.UUID;

/**
 * An online player as the core sees them. Each platform implements this over its own player
 * object; the default methods are optionals a platform overrides only when it can.
 */
public interface CPlayer {
    UUID id();
    String name();
    void send(String message);
    /**
     * Unlike the optional abilities below, operator status has no default and must always be
     * answered.
     */
    boolean op();
    void kick(String reason);

    // --- state reads -----------------------------------------------------------
    String world();
    /**
     * Whole-block coordinates, while teleport takes doubles, so passing these back drops any
     * fractional position.
     */
    int x(); int y(); int z();
    /** @return the player's IP; null when unknown. */
    default String ip() { return null; }

    // --- state mutations -------------------------------------------------------

    void teleport(String world, double x, double y, double z);
    /**
     * The mode is a free string; this interface defines no accepted set.
     */
    void gamemode(String mode);
    /**
     * No default, so every platform must supply a latency value.
     */
    int ping();

    /** @return false by default. */
    default boolean external(String node) { return false; }
    /** The player's entity id; -1 by default. */
    default int entityId() { return -1; }

    /** Send the player to a named server. @return true iff it can act. */
    default boolean connect(String server) { return false; }

    // --- panel frame ----------------------------------------------------------------
    /** Closes the player's open panel screen. */
    default void closePanel() {}

    // --- player-editor abilities -----------------------------------------------------

    /** Toggle flight. @return true iff it can act; the default declines. */
    default boolean fly(boolean on) { return false; }
    /** Heal the player. @return true iff it can act; the default declines. */
    default boolean heal() { return false; }
    /** Fill the food bar. @return true iff it can act; the default declines. */
    default boolean feed() { return false; }
    /** Toggle invulnerability. @return true iff it can act; the default declines. */
    default boolean god(boolean on) { return false; }
    /** Display-name override. @return true iff it can act. */
    default boolean nick(String display) { return false; }
    /** Run a command as the player. @return true iff it can act. */
    default boolean run(String command) { return false; }

    /** Toggle the reduced debug screen; no-op by default. */
    default void reducedDebug(boolean on) {}
}
