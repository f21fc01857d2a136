package crux.server.vanilla.mixin;

import crux.server.vanilla.CruxVanilla;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Graceful shutdown: notifies Crux at the start of stopServer(). Any error is
 * swallowed so the shutdown itself always continues.
 */
@Mixin(MinecraftServer.class)
public abstract class StopMixin {
    @Inject(method = "stopServer", at = @At("HEAD"))
    private void crux$stopping(CallbackInfo ci) {
        // Catching Throwable also covers Errors, so nothing from Crux can stop the shutdown.
        try { CruxVanilla.INSTANCE.stopping(); } catch (Throwable ignored) {}
    }
}
