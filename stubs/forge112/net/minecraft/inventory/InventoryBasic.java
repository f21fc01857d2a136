// Stand-in for Minecraft 1.12.2's InventoryBasic (SRG names): a titled row of slots.
package net.minecraft.inventory;

import java.util.Arrays;

import net.minecraft.item.ItemStack;

public class InventoryBasic implements IInventory {
    private final String title;
    private final ItemStack[] slots;

    /**
     * customName is ignored; the game keeps it for hasCustomName.
     */
    public InventoryBasic(String title, boolean customName, int slotCount) {
        this.title = title;
        slots = new ItemStack[slotCount];
        Arrays.fill(slots, ItemStack.field_190927_a);
    }

    @Override public int func_70302_i_() { return slots.length; }
    @Override public ItemStack func_70301_a(int i) { return slots[i]; }
    @Override public void func_70299_a(int i, ItemStack stack) { slots[i] = stack; }
}
