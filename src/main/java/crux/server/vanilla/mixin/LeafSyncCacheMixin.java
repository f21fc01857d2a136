package crux.server.vanilla.mixin;

import crux.server.vanilla.LeafSync;

import net.minecraft.class_2338;
import net.minecraft.class_3215;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3215.class)
public abstract class LeafSyncCacheMixin {

    // Skips the block-change notification while LeafSync marks a leaf-distance-only change,
    // counting each skip.
    @Inject(method = "method_14128(Lnet/minecraft/class_2338;)V", at = @At("HEAD"), cancellable = true)
    private void crux$skipLeaf(class_2338 pos, CallbackInfo ci) {
        // SKIP is set by LeafSyncMixin for the span of one method_8413 call; notifications outside
        // that span pass through.
        if (LeafSync.SKIP.get() != null) { LeafSync.cut++; ci.cancel(); }
    }
}
