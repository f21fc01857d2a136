/*
 * Sets up the chunk-cache pipeline for a game connection on its first outgoing packet. The hook
 * runs at the head of every send. It returns early once ChunkCacheHold.broken is set or for
 * non-game listeners. It never cancels, so vanilla still sends each packet.
 */
package crux.server.vanilla.mixin;

import crux.server.vanilla.ChunkCacheHold;
import crux.server.vanilla.ChunkCacheNetty;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerCommonPacketListenerImpl.class)
public abstract class ChunkCacheMixin {
    @Unique private boolean crux$ccPipe;

    @Inject(method = "send(Lnet/minecraft/network/protocol/Packet;)V", at = @At("HEAD"), cancellable = true)
    private void crux$chunkCache(Packet<?> packet, CallbackInfo ci) {
        if (ChunkCacheHold.broken) return;
        if (!(((Object) this) instanceof ServerGamePacketListenerImpl g)) return;
        // The flag is set before install runs, so an install that throws is passed to
        // ChunkCacheHold.fail once and not retried on this listener.
        try {
            // install the chunk-cache pipeline once, on the first packet sent in the game phase.
            if (!crux$ccPipe) { crux$ccPipe = true; ChunkCacheNetty.install(g, g.player); }
        } catch (Throwable t) {
            ChunkCacheHold.fail(t);
        }
    }
}
