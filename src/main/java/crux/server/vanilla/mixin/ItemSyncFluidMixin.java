/*
 * Cuts down fluid interaction for the entity that ItemSync.TICK currently holds, which
 * ItemSyncMixin sets while an item entity ticks. For that entity a true result from
 * updateFluidInteraction is changed to false unless its tickCount is a multiple of CRUX$EVERY and
 * a player is within CRUX$NEAR blocks.
 */
package crux.server.vanilla.mixin;

import crux.server.vanilla.ItemSync;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Throttles the fluid interaction of the item entity marked by ItemSync:
 *  it only counts every CRUX_ITEM_SYNC ticks and only near a player. */
@Mixin(Entity.class)
public abstract class ItemSyncFluidMixin {
    @Unique private static final int CRUX$EVERY = crux$every();
    @Unique private static final double CRUX$NEAR = 32;

    @Unique private static int crux$every() {
        try {
            String v = System.getenv("CRUX_ITEM_SYNC");
            // Unset or empty gives 8; values below 1 become 1 so the modulo never divides by zero,
            // e.g. "0" means every tick, and a non-number falls to the catch and gives 8.
            return v == null || v.isEmpty() ? 8 : Math.max(1, Integer.parseInt(v.trim()));
        } catch (RuntimeException ignored) { }
        return 8;
    }

    @Inject(method = "updateFluidInteraction", at = @At("RETURN"), cancellable = true)
    private void crux$fluid(CallbackInfoReturnable<Boolean> cir) {
        // Other entities, and results that are already false, are left alone.
        if (ItemSync.TICK.get() != this || !cir.getReturnValueZ()) return;
        Entity self = (Entity) (Object) this;
        // With the default 8, tickCount 16 passes on to the player check while 17 is forced to
        // false.
        if (self.tickCount % CRUX$EVERY != 0) {
            cir.setReturnValue(false);
            return;
        }
        // getNearestPlayer returns null when no player is within 32 blocks, and the interaction
        // then counts as false.
        if (self.level().getNearestPlayer(self, CRUX$NEAR) == null) cir.setReturnValue(false);
    }
}
