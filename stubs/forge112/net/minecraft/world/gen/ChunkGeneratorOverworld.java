// Stand-in for Minecraft 1.12.2's ChunkGeneratorOverworld (a type only; no terrain is generated).
package net.minecraft.world.gen;

public class ChunkGeneratorOverworld implements IChunkGenerator {
}
