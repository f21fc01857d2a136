// Stand-in for Minecraft's WorldGenContext.
package net.minecraft.world.level.chunk.status;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public record WorldGenContext(ServerLevel level, ChunkGenerator generator) {
}
