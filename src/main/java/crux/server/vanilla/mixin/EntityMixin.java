package crux.server.vanilla.mixin;

import crux.server.vanilla.CruxVanilla;

import net.minecraft.class_1297;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Entities hidden from a viewer are not shown to that viewer.
@Mixin(class_1297.class)
public abstract class EntityMixin {
  @Inject(method = "method_5680", at = @At("HEAD"), cancellable = true)
  private void crux$away(class_3222 viewer, CallbackInfoReturnable<Boolean> cir) {
    // This check runs even when CruxVanilla is off. A true answer skips the vanilla method and
    // returns false.
    if (CruxVanilla.INSTANCE.hiddenFor((class_1297) (Object) this, viewer)) {
      cir.setReturnValue(false);
    }
  }
}
