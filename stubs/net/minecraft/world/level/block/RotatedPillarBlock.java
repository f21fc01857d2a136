// Stand-in for Minecraft's RotatedPillarBlock: a block along an axis, upright (axis=y) by default.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class RotatedPillarBlock extends Block {
    public static final EnumProperty<Direction.Axis> AXIS = EnumProperty.create("axis", Direction.Axis.class);

    public RotatedPillarBlock() { super(AXIS); }

    @Override public BlockState defaultBlockState() { return super.defaultBlockState().setValue(AXIS, Direction.Axis.Y); }
}
