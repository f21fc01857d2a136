// Stand-in for Minecraft 1.12.2's NetworkManager (SRG names): a connection's netty channel (private, found by type) that packets are written to.
package net.minecraft.network;

import io.netty.channel.Channel;

public class NetworkManager {
    private final Channel channel;

    public NetworkManager(Channel channel) { this.channel = channel; }

    public void func_179290_a(Packet<?> packet) { channel.writeAndFlush(packet); }
}
