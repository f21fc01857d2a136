// Stand-in for Minecraft's Inventory: the 36 main slots (hotbar first).
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    private final ItemStack[] items = new ItemStack[36];

    public Inventory() { Arrays.fill(items, ItemStack.EMPTY); }

    @Override public int getContainerSize() { return items.length; }
    @Override public ItemStack getItem(int slot) { return items[slot]; }
    @Override public void setItem(int slot, ItemStack stack) { items[slot] = stack; }

    /** Merges into matching stacks, then fills empty slots; true when all of it fitted (the stack shrinks either way). */
    public boolean add(ItemStack stack) {
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++)
            for (int i = 0; i < items.length && !stack.isEmpty(); i++) {
                ItemStack s = items[i];
                if (pass == 1 && s.isEmpty()) {
                    // The whole remainder goes into one empty slot, even above its max stack size,
                    // while Minecraft splits it.
                    items[i] = stack.copy();
                    stack.setCount(0);
                } else if (pass == 0 && !s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) {
                    int n = Math.min(stack.getCount(), s.getMaxStackSize() - s.getCount());
                    s.grow(n);
                    stack.shrink(n);
                }
            }
        return stack.isEmpty();
    }
}
