package crux.server.vanilla.mixin;

import crux.server.vanilla.CruxVanilla;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.scores.PlayerTeam;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class PlayerMixin {
  @Inject(method = "getDisplayName", at = @At("HEAD"), cancellable = true)
  private void crux$nick(CallbackInfoReturnable<Component> cir) {
    // Only ServerPlayer instances get a nickname. This runs even when CruxVanilla is off, and a null
    // nick keeps the vanilla name.
    if ((Object) this instanceof ServerPlayer p) {
      String n = CruxVanilla.INSTANCE.nick(p.getUUID());
      if (n != null) {
        // Keep the vanilla formatting (team colour/prefix) -- only the name is swapped.
        cir.setReturnValue(PlayerTeam.formatNameForTeam(p.getTeam(), Component.literal(n)));
      }
    }
  }
}
