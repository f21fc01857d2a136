package crux.server.vanilla.mixin;

import crux.server.core.ChunkCache;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// turns an unfinished non-loading FULL chunk request into a loading one.
@Mixin(ServerChunkCache.class)
public abstract class ChunkWaitMixin {

    /**
     * Shadow of the original method. The inner call passes load=true, so the guard below returns
     * at once and it nests only one level.
     */
    @Shadow private CompletableFuture getChunkFutureMainThread(int x, int z, ChunkStatus status, boolean load) { throw new AssertionError(); }

    /**
     * Static, so the count is shared by every level's chunk cache.
     */
    @Unique private static long crux$held;

    @Inject(method = "getChunkFutureMainThread", at = @At("RETURN"), cancellable = true)
    private void crux$holdWait(int x, int z, ChunkStatus status, boolean load, CallbackInfoReturnable cir) {
        // only a load=false FULL request whose future is not done yet is asked again with load=true.
        if (load || status != ChunkStatus.FULL) return;
        Object f = cir.getReturnValue();
        // A future that is already done keeps vanilla's answer.
        if (!(f instanceof CompletableFuture<?> c) || c.isDone()) return;
        try {
            cir.setReturnValue(getChunkFutureMainThread(x, z, status, true));
            // testing only: log at each power of two
            if (ChunkCache.TESTING && Long.bitCount(++crux$held) == 1) System.out.println("[Crux] srvtest chunkWait held " + crux$held + " at " + x + " " + z);
        } catch (RuntimeException e) {} // leave vanilla's load=false answer untouched
    }
}
