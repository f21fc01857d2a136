// Stand-in for Minecraft 1.12.2's Packet (a type only; each stand-in packet declares what is called on it).
package net.minecraft.network;

public interface Packet<T extends INetHandler> {
}
