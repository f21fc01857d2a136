/*
 * Runs block edits for players. apply compares each target position with the host's current block
 * and keeps only real changes. It pushes their prior states onto the player's bounded undo stack,
 * then hands the changes to place, which spreads setBlock calls over repeating host ticks. undo
 * pops the newest Edit and replays its saved states through the same place path. cells and walls
 * turn a selection into position lists, and copy reads a selection into a Clip relative to an
 * origin.
 */
package crux.server.core;

import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Build {
    /**
     * pos and before are parallel lists: before[i] is the state that was at pos[i] prior to the
     * edit.
     */
    public record Edit(String world, List<int[]> pos, List<String> before) {}

    private boolean enabled = true;
    private int maxBlocks = 50_000, undoSize = 10, perTick = 2000;
    private String wand = "minecraft:golden_axe";

    /// player -> stack of prior states (newest first)
    public final Map<UUID, Deque<Edit>> undo = new ConcurrentHashMap<>();
    /// player -> clipboard: relative positions + states, origin at copy point
    public final Map<UUID, Clip> clipboard = new ConcurrentHashMap<>();
    /// player -> pending paste awaiting confirmation
    public final Map<UUID, Object[]> pendingPaste = new ConcurrentHashMap<>();

    public record Clip(List<int[]> rel, List<String> states) {}

    public void load(JsonObject cfg) {
        enabled = Store.bool(cfg, "enabled", true);
        // Config values are clamped, so a maxBlocks of 5,000,000 becomes 2,000,000 and zero or a
        // negative value becomes 1.
        maxBlocks = (int) Math.max(1L, Math.min(2_000_000L, Store.num(cfg, "maxBlocks", 50_000L)));
        undoSize = (int) Math.max(1L, Math.min(100L, Store.num(cfg, "undo", 10L)));
        perTick = (int) Math.max(100L, Math.min(20_000L, Store.num(cfg, "perTick", 2000L)));
        wand = Store.str(cfg, "wand", "minecraft:golden_axe");
    }

    public boolean enabled() { return enabled; }
    public int maxBlocks() { return maxBlocks; }
    public String wand() { return wand; }

    /// Apply {@code to} over positions whose current state matches {@code from} (null = any
    /// known state). Records undo, then places asynchronously.
    public int apply(Host host, UUID who, String world, List<int[]> pos, List<String> to, String from, Runnable done) {
        List<int[]> changedPos = new ArrayList<>();
        List<String> changedTo = new ArrayList<>();
        List<String> before = new ArrayList<>();
        for (int i = 0; i < pos.size(); i++) {
            int[] p = pos.get(i);
            String cur = host.block(world, p[0], p[1], p[2]);
            if (cur == null) continue;
            // The filter compares BlockLog.shortState of both sides rather than the exact state
            // strings.
            if (from != null && !BlockLog.shortState(cur).equals(BlockLog.shortState(from))) continue;
            // If to is shorter than pos, its last entry repeats, so a one-element list fills every
            // position with the same state.
            String target = to.get(Math.min(i, to.size() - 1));
            // Positions already at the target are skipped, so undo records only blocks that
            // actually change.
            if (cur.equals(target)) continue;
            changedPos.add(p);
            changedTo.add(target);
            before.add(cur);
        }
        Deque<Edit> d = undo.computeIfAbsent(who, k -> new ArrayDeque<>());
        // An Edit is pushed even when no position changed, and undoing it replays nothing.
        d.push(new Edit(world, changedPos, before));
        while (d.size() > undoSize) d.removeLast();
        place(host, world, changedPos, changedTo, done);
        return changedPos.size();
    }

    /// Places at most perTick blocks per tick until all are set.
    public void place(Host host, String world, List<int[]> pos, List<String> states, Runnable done) {
        // One-element arrays let the lambda advance the index and reach the cancel handle, which
        // is assigned after the lambda is created.
        int[] i = {0};
        Runnable[] cancel = {null};
        cancel[0] = host.repeat(1, () -> {
            // For example, 4,500 positions at perTick 2000 finish in three ticks: 2000, then 2000,
            // then 500.
            int end = Math.min(pos.size(), i[0] + perTick);
            while (i[0] < end) {
                int[] p = pos.get(i[0]);
                host.setBlock(world, p[0], p[1], p[2], states.get(i[0]));
                i[0]++;
            }
            if (i[0] >= pos.size()) {
                // cancel[0] is set only once host.repeat returns, so the null check covers a tick
                // that runs before then.
                if (cancel[0] != null) cancel[0].run();
                if (done != null) done.run();
            }
        });
    }

    public int undo(Host host, UUID who, Runnable done) {
        Deque<Edit> d = undo.get(who);
        // Returns -1 when there is no history, which differs from 0 for a recorded edit that
        // changed nothing.
        if (d == null || d.isEmpty()) return -1;
        Edit e = d.pop();
        place(host, e.world(), e.pos(), e.before(), done);
        return e.pos().size();
    }

    public static List<int[]> cells(Regions.Selection s) {
        List<int[]> l = new ArrayList<>();
        int[] mn = s.min(), mx = s.max();
        // Bounds are inclusive and the order is y, then x, then z; a 2x1x3 selection yields 6
        // positions.
        for (int y = mn[1]; y <= mx[1]; y++)
            for (int x = mn[0]; x <= mx[0]; x++)
                for (int z = mn[2]; z <= mx[2]; z++) l.add(new int[]{x, y, z});
        return l;
    }

    public static List<int[]> walls(Regions.Selection s) {
        List<int[]> l = new ArrayList<>();
        int[] mn = s.min(), mx = s.max();
        for (int[] c : cells(s))
            if (c[0] == mn[0] || c[0] == mx[0] || c[2] == mn[2] || c[2] == mx[2]) l.add(c);
        return l;
    }

    public Clip copy(Host host, Regions.Selection s, int[] origin) {
        List<int[]> rel = new ArrayList<>();
        List<String> st = new ArrayList<>();
        for (int[] c : cells(s)) {
            String b = host.block(s.world, c[0], c[1], c[2]);
            // Unknown (null) blocks are skipped, so rel and states stay parallel but can be
            // shorter than cells.
            if (b == null) continue;
            rel.add(new int[]{c[0] - origin[0], c[1] - origin[1], c[2] - origin[2]});
            st.add(b);
        }
        return new Clip(rel, st);
    }
}
