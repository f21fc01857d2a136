package crux.server.vanilla.mixin;

import crux.server.core.ChunkCache;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// on the server thread, collision checks only see already loaded chunks and never wait for one.
@Mixin(Level.class)
public abstract class CollisionNowMixin {
    /**
     * Static, so the count is shared by every server level.
     */
    @Unique private static long crux$skipped;

    /**
     * Cancellable at HEAD; on the server thread, vanilla's body never runs.
     */
    @Inject(method = "getChunkForCollisions", at = @At("HEAD"), cancellable = true)
    private void crux$now(int x, int z, CallbackInfoReturnable<BlockGetter> cir) {
        // on the client, or off the server thread, fall through to vanilla.
        if (!(((Object) this) instanceof ServerLevel s) || !s.getServer().isSameThread()) return;
        // Only a chunk that is already loaded is returned; none is loaded or waited for.
        LevelChunk chunkNow = s.getChunkSource().getChunkNow(x, z);
        // A chunk that is not loaded yields null rather than a wait.
        cir.setReturnValue(chunkNow);
        // testing only: count chunks answered as not loaded, logged at each power of two.
        if (chunkNow == null && ChunkCache.TESTING && Long.bitCount(++crux$skipped) == 1) {
            System.out.println("[Crux] srvtest collisionNow skipped " + crux$skipped + " at " + x + " " + z);
        }
    }
}
