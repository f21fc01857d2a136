/*
 * Wraps LivingEntity.jumpFromGround: the head records whether the entity already had needsSync
 * set, and the return clears needsSync again for entities that are not players and were not
 * flagged before, so the jump alone does not mark them for sync.
 */
package crux.server.vanilla.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Keeps a jump from flagging a non-player entity for sync when it was not
 *  already flagged; CRUX_PUSH_SYNC=off disables. */
@Mixin(LivingEntity.class)
public abstract class JumpSyncMixin {
    @Unique private static final boolean CRUX$ON =
            !"off".equalsIgnoreCase(System.getenv("CRUX_PUSH_SYNC"));
    /**
     * One static value shared by every entity; it depends on a jump's head and return running with
     * no other jump in between.
     */
    @Unique private static boolean crux$was;

    @Inject(method = "jumpFromGround", at = @At("HEAD"))
    private void crux$jumpHead(CallbackInfo ci) {
        // Records the flag before vanilla's jump code can set it.
        if (CRUX$ON) crux$was = ((Entity) (Object) this).needsSync;
    }

    @Inject(method = "jumpFromGround", at = @At("RETURN"))
    private void crux$jumpTail(CallbackInfo ci) {
        if (!CRUX$ON) return;
        Entity self = (Entity) (Object) this;
        // Players keep whatever the jump set, and so does any entity that was flagged before the
        // jump.
        if (!crux$was && !(self instanceof Player)) self.needsSync = false;
    }
}
