package crux.server.vanilla;

import net.minecraft.world.level.Level;

public final class SeedOrder {
    private SeedOrder() {}

    /** The level's dimension id, or null if it can't be read. */
    public static String dim(Level l) { try { return l.dimension().identifier().toString(); } catch (RuntimeException e) { return null; } }

    /** Marks the seed order hook as active; any error is swallowed. */
    public static boolean hooked() { try { CruxVanilla.INSTANCE.crux.seed.orderHook = true; } catch (Throwable ignored) {} return true; }
}
