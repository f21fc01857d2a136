// Stand-in for Minecraft's LeavesBlock.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class LeavesBlock extends Block {
    public static final IntegerProperty DISTANCE = IntegerProperty.create("distance", 1, 7);

    /**
     * Only distance; Minecraft's leaves also have persistent and waterlogged.
     */
    public LeavesBlock() { super(DISTANCE); }
}
