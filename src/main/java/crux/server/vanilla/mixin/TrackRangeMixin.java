package crux.server.vanilla.mixin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Clamps the client tracking range of item and experience-orb entities to at
 * most 2.
 *
 * Gated by CRUX_ITEM_RANGE (default on; "off" restores vanilla).
 */
@Mixin(EntityType.class)
public abstract class TrackRangeMixin {

    /**
     * Read once at class load. Unset or any value other than "off" (in any case) leaves the clamp
     * on.
     */
    @Unique private static final boolean CRUX$ON =
            !"off".equalsIgnoreCase(System.getenv("CRUX_ITEM_RANGE"));

    /**
     * Hooked at RETURN so vanilla's value is computed first. It is only ever lowered, never
     * raised.
     */
    @Inject(method = "clientTrackingRange", at = @At("RETURN"), cancellable = true)
    private void crux$range(CallbackInfoReturnable<Integer> cir) {
        if (!CRUX$ON) return;
        Object self = this;
        // With vanilla returning 6, this returns 2. A value of 1 stays 1.
        if ((self == EntityTypes.ITEM || self == EntityTypes.EXPERIENCE_ORB)
                && cir.getReturnValueI() > 2) cir.setReturnValue(2);
    }
}
