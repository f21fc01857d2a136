// Stand-in for Minecraft's BlockEntity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public class BlockEntity {
    private final String id;
    private final BlockPos pos;

    public BlockEntity(String id, BlockPos pos) { this.id = id; this.pos = pos; }

    public BlockPos getBlockPos() { return pos; }

    /**
     * Only id and coordinates; Minecraft's also saves the entity's own data.
     */
    public CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag t = new CompoundTag();
        t.putString("id", id);
        t.putInt("x", pos.getX());
        t.putInt("y", pos.getY());
        t.putInt("z", pos.getZ());
        return t;
    }
}
