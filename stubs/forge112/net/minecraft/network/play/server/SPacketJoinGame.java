// Stand-in for Minecraft 1.12.2's SPacketJoinGame.
package net.minecraft.network.play.server;

import net.minecraft.network.INetHandler;
import net.minecraft.network.Packet;

public class SPacketJoinGame implements Packet<INetHandler> {
}
