/*
 * Links the crux:api channel with CruxVanilla in both directions: each incoming payload from a
 * player is copied into a byte array and passed to apiPayloadIn on the server's work queue.
 * Outgoing data goes through the CruxVanilla.apiSender lambda, which writes raw bytes to the
 * player's network connection. That connection is read by reflection, and the field found is
 * cached in connField.
 */
package crux.server.forge;

import crux.server.vanilla.CruxVanilla;

import java.lang.reflect.Field;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.EventNetworkChannel;

/**
 * crux:api plugin-messaging channel. Registered as an optional EventNetworkChannel whose
 * packets are accepted via addListener(). ONLY on dedicated. Packet = one raw frame byte[].
 */
final class CruxApiChannel {
    private CruxApiChannel() {}

    static void register() {
        try {
            EventNetworkChannel ch = ChannelBuilder
                    .named(net.minecraft.resources.Identifier.fromNamespaceAndPath("crux", "api"))
                    .optional()
                    .eventNetworkChannel();
            ch.addListener(e -> {
                ServerPlayer sp = e.getSource().getSender();
                FriendlyByteBuf buf = e.getPayload();
                if (sp == null || buf == null) return;
                // Copying the readable bytes now means the queued task reads only this array and
                // never touches the buffer after the handler has returned.
                byte[] b = new byte[buf.readableBytes()];
                buf.readBytes(b);
                e.getSource().enqueueWork(() -> CruxVanilla.INSTANCE.apiPayloadIn(sp, b));
                e.getSource().setPacketHandled(true);
            });

            // Returns false when the player's connection cannot be found or the client has not
            // registered crux:api. Returns true once the wrapped bytes are passed to send.
            CruxVanilla.apiSender = (player, data) -> {
                net.minecraft.network.Connection conn = connectionOf(player);
                if (conn == null) return false; // connection unknown → nothing to send on
                // Only send if the client side has the channel.
                if (!ch.isRemotePresent(conn)) return false;
                ch.send(new FriendlyByteBuf(io.netty.buffer.Unpooled.wrappedBuffer(data)), conn);
                return true;
            };
        } catch (Throwable t) {
            // Any failure while building the channel leaves apiSender null, so no sender is
            // exposed to CruxVanilla.
            CruxVanilla.apiSender = null;
            System.out.println("[Crux] " + crux.server.core.L.t("p.46e39d9f")
                    + (t.getCause() != null ? t.getCause() : t));
        }
    }

    private static Field connField;

    /**
     * Picks the first declared field of ServerCommonPacketListenerImpl whose type is Connection
     * and reads it from the player's listener. Returns null when no such field exists or
     * reflection throws.
     */
    private static net.minecraft.network.Connection connectionOf(ServerPlayer p) {
        try {
            if (connField == null) {
                for (Field f : ServerCommonPacketListenerImpl.class.getDeclaredFields()) {
                    if (f.getType() == net.minecraft.network.Connection.class) {
                        f.setAccessible(true);
                        connField = f; break;
                    }
                }
                // connField stays null here, so the next call scans the fields again.
                if (connField == null) return null;
            }
            return (net.minecraft.network.Connection) connField.get(p.connection);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
