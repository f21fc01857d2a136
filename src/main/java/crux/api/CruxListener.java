package crux.api;

import java.util.UUID;

/** Receives Crux hello, key presses and RPG responses from a player's client. */
public interface CruxListener {

    /**
     * Every callback is an empty default, so a listener overrides only the events it handles.
     * Register it with CruxApi.listen and remove it with unlisten.
     */
    default void onCruxJoin(UUID player, CruxApi.ClientInfo info) {}

    default void onKey(UUID player, String keyId) {}

    /** A player picked a dialog choice. */
    default void onDialog(UUID player, String dialogId, String choiceId) {}

    /** A player clicked a menu button. */
    default void onMenu(UUID player, String menuId, String buttonId) {}

    /** A player clicked a window item. */
    default void onWindow(UUID player, String windowId, String clickedId) {}

    /** A player submitted an {@code askText} box. */
    default void onText(UUID player, String promptId, String text) {}

    /** A crux screen closed client-side. */
    default void onClose(UUID player, String screenId) {}

    /** A stream platform event arrived for {@code streamer}. */
    default void onStream(UUID streamer, String provider, String kind, String user, long amount,
                          String message) {}

    /** A player reported another player. */
    default void onReport(UUID reporter, UUID target, String reason, String detail) {}
}
