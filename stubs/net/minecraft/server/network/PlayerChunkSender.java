// Stand-in for Minecraft's PlayerChunkSender: chunks waiting to go to a player, nearest first, a batch per tick.
package net.minecraft.server.network;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class PlayerChunkSender {
    private final LongSet pendingChunks = new LongOpenHashSet();

    public void markChunkPendingToSend(LevelChunk chunk) { pendingChunks.add(chunk.getPos().toLong()); }

    public void sendNextChunks(ServerPlayer player) {
        ServerLevel level = player.level();
        for (LevelChunk c : collectChunksToSend(level.getChunkSource().chunkMap, player.chunkPosition()))
            player.connection.send(new ClientboundLevelChunkWithLightPacket(c, level.getLightEngine(), null, null));
    }

    private List<LevelChunk> collectChunksToSend(ChunkMap chunkMap, ChunkPos center) {
        List<Long> next = new ArrayList<>(pendingChunks);
        next.sort(Comparator.comparingInt(k -> Math.max(Math.abs(ChunkPos.getX(k) - center.x()), Math.abs(ChunkPos.getZ(k) - center.z()))));
        List<LevelChunk> out = new ArrayList<>();
        // A fixed batch of 9 with no batch start or finish packets; Minecraft sizes batches from
        // client acknowledgements.
        for (long k : next.subList(0, Math.min(9, next.size()))) {
            LevelChunk c = chunkMap.getChunkToSend(k);
            if (c == null) continue;
            pendingChunks.remove(k);
            out.add(c);
        }
        return out;
    }
}
