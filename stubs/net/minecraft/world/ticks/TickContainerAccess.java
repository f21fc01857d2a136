// Stand-in for Minecraft's TickContainerAccess.
package net.minecraft.world.ticks;

public interface TickContainerAccess<T> {
    void schedule(ScheduledTick<T> tick);
    int count();
}
