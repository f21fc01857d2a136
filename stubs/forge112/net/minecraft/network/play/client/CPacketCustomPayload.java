// Stand-in for Minecraft 1.12.2's CPacketCustomPayload (SRG names): a plugin channel message from the client.
package net.minecraft.network.play.client;

import net.minecraft.network.INetHandler;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;

public class CPacketCustomPayload implements Packet<INetHandler> {
    private final String channel;
    private final PacketBuffer data;

    /**
     * No payload size check, unlike the game's constructor.
     */
    public CPacketCustomPayload(String channel, PacketBuffer data) { this.channel = channel; this.data = data; }

    public String func_149559_c() { return channel; }
    public PacketBuffer func_180760_b() { return data; }
}
