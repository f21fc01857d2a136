package crux.server.core;

import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j17.stub.java_base.J_U_Random;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j9.stub.java_base.J_U_List;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

// Safe random teleport: random spots between minRadius and radius, tried
// until the column ends on solid ground with two air blocks above — no
// lava, no cactus, no leaves. A per-player cooldown limits how often it can
// be used, and it is scoped by world list.
final class Rtp implements Module {
    private boolean on;
    private int radius, minRadius, cooldown, tries;
    private final List<String> worlds = new ArrayList<>();
    private final Map<UUID, Long> used = new HashMap<>();

    // forget someone's cooldown
    void resetCooldown(UUID id) { used.remove(id); }

    // blocks we will never stand on / spawn next to
    static final List<String> BAD = J_U_List.of(
            "water", "lava", "magma_block", "cactus", "fire", "soul_fire",
            "campfire", "soul_campfire", "powder_snow", "sweet_berry_bush",
            "pointed_dripstone", "bubble_column", "kelp", "seagrass");

    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", true);
        d.addProperty("radius", 3000);
        d.addProperty("minRadius", 300);
        d.addProperty("cooldownSeconds", 300);
        d.addProperty("tries", 12);
        d.add("worlds", new JsonArray());
        return d;
    }

    @Override public String id() { return "rtp"; }

    @Override public void load(JsonObject s, boolean enabled) {
        on = enabled;
        radius = (int) Math.max(100, Math.min(100000, Store.num(s, "radius", 3000)));
        // Capped at radius - 50 so the ring is at least 50 blocks wide. With radius 100, minRadius
        // is at most 50.
        minRadius = (int) Math.max(0, Math.min(radius - 50, Store.num(s, "minRadius", 300)));
        // Runs from 0 to 86400 seconds, and 0 turns the cooldown off.
        cooldown = (int) Math.max(0, Math.min(86400, Store.num(s, "cooldownSeconds", 300)));
        tries = (int) Math.max(1, Math.min(40, Store.num(s, "tries", 12)));
        worlds.clear();
        for (JsonElement e : Store.arr(s, "worlds")) worlds.add(e.getAsString());
    }

    @Override public boolean on() { return on; }

    boolean allowed(String world) {
        // An explicit list wins and needs an exact, case-sensitive match. Only an empty list falls
        // back to the name test below.
        if (!worlds.isEmpty()) return worlds.contains(world);
        // default: anything that is not a nether or end world
        String w = world.toLowerCase(Locale.ROOT);
        // Rejects "world_nether" and "world_the_end", while "world" passes.
        return !w.contains("nether") && !w.contains("the_end") && !w.endsWith("_end");
    }

    static boolean safeGround(String state) {
        if (state == null || Host.isAir(state)) return false;
        // "minecraft:" is 10 characters. Namespace and block-state properties are removed, so
        // "minecraft:water[level=0]" is looked up as "water".
        String s = state.startsWith("minecraft:") ? state.substring(10) : state;
        int b = s.indexOf('[');
        if (b >= 0) s = s.substring(0, b);
        // Leaves are matched by substring, so every leaves variant is rejected without listing
        // each in BAD.
        if (s.contains("leaves")) return false;
        return !BAD.contains(s);
    }

    // Pure: candidate [x,z] spots in the ring between minRadius and radius
    // (sqrt of the random value spreads them out instead of bunching them
    // near the inner edge).
    List<int[]> candidates() {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        List<int[]> out = new ArrayList<>();
        for (int i = 0; i < tries; i++) {
            double ang = J_U_Random.nextDouble(r, Math.PI * 2);
            // Worked example: minRadius 300, radius 3000 and a random value of 0.25 give sqrt 0.5,
            // so 300 + 0.5 × 2700 = 1650 blocks out.
            double dist = minRadius + Math.sqrt(r.nextDouble()) * (radius - minRadius);
            out.add(new int[] {(int) Math.round(Math.cos(ang) * dist),
                    (int) Math.round(Math.sin(ang) * dist)});
        }
        return out;
    }

    // First random spot whose top block is safe ground under two air
    // blocks, as {x, y, z} of the feet; null if none of the tries fits.
    int[] find(Host host, String world) {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        for (int i = 0; i < tries; i++) {
            double ang = J_U_Random.nextDouble(r, Math.PI * 2);
            double dist = minRadius + Math.sqrt(r.nextDouble()) * (radius - minRadius);
            int x = (int) Math.round(Math.cos(ang) * dist);
            int z = (int) Math.round(Math.sin(ang) * dist);
            Integer y = host.highestY(world, x, z);
            if (y == null) continue;
            String ground = host.block(world, x, y, z);
            String feet = host.block(world, x, y + 1, z);
            String head = host.block(world, x, y + 2, z);
            // The returned y is y + 1, the feet position in the first air block above the ground.
            if (safeGround(ground) && feet != null && Host.isAir(feet)
                    && head != null && Host.isAir(head)) return new int[] {x, y + 1, z};
        }
        return null;
    }

    @Override public boolean command(Crux c, Sender s, String sub, String args[]) {
        if (!sub.equals("rtp")) return false;
        CPlayer p = s.player();
        if (p == null) { s.send(L.t("p.62326261")); return true; }
        if (!allowed(p.world())) { p.send(L.t("p.b119ada6")); return true; }
        long now = System.currentTimeMillis();
        Long t = used.get(p.id());
        // The bypass permission is only checked while a cooldown is running, and its holder is
        // still stamped below.
        if (cooldown > 0 && t != null && now - t < cooldown * 1000L
                && !c.can(p, "crux.rtp.bypass")) {
            // Truncated seconds plus one, so 500 ms left shows as 1 s and 59 400 ms shows as 60 s.
            long left = (cooldown * 1000L - (now - t)) / 1000 + 1;
            // Minutes appear only from 60 s up. The seconds part is always left % 60.
            p.send("§7" + (left >= 60 ? (left / 60) + L.t("p.8223e3ee") : "") + (left % 60) + L.t("p.09e81ee0"));
            return true;
        }
        p.send(L.t("p.45cbd3ae"));
        // The world is captured now, so the teleport goes to the world that was searched even if
        // the player moves meanwhile.
        String world = p.world();
        // The cooldown is stamped before the search starts, so a repeat during a pending search is
        // refused. A miss removes it again.
        used.put(p.id(), now);
        // The host checks the candidates and calls back with the first safe
        // spot, or null when none was found.
        c.host.rtpSearch(world, candidates(), Rtp::safeGround, at -> {
            if (at == null) {
                used.remove(p.id());                    // no cooldown on a miss
                p.send(L.t("p.16d87433"));
                return;
            }
            c.beforeTeleport(p);
            // Adding 0.5 centres the player on the block.
            p.teleport(world, at[0] + 0.5, at[1], at[2] + 0.5);
            p.send("§c[Crux] §f" + at[0] + ", " + at[1] + ", " + at[2] + L.t("p.7851ed06"));
        });
        return true;
    }
}
