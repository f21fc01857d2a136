// Stand-in for Minecraft 1.12.2's SPacketDestroyEntities.
package net.minecraft.network.play.server;

import net.minecraft.network.INetHandler;
import net.minecraft.network.Packet;

public class SPacketDestroyEntities implements Packet<INetHandler> {
    private final int[] entityIDs;

    public SPacketDestroyEntities(int... ids) { entityIDs = ids; }
}
