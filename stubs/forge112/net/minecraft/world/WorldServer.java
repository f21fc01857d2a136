// Stand-in for Minecraft 1.12.2's WorldServer (SRG names): a dimension of the server with its chunks, watched chunks and tracker.
package net.minecraft.world;

import net.minecraft.entity.EntityTracker;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.play.server.SPacketParticles;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.PlayerChunkMap;
import net.minecraft.util.EnumParticleTypes;
import net.minecraft.world.gen.ChunkGeneratorOverworld;
import net.minecraft.world.gen.ChunkProviderServer;
import net.minecraft.world.storage.WorldInfo;

public class WorldServer extends World {
    private final MinecraftServer server;
    private final ChunkProviderServer chunkProvider = new ChunkProviderServer(this, new ChunkGeneratorOverworld());
    private final PlayerChunkMap playerChunkMap = new PlayerChunkMap();
    private final EntityTracker entityTracker = new EntityTracker();

    public WorldServer(MinecraftServer server, int dimension, long seed, Scoreboard scoreboard) {
        super(new WorldInfo(seed), new WorldProvider(DimensionType.func_186069_a(dimension)), scoreboard);
        this.server = server;
    }

    public ChunkProviderServer func_72863_F() { return chunkProvider; }
    public PlayerChunkMap func_184164_w() { return playerChunkMap; }
    public EntityTracker func_73039_n() { return entityTracker; }

    public void func_184161_a(EntityPlayerMP player, EnumParticleTypes type, boolean longDistance, double x, double y, double z,
            int count, double xOffset, double yOffset, double zOffset, double speed, int... arguments) {
        // Always sends, ignoring distance, longDistance, offsets, speed and arguments; the game
        // skips players beyond 32 blocks, or 512 with longDistance.
        player.field_71135_a.func_147359_a(new SPacketParticles(type, x, y, z, count));
    }
}
