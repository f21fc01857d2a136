package crux.server.core;

import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j16.stub.java_base.J_U_S_Stream;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A plain-text block log: one folder per world, one tab-separated file per day.
 */
public final class BlockLog {
    /** One logged block change. */
    public record Change(long at, UUID who, String name, char action, String world,
                         int x, int y, int z, String before, String after) {}

    private final Path dir;
    /**
     * record may be called from any thread, and flush drains the queue.
     */
    private final java.util.concurrent.ConcurrentLinkedQueue<Change> pending =
            new java.util.concurrent.ConcurrentLinkedQueue<>();
    /** Players in inspector mode. */
    public final java.util.Set<UUID> inspecting = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private boolean enabled = true;
    private int days = 14;

    public BlockLog(Path dataDir) {
        this.dir = dataDir.resolve("blocklog");
    }

    public void load(JsonObject cfg) {
        enabled = Store.bool(cfg, "enabled", true);
        days = (int) Math.max(1, Math.min(365, Store.num(cfg, "days", 14)));
    }

    public boolean enabled() {
        return enabled;
    }

    /** Queues a change. An unchanged block is not an edit, so it is not logged. */
    public void record(UUID who, String name, char action, String world, int x, int y, int z,
                       String before, String after) {
        // A null state is dropped as well.
        if (!enabled || before == null || after == null || before.equals(after)) return;
        // Timestamps are whole epoch seconds.
        pending.add(new Change(System.currentTimeMillis() / 1000, who, name, action, world, x, y, z, before, after));
    }

    private static String safe(String w) {
        // Anything outside letters, digits and _ . - becomes _, so the world name works as a
        // folder.
        return w.replaceAll("[^A-Za-z0-9_.-]", "_");
    }

    /** Appends the queued changes to each world's file for today. */
    public void flush() {
        if (pending.isEmpty()) return;
        // The file is picked by the flush date, not the entry time. Changes queued before midnight
        // and flushed after it land in the next day's file.
        String day = java.time.LocalDate.now(java.time.ZoneId.systemDefault()).toString();
        Map<String, StringBuilder> byWorld = new HashMap<>();
        Change c;
        // Each line has nine tab-separated columns: time, uuid, name, action, x, y, z, before,
        // after. The world is the folder, not a column, and find reads back exactly this order.
        while ((c = pending.poll()) != null)
            byWorld.computeIfAbsent(c.world(), k -> new StringBuilder())
                    .append(c.at()).append('\t').append(c.who()).append('\t').append(c.name()).append('\t')
                    .append(c.action()).append('\t').append(c.x()).append('\t').append(c.y()).append('\t')
                    .append(c.z()).append('\t').append(c.before()).append('\t').append(c.after()).append('\n');
        for (Map.Entry<String, StringBuilder> e : byWorld.entrySet())
            try {
                Path f = dir.resolve(safe(e.getKey())).resolve(day + ".log");
                Files.createDirectories(f.getParent());
                try (java.io.Writer w = Files.newBufferedWriter(f, StandardCharsets.UTF_8,
                        java.nio.file.StandardOpenOption.CREATE,
                        java.nio.file.StandardOpenOption.APPEND)) {
                    w.write(e.getValue().toString());
                }
            } catch (IOException ignored) {
            }
    }

    /** Drops day files older than the retention window. */
    public void prune() {
        // isBefore is strict: with days 14, the file dated exactly 14 days ago stays and older
        // ones go.
        java.time.LocalDate cut = java.time.LocalDate.now(java.time.ZoneId.systemDefault()).minusDays(days);
        if (!Files.isDirectory(dir)) return;
        try (var worlds = Files.list(dir)) {
            for (Path w : J_U_S_Stream.toList(worlds))
                try (var files = Files.list(w)) {
                    for (Path f : J_U_S_Stream.toList(files)) {
                        String n = f.getFileName().toString();
                        try {
                            // Names that aren't a date throw in parse and are left alone.
                            if (n.endsWith(".log") && java.time.LocalDate.parse(n.substring(0, n.length() - 4)).isBefore(cut))
                                Files.deleteIfExists(f);
                        } catch (Exception ignored) {
                        }
                    }
                }
        } catch (IOException ignored) {
        }
    }

