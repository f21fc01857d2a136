// Stand-in for Forge 1.12.2's BlockSnapshot: a block as it was before a change.
package net.minecraftforge.common.util;

import net.minecraft.block.state.IBlockState;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public class BlockSnapshot {
    private final World world;
    private final BlockPos pos;
    private final IBlockState replacedBlock;

    public BlockSnapshot(World world, BlockPos pos, IBlockState state) { this.world = world; this.pos = pos; replacedBlock = state; }

    public World getWorld() { return world; }
    public BlockPos getPos() { return pos; }
    public IBlockState getReplacedBlock() { return replacedBlock; }
}
