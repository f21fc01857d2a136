/*
 * Puts the mod's permission checks in front of server-side block actions: breaking a block, using
 * an item on a block, and starting to left-click a block. Each hook does nothing unless
 * CruxVanilla.INSTANCE.on() is true. A refused action sends the player the server's current state
 * of the block so the client drops its predicted change, and the vanilla method is stopped with
 * false, FAIL or a cancel. For breaks, the block state is captured at the head of destroyBlock and
 * passed to broke only when destroyBlock returns true.
 */
package crux.server.vanilla.mixin;

import crux.server.core.CPlayer;
import crux.server.vanilla.CruxVanilla;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Gates block breaking, right-click use and left-click against the
 *  server's permission checks; denied actions resync the block to the
 *  client. */
@Mixin(ServerPlayerGameMode.class)
public abstract class GameModeMixin {
    @Shadow protected ServerLevel level;
    @Shadow @Final protected ServerPlayer player;

    /**
     * State string of the block being broken, set at the head of destroyBlock and read at its
     * return; it is cleared at both ends so a value from a disabled or denied call is never
     * reported.
     */
    @Unique private String crux$before;

    @Unique
    private void crux$resync(BlockPos pos) {
        // Built from the server level, so the packet carries the block as it is on the server at
        // this position.
        player.connection.send(new ClientboundBlockUpdatePacket(level, pos));
    }

    @Inject(method = "destroyBlock", at = @At("HEAD"), cancellable = true)
    private void crux$breakHead(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        CruxVanilla c = CruxVanilla.INSTANCE;
        // Cleared before the on() and permission checks so a disabled or denied break leaves
        // nothing for the return hook to report.
        crux$before = null;
        if (!c.on()) return;
        if (!c.crux.canBreak(c.wrap(player), CruxVanilla.worldName(level), pos.getX(), pos.getY(), pos.getZ())) {
            crux$resync(pos);
            cir.setReturnValue(false);
            return;
        }
        // Captured before vanilla removes the block, since at return the position holds the new
        // state.
        crux$before = CruxVanilla.state(level.getBlockState(pos));
    }

    @Inject(method = "destroyBlock", at = @At("RETURN"))
    private void crux$breakDone(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        CruxVanilla c = CruxVanilla.INSTANCE;
        // getReturnValueZ reads the boolean result, so only breaks that vanilla reports as done
        // reach broke.
        if (c.on() && cir.getReturnValueZ() && crux$before != null)
            c.crux.broke(c.wrap(player), CruxVanilla.worldName(level), pos.getX(), pos.getY(), pos.getZ(), crux$before);
        crux$before = null;
    }

    /** Right-click interact and place pre-gate, for either hand. */
    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void crux$use(ServerPlayer serverPlayer, Level world, ItemStack itemStack, InteractionHand interactionHand, BlockHitResult blockHitResult, CallbackInfoReturnable<InteractionResult> cir) {
        CruxVanilla c = CruxVanilla.INSTANCE;
        if (!c.on()) return;
        BlockPos pos = blockHitResult.getBlockPos();
        String w = CruxVanilla.worldName(world);
        // The registry key gives the item's namespaced id, e.g. "minecraft:stone".
        String item = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(itemStack.getItem()).toString();
        CPlayer cp = c.wrap(serverPlayer);
        // The false argument marks a right-click use; the left-click hook below passes true.
        if (!c.crux.interact(cp, w, pos.getX(), pos.getY(), pos.getZ(), item, false)) {
            crux$resync(pos);
            cir.setReturnValue(InteractionResult.FAIL);
            return;
        }
        // Only block items get the second, placement check.
        if (itemStack.getItem() instanceof net.minecraft.world.item.BlockItem) {
            // A replaceable clicked block such as tall grass is itself the target; otherwise the
            // block goes on the clicked face, e.g. the top face of (0,64,0) targets (0,65,0).
            BlockPos t = world.getBlockState(pos).canBeReplaced() ? pos : pos.relative(blockHitResult.getDirection());
            if (!c.crux.canPlace(cp, w, t.getX(), t.getY(), t.getZ())) {
                // The target, not the clicked block, is resynced, because that is where the client
                // predicted the new block.
                crux$resync(t);
                cir.setReturnValue(InteractionResult.FAIL);
            }
        }
    }

    /** Left-click pre-gate: a denied start-of-destroy is acknowledged and
     *  cancelled before it can run the block's action. */
    @Inject(method = "handleBlockBreakAction", at = @At("HEAD"), cancellable = true)
    private void crux$leftClick(BlockPos pos, ServerboundPlayerActionPacket.Action action, Direction direction, int maxY, int sequence, CallbackInfo ci) {
        CruxVanilla c = CruxVanilla.INSTANCE;
        // Only the start of destroying is gated; abort and stop actions pass through unchanged.
        if (!c.on() || action != ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK) return;
        String item = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(player.getMainHandItem().getItem()).toString();
        if (!c.crux.interact(c.wrap(player), CruxVanilla.worldName(level), pos.getX(), pos.getY(), pos.getZ(), item, true)) {
            crux$resync(pos);
            // Acknowledging the sequence lets the client stop waiting on its predicted change,
            // since the cancelled vanilla method would not send this.
            player.connection.ackBlockChangesUpTo(sequence);
            ci.cancel();
        }
    }
}
