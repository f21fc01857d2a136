/*
 * Cancels player-on-player damage when Crux's pvp check refuses it, by hooking the start of
 * ServerPlayer.hurtServer; other damage sources and a disabled Crux leave vanilla behaviour
 * untouched.
 */
package crux.server.vanilla.mixin;

import crux.server.vanilla.CruxVanilla;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayer.class)
public abstract class PvpMixin {

    /** Lets Crux veto damage to this player when the causing entity is another player. */
    @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
    private void crux$pvp(ServerLevel level, DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        CruxVanilla c = CruxVanilla.INSTANCE;
        if (!c.on()) return;
        // Self-inflicted player damage skips the check, because the attacker must be a different
        // player from this victim.
        if (source.getEntity() instanceof ServerPlayer attacker && attacker != (Object) this) {
            ServerPlayer victim = (ServerPlayer) (Object) this;
            // A false verdict sets the return value to false, which skips the rest of hurtServer.
            if (!c.crux.pvp(c.wrap(attacker), c.wrap(victim)))
                cir.setReturnValue(false);
        }
    }
}
