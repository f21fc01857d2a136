// Stand-in for Fabric API's ServerPlayNetworking: payload receivers and sends over the play connection.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.common.custom.DiscardedPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec = PayloadTypeRegistry.serverboundPlay().codec(type);
        if (codec == null) throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \"" + type.id() + "\" for SERVERBOUND PLAY");
        return ServerCommonPacketListenerImpl.RECEIVERS.putIfAbsent(type.id(), (player, data) -> handler.receive(
            codec.decode(new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(data), player.level().registryAccess())), () -> player)) == null;
    }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.connection.getConnection().channels.contains(type.id());
    }

    /** Sends the payload as its encoded bytes. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        // This stub encodes at once, so an unknown type or an oversized payload throws from send;
        // Fabric's send puts the payload object itself in the packet and leaves encoding to the
        // network pipeline.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.level().registryAccess());
        PayloadTypeRegistry.clientboundPlay().encode(payload, buf);
        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        player.connection.send(new ClientboundCustomPayloadPacket(new DiscardedPayload(payload.type().id(), data)));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        ServerPlayer player();
    }
}
