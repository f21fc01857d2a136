/*
 * Reports server-side block placements by players: the head of BlockItem.place records the state
 * at the clicked position, and at return, if the result consumed the action and the player is a
 * ServerPlayer, crux.placed gets the position with the states before and after.
 */
package crux.server.vanilla.mixin;

import crux.server.vanilla.CruxVanilla;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Reports a server-side block placement that consumed the action, with the
 *  block state before and after. */
@Mixin(BlockItem.class)
public abstract class PlaceMixin {
    /**
     * Carries the before state from head to return on the thread doing the placement.
     */
    @Unique private static final ThreadLocal<String> CRUX_BEFORE = new ThreadLocal<>();

    @Inject(method = "place", at = @At("HEAD"))
    private void crux$head(BlockPlaceContext blockPlaceContext, CallbackInfoReturnable<InteractionResult> cir) {
        // Null on the client side, so the return hook reports nothing there.
        CRUX_BEFORE.set(blockPlaceContext.getLevel().isClientSide() ? null
                : CruxVanilla.state(blockPlaceContext.getLevel().getBlockState(blockPlaceContext.getClickedPos())));
    }

    @Inject(method = "place", at = @At("RETURN"))
    private void crux$done(BlockPlaceContext blockPlaceContext, CallbackInfoReturnable<InteractionResult> cir) {
        String before = CRUX_BEFORE.get();
        // Removed before any check so a value never carries over to the next placement on this
        // thread.
        CRUX_BEFORE.remove();
        CruxVanilla c = CruxVanilla.INSTANCE;
        // consumesAction is false for outcomes such as FAIL or PASS, so only placements that went
        // through are reported.
        if (before != null && c.on() && cir.getReturnValue().consumesAction()
                && blockPlaceContext.getPlayer() instanceof ServerPlayer p) {
            BlockPos pos = blockPlaceContext.getClickedPos();
            // The after state is read now, once vanilla has placed the block.
            c.crux.placed(c.wrap(p), CruxVanilla.worldName(blockPlaceContext.getLevel()), pos.getX(), pos.getY(), pos.getZ(), before, CruxVanilla.state(blockPlaceContext.getLevel().getBlockState(pos)));
        }
    }
}
