/*
 * Declares the server-platform contract that modules call into: feature keys checked through
 * supports(), player lookup, scheduling, load metrics, block access, panels and item storage. Many
 * operations that a platform may not back have defaults that mean "not supported": false, -1,
 * null, an empty list or string, or doing nothing. Callers must check for these results. A few
 * defaults are built on other members. gamerule issues console commands for each world, blockIdAt
 * passes block() into blockId(), and rtpSearch relies on highestY, which walks block() downward.
 */
package crux.server.core;

import crux.server.CruxServerCore;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_base.J_N_F_Path;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * 호스트 추상화. 모듈은 이 인터페이스를 통해 서버 플랫폼에 닿는다.
 */
public interface Host extends CruxServerCore.Platform {

    /**
     * Feature keys for supports(String); a host implementation has to compare against these exact
     * lowercase strings.
     */
    String F_MODERATION = "moderation",
            F_PERMS = "perms", F_PROTECT = "protect", F_BLOCKLOG = "blocklog",
            F_TAB = "tab", F_PANEL = "panel", F_WORLDS = "worlds", F_PREGEN = "pregen",
            F_BUILD = "build", F_STREAM = "stream", F_DISCORD = "discord",
            F_SCHEDULE = "schedule", F_NETWORK = "network", F_RTP = "rtp", F_ITEMS = "items", F_GHOST = "ghost";

    String kind();

    boolean supports(String feature);

    Path dataDir();

    List<CPlayer> players();

    CPlayer player(UUID id);

    CPlayer player(String name);

    UUID offlineId(String name);

    void broadcast(String miniMessage);

    void runSync(Runnable r);

    Runnable repeat(int intervalTicks, Runnable task);

    double tps();

    double mspt();

    int maxPlayers();

    void saveAll();

    void shutdown(String reason);

    void motd(String miniMessage);

    void prefix(CPlayer p, String prefix, String weight, String color);

    void tabHeaderFooter(CPlayer p, String headerMini, String footerMini);

    /** 좌표의 블록 상태 문자열("minecraft:stone" 형태). */
    String block(String dim, int x, int y, int z);

    boolean setBlock(String dim, int x, int y, int z, String state);

    void outline(CPlayer p, String dim, int x, int y, int z, int sx, int sy, int sz);

    default void ghost(CPlayer p, String world, List<int[]> pos, List<String> states) {
    }

    default boolean generate(String world, int cx, int cz) {
        return true;
    }

    Set<String> worlds();

    /** 모든 월드에 콘솔 명령으로 게임룰을 적용한다. */
    default void gamerule(String rule, String value) {
        // The default console() does nothing, so this loop has no effect unless console is
        // overridden; each world name goes through Remote.dim before being put into the execute
        // command.
        for (String w : worlds()) console("execute in " + Remote.dim(w) + " run gamerule " + rule + " " + value);
    }

    void openPanel(CPlayer p, Panel panel);

    default boolean inventory(CPlayer viewer, CPlayer target) {
        return false;
    }

    default void onPerms(CPlayer p, List<String> nodes) {
    }

    default void sidebar(String title, List<String> lines) {
    }

    default List<String> forcedChunks() {
        return List.of();
    }

    default boolean holoShow(String key, String world, double x, double y, double z, List<String> lines) {
        return false;
    }

    default void holoClear() {
    }

    /** 청크당 한도를 넘는 몹 정리 → 제거 수(-1=미지원). */
    default int cullMobs(int perChunk) {
        return -1;
    }

    /** 땅바닥 아이템 제거 → 제거 수(-1=미지원). */
    default int clearItems() {
        return -1;
    }

    default String placeholders(CPlayer p, String text) {
        return text;
    }

    default boolean canApiPayload() {
        return false;
    }

    default boolean apiPayload(CPlayer p, byte[] data) {
        return false;
    }

    default void console(String command) {
    }

    default boolean hasPlugin(String name) {
        return false;
    }

    default boolean isOp(UUID id) {
        return false;
    }

    default Path root() {
        return J_N_F_Path.of(".");
    }

