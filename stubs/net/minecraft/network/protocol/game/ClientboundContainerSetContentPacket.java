// Stand-in for Minecraft's ClientboundContainerSetContentPacket.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

/**
 * Minecraft's packet also carries a state id and the carried item.
 */
public record ClientboundContainerSetContentPacket(int containerId, List<ItemStack> items) implements Packet<ClientGamePacketListener> {
}
