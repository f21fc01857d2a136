// Stand-in for Minecraft's ServerLevel: players, entities and a chunk source.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.scores.Scoreboard;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<Integer, Entity> entities = new ConcurrentHashMap<>();
    private final LongSet forcedChunks = new LongOpenHashSet();
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    private final PalettedContainerFactory containers = new PalettedContainerFactory(Holder.direct(new Biome()));

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed, ChunkGenerator generator) {
        super(dimension);
        this.server = server;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this, generator);
    }

    public MinecraftServer getServer() { return server; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public long getSeed() { return seed; }
    @Override public List<ServerPlayer> players() { return players; }
    public Iterable<Entity> getAllEntities() { return entities.values(); }
    public LongSet getForceLoadedChunks() { return forcedChunks; }
    public LevelLightEngine getLightEngine() { return lightEngine; }
    public PalettedContainerFactory palettedContainerFactory() { return containers; }
    @Override public RegistryAccess registryAccess() { return server.registryAccess(); }
    @Override public Scoreboard getScoreboard() { return server.getScoreboard(); }
    @Override public LevelChunk getChunk(int x, int z) { return (LevelChunk) chunkSource.getChunk(x, z, ChunkStatus.FULL, true); }

    /**
     * Loads the chunk but adds no ticket for it, unlike Minecraft.
     */
    public boolean setChunkForced(int x, int z, boolean forced) {
        if (forced) getChunk(x, z);
        synchronized (forcedChunks) { return forced ? forcedChunks.add(ChunkPos.pack(x, z)) : forcedChunks.remove(ChunkPos.pack(x, z)); }
    }

    @Override public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) { chunkSource.blockChanged(pos); }

    /**
     * Always true here; Minecraft rejects an entity whose UUID is already present.
     */
    public boolean addFreshEntity(Entity e) {
        entities.put(e.getId(), e);
        chunkSource.chunkMap.addEntity(e);
        return true;
    }

    public void removeEntity(Entity e) {
        entities.remove(e.getId());
        chunkSource.chunkMap.removeEntity(e);
    }

    public void addNewPlayer(ServerPlayer p) {
        players.add(p);
        addFreshEntity(p);
        chunkSource.chunkMap.move(p);
    }

    public void removePlayerImmediately(ServerPlayer p) {
        players.remove(p);
        removeEntity(p);
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T type, boolean overrideLimiter, boolean alwaysShow,
                                                           double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
        double dx = player.getX() - x, dy = player.getY() - y, dz = player.getZ() - z, max = overrideLimiter ? 512 : 32;
        if (player.level() != this || dx * dx + dy * dy + dz * dz > max * max) return false;
        // Offsets, speed and alwaysShow are left out of the packet here; Minecraft sends them all.
        player.connection.send(new ClientboundLevelParticlesPacket(type, x, y, z, count));
        return true;
    }

    public void tick() {
        // Ticks every entity on every call, with none of Minecraft's time, weather or block ticks.
        for (Entity e : entities.values()) e.tick();
        chunkSource.tick();
    }
}
