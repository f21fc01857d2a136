// Stand-in for Forge 1.12.2's Event: the cancelled flag.
package net.minecraftforge.fml.common.eventhandler;

public class Event {
    private boolean isCanceled;

    public boolean isCanceled() { return isCanceled; }
    /**
     * Accepts any event, unlike Forge, which throws for events not marked cancelable.
     */
    public void setCanceled(boolean cancel) { isCanceled = cancel; }
}
