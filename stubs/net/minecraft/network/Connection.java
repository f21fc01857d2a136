// Stand-in for Minecraft's Connection: the "packet_handler" of a netty channel. The stand-in channel is an
// EmbeddedChannel, so what the server sends waits in its outbound queue for the client (readOutbound()).
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

import java.net.SocketAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.resources.Identifier;

public class Connection extends ChannelInboundHandlerAdapter {
    private final Channel channel;
    private final SocketAddress address;
    private PacketListener packetListener;
    private Component disconnectReason;
    /** payload channels the client declared (minecraft:register) */
    public final Set<Identifier> channels = ConcurrentHashMap.newKeySet();

    public Connection(SocketAddress address) {
        this.address = address;
        this.channel = new EmbeddedChannel();
        channel.pipeline().addLast("encoder", new ChannelOutboundHandlerAdapter());
        channel.pipeline().addLast("packet_handler", this);
    }

    public Channel channel() { return channel; }
    public SocketAddress getRemoteAddress() { return address; }
    public boolean isConnected() { return channel.isOpen(); }
    public void setListener(PacketListener listener) { this.packetListener = listener; }

    public void send(Packet<?> packet) {
        if (channel.isOpen()) channel.writeAndFlush(packet);
    }

    public void disconnect(Component reason) {
        if (!channel.isOpen()) return;
        send(new ClientboundDisconnectPacket(reason));
        disconnectReason = reason;
        channel.close();
    }

    @Override public void channelInactive(ChannelHandlerContext ctx) {
        if (packetListener != null) packetListener.onDisconnect(disconnectReason == null ? Component.literal("Disconnected") : disconnectReason);
    }
}
