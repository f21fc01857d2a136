// Stand-in for Minecraft's DisplaySlot.
package net.minecraft.world.scores;

/**
 * Minecraft's DisplaySlot also has a sidebar slot for each team color.
 */
public enum DisplaySlot { LIST, SIDEBAR, BELOW_NAME }
