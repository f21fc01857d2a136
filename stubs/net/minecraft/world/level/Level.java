// Stand-in for Minecraft's Level: blocks live in the chunks of its chunk source.
package net.minecraft.world.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.scores.Scoreboard;

public abstract class Level implements BlockGetter, LevelHeightAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));

    private final ResourceKey<Level> dimension;

    protected Level(ResourceKey<Level> dimension) { this.dimension = dimension; }

    public abstract RegistryAccess registryAccess();
    public abstract List<? extends Player> players();
    public abstract Scoreboard getScoreboard();
    public abstract LevelChunk getChunk(int x, int z);
    public abstract void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags);

    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isClientSide() { return false; }
    /**
     * Same bounds in every dimension; Minecraft's nether instead spans y 0 to 255.
     */
    @Override public int getMinY() { return -64; }
    @Override public int getHeight() { return 384; }

    @Override public BlockState getBlockState(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos); }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }

    /**
     * Only flag bit 2 acts; no neighbour, shape or light updates as in Minecraft.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos.getY())) return false;
        BlockState old = getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state, flags);
        if (old == null) return false;
        if ((flags & 2) != 0) sendBlockUpdated(pos, old, state, flags);
        return true;
    }

    /** The first free y above the column's top block. */
    public int getHeight(Heightmap.Types type, int x, int z) { return getChunk(x >> 4, z >> 4).getHeight(type, x, z) + 1; }

    public BlockGetter getChunkForCollisions(int x, int z) { return getChunk(x, z); }

    /**
     * Spectators are not skipped and a negative distance is not unlimited here, unlike Minecraft's
     * Level.
     */
    public Player getNearestPlayer(Entity e, double distance) {
        Player best = null;
        double d = distance * distance;
        for (Player p : players()) {
            double dx = p.getX() - e.getX(), dy = p.getY() - e.getY(), dz = p.getZ() - e.getZ();
            if (dx * dx + dy * dy + dz * dz <= d) { d = dx * dx + dy * dy + dz * dz; best = p; }
        }
        return best;
    }
}
