// Stand-in for Fabric API's PayloadTypeRegistry: the codec and size limit of each payload type, per direction.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.ByteBuf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry<B extends ByteBuf> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND_PLAY = new PayloadTypeRegistry<>(32767);
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND_PLAY = new PayloadTypeRegistry<>(1 << 20);

    private final int defaultMaxSize;
    private final Map<Identifier, StreamCodec<? super B, ?>> codecs = new ConcurrentHashMap<>();
    private final Map<Identifier, Integer> maxSizes = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(int defaultMaxSize) { this.defaultMaxSize = defaultMaxSize; }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() { return SERVERBOUND_PLAY; }
    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() { return CLIENTBOUND_PLAY; }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        registerLarge(type, codec, defaultMaxSize);
    }

    public <T extends CustomPacketPayload> void registerLarge(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec, int maxPacketSize) {
        if (codecs.putIfAbsent(type.id(), codec) != null) throw new IllegalArgumentException("Packet type " + type + " is already registered!");
        maxSizes.put(type.id(), maxPacketSize);
    }

    @SuppressWarnings("unchecked")
    <T extends CustomPacketPayload> StreamCodec<? super B, T> codec(CustomPacketPayload.Type<T> type) {
        return (StreamCodec<? super B, T>) codecs.get(type.id());
    }

    /** Encodes the payload into buf; throws when its type is unknown or it is over the type's size limit. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void encode(CustomPacketPayload payload, B buf) {
        StreamCodec codec = codecs.get(payload.type().id());
        if (codec == null) throw new IllegalArgumentException("Payload " + payload.type().id() + " is not registered");
        codec.encode(buf, payload);
        int max = maxSizes.get(payload.type().id());
        if (buf.readableBytes() > max) throw new IllegalArgumentException("Payload may not be larger than " + max + " bytes");
    }
}
