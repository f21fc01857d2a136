// Stand-in for Minecraft 1.12.2's SPacketCustomPayload: a plugin channel message for the client.
package net.minecraft.network.play.server;

import net.minecraft.network.INetHandler;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;

public class SPacketCustomPayload implements Packet<INetHandler> {
    private final String channel;
    private final PacketBuffer data;

    /**
     * No payload size check, unlike the game.
     */
    public SPacketCustomPayload(String channel, PacketBuffer data) { this.channel = channel; this.data = data; }
}
