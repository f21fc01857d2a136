package crux.server.vanilla.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stops Entity.push() from latching needsSync on pushed mobs.
 *
 * Only a flag that was false on entry and set by this push() call is cleared;
 * a flag that was already set is left alone. Both parties of the push are
 * checked, and players always keep their flag.
 *
 * Gated by env var CRUX_PUSH_SYNC (default on; "off" restores vanilla).
 */
@Mixin(Entity.class)
public abstract class PushSyncMixin {

    /**
     * Read once at class load, so changing CRUX_PUSH_SYNC needs a restart. Unset or any value
     * other than "off" (in any case) leaves it on.
     */
    @Unique private static final boolean CRUX$ON =
            !"off".equalsIgnoreCase(System.getenv("CRUX_PUSH_SYNC"));

    /**
     * These are shared by all entities. The HEAD and RETURN of one push() must run with no other
     * push() in between, or these states are overwritten.
     */
    @Unique private static boolean crux$was;
    @Unique private static boolean crux$otherWas;

    @Inject(method = "push(Lnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"))
    private void crux$pushHead(Entity other, CallbackInfo ci) {
        if (!CRUX$ON) return;
        crux$was = ((Entity) (Object) this).needsSync;
        // A null other records false; the RETURN hook skips a null other anyway.
        crux$otherWas = other != null && other.needsSync;
    }

    @Inject(method = "push(Lnet/minecraft/world/entity/Entity;)V", at = @At("RETURN"))
    private void crux$pushTail(Entity other, CallbackInfo ci) {
        if (!CRUX$ON) return;
        Entity self = (Entity) (Object) this;
        // These flags were false until push() itself set them. Players keep their
        // flag; only non-player living entities are reset.
        if (!crux$was && crux$mob(self)) self.needsSync = false;
        // Each party is judged only by its own entry state. The other entity is reset even when
        // self was not.
        if (other != null && !crux$otherWas && crux$mob(other)) other.needsSync = false;
    }

    @Unique
    private static boolean crux$mob(Entity e) {
        // Players and non-living entities keep whatever push() set.
        return e instanceof LivingEntity && !(e instanceof Player);
    }
}
