// Stand-in for Minecraft's ClientboundCommandsPacket: the command roots the player may use.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;

public record ClientboundCommandsPacket(List<String> roots) implements Packet<ClientGamePacketListener> {
}
