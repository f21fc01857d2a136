// Stand-in for Minecraft's BlendingData.
package net.minecraft.world.level.levelgen.blending;

public class BlendingData {
}
