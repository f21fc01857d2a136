/*
 * Hooks the head of handleCustomPayload on the listener shared by the configuration and game
 * phases. Only brand payloads are forwarded, together with the player's profile name. Nothing is
 * cancelled, so vanilla still handles every payload afterwards.
 */
package crux.server.vanilla.mixin;

import com.mojang.authlib.GameProfile;

import crux.server.vanilla.CruxVanilla;

import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.BrandPayload;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// passes the brand a client reports to Crux, keyed by the player's name.
@Mixin(ServerCommonPacketListenerImpl.class)
public abstract class BrandMixin {
    @Shadow protected abstract GameProfile playerProfile();

    @Inject(method = "handleCustomPayload", at = @At("HEAD"))
    private void crux$brand(ServerboundCustomPayloadPacket packet, CallbackInfo ci) {
        if (!(packet.payload() instanceof BrandPayload brand)) return;
        GameProfile p = playerProfile();
        // A missing profile skips the report instead of failing.
        if (p != null) CruxVanilla.INSTANCE.brand(p.name(), brand.brand());
    }
}
