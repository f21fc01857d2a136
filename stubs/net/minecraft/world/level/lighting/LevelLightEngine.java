// Stand-in for Minecraft's LevelLightEngine (the stand-in world has no light data).
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
}
