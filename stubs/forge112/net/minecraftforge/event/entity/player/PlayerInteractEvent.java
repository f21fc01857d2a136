// Stand-in for Forge 1.12.2's PlayerInteractEvent with its block click events.
package net.minecraftforge.event.entity.player;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public class PlayerInteractEvent extends PlayerEvent {
    private final EnumHand hand;
    private final BlockPos pos;

    PlayerInteractEvent(EntityPlayer player, EnumHand hand, BlockPos pos) { super(player); this.hand = hand; this.pos = pos; }

    public EnumHand getHand() { return hand; }
    public BlockPos getPos() { return pos; }
    public World getWorld() { return getEntityPlayer().field_70170_p; }
    /**
     * Off-hand clicks give an empty stack here, where the game returns the off-hand item.
     */
    public ItemStack getItemStack() { return hand == EnumHand.MAIN_HAND ? getEntityPlayer().func_184614_ca() : ItemStack.field_190927_a; }

    public static class RightClickBlock extends PlayerInteractEvent {
        public RightClickBlock(EntityPlayer player, EnumHand hand, BlockPos pos) { super(player, hand, pos); }
    }

    public static class LeftClickBlock extends PlayerInteractEvent {
        public LeftClickBlock(EntityPlayer player, BlockPos pos) { super(player, EnumHand.MAIN_HAND, pos); }
    }
}
