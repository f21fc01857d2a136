// Stand-in for Minecraft's ChestMenu: rows x 9 container slots, then the player's 36.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int containerRows;

    public ChestMenu(MenuType<?> type, int containerId, Inventory playerInventory, Container container, int rows) {
        super(type, containerId);
        this.container = container;
        this.containerRows = rows;
        for (int i = 0; i < rows * 9; i++) addSlot(new Slot(container, i));
        for (int i = 0; i < 36; i++) addSlot(new Slot(playerInventory, (i + 9) % 36));
    }

    public Container getContainer() { return container; }

    @Override public boolean stillValid(Player player) { return container.stillValid(player); }

    /** Moves the slot's stack into the other part of the menu: the container or the player's inventory. */
    @Override public ItemStack quickMoveStack(Player player, int index) {
        Slot from = slots.get(index);
        ItemStack st = from.getItem();
        if (st.isEmpty()) return ItemStack.EMPTY;
        ItemStack before = st.copy();
        boolean toPlayer = index < containerRows * 9;
        int start = toPlayer ? containerRows * 9 : 0, end = toPlayer ? slots.size() : containerRows * 9;
        // Slots fill from the lowest index up in both directions, while Minecraft fills the
        // player's inventory from its last slot backwards.
        for (int pass = 0; pass < 2 && !st.isEmpty(); pass++)
            for (int i = start; i < end && !st.isEmpty(); i++) {
                Slot s = slots.get(i);
                ItemStack in = s.getItem();
                if (pass == 1 && in.isEmpty()) {
                    s.set(st.copy());
                    st.setCount(0);
                } else if (pass == 0 && !in.isEmpty() && ItemStack.isSameItemSameComponents(in, st)) {
                    int n = Math.min(st.getCount(), in.getMaxStackSize() - in.getCount());
                    in.grow(n);
                    st.shrink(n);
                }
            }
        if (st.isEmpty()) from.set(ItemStack.EMPTY);
        return st.getCount() == before.getCount() ? ItemStack.EMPTY : before;
    }
}
