/*
 * Hooks three ServerPlayer methods at their start: a death is reported to Crux with its localized
 * message as plain text, the tab-list name is replaced by any stored nick, and this player is not
 * broadcast to viewers that Crux reports as unable to see them.
 */
package crux.server.vanilla.mixin;

import crux.server.vanilla.CruxVanilla;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.scores.PlayerTeam;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayer.class)
public abstract class ServerPlayerMixin {

    @Inject(method = "die", at = @At("HEAD"))
    private void crux$death(DamageSource source, CallbackInfo ci) {
        CruxVanilla c = CruxVanilla.INSTANCE;
        // Runs before vanilla die() and cannot cancel it; nothing is reported while Crux is off.
        if (c.on()) c.crux.death(c.wrap((ServerPlayer) (Object) this),
                source.getLocalizedDeathMessage((ServerPlayer) (Object) this).getString());
    }

    /** /nick: swap the tab-list name. */
    @Inject(method = "getTabListDisplayName", at = @At("HEAD"), cancellable = true)
    private void crux$tabNick(CallbackInfoReturnable<Component> cir) {
        ServerPlayer p = (ServerPlayer) (Object) this;
        String n = CruxVanilla.INSTANCE.nick(p.getUUID());
        // A null nick lets vanilla build the name; otherwise the nick still gets the player's team
        // formatting.
        if (n != null)
            cir.setReturnValue(PlayerTeam.formatNameForTeam(
                    p.getTeam(), Component.literal(n)));
    }

    /** vanish: don't broadcast this player to viewers who may not see them. */
    @Inject(method = "broadcastToPlayer", at = @At("HEAD"), cancellable = true)
    private void crux$vanish(ServerPlayer viewer, CallbackInfoReturnable<Boolean> cir) {
        ServerPlayer p = (ServerPlayer) (Object) this;
        // A player is always broadcast to themself, whatever visible() would return.
        if (viewer != p && !CruxVanilla.INSTANCE.visible(p, viewer))
            cir.setReturnValue(false);
    }
}
