package crux.server.vanilla.mixin;

import crux.server.vanilla.CruxVanilla;

import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_268;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1657.class)
public abstract class PlayerMixin {
  @Inject(method = "method_5476", at = @At("HEAD"), cancellable = true)
  private void crux$nick(CallbackInfoReturnable<class_2561> cir) {
    // Only class_3222 instances get a nickname. This runs even when CruxVanilla is off, and a null
    // nick keeps the vanilla name.
    if ((Object) this instanceof class_3222 p) {
      String n = CruxVanilla.INSTANCE.nick(p.method_5667());
      if (n != null) {
        // Keep the vanilla formatting (team colour/prefix) -- only the name is swapped.
        cir.setReturnValue(class_268.method_1142(p.method_5781(), class_2561.method_43470(n)));
      }
    }
  }
}
