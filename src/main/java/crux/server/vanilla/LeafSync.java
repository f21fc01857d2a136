package crux.server.vanilla;

public final class LeafSync {
    private LeafSync() {}

    /** Per-thread skip flag. */
    public static final ThreadLocal<Boolean> SKIP = new ThreadLocal<>();
    /** Count of block-change notifications skipped for leaf-distance-only changes. */
    public static volatile long skipped;
}
