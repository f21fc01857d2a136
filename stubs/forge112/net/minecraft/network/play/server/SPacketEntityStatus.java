// Stand-in for Minecraft 1.12.2's SPacketEntityStatus.
package net.minecraft.network.play.server;

import net.minecraft.entity.Entity;
import net.minecraft.network.INetHandler;
import net.minecraft.network.Packet;

public class SPacketEntityStatus implements Packet<INetHandler> {
    private final int entityId;
    private final byte logicOpcode;

    public SPacketEntityStatus(Entity entity, byte opcode) { entityId = entity.func_145782_y(); logicOpcode = opcode; }
}
