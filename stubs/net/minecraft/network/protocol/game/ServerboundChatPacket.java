// Stand-in for Minecraft's ServerboundChatPacket.
package net.minecraft.network.protocol.game;

/**
 * Only the text is kept, where Minecraft's packet also carries a timestamp, salt and signature.
 */
public record ServerboundChatPacket(String message) {
}
