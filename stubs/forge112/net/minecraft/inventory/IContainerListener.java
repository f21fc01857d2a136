// Stand-in for Minecraft 1.12.2's IContainerListener (a type only).
package net.minecraft.inventory;

public interface IContainerListener {
}
