/*
 * Around ServerLevel.sendBlockUpdated, sets LeafSync.SKIP while an update changes nothing on a
 * leaves block but its DISTANCE value, and removes it at return, so code reached during that call
 * can see the mark.
 */
package crux.server.vanilla.mixin;

import crux.server.vanilla.LeafSync;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Flags block updates of leaves whose states differ only in distance so
 *  that LeafSync can skip them; CRUX_LEAF_SYNC=off disables. */
@Mixin(ServerLevel.class)
public abstract class LeafSyncMixin {
    /**
     * Any value other than "off" in any letter case keeps this on; it is read once at class load.
     */
    @Unique private static final boolean CRUX$ON =
            !"off".equalsIgnoreCase(System.getenv("CRUX_LEAF_SYNC"));

    @Inject(method = "sendBlockUpdated", at = @At("HEAD"))
    private void crux$leafHead(BlockPos pos, BlockState oldState, BlockState newState, int flags, CallbackInfo ci) {
        // Block states are shared instances, so copying the new distance into the old state and
        // comparing with == works: old distance 3 to new 4 with all else equal matches, while a
        // change in any other property does not.
        if (CRUX$ON && oldState != newState && oldState.getBlock() == newState.getBlock()
                && newState.getBlock() instanceof net.minecraft.world.level.block.LeavesBlock
                && oldState.setValue(net.minecraft.world.level.block.LeavesBlock.DISTANCE,
                        newState.getValue(net.minecraft.world.level.block.LeavesBlock.DISTANCE)) == newState) {
            LeafSync.SKIP.set(Boolean.TRUE);
        }
    }

    @Inject(method = "sendBlockUpdated", at = @At("RETURN"))
    private void crux$leafTail(BlockPos pos, BlockState oldState, BlockState newState, int flags, CallbackInfo ci) {
        // Removed unconditionally so the mark never outlasts this one update.
        LeafSync.SKIP.remove();
    }
}
