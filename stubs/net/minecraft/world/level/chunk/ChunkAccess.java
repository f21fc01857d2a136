// Stand-in for Minecraft's ChunkAccess: sections, heightmaps, block entities, post-processing and ticks of a chunk.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.TickContainerAccess;

public abstract class ChunkAccess implements BlockGetter, LevelHeightAccessor {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    protected final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    protected final Map<BlockPos, CompoundTag> pendingBlockEntities = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected final ShortList[] postProcessing;
    private Map<Object, Object> structureStarts = new HashMap<>(), structureReferences = new HashMap<>();

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor height, PalettedContainerFactory factory, LevelChunkSection[] sections) {
        this.chunkPos = pos;
        this.levelHeightAccessor = height;
        // The given array is kept as is, whatever its length; Minecraft's ChunkAccess copies it
        // into a level-sized array and drops one of the wrong length.
        this.sections = sections == null ? new LevelChunkSection[height.getSectionsCount()] : sections;
        for (int i = 0; i < this.sections.length; i++) if (this.sections[i] == null) this.sections[i] = new LevelChunkSection(factory);
        this.postProcessing = new ShortList[this.sections.length];
    }

    public abstract ChunkStatus getPersistedStatus();
    public abstract TickContainerAccess<Block> getBlockTicks();
    public abstract TickContainerAccess<Fluid> getFluidTicks();

    public ChunkPos getPos() { return chunkPos; }
    @Override public int getMinY() { return levelHeightAccessor.getMinY(); }
    @Override public int getHeight() { return levelHeightAccessor.getHeight(); }
    public int getSectionIndex(int y) { return (y >> 4) - getMinSectionY(); }
    public LevelChunkSection[] getSections() { return sections; }
    public LevelChunkSection getSection(int index) { return getSections()[index]; }

    @Override public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY())) return Blocks.AIR.defaultBlockState();
        return getSection(getSectionIndex(pos.getY())).getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /** The state that was there before, or null when nothing changed. */
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        // Only the section and heightmaps change here; Minecraft's LevelChunk also handles block
        // entities, onPlace and onRemove, lighting and the unsaved flag.
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) return null;
        BlockState old = getSection(getSectionIndex(y)).setBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15, state);
        if (old == state) return null;
        for (Heightmap h : heightmaps.values()) h.update(this, pos.getX() & 15, y, pos.getZ() & 15, state);
        return old;
    }

    public Collection<Map.Entry<Heightmap.Types, Heightmap>> getHeightmaps() { return heightmaps.entrySet(); }
    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) { return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t)); }
    public void setHeightmap(Heightmap.Types type, long[] data) { getOrCreateHeightmapUnprimed(type).setRawData(data); }

    public int getHeight(Heightmap.Types type, int x, int z) {
        if (!heightmaps.containsKey(type)) Heightmap.primeHeightmaps(this, EnumSet.of(type));
        return heightmaps.get(type).getFirstAvailable(x & 15, z & 15) - 1;
    }

    public Map<Object, Object> getAllStarts() { return structureStarts; }
    public void setAllStarts(Map<Object, Object> starts) { structureStarts = new HashMap<>(starts); }
    public Map<Object, Object> getAllReferences() { return structureReferences; }
    public void setAllReferences(Map<Object, Object> references) { structureReferences = new HashMap<>(references); }

    public void setBlockEntityNbt(CompoundTag tag) {
        pendingBlockEntities.put(new BlockPos(tag.getIntOr("x", 0), tag.getIntOr("y", 0), tag.getIntOr("z", 0)), tag);
    }

    public Map<BlockPos, CompoundTag> getBlockEntityNbts() { return pendingBlockEntities; }
    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }

    public CompoundTag getBlockEntityNbtForSaving(BlockPos pos, HolderLookup.Provider registries) {
        CompoundTag t = pendingBlockEntities.get(pos);
        if (t != null) return t.copy();
        BlockEntity be = blockEntities.get(pos);
        return be == null ? null : be.saveWithFullMetadata(registries);
    }

    public void addPackedPostProcess(ShortList packed, int sectionIndex) {
        if (postProcessing[sectionIndex] == null) postProcessing[sectionIndex] = new ShortArrayList();
        postProcessing[sectionIndex].addAll(packed);
    }

    public ShortList[] getPostProcessing() { return postProcessing; }
}
