// Stand-in for Minecraft 1.12.2's Container (SRG names): a window with its listeners; clicks move nothing here.
package net.minecraft.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

public abstract class Container {
    public int field_75152_c;
    protected final List<IContainerListener> field_75149_d = new ArrayList<>();

    public void func_75132_a(IContainerListener listener) { field_75149_d.add(listener); }
    public ItemStack func_184996_a(int slotId, int dragType, ClickType type, EntityPlayer player) { return ItemStack.field_190927_a; }
    public ItemStack func_82846_b(EntityPlayer player, int index) { return ItemStack.field_190927_a; }
    public abstract boolean func_75145_c(EntityPlayer player);
    /**
     * The game drops the held stack instead of removing a listener.
     */
    public void func_75134_a(EntityPlayer player) { field_75149_d.remove(player); }
}
