package crux.server.vanilla.mixin;

import crux.server.vanilla.CruxVanilla;

import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// lets Crux judge a chat message before vanilla handles it, cancel it when rejected, or send it in its own format.
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ChatMixin {
    @Shadow public ServerPlayer player;

    // the last packet judged, so the same packet handled again is not judged twice.
    @Unique private Object crux$last;

    @Inject(method = "handleChat", at = @At("HEAD"), cancellable = true)
    private void crux$chat(ServerboundChatPacket packet, CallbackInfo ci) {
        CruxVanilla c = CruxVanilla.INSTANCE;
        // While Crux is off, nothing is judged and crux$last stays as it was.
        if (!c.on()) return;
        if (packet == crux$last) return;
        crux$last = packet;
        // Cancelling at HEAD keeps vanilla's handleChat body from running; a line in Crux's chat
        // format goes to everyone instead of the vanilla one.
        String line;
        if (!c.crux.chat(c.wrap(player), packet.message())) ci.cancel();
        else if ((line = c.crux.chatFormat(c.wrap(player), packet.message())) != null) {
            c.broadcast(line);
            ci.cancel();
        }
    }
}
