/*
 * Ties the crux:api channel to Fabric networking. Payloads carry raw bytes with no framing.
 * Inbound payloads from any player are handed straight to CruxVanilla. If any registration step
 * throws, CruxVanilla.apiSender ends up null and the cause is logged.
 */
package crux.server.fabric;

import crux.server.core.L;
import crux.server.vanilla.CruxVanilla;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The binary API channel ({@code crux:api}), Fabric side. The payload type is
 * registered in both directions, inbound payloads go to
 * {@code CruxVanilla.apiPayloadIn(player, bytes)}, and outbound sends go through
 * {@code CruxVanilla.apiSender}.
 */
final class CruxApiChannel {
    private CruxApiChannel() {}

    record Payload(byte[] data) implements CustomPacketPayload {
        static final CustomPacketPayload.Type<Payload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("crux", "api"));
        /**
         * There is no length prefix: the decoder takes every readable byte, so a payload has to
         * fill its whole packet buffer.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Payload> CODEC = StreamCodec.of(
            (buf, p) -> buf.writeBytes(p.data()),
            buf -> { byte[] b = new byte[buf.readableBytes()]; buf.readBytes(b); return new Payload(b); });
        @Override public Type<Payload> type() { return TYPE; }
    }

    static void register() {
        try {
            PayloadTypeRegistry.serverboundPlay().register(Payload.TYPE, Payload.CODEC);
            // The server-to-client direction allows payloads up to 1 << 20 = 1,048,576 bytes; the
            // client-to-server direction keeps the registry's default limit.
            PayloadTypeRegistry.clientboundPlay().registerLarge(Payload.TYPE, Payload.CODEC, 1 << 20);
            ServerPlayNetworking.registerGlobalReceiver(Payload.TYPE,
                (p, ctx) -> CruxVanilla.INSTANCE.apiPayloadIn(ctx.player(), p.data()));
            // only send to clients that registered the channel
            CruxVanilla.apiSender = (player, data) -> {
                // Returns false for clients that did not announce the channel, so callers can tell
                // that nothing was sent.
                if (!ServerPlayNetworking.canSend(player, Payload.TYPE)) return false;
                ServerPlayNetworking.send(player, new Payload(data));
                return true;
            };
        } catch (Throwable t) {
            // This also undoes an apiSender assignment if the failure came after it.
            CruxVanilla.apiSender = null;
            System.out.println("[Crux] " + L.t("p.46e39d9f") + (t.getCause() != null ? t.getCause() : t));
        }
    }
}
