package crux.server.vanilla.mixin;

import crux.server.vanilla.LeafSync;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerChunkCache;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerChunkCache.class)
public abstract class LeafSyncCacheMixin {

    // Skips the block-change notification while LeafSync marks a leaf-distance-only change,
    // counting each skip.
    @Inject(method = "blockChanged(Lnet/minecraft/core/BlockPos;)V", at = @At("HEAD"), cancellable = true)
    private void crux$skipLeaf(BlockPos pos, CallbackInfo ci) {
        // SKIP is set by LeafSyncMixin for the span of one sendBlockUpdated call; notifications outside
        // that span pass through.
        if (LeafSync.SKIP.get() != null) { LeafSync.skipped++; ci.cancel(); }
    }
}