    default String worldOp(CPlayer who, String op, String name, String arg) {
        return null;
    }

    default List<String> pluginList() {
        return List.of();
    }

    default List<String> lag(int top) {
        return List.of();
    }

    default boolean away(CPlayer p, boolean on) {
        return false;
    }

    default String[] seedInfo(String dim) {
        return null;
    }

    /** 블록 상태 문자열의 ID(-1=미지원). */
    default int blockId(String state) {
        return -1;
    }

    default int blockIdAt(String world, int x, int y, int z) {
        // With the default blockId this returns -1 whatever block() gives, so a host must override
        // blockId for this to be useful.
        return blockId(block(world, x, y, z));
    }

    default boolean claimed(String world, int x, int z) {
        return false;
    }

    default int minY(String world) {
        return 0;
    }

    default boolean chunkCache() {
        return false;
    }

    default int chunkLayout() {
        return 0;
    }

    default String cacheDim(String world) {
        return Remote.dim(world);
    }

    default boolean fillSupported() {
        return false;
    }

    default CompletableFuture<Boolean> fillExists(String dim, int cx, int cz, int r) {
        return CompletableFuture.completedFuture(false);
    }

    default void fillLoad(String dim, int cx, int cz, boolean on) {
    }

    default byte[] fillBytes(String dim, int cx, int cz) {
        return null;
    }

    default int viewDistance(CPlayer p) {
        return -1;
    }

    default void chunkReady(CPlayer p) {
    }

    default void resendChunk(CPlayer p, int cx, int cz) {
    }

    default boolean vanish(CPlayer p, boolean on) {
        return false;
    }

    /** y=319부터 -64까지 내려가며 공기가 아닌 첫 블록의 y. 블록 조회가 null이거나 전부 공기면 null. */
    default Integer highestY(String world, int x, int z) {
        // The scan bounds are fixed and do not consult minY(world). A null block ends the whole
        // scan at once instead of skipping that height.
        for (int y = 319; y >= -64; y--) {
            String b = block(world, x, y, z);
            if (b == null) return null;
            if (!isAir(b)) return y;
        }
        return null;
    }

    /** 후보를 순서대로 검사해 ground(지반 판정)+feet(공기)+head(공기)를 찾으면 feet 좌표를, 없으면 null을 넘긴다. */
    default void rtpSearch(String world, List<int[]> candidates, Predicate<String> ground, Consumer<int[]> done) {
        // Each candidate is an {x, z} pair tried in list order. For example, a surface at y=70
        // that passes ground, with air at 71 and 72, yields {x, 71, z}, and the search stops
        // there.
        for (int[] c : candidates) {
            Integer y = highestY(world, c[0], c[1]);
            if (y == null) continue;
            String g = block(world, c[0], y, c[1]);
            String feet = block(world, c[0], y + 1, c[1]);
            String head = block(world, c[0], y + 2, c[1]);
            // feet and head are null-checked before isAir because isAir dereferences its argument.
            if (ground.test(g) && feet != null && isAir(feet) && head != null && isAir(head)) {
                done.accept(new int[]{c[0], y + 1, c[1]});
                return;
            }
        }
        // Reached when no candidate qualifies, including an empty list; in this default the
        // callback runs synchronously on the calling thread.
        done.accept(null);
    }

    /** 블록 상태 문자열이 공기인가(minecraft: 접두 제거 후 air/cave_air/void_air). */
    static boolean isAir(String state) {
        // substring(10) removes the ten-character "minecraft:" prefix. Prefix matching also
        // accepts trailing state properties, so "minecraft:air[...]" still counts as air. A null
        // state throws.
        String s = state.startsWith("minecraft:") ? state.substring(10) : state;
        return s.startsWith("air") || s.startsWith("cave_air") || s.startsWith("void_air");
    }

    default boolean openStorage(CPlayer viewer, String title, int rows, String data, Consumer<String> onClose) {
        return false;
    }

    default String takeHand(CPlayer p) {
        return null;
    }

    default boolean giveItems(CPlayer p, String data) {
        return false;
    }

    default String describeItems(String data) {
        return "";
    }
}
