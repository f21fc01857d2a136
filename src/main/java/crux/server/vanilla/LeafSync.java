package crux.server.vanilla;

public final class LeafSync {
    private LeafSync() {}

    /** Per-thread skip flag. */
    public static final ThreadLocal<Boolean> SKIP = new ThreadLocal<>();
    /** Shared cut value. */
    public static volatile long cut;
}
