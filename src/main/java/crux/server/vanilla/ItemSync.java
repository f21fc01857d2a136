/*
 * Holds a per-thread tick context; get() returns null until that thread sets it.
 */
package crux.server.vanilla;

public final class ItemSync {
    private ItemSync() {}

    /** Per-thread tick context. */
    public static final ThreadLocal<Object> TICK = new ThreadLocal<>();
}
