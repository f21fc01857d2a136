package crux.api;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * The single stable contract the Crux mod exposes to external mods.
 * Read {@link #apiVersion()} for compatibility.
 */
public interface CruxApi {

    /** Version of this interface. */
    int API_VERSION = 11;

    /** The live API; throws if Crux isn't loaded. */
    static CruxApi get() {
        // Reads the provider once into a local so the null check and the return see the same
        // instance, even if another thread registers in between.
        CruxApi api = CruxApiProvider.current();
        if (api == null) {
            throw new IllegalStateException("Crux is not loaded");
        }
        return api;
    }

    /**
     * Non-throwing alternative to get(). The answer holds only for this moment, since register can
     * replace the instance at any time.
     */
    static boolean available() {
        return CruxApiProvider.current() != null;
    }

    /** The interface version this build speaks. */
    int apiVersion();

    /** This Crux build's version string. */
    String serverVersion();

    // ---- capabilities: query what a player's client has/reported ----
    boolean isCruxPlayer(UUID player);

    /** The Crux version the client reported, if any. */
    Optional<String> clientVersion(UUID player);

    Map<UUID, String> cruxPlayers();

    Optional<ClientInfo> clientInfo(UUID player);

    /** The RPG badge ids a player holds. */
    CompletableFuture<List<String>> badges(UUID player);

    // ---- HUD overlay ----
    /** Fire a short timed toast with a title and text. */
    boolean toast(UUID player, String title, String text);

    boolean notify(UUID player, String text);

    /** Set (or update) a persistent HUD line. */
    boolean hud(UUID player, String id, String text);

    /** Upload a fully styled HUD element: color, progress bar, anchor, icon, width, or coordinates. */
    boolean hud(UUID player, CruxHud hud);

    boolean hudLive(UUID player, String id, String text, int seconds);

    boolean hudVanilla(UUID player, Collection<String> hidden, Map<String, int[]> offsets);

    /** Shift the container grid vertically on the client. */
    boolean inventoryOffset(UUID player, int y);

    /** Set the default vanilla-HUD layout. */
    void defaultHudVanilla(Collection<String> hidden, Map<String, int[]> offsets);

    /** Set the default container grid Y offset. */
    void defaultInventoryOffset(int y);

    boolean clearHud(UUID player);

    void listen(CruxListener listener);

    void unlisten(CruxListener listener);

    boolean registerKey(UUID player, String id, String key, String label);

    /** Tell the client to drop ALL custom key bindings for one player. */
    boolean clearKeys(UUID player);

    boolean askText(UUID player, String promptId, String title, String hint);

    // ---- RPG screens: dialogs, menus, text prompts, per-player overrides ----
    boolean dialog(UUID player, CruxDialog dialog);

    boolean menu(UUID player, CruxMenu menu);

    boolean window(UUID player, CruxWindow window);

    boolean dialog(UUID player, CruxDialog dialog, CruxStyle style);

    boolean menu(UUID player, CruxMenu menu, CruxStyle style);

    boolean window(UUID player, CruxWindow window, CruxStyle style);

    boolean askText(UUID player, String promptId, String title, String hint, CruxStyle style);

    boolean toast(UUID player, String title, String text, CruxStyle style);

    /**
     * Targets no single player, so unlike style(UUID, CruxStyle) it returns no per-player result.
     */
    void defaultStyle(CruxStyle style);

    boolean style(UUID player, CruxStyle style);

    // ---- camera & effects ----
    boolean closeScreen(UUID player);

    void track(UUID player, String step);

    boolean marker(UUID player, String id, double x, double y, double z, String label, int color);

    boolean clearMarker(UUID player, String id);

    boolean clearMarkers(UUID player);

    boolean shake(UUID player, float strength, int ticks);

    boolean cameraMode(UUID player, String mode, float distance, float height, float side);

    /** Set the camera-rig settings from JSON. */
    default boolean cameraRig(UUID player, String settingsJson) {
        // Implementations that don't override this inherit a no-op that sends nothing and returns
        // false.
        return false;
    }

    /** Send solids for the terrain-aware camera. */
    default boolean solids(UUID player, String json) {
        // Same no-op default as cameraRig, returning false when not overridden.
        return false;
    }

    /** Push a scene frame to the client. */
    default boolean scene(UUID player, byte[] frame) {
        // Same no-op default as cameraRig, returning false when not overridden.
        return false;
    }

    /** Run a named camera op on the client. */
    default boolean cameraOp(UUID player, String op, String argsJson) {
        // Same no-op default as cameraRig, returning false when not overridden.
        return false;
    }

    /** Block features by id. */
    default boolean blockFeatures(UUID player, Collection<String> features) {
        return false;
    }

    /** Set the block outline color and width. */
    default boolean blockOutline(UUID player, int rgb, float width) {
        return false;
    }

    /** Block the given input keys. */
    default boolean blockInput(UUID player, Collection<String> keys) {
        return false;
    }

    /** Configure nameplate distance and visibility. */
    default boolean nameTags(UUID player, int distance, boolean hide) {
        return false;
    }

    boolean fade(UUID player, int argb, int fadeInTicks, int holdTicks, int fadeOutTicks);

    boolean overlay(UUID player, int entityId, String text, int color, float bar, int barColor);

    boolean clearOverlay(UUID player, int entityId);

    boolean clearOverlays(UUID player);

    boolean floatingText(UUID player, double x, double y, double z, String text, int color, long durationMillis);

    boolean telegraph(UUID player, CruxRpg.Telegraph telegraph);

    boolean clearTelegraph(UUID player, String id);

    boolean effect(UUID player, String type, double x, double y, double z, double offsetX, double offsetY,
            double offsetZ, float radius, int color, int count);

    boolean skillBar(UUID player, List<CruxRpg.Skill> skills);

    boolean cooldown(UUID player, String skillId, long millis);

    boolean timer(UUID player, String id, String label, long durationMillis, int barColor);

    boolean subtitle(UUID player, String text, long durationMillis);

    boolean cutscene(UUID player, List<CruxRpg.CameraPoint> points);

    boolean stopCutscene(UUID player);

    boolean music(UUID player, String soundId, float volume, int fadeTicks, boolean loop);

    boolean stopMusic(UUID player, int fadeTicks);

    // ---- client-only assets & custom models ----
    /** Register/replace one asset blob in the client's Crux asset cache. */
    void registerAsset(String id, String modelJson, byte[] texturePng);

    /** Rig one entity with a custom model for one player. */
    boolean entityModel(UUID player, int entityId, String model, String state, boolean replace,
            float scale);

    boolean clearEntityModel(UUID player, int entityId);

    /** Rig one entity with a custom model for every player. */
    void entityModelAll(int entityId, String model, String state, boolean replace, float scale);

    /** Broadcast an animation state for {@code entityId} to every player. */
    void entityModelStateAll(int entityId, String animationId);

    /** Clear a custom model on {@code entityId} for every player. */
    void clearEntityModelAll(int entityId);

    // ---- HUD manipulation: RPG affordances ----
    /** Set the tooltip style for one player (see {@link CruxRpg.Tooltips}). */
    boolean tooltips(UUID player, CruxRpg.Tooltips tooltips);

    /** Set the default tooltip style. */
    void defaultTooltips(CruxRpg.Tooltips tooltips);

    /** Replace the chat tab bar. */
    boolean chatTabs(UUID player, List<CruxRpg.ChatTab> tabs);

    /** Set the default chat tab layout. */
    void defaultChatTabs(List<CruxRpg.ChatTab> tabs);

    // ---- waypoints, minimap, entity highlight, friends, sound ----
    /** Place or update a world waypoint. */
    boolean waypoint(UUID player, String id, double x, double y, double z, String label, int color);

    /** Glow an entity for one player. */
    boolean highlight(UUID player, int entityId, int color, int distance);

    boolean clearHighlight(UUID player, int entityId);

    boolean clearHighlights(UUID player);

    /** Whether two players are friends. */
    CompletableFuture<Boolean> areFriends(UUID a, UUID b);

    /** Register a custom sound as client-playable bytes. */
    void registerSound(String soundId, byte[] oggData);

    boolean sound(UUID player, String soundId, float volume, float pitch);

    boolean soundAt(UUID player, String soundId, double x, double y, double z, float volume, float pitch);

    // ---- party & quests ----
    boolean party(UUID player, List<CruxRpg.PartyMember> members);

    boolean quest(UUID player, CruxRpg.Quest quest);

    /** Suggest a titled HUD layout, one placement per element group, to a player. */
    boolean recommendHud(UUID player, String title, List<CruxRpg.HudLayout> groups);

    /** What the client reported: its crux version, language, GUI scale and window size. */
    record ClientInfo(String version, String language, int guiScale, int width, int height) {
    }
}
