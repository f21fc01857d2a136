// Stand-in for Minecraft's ChunkMap: saved-chunk reads, chunks to send, and which players see which entity.
package net.minecraft.server.level;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ChunkMap {
    private final ServerLevel level;
    private final Map<Integer, TrackedEntity> entityMap = new ConcurrentHashMap<>();

    ChunkMap(ServerLevel level) { this.level = level; }

    /** The stand-in keeps every generated chunk loaded, so a chunk's saved form is read from memory. */
    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
        LevelChunk c = level.getChunkSource().getChunkNow(pos.x(), pos.z());
        if (c == null) return CompletableFuture.completedFuture(Optional.empty());
        CompoundTag t = new CompoundTag();
        t.putInt("xPos", pos.x());
        t.putInt("zPos", pos.z());
        t.putString("Status", c.getPersistedStatus().toString());
        return CompletableFuture.completedFuture(Optional.of(t));
    }

    public LevelChunk getChunkToSend(long pos) { return level.getChunkSource().getChunkNow(ChunkPos.getX(pos), ChunkPos.getZ(pos)); }

    /** Queues every chunk in the player's view for sending. */
    public void move(ServerPlayer player) {
        ChunkPos c = player.chunkPosition();
        int r = level.getServer().getPlayerList().getViewDistance();
        for (int x = c.x() - r; x <= c.x() + r; x++) for (int z = c.z() - r; z <= c.z() + r; z++)
            player.connection.chunkSender.markChunkPendingToSend(level.getChunk(x, z));
    }

    void addEntity(Entity e) { entityMap.put(e.getId(), new TrackedEntity(e)); }

    void removeEntity(Entity e) {
        TrackedEntity t = entityMap.remove(e.getId());
        if (t != null) for (ServerPlayer p : t.seenBy) t.serverEntity.removePairing(p);
        // Minecraft also calls removePairing for each entity this player saw; this stub only drops
        // the player from their viewer sets.
        if (e instanceof ServerPlayer p) for (TrackedEntity o : entityMap.values()) o.seenBy.remove(p);
    }

    void tick() {
        List<ServerPlayer> players = level.players();
        for (TrackedEntity t : entityMap.values()) {
            t.updatePlayers(players);
            t.serverEntity.sendChanges();
        }
    }

    class TrackedEntity {
        final ServerEntity serverEntity;
        private final Entity entity;
        private final Set<ServerPlayer> seenBy = ConcurrentHashMap.newKeySet();

        TrackedEntity(Entity entity) {
            this.entity = entity;
            this.serverEntity = new ServerEntity(entity, packet -> seenBy.forEach(p -> p.connection.send(packet)));
        }

        void updatePlayers(List<ServerPlayer> players) {
            for (ServerPlayer p : players) {
                if (p == entity) continue;
                // Minecraft also caps this range by the player's view distance and checks that the
                // entity's chunk is in view; this stub does neither.
                double r = entity.getType().clientTrackingRange() * 16.0, dx = p.getX() - entity.getX(), dz = p.getZ() - entity.getZ();
                if (p.level() == entity.level() && dx * dx + dz * dz <= r * r && entity.broadcastToPlayer(p)) {
                    if (seenBy.add(p)) serverEntity.addPairing(p);
                } else if (seenBy.remove(p)) serverEntity.removePairing(p);
            }
        }
    }
}
