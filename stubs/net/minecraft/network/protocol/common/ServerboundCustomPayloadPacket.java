// Stand-in for Minecraft's ServerboundCustomPayloadPacket.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Unlike Minecraft's, this record implements no Packet.
 */
public record ServerboundCustomPayloadPacket(CustomPacketPayload payload) {
}
