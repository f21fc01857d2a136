// Stand-in for Minecraft's PacketListener.
package net.minecraft.network;

import net.minecraft.network.chat.Component;

public interface PacketListener {
    /**
     * Takes a Component here, where Minecraft's onDisconnect takes DisconnectionDetails.
     */
    void onDisconnect(Component reason);
}
