// Stand-in for NeoForge's PayloadRegistrar: payload types with their codec and handler.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    /** each registered payload type's codec, by id */
    public static final Map<Identifier, StreamCodec<? super RegistryFriendlyByteBuf, ?>> CODECS = new ConcurrentHashMap<>();

    /** Clients without the payload may still connect; the stand-in never refuses them anyway. */
    public PayloadRegistrar optional() { return this; }

    /**
     * Only the server-side receiver and the codec are registered here, while NeoForge's
     * playBidirectional registers the payload for both directions.
     */
    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        if (ServerCommonPacketListenerImpl.RECEIVERS.putIfAbsent(type.id(), (player, data) -> handler.handle(
                codec.decode(new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(data), player.level().registryAccess())), () -> player)) != null)
            throw new IllegalArgumentException("Payload " + type.id() + " is already registered");
        CODECS.put(type.id(), codec);
        return this;
    }
}
