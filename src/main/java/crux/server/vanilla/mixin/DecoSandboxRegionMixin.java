/*
 * Runs when WorldGenRegion.getChunk(x, z, status, load) returns. It hands vanilla's result, the
 * requested coordinates and the region's center to DecoSandbox.regionChunk.
 */
package crux.server.vanilla.mixin;

import crux.server.vanilla.DecoSandbox;

import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// while the deco sandbox is on, it may replace the chunk a world-gen region returns from getChunk.
@Mixin(WorldGenRegion.class)
public abstract class DecoSandboxRegionMixin {
    @Inject(method = "getChunk(IILnet/minecraft/world/level/chunk/status/ChunkStatus;Z)Lnet/minecraft/world/level/chunk/ChunkAccess;",
            at = @At("RETURN"), cancellable = true)
    private void crux$box(int x, int z, ChunkStatus status, boolean load, CallbackInfoReturnable<ChunkAccess> cir) {
        // With the sandbox off, vanilla's chunk is returned as is and regionChunk is never called.
        if (!DecoSandbox.ON) return;
        ChunkAccess got = cir.getReturnValue();
        ChunkAccess box = DecoSandbox.regionChunk(got, x, z, ((WorldGenRegion) (Object) this).getCenter());
        // This is an identity check: the result is replaced only when regionChunk returns a
        // different object, so handing back got keeps vanilla's answer.
        if (box != got) cir.setReturnValue(box);
    }
}
