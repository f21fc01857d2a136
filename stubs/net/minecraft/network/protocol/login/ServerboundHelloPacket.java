// Stand-in for Minecraft's ServerboundHelloPacket.
package net.minecraft.network.protocol.login;

import java.util.UUID;

/**
 * Unlike Minecraft's, this record implements no Packet.
 */
public record ServerboundHelloPacket(String name, UUID profileId) {
}
