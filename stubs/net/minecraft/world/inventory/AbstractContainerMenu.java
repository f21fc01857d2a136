// Stand-in for Minecraft's AbstractContainerMenu: slots, the carried stack, clicks and syncing to the viewer.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final int containerId;
    private final MenuType<?> menuType;
    public final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private Consumer<AbstractContainerMenu> synchronizer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public abstract ItemStack quickMoveStack(Player player, int slot);
    public abstract boolean stillValid(Player player);

    public MenuType<?> getType() { return menuType; }
    protected Slot addSlot(Slot slot) { slots.add(slot); return slot; }
    public ItemStack getCarried() { return carried; }
    public void setSynchronizer(Consumer<AbstractContainerMenu> synchronizer) { this.synchronizer = synchronizer; }

    public List<ItemStack> getItems() {
        List<ItemStack> l = new ArrayList<>();
        for (Slot s : slots) l.add(s.getItem());
        return l;
    }

    public void sendAllDataToRemote() { if (synchronizer != null) synchronizer.accept(this); }

    /** PICKUP swaps the carried stack with the slot's (or adds to a matching one); QUICK_MOVE moves the slot's stack over. */
    public void clicked(int slotId, int button, ClickType type, Player player) {
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot s = slots.get(slotId);
        // The button is ignored and only PICKUP and QUICK_MOVE act, while Minecraft also handles
        // right-click halves, swaps, throws and drags.
        if (type == ClickType.QUICK_MOVE) quickMoveStack(player, slotId);
        else if (type == ClickType.PICKUP) {
            ItemStack in = s.getItem();
            if (!carried.isEmpty() && !in.isEmpty() && ItemStack.isSameItemSameComponents(in, carried)) {
                int n = Math.min(carried.getCount(), in.getMaxStackSize() - in.getCount());
                in.grow(n);
                carried.shrink(n);
                if (carried.isEmpty()) carried = ItemStack.EMPTY;
            } else {
                s.set(carried);
                carried = in;
            }
        }
    }

    /** Gives the carried stack back to the player. */
    public void removed(Player player) {
        if (!carried.isEmpty()) player.getInventory().add(carried);
        carried = ItemStack.EMPTY;
    }
}
