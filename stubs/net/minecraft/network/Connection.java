// Stand-in for Minecraft's Connection: the "packet_handler" of a netty channel. The stand-in channel is an
// EmbeddedChannel, so what the server sends waits in its outbound queue for the client (readOutbound()). Its
// "encoder" writes custom payloads as their wire bytes; the other packets stay objects.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;

import java.net.SocketAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.common.custom.DiscardedPayload;
import net.minecraft.resources.Identifier;

public class Connection extends ChannelInboundHandlerAdapter {
    /** the play protocol's id of the clientbound custom payload packet */
    private static final int CUSTOM_PAYLOAD = 0x19;
    private final Channel channel;
    private final SocketAddress address;
    private PacketListener packetListener;
    private Component disconnectReason;
    /** payload channels the client declared (minecraft:register) */
    public final Set<Identifier> channels = ConcurrentHashMap.newKeySet();

    public Connection(SocketAddress address) {
        this.address = address;
        this.channel = new EmbeddedChannel();
        channel.pipeline().addLast("encoder", new ChannelOutboundHandlerAdapter() {
            @Override public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
                if (msg instanceof ClientboundCustomPayloadPacket p && p.payload() instanceof DiscardedPayload d) {
                    ByteBuf b = ctx.alloc().buffer();
                    new FriendlyByteBuf(b).writeVarInt(CUSTOM_PAYLOAD).writeUtf(d.id().toString()).writeBytes(d.data());
                    msg = b;
                }
                ctx.write(msg, promise);
            }
        });
        channel.pipeline().addLast("packet_handler", this);
    }

    public Channel channel() { return channel; }
    public SocketAddress getRemoteAddress() { return address; }
    public boolean isConnected() { return channel.isOpen(); }
    public void setListener(PacketListener listener) { this.packetListener = listener; }

    public void send(Packet<?> packet) {
        // A packet sent after the channel closes is dropped here, unlike Minecraft's Connection,
        // which queues packets sent while it is not connected.
        if (channel.isOpen()) channel.writeAndFlush(packet);
    }

    public void disconnect(Component reason) {
        if (!channel.isOpen()) return;
        // Sends the disconnect packet itself, while in Minecraft the packet listener sends it and
        // Connection.disconnect only closes the channel.
        send(new ClientboundDisconnectPacket(reason));
        disconnectReason = reason;
        channel.close();
    }

    @Override public void channelInactive(ChannelHandlerContext ctx) {
        if (packetListener != null) packetListener.onDisconnect(disconnectReason == null ? Component.literal("Disconnected") : disconnectReason);
    }
}
