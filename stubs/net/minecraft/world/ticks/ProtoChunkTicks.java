// Stand-in for Minecraft's ProtoChunkTicks: ticks kept with a chunk until it is loaded.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.List;

public class ProtoChunkTicks<T> implements TickContainerAccess<T> {
    private final List<SavedTick<T>> ticks = new ArrayList<>();

    /**
     * Duplicate ticks are kept here, while Minecraft's ProtoChunkTicks drops a tick already
     * scheduled for the same type and position.
     */
    @Override public void schedule(ScheduledTick<T> tick) {
        ticks.add(new SavedTick<>(tick.type(), tick.pos(), (int) tick.triggerTick(), tick.priority()));
    }

    @Override public int count() { return ticks.size(); }

    public List<SavedTick<T>> scheduledTicks() { return ticks; }
}
