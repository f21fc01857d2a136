// Stand-in for Minecraft 1.12.2's INetHandler (a type only).
package net.minecraft.network;

public interface INetHandler {
}
