/*
 * Runs each chunk's feature generation inside the decoration sandbox and hands the chunk to the
 * sandbox again when lighting starts. At the head of generateFeatures it stores a start time in
 * DecoSandbox.T0 (only under ChunkCache.TESTING) and, if DecoSandbox.ON, calls begin; at its
 * return it reports the chunk through featDone, closes the sandbox with endCurrent and records the
 * elapsed time through featAll. At the head of light it reports the chunk and, with the sandbox
 * on, passes it to DecoSandbox.light, printing the sandbox stats at most once every ten seconds
 * when testing.
 */
package crux.server.vanilla.mixin;

import crux.server.core.ChunkCache;
import crux.server.vanilla.DecoSandbox;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatusTasks;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Wraps feature generation and lighting in the decoration sandbox and,
 *  when testing, times feature generation. */
@Mixin(ChunkStatusTasks.class)
public abstract class DecoSandboxTasksMixin {
    @Inject(method = "generateFeatures", at = @At("HEAD"))
    private static void crux$begin(WorldGenContext ctx, ChunkStep s,
                                   StaticCache2D<GenerationChunkHolder> holders,
                                   ChunkAccess chunk, CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir) {
        // The start time is stored before the ON check, so feature timing still works with the
        // sandbox off.
        if (ChunkCache.TESTING) DecoSandbox.T0.set(System.nanoTime());
        if (!DecoSandbox.ON) return;
        try {
            // Any failure in begin is discarded so generation goes on; the RETURN hook still calls
            // endCurrent.
            DecoSandbox.begin(ctx.level(), chunk);
        } catch (Throwable ignored) { }
    }

    @Inject(method = "generateFeatures", at = @At("RETURN"))
    private static void crux$end(WorldGenContext ctx, ChunkStep s,
                                 StaticCache2D<GenerationChunkHolder> holders,
                                 ChunkAccess chunk, CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir) {
        // t0 is null when no start time was stored, as when TESTING is off, and then both featAll
        // calls are skipped.
        Long t0 = DecoSandbox.T0.get();
        // featDone is reported for every chunk, before the ON branch, so it runs whether or not
        // the sandbox is on.
        DecoSandbox.featDone(chunk);
        if (!DecoSandbox.ON) {
            if (t0 != null) DecoSandbox.featAll(System.nanoTime() - t0);
            return;
        }
        // endCurrent runs before the elapsed time is taken, so the recorded time includes closing
        // the sandbox.
        try { DecoSandbox.endCurrent(); } catch (Throwable ignored) { }
        if (t0 != null) DecoSandbox.featAll(System.nanoTime() - t0);
    }

    @Inject(method = "light", at = @At("HEAD"))
    private static void crux$light(WorldGenContext ctx, ChunkStep s,
                                   StaticCache2D<GenerationChunkHolder> holders,
                                   ChunkAccess chunk, CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir) {
        // lightSeen runs before the ON check, so every chunk reaching lighting is counted.
        DecoSandbox.lightSeen(chunk);
        if (!DecoSandbox.ON) return;
        try {
            DecoSandbox.light(ctx.level(), chunk);
            long n = System.currentTimeMillis();
            // crux$logAt starts at 0, so the first lighting call prints; after that a print
            // happens only once more than 10000 ms have passed, e.g. a print at 50000 blocks
            // prints until 60001.
            if (ChunkCache.TESTING && n - crux$logAt > 10000) {
                crux$logAt = n;
                System.out.println("[Crux] srvtest" + DecoSandbox.stat());
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Wall-clock milliseconds of the last stats print.
     */
    @Unique private static long crux$logAt;
    @Unique private static final boolean CRUX$SB = DecoSandbox.ON;
}
