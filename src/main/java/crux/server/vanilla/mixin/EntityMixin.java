/*
 * Hooks the start of Entity.broadcastToPlayer and asks CruxVanilla whether this entity is hidden
 * for the given viewer, answering false early when it is.
 */
package crux.server.vanilla.mixin;

import crux.server.vanilla.CruxVanilla;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Entities hidden from a viewer are not shown to that viewer.
@Mixin(Entity.class)
public abstract class EntityMixin {
  /**
   * cancellable = true is required for setReturnValue below to end the method early.
   */
  @Inject(method = "broadcastToPlayer", at = @At("HEAD"), cancellable = true)
  private void crux$away(ServerPlayer viewer, CallbackInfoReturnable<Boolean> cir) {
    // The cast through Object turns the mixin's own type into the Entity it is applied to.
    if (CruxVanilla.INSTANCE.hiddenFor((Entity) (Object) this, viewer)) {
      // Setting the return value skips the whole vanilla body; otherwise vanilla decides as usual.
      cir.setReturnValue(false);
    }
  }
}
