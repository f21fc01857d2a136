// Stand-in for NeoForge's NetworkRegistry.
package net.neoforged.neoforge.network.registration;

import net.minecraft.resources.Identifier;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;

public final class NetworkRegistry {
    private NetworkRegistry() {}

    public static boolean hasChannel(ServerCommonPacketListenerImpl listener, Identifier payloadId) {
        return listener.getConnection().channels.contains(payloadId);
    }
}
