// Stand-in for Minecraft's ClientboundLoginPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundLoginPacket(int playerId) implements Packet<ClientGamePacketListener> {
}
