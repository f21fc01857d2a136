// Stand-in for Minecraft's scoreboard NumberFormat.
package net.minecraft.network.chat.numbers;

public interface NumberFormat {
}
