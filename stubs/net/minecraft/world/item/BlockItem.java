// Stand-in for Minecraft's BlockItem: places its block where the context points.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block) { this.block = block; }

    public Block getBlock() { return block; }

    public InteractionResult place(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // Places the default state with no placement state, checks, sound or event, unlike
        // Minecraft's BlockItem.
        if (!level.getBlockState(pos).canBeReplaced() || !level.setBlock(pos, block.defaultBlockState(), 11)) return InteractionResult.FAIL;
        Player p = context.getPlayer();
        if (p == null || !p.getAbilities().instabuild) context.getItemInHand().shrink(1);
        return InteractionResult.SUCCESS;
    }
}
