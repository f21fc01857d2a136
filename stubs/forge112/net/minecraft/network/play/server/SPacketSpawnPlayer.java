// Stand-in for Minecraft 1.12.2's SPacketSpawnPlayer: the entity id and the player's UUID (its only UUID field).
package net.minecraft.network.play.server;

import java.util.UUID;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.network.INetHandler;
import net.minecraft.network.Packet;

public class SPacketSpawnPlayer implements Packet<INetHandler> {
    private final int entityId;
    private final UUID uniqueId;

    /**
     * The game also records position, angles and metadata.
     */
    public SPacketSpawnPlayer(EntityPlayer player) { entityId = player.func_145782_y(); uniqueId = player.func_110124_au(); }
}
