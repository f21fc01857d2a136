// Stand-in for Minecraft 1.12.2's SPacketParticles.
package net.minecraft.network.play.server;

import net.minecraft.network.INetHandler;
import net.minecraft.network.Packet;
import net.minecraft.util.EnumParticleTypes;

public class SPacketParticles implements Packet<INetHandler> {
    private final EnumParticleTypes particleType;
    private final double x, y, z;
    private final int count;

    /**
     * Fabric-free detail aside, the game's constructor also takes a long-distance flag, float
     * offsets, speed and arguments.
     */
    public SPacketParticles(EnumParticleTypes type, double x, double y, double z, int count) {
        particleType = type; this.x = x; this.y = y; this.z = z; this.count = count;
    }
}
