// Stand-in for Minecraft 1.12.2's InventoryPlayer (SRG names): 36 main slots.
package net.minecraft.entity.player;

import java.util.Arrays;

import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;

public class InventoryPlayer implements IInventory {
    private final ItemStack[] slots = new ItemStack[36];

    public InventoryPlayer() { Arrays.fill(slots, ItemStack.field_190927_a); }

    public boolean func_70441_a(ItemStack stack) {
        // First empty slot only; the game first merges into matching stacks.
        for (int i = 0; i < slots.length; i++)
            if (slots[i].func_190926_b()) { slots[i] = stack; return true; }
        return false;
    }

    @Override public int func_70302_i_() { return slots.length; }
    @Override public ItemStack func_70301_a(int i) { return slots[i]; }
    @Override public void func_70299_a(int i, ItemStack stack) { slots[i] = stack; }
}
