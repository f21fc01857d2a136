// Stand-in for Minecraft's ServerChunkCache: loaded chunks, generated on first use; tickets queue loads.
package net.minecraft.server.level;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStatusTasks;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;
import net.minecraft.world.ticks.ProtoChunkTicks;

public class ServerChunkCache {
    final ServerLevel level;
    public final ChunkMap chunkMap;
    private final ChunkGenerator generator;
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
    private final Map<Long, Integer> tickets = new ConcurrentHashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
        this.chunkMap = new ChunkMap(level);
    }

    public ChunkGenerator getGenerator() { return generator; }
    public LevelChunk getChunkNow(int x, int z) { return chunks.get(ChunkPos.pack(x, z)); }
    /**
     * The status is ignored. The result is a full LevelChunk, or null when load is false and
     * nothing is cached. Minecraft can return partly generated chunks.
     */
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) { return getChunkFutureMainThread(x, z, status, load).join(); }

    private CompletableFuture<ChunkAccess> getChunkFutureMainThread(int x, int z, ChunkStatus status, boolean load) {
        LevelChunk c = getChunkNow(x, z);
        return CompletableFuture.completedFuture(c != null || !load ? c : generate(x, z));
    }

    private synchronized LevelChunk generate(int x, int z) {
        LevelChunk done = getChunkNow(x, z);
        if (done != null) return done;
        ProtoChunk proto = new ProtoChunk(new ChunkPos(x, z), UpgradeData.EMPTY, null, new ProtoChunkTicks<>(), new ProtoChunkTicks<>(),
            level, level.palettedContainerFactory(), null);
        StaticCache2D<GenerationChunkHolder> cache = StaticCache2D.create(x, z, 1,
            (cx, cz) -> new GenerationChunkHolder(new ChunkPos(cx, cz), cx == x && cz == z ? proto : getChunkNow(cx, cz)));
        WorldGenContext ctx = new WorldGenContext(level, generator);
        // Runs only noise, features and light, one after another and synchronously, unlike
        // Minecraft's full chain of generation statuses.
        ChunkAccess c = ChunkStatusTasks.buildTerrain(ctx, new ChunkStep(ChunkStatus.NOISE), cache, proto).join();
        c = ChunkStatusTasks.generateFeatures(ctx, new ChunkStep(ChunkStatus.FEATURES), cache, c).join();
        c = ChunkStatusTasks.light(ctx, new ChunkStep(ChunkStatus.LIGHT), cache, c).join();
        LevelChunk full = new LevelChunk(level, (ProtoChunk) c);
        chunks.put(ChunkPos.pack(x, z), full);
        return full;
    }

    /** Runs one queued chunk task; false when there was none. */
    public boolean pollTask() {
        Runnable r = tasks.poll();
        if (r == null) return false;
        r.run();
        return true;
    }

    /**
     * The ticket type is ignored, and counts never unload chunks, unlike Minecraft, where chunks
     * stay loaded only while tickets hold them.
     */
    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        for (int x = pos.x() - radius; x <= pos.x() + radius; x++) for (int z = pos.z() - radius; z <= pos.z() + radius; z++) {
            int cx = x, cz = z;
            tickets.merge(ChunkPos.pack(x, z), 1, Integer::sum);
            tasks.add(() -> getChunk(cx, cz, ChunkStatus.FULL, true));
        }
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        for (int x = pos.x() - radius; x <= pos.x() + radius; x++) for (int z = pos.z() - radius; z <= pos.z() + radius; z++)
            tickets.computeIfPresent(ChunkPos.pack(x, z), (k, n) -> n > 1 ? n - 1 : null);
    }

    public void blockChanged(BlockPos pos) {
        for (ServerPlayer p : level.players())
            if (p.getChunkTrackingView().contains(pos.getX() >> 4, pos.getZ() >> 4)) p.connection.send(new ClientboundBlockUpdatePacket(level, pos));
    }

    void tick() {
        while (pollTask()) { }
        chunkMap.tick();
    }
}