    /**
     * Reads matching entries, newest first. Walks the files from the newest day backwards, so a
     * short window costs little I/O no matter how long the retention is.
     *
     * @param r       radius around (x,y,z); 0 or negative means exactly that block
     * @param seconds how far back, by the entry timestamp; 0 or less means no limit
     * @param user    optional, matches the acting player's name
     */
    public List<Change> find(String world, int x, int y, int z,
                                    int r, long seconds, String user, int limit) {
        // Flushes first so that changes still in the queue are found too.
        flush();
        List<Change> out = new ArrayList<>();
        long since = seconds <= 0 ? 0 : System.currentTimeMillis() / 1000 - seconds;
        Path w = dir.resolve(safe(world));
        if (!Files.isDirectory(w)) return out;
        List<Path> files;
        try (var s = Files.list(w)) {
            // ISO date names sort by time as text.
            files = new ArrayList<>(J_U_S_Stream.toList(s.filter(f -> f.toString().endsWith(".log")).sorted()));
        } catch (IOException e) {
            return out;
        }
        java.util.Collections.reverse(files); // newest day first
        for (Path f : files) {
            List<Change> day = new ArrayList<>();
            // A malformed line throws and ends reading this file, but entries already collected
            // from it are kept.
            try (BufferedReader br = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                String line;
                while ((line = br.readLine()) != null) {
                    // -1 keeps trailing empty fields, so an empty after still counts toward the
                    // nine.
                    String[] p = line.split("\t", -1);
                    if (p.length < 9) continue;
                    long at = Long.parseLong(p[0]);
                    if (at < since) continue;
                    int bx = Integer.parseInt(p[4]), by = Integer.parseInt(p[5]), bz = Integer.parseInt(p[6]);
                    // The match area is a cube, not a sphere: r 5 covers an 11 × 11 × 11 box. r 0
                    // also matches only the block itself.
                    boolean near = r < 0 ? (bx == x && by == y && bz == z)
                            : Math.abs(bx - x) <= r && Math.abs(by - y) <= r && Math.abs(bz - z) <= r;
                    if (!near) continue;
                    if (user != null && !p[2].equalsIgnoreCase(user)) continue;
                    // who is null when the stored id isn't a UUID.
                    day.add(new Change(at, uuid(p[1]), p[2], p[3].isEmpty() ? '?' : p[3].charAt(0),
                            world, bx, by, bz, p[7], p[8]));
                }
            } catch (Exception ignored) {
            }
            java.util.Collections.reverse(day); // newest first within the day
            out.addAll(day);
            // Stops once enough entries are collected. The extra from the last day is trimmed on
            // return.
            if (out.size() >= limit) break;
            // Once a whole day is older than the window there is nothing older left to find.
            if (since <= 0) continue;
            try {
                String n = f.getFileName().toString();
                java.time.LocalDate d = java.time.LocalDate.parse(n.substring(0, n.length() - 4));
                // A day file ends 86400 s after its start. If even that end is older than since,
                // every earlier file is older too.
                if (d.atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond() + 86400 < since) break;
            } catch (Exception ignored) {
            }
        }
        return out.size() > limit ? out.subList(0, limit) : out;
    }

    private static UUID uuid(String s) {
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** How long ago, in the largest whole unit. */
    public static String ago(long at) {
        // Each branch floors to its unit: 7199 s reaches the third branch and gives 1.
        long s = System.currentTimeMillis() / 1000 - at;
        if (s < 60) return s + L.t("p.6ed77088");
        if (s < 3600) return s / 60 + L.t("p.e08617f2");
        if (s < 86400) return s / 3600 + L.t("p.92ea78bd");
        return s / 86400 + L.t("p.a3aff1df") ;
    }

    /** Strips the "minecraft:" namespace and any block state properties. */
    public static String shortState(String s) {
        // 10 is the length of "minecraft:".
        String n = s.startsWith("minecraft:") ? s.substring(10) : s;
        int i = n.indexOf('[');
        // i > 0 returns a string that starts with [ whole.
        return i > 0 ? n.substring(0, i) : n;
    }
}
