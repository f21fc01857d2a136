// Stand-in for Minecraft 1.12.2's IChunkGenerator (a type only).
package net.minecraft.world.gen;

public interface IChunkGenerator {
}
