package crux.server.neoforge;

import crux.server.core.L;
import crux.server.vanilla.CruxVanilla;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * CLIENT ↔ CruxAPI 二进制协议的 NeoForge 通道 —— 本文件是 NeoForge payload
 * 的全部实现细节 (类型/编解码/处理器/发送探测). 以 namespace:path ({@code crux:api})
 * 的 identifier 注册. 方向与帧格式的传输无关语义见
 * {@link crux.server.vanilla.CruxVanilla#apiPayloadIn}(入)/{@link crux.server.vanilla.CruxVanilla#apiSender}(出).
 */
final class CruxApiChannel {

    private CruxApiChannel() {}

    /** CLIENT↔CruxAPI 二进制帧: crux:api */
    record Payload(byte[] data) implements CustomPacketPayload {
        static final CustomPacketPayload.Type<Payload> TYPE =
                new CustomPacketPayload.Type<>(
                        Identifier.fromNamespaceAndPath("crux", "api"));
        static final StreamCodec<RegistryFriendlyByteBuf, Payload> CODEC = StreamCodec.of(
                (buf, p) -> buf.writeBytes(p.data()),
                buf -> {
                    // The decoder takes every readable byte as the frame, since the encoder writes
                    // no length prefix. An empty payload decodes to a zero-length array.
                    byte[] b = new byte[buf.readableBytes()];
                    buf.readBytes(b);
                    return new Payload(b);
                });

        @Override
        public CustomPacketPayload.Type<Payload> type() {
            return TYPE;
        }
    }

    /** 在 RegisterPayloadHandlersEvent 时注册 crux:api 的双向通路 + {@link CruxVanilla#apiSender}. */
    static void register(final RegisterPayloadHandlersEvent e) {
        try {
            // Version "1" must match the peer. optional() lets clients without crux:api still
            // connect, which is why the sender checks hasChannel.
            e.registrar("1").optional().playBidirectional(
                    Payload.TYPE,
                    Payload.CODEC,
                    (Payload payload, IPayloadContext ctx) -> {
                        // 入: CLIENT 发来的 crux:api 帧 → 只处理来自对端 ServerPlayer 的
                        // Payloads whose context player is not a ServerPlayer are dropped
                        // silently.
                        if (ctx.player() instanceof ServerPlayer sp) {
                            CruxVanilla.INSTANCE.apiPayloadIn(sp, payload.data());
                        }
                    }
            );
            // 出: 仅当对端 CLIENT 支持该通道 (hasChannel) 才发
            CruxVanilla.apiSender = (player, data) -> {
                if (!NetworkRegistry.hasChannel(
                        player.connection,
                        Payload.TYPE.id())) {
                    // False tells the caller the frame was not sent because this client lacks the
                    // channel.
                    return false;
                }
                PacketDistributor.sendToPlayer(player, new Payload(data));
                return true;
            };
        } catch (final Throwable t) {
            // 注册失败: 不提供 crux:api 发送通路
            CruxVanilla.apiSender = null;
            // Logs the wrapped cause when there is one, otherwise the throwable itself.
            System.out.println("[Crux] " + L.t("p.46e39d9f") + (t.getCause() != null ? t.getCause() : t));
        }
    }
}
