/*
 * Implements Host in memory for the core tests. start() builds CruxServerCore from crux.properties
 * in the temp directory, loads it, then builds and enables Crux, and join, quit and the command
 * helpers drive that Crux the way a server would. Players sit in online from join until quit or
 * kick, and everything sent to them, logged or broadcast is kept in lists for assertions. runSync
 * runs at once, later tasks wait for runLater, repeating tasks never run, and every block reads as
 * air.
 */
package crux.server.core;

import crux.server.CruxServerCore;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A Host for tests: players in a map, tasks run when the test says so, everything said is kept. */
class TestHost implements Host {
    final Path dir;
    /**
     * Copy-on-write lets a test read these lists while another thread, such as the Crux-IO thread,
     * appends to them.
     */
    final List<String> logs = new CopyOnWriteArrayList<>(), broadcasts = new CopyOnWriteArrayList<>();
    /**
     * Insertion order keeps players() and the by-name lookup in join order.
     */
    final Map<UUID, Player> online = new LinkedHashMap<>();
    final Map<String, String> teams = new HashMap<>();
    final List<Runnable> later = new CopyOnWriteArrayList<>();
    CruxServerCore policy;
    Crux crux;

    TestHost(Path dir) {
        this.dir = dir;
    }

    Crux start() {
        policy = new CruxServerCore(this, dir.resolve("crux.properties"), true);
        // load runs before Crux is built, so Crux starts with the settings read from the file.
        policy.load();
        crux = new Crux(this, policy);
        crux.enable();
        return crux;
    }

    /** A console command; returns what the console was sent. */
    List<String> run(String line) {
        List<String> out = new ArrayList<>();
        // Splits on single spaces, so two spaces in a row give an empty argument.
        crux.command(Sender.console(out::add), line.split(" "));
        return out;
    }

    /** A player's command; returns what the player was sent, after clearing what they had. */
    List<String> as(Player p, String line) {
        // Returns the player's live list, so anything sent after the command also shows up in it.
        p.got.clear();
        crux.command(Sender.of(p), line.split(" "));
        return p.got;
    }

    /** Whether any of the lines holds part. */
    static boolean saw(List<String> lines, String part) {
        return lines.stream().anyMatch(l -> l.contains(part));
    }

    /** Waits up to that many seconds for the writes queued on the single Crux-IO thread; false on time-out. */
    boolean ioIdle(int seconds) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Crux-IO runs its tasks in order on one thread, so this countdown runs only after every
        // write queued before it.
        crux.io(done::countDown);
        return done.await(seconds, TimeUnit.SECONDS);
    }

    /** Logs a player in; null when the login is refused. */
    Player join(String name) {
        Player p = new Player(name);
        // login returns a refusal reason or null. A refused player keeps that reason in kicked but
        // is neither put online nor passed to crux.join.
        if ((p.kicked = crux.login(p.id, name)) != null) return null;
        online.put(p.id, p);
        crux.join(p);
        return p;
    }

    void quit(Player p) {
        // Crux hears of the quit first, while player(id) can still find the player.
        crux.quit(p);
        online.remove(p.id);
    }

    /** Runs the delayed tasks queued so far. */
    void runLater() {
        // Copying and then clearing means tasks queued while these run wait for the next call
        // instead of running now.
        List<Runnable> now = new ArrayList<>(later);
        later.clear();
        now.forEach(Runnable::run);
    }

    final class Player implements CPlayer {
        final UUID id;
        final String name;
        final List<String> got = new CopyOnWriteArrayList<>();
        String kicked, world = "world", mode = "survival";
        boolean op;
        double x, y = 64, z;

        Player(String name) {
            this.name = name;
            // Uses the same name-based id as offlineId, so rejoining under the same name gives the
            // same id.
            this.id = offlineId(name);
        }

        @Override public UUID id() { return id; }
        @Override public String name() { return name; }
        @Override public void send(String message) { got.add(message); }
        @Override public boolean op() { return op; }
        /**
         * Leaves online without calling crux.quit.
         */
        @Override public void kick(String reason) { kicked = reason; online.remove(id); }
        @Override public String world() { return world; }
        /**
         * floor rather than a cast, so x = -0.5 gives block -1, not 0.
         */
        @Override public int x() { return (int) Math.floor(x); }
        @Override public int y() { return (int) Math.floor(y); }
        @Override public int z() { return (int) Math.floor(z); }
        @Override public void teleport(String world, double x, double y, double z) { this.world = world; this.x = x; this.y = y; this.z = z; }
        @Override public void gamemode(String mode) { this.mode = mode; }
        @Override public int ping() { return 0; }
    }

    @Override public String kind() { return "test"; }
    /**
     * Every feature reads as supported here.
     */
    @Override public boolean supports(String feature) { return true; }
    @Override public Path dataDir() { return dir; }
    @Override public List<CPlayer> players() { return new ArrayList<>(online.values()); }
    @Override public CPlayer player(UUID id) { return online.get(id); }
    @Override public CPlayer player(String name) {
        return online.values().stream().filter(p -> p.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }
    /**
     * A name-based UUID of "OfflinePlayer:" plus the name, encoded in the platform's default
     * charset.
     */
    @Override public UUID offlineId(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()); }
    @Override public void broadcast(String miniMessage) { broadcasts.add(miniMessage); }
    /**
     * Runs on the caller's thread straight away.
     */
    @Override public void runSync(Runnable r) { r.run(); }
    /**
     * The task is dropped and never run, and the returned canceller does nothing.
     */
    @Override public Runnable repeat(int intervalTicks, Runnable task) { return () -> {}; }
    @Override public double tps() { return 20; }
    @Override public double mspt() { return 5; }
    @Override public int maxPlayers() { return 20; }
    @Override public void saveAll() {}
    @Override public void shutdown(String reason) {}
    @Override public void motd(String miniMessage) {}
    @Override public void prefix(CPlayer p, String prefix, String weight, String color) {}
    @Override public void tabHeaderFooter(CPlayer p, String headerMini, String footerMini) {}
    @Override public String block(String dim, int x, int y, int z) { return "minecraft:air"; }
    @Override public boolean setBlock(String dim, int x, int y, int z, String state) { return true; }
    @Override public void outline(CPlayer p, String dim, int x, int y, int z, int sx, int sy, int sz) {}
    @Override public Set<String> worlds() { return Set.of("world"); }
    @Override public void openPanel(CPlayer p, Panel panel) {}
    @Override public void log(String message) { logs.add(message); }
    /**
     * The delay is ignored, and the task runs only when runLater is called.
     */
    @Override public void later(int seconds, Runnable task) { later.add(task); }
    @Override public void setTeam(String team, String json) { teams.put(team, json); }
}
