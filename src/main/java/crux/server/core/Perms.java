/*
 * Holds permission groups and per-player assignments, loaded from groups.json under the data
 * directory, and answers whether a player holds a node. load reads three config switches, then the
 * file, seeding a default, helper and admin group when the file has no groups. Each mutator
 * changes the in-memory maps and then rewrites the whole file through save. A lookup walks the
 * player's group and its parents depth-first, parents before children, then appends the player's
 * own nodes, so later nodes override earlier ones when has takes the last match.
 */
package crux.server.core;

import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j9.stub.java_base.J_U_List;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class Perms {
    /**
     * A permission group: chat display (prefix/suffix/weight), its own nodes, and
     * the parent groups it inherits. Wildcards: "*" and "crux.*"-style suffixes; a
     * node prefixed with "-" is an explicit denial.
     */
    public record Group(String name, String prefix, String suffix, int weight,
                        List<String> perms, List<String> parents) {}

    private final Path file;
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<UUID, String> userGroup = new LinkedHashMap<>();
    private final Map<UUID, List<String>> userPerms = new LinkedHashMap<>();
    private final Map<UUID, String> userName = new LinkedHashMap<>();
    private String defaultGroup = "default";
    private boolean opsHaveAll = true;
    private boolean enabled = true;

    public Perms(Path dataDir) {
        this.file = dataDir.resolve("groups.json");
    }

    // ----------------------------------------------------------- state -----

    public void load(JsonObject cfg) {
        this.enabled = Store.bool(cfg, "enabled", true);
        this.opsHaveAll = Store.bool(cfg, "opsHaveAll", true);
        this.defaultGroup = Store.str(cfg, "defaultGroup", "default").toLowerCase();
        JsonObject j = Store.read(file);
        groups.clear();
        userGroup.clear();
        userPerms.clear();
        userName.clear();

        JsonObject g = Store.obj(j, "groups");
        if (g.size() == 0) {
            // The seeded JSON goes through the same parsing loop below, so the default groups are
            // normalised exactly like stored ones.
            g.add("default", group("", "", 0, J_U_List.of(), J_U_List.of()));
            g.add("helper", group(L.t("p.117e8935"), "", 10,
                    J_U_List.of("crux.kick", "crux.mute", "crux.warn", "crux.log", "crux.panel"),
                    J_U_List.of("default")));
            g.add("admin", group(L.t("p.dd0d875b"), "", 100, J_U_List.of("crux.*"), J_U_List.of("helper")));
        }
        for (var e : g.entrySet()) {
            // Entries that are not JSON objects are skipped without error.
            if (!e.getValue().isJsonObject()) continue;
            JsonObject o = e.getValue().getAsJsonObject();
            // Keys are lowercased for both the map key and the record name, so two file keys
            // differing only in case end up as one group, with the later entry's data.
            groups.put(e.getKey().toLowerCase(), new Group(e.getKey().toLowerCase(),
                    Store.str(o, "prefix", ""), Store.str(o, "suffix", ""),
                    (int) Store.num(o, "weight", 0),
                    list(Store.arr(o, "perms")), list(Store.arr(o, "parents"))));
        }
        for (var e : Store.obj(j, "users").entrySet()) {
            // A key that is not a UUID, or a value that cannot be read, drops only that user
            // entry.
            try {
                UUID id = UUID.fromString(e.getKey());
                JsonObject o = e.getValue().getAsJsonObject();
                // A user stored without a group gets the default group's name here, and save later
                // writes that name out explicitly.
                userGroup.put(id, Store.str(o, "group", defaultGroup).toLowerCase());
                userPerms.put(id, list(Store.arr(o, "perms")));
                userName.put(id, Store.str(o, "name", ""));
            } catch (Exception ignored) {}
        }
        // The file is read again; when it still has no groups key, save writes the groups built
        // above, including any seeded defaults.
        if (!Store.read(file).has("groups")) save(); // write the defaults out
    }

    /**
     * Produces the same JSON shape that load parses, so seeding and save round-trip through one
     * format.
     */
    private static JsonObject group(String prefix, String suffix, int weight, List<String> perms, List<String> parents) {
        JsonObject o = new JsonObject();
        o.addProperty("prefix", prefix);
        o.addProperty("suffix", suffix);
        o.addProperty("weight", weight);
        JsonArray p = new JsonArray(); perms.forEach(p::add); o.add("perms", p);
        JsonArray par = new JsonArray(); parents.forEach(par::add); o.add("parents", par);
        return o;
    }

    private static List<String> list(JsonArray arr) {
        List<String> l = new ArrayList<>();
        // Entries are trimmed and lowercased so that has, setPerm and collect can compare nodes
        // and group names exactly.
        for (var e : arr) l.add(e.getAsString().trim().toLowerCase());
        return l;
    }

    /**
     * Only users with an entry in userGroup are written, which is why setPerm also adds a
     * userGroup entry.
     */
    public synchronized void save() {
        JsonObject j = new JsonObject();
        JsonObject g = new JsonObject();
        for (Group grp : groups.values())
            g.add(grp.name(), group(grp.prefix(), grp.suffix(), grp.weight(), grp.perms(), grp.parents()));
        j.add("groups", g);
        JsonObject u = new JsonObject();
        for (var e : userGroup.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", userName.getOrDefault(e.getKey(), ""));
            o.addProperty("group", e.getValue());
            JsonArray p = new JsonArray(); userPerms.getOrDefault(e.getKey(), J_U_List.of()).forEach(p::add);
            o.add("perms", p);
            u.add(e.getKey().toString(), o);
        }
        j.add("users", u);
        Store.write(file, j);
    }

    // ------------------------------------------------------------ query -----

    public boolean enabled() { return enabled; }
    /**
     * Returns the live map, so callers see later loads and changes.
     */
    public Map<String, Group> groups() { return groups; }
    public String groupOf(UUID id) {
        // A user assigned to a group that no longer exists falls back to the default: someone
        // stored as "vip" after vip is removed reports "default".
        String g = userGroup.getOrDefault(id, defaultGroup);
        return groups.containsKey(g) ? g : defaultGroup;
    }
    /**
     * A null name means the default group; the result is null when no group of that name exists.
     */
    public Group group(String name) { return groups.get(name == null ? defaultGroup : name.toLowerCase()); }

    /** Assign a group (creates the user record). */
    public synchronized void setGroup(UUID id, String name, String group) {
        // The name is not checked against the groups; an unknown group stays stored but groupOf
        // reports the default.
        userGroup.put(id, group.toLowerCase());
        if (name != null) userName.put(id, name);
        save();
    }

    /** Grant a personal node, or with add=false clear it (and any negation of it). */
    public synchronized void setPerm(UUID id, String name, String node, boolean add) {
        // Copied first because the stored list may be the immutable empty list, or one built at
        // load.
        List<String> l = new ArrayList<>(userPerms.getOrDefault(id, J_U_List.of()));
        // List.remove drops only the first equal entry; both the plain node and its "-" form are
        // cleared so one entry remains at most. E.g. ["-crux.kick"] with add=true becomes
        // ["crux.kick"].
        l.remove(node.toLowerCase());
        l.remove(negated(node.toLowerCase()));
        if (add) l.add(node.toLowerCase());
        userPerms.put(id, l);
        // Ensures save writes this user even if they had no group assignment yet.
        userGroup.putIfAbsent(id, defaultGroup);
        if (name != null) userName.put(id, name);
        save();
    }

    /** Record the last-seen name for a member (no-op if name is already current). */
    public synchronized void remember(UUID id, String name) {
        // Only players who already have a record are updated; remember never creates one.
        if (userGroup.containsKey(id) && !name.equals(userName.get(id))) {
            userName.put(id, name);
            save();
        }
    }

    /** All nodes for a player: inherited group nodes plus their own (own last). */
    public List<String> nodes(UUID id) {
        // Order matters: has takes the last match, so personal nodes appended here beat any group
        // node.
        List<String> out = new ArrayList<>();
        collect(groupOf(id), out, new HashSet<>());
        out.addAll(userPerms.getOrDefault(id, J_U_List.of()));
        return out;
    }

    private void collect(String g, List<String> out, Set<String> seen) {
        // The seen set stops parent cycles and visits a group reached by two paths only once.
        if (!seen.add(g)) return;
        Group grp = groups.get(g);
        if (grp == null) return;
        // Parents are collected before the group's own nodes, so a child group's nodes come later
        // and override inherited ones.
        for (String p : grp.parents()) collect(p, out, seen);
        out.addAll(grp.perms());
    }

    /** Whether the player holds this node. OPs pass outright when opsHaveAll is set.
     *  Otherwise the last matching node wins (so a personal "-node" overrides an
     *  inherited "node"); with no match the OP flag decides. */
    public boolean has(UUID id, boolean op, String node) {
        if (op && opsHaveAll) return true;
        // With the system disabled only the OP flag counts.
        if (!enabled) return op;
        node = node.toLowerCase();
        Boolean r = null;
        for (String p : nodes(id)) {
            boolean neg = p.startsWith("-");
            String n = neg ? p.substring(1) : p;
            // E.g. nodes ["crux.*", "-crux.kick"] checking "crux.kick": the first sets r to true,
            // the second sets it to false, so the player is denied.
            if (matches(n, node)) r = !neg;
        }
        return r != null ? r : op;
    }

    static boolean matches(String pattern, String node) {
        if (pattern.equals("*") || pattern.equals(node)) return true;
        // "crux.*" becomes the prefix "crux.", so "crux.kick" matches while "crux" itself does
        // not.
        return pattern.endsWith(".*") && node.startsWith(pattern.substring(0, pattern.length() - 1));
    }

    // ------------------------------------------ chat display / membership --

    /** The highest-weight group (in the player's inherited chain) with a non-empty
     *  prefix or suffix — used to decorate the in-game name at chat time. */
    public Group display(UUID id) {
        Group best = null;
        List<String> chain = new ArrayList<>();
        // The chain holds the player's group and every ancestor reachable through parents, each
        // once.
        collectNames(groupOf(id), chain, new HashSet<>());
        for (String g : chain) {
            Group grp = groups.get(g);
            if (grp == null) continue;
            if ((grp.prefix().isEmpty() && grp.suffix().isEmpty())) continue;
            // The comparison is strict, so on equal weight the group met first in the chain is
            // kept.
            if (best == null || grp.weight() > best.weight()) best = grp;
        }
        return best;
    }

    private void collectNames(String g, List<String> out, Set<String> seen) {
        if (!seen.add(g)) return;
        // Names are added before recursing, so the player's own group comes first, unlike collect.
        out.add(g);
        Group grp = groups.get(g);
        if (grp != null) for (String p : grp.parents()) collectNames(p, out, seen);
    }

    public Map<UUID, String> members() { return userGroup; }
    public String nameOf(UUID id) {
        // Only an absent entry falls back to the first 8 characters of the UUID; a stored empty
        // name is returned as is.
        return userName.getOrDefault(id, id.toString().substring(0, 8));
    }

    private static String negated(String s) { return "-" + s; }
}
