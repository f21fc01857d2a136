/*
 * Keeps cuboid protection regions from regions.json, sorted by descending priority so that a point
 * lookup returns the highest-priority region containing it. allowed checks only that one region:
 * members always pass, others get the region's flag for the action. Players build a Selection of
 * two corners per world, and create turns a complete selection into a normalised region, replacing
 * any region of the same name, and saves. All reads and writes of the region list go through
 * methods synchronized on the instance.
 */
package crux.server.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Regions {
    public static final String[] FLAGS = {"build", "break", "interact", "pvp", "explosion"};

    public static final class Selection {
        public String world; public int[] a, b;
        public boolean complete() { return world != null && a != null && b != null; }
        /**
         * min and max dereference both corners, so callers must check complete first.
         */
        public int[] min() { return new int[]{Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.min(a[2], b[2])}; }
        public int[] max() { return new int[]{Math.max(a[0], b[0]), Math.max(a[1], b[1]), Math.max(a[2], b[2])}; }
        public long volume() { int[] mn = min(), mx = max();
            // Bounds are inclusive, hence the +1; the product is taken in long. E.g. corners
            // (0,0,0) and (9,4,1) give 10 * 5 * 2 = 100.
            return (long) (mx[0] - mn[0] + 1) * (mx[1] - mn[1] + 1) * (mx[2] - mn[2] + 1); }
    }

    public static final class Region {
        public String name, world; public int x1, y1, z1, x2, y2, z2, priority;
        public final Map<String, Boolean> flags = new ConcurrentHashMap<>();
        public final List<String> members = new ArrayList<>();
        /**
         * All bounds are inclusive; create stores the smaller corner in x1..z1 so this test holds
         * for created regions.
         */
        boolean contains(String w, int x, int y, int z) {
            return world.equals(w) && x >= x1 && x <= x2 && y >= y1 && y <= y2 && z >= z1 && z <= z2;
        }
        /** Flag value; flags not present take a safe default:
         *  protections (build/break/interact/explosion) deny, pvp allows. */
        public boolean flag(String f) { return flags.getOrDefault(f, f.equals("pvp")); }
    }

    private final Path file;
    private final List<Region> regions = new ArrayList<>();
    /**
     * One Selection per player, created on demand by selection.
     */
    public final Map<UUID, Selection> selections = new ConcurrentHashMap<>();
    private boolean enabled = true;
    private String denyMessage = L.t("p.4630de82");

    public Regions(Path dataDir) { this.file = dataDir.resolve("regions.json"); }

    public synchronized void load(JsonObject cfg) {
        this.enabled = Store.bool(cfg, "enabled", true);
        this.denyMessage = Store.str(cfg, "message", L.t("p.4630de82"));
        regions.clear();
        for (JsonElement e : Store.arr(Store.read(file), "regions")) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            Region r = new Region();
            r.name = Store.str(o, "name", "region");
            r.world = Store.str(o, "world", "world");
            // Missing heights default to -64 up to 320.
            r.x1 = (int) Store.num(o, "x1", 0); r.y1 = (int) Store.num(o, "y1", -64); r.z1 = (int) Store.num(o, "z1", 0);
            r.x2 = (int) Store.num(o, "x2", 0); r.y2 = (int) Store.num(o, "y2", 320); r.z2 = (int) Store.num(o, "z2", 0);
            r.priority = (int) Store.num(o, "priority", 0);
            for (var f : Store.obj(o, "flags").entrySet()) r.flags.put(f.getKey(), f.getValue().getAsBoolean());
            for (JsonElement m : Store.arr(o, "members")) r.members.add(m.getAsString());
            regions.add(r);
        }
        // Sorted highest priority first, which at relies on; equal priorities keep file order.
        regions.sort((r1, r2) -> r2.priority - r1.priority);
    }

    public synchronized void save() {
        JsonArray arr = new JsonArray();
        for (Region r : regions) {
            JsonObject o = new JsonObject();
            o.addProperty("name", r.name); o.addProperty("world", r.world);
            o.addProperty("x1", r.x1); o.addProperty("y1", r.y1); o.addProperty("z1", r.z1);
            o.addProperty("x2", r.x2); o.addProperty("y2", r.y2); o.addProperty("z2", r.z2);
            o.addProperty("priority", r.priority);
            JsonObject f = new JsonObject(); r.flags.forEach(f::addProperty); o.add("flags", f);
            JsonArray m = new JsonArray(); r.members.forEach(m::add); o.add("members", m);
            arr.add(o);
        }
        JsonObject j = new JsonObject(); j.add("regions", arr);
        Store.write(file, j);
    }

    public boolean enabled() { return enabled; }
    public String denyMessage() { return Store.color(denyMessage); }
    /**
     * A copy taken under the lock, so callers can iterate it without holding the lock.
     */
    public synchronized List<Region> all() { return new ArrayList<>(regions); }
    public synchronized Region get(String name) {
        // Case-insensitive, first match in priority order.
        for (Region r : regions) if (r.name.equalsIgnoreCase(name)) return r;
        return null;
    }

    public synchronized Region at(String world, int x, int y, int z) {
        // Returns the first hit, the highest-priority region; overlapping lower regions are not
        // consulted.
        for (Region r : regions) if (r.contains(world, x, y, z)) return r;
        return null;
    }

    /** Whether an action is permitted here. Unprotected areas allow everything, as
     *  does bypass; in a region members may act, others follow the region's flag. */
    public boolean allowed(UUID who, boolean bypass, String flag, String world, int x, int y, int z) {
        if (!enabled || bypass) return true;
        Region r = at(world, x, y, z);
        if (r == null) return true;
        // Members are stored as UUID strings, matching what create records for the owner.
        if (who != null && r.members.contains(who.toString())) return true;
        return r.flag(flag);
    }

    /**
     * A new region has priority 0 and no flags, so build, break, interact and explosion are denied
     * to non-members while pvp stays allowed.
     */
    public synchronized Region create(String name, Selection s, UUID owner) {
        Region r = new Region();
        r.name = name;
        r.world = s.world;
        int[] mn = s.min(), mx = s.max();
        r.x1 = mn[0]; r.y1 = mn[1]; r.z1 = mn[2];
        r.x2 = mx[0]; r.y2 = mx[1]; r.z2 = mx[2];
        if (owner != null) r.members.add(owner.toString());
        // Any region of the same name, ignoring case, is replaced by the new one.
        regions.removeIf(old -> old.name.equalsIgnoreCase(name));
        regions.add(r);
        regions.sort((r1, r2) -> r2.priority - r1.priority);
        save();
        return r;
    }

    public synchronized boolean remove(String name) {
        // Removes every region with this name ignoring case, and saves only when one was removed.
        boolean ok = regions.removeIf(reg -> reg.name.equalsIgnoreCase(name));
        if (ok) save();
        return ok;
    }

    /**
     * Never returns null: the first call for a player creates and stores an empty Selection.
     */
    public Selection selection(UUID id) { return selections.computeIfAbsent(id, k -> new Selection()); }

}
