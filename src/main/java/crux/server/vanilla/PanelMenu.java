/*
 * Shows a Panel's items in a chest-shaped menu where clicks run handlers instead of moving stacks.
 * The row count picks the layout, and clicked looks the slot up in the items map, resyncs the
 * client, then calls that item's handler.
 */
package crux.server.vanilla;

import crux.server.core.Panel;

import java.util.Map;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

/** Server-backed menu for a Panel. Clicks never move items and shift-click moves nothing. A
 *  click on an item slot runs its handler; a right-click passes true. */
final class PanelMenu extends ChestMenu {
    private final int rows;
    private final Map<Integer, Panel.Item> items;

    PanelMenu(final int id, final Inventory inventory, final Container container, final int rows,
              final Map<Integer, Panel.Item> items) {
        super(type(rows), id, inventory, container, rows);
        this.rows = rows;
        this.items = items;
    }

    /**
     * Rows 1 to 5 map to the matching layout; any other value, such as 0 or 7, falls back to six
     * rows.
     */
    private static MenuType<ChestMenu> type(final int rows) {
        return switch (rows) {
            case 1 -> MenuType.GENERIC_9x1;
            case 2 -> MenuType.GENERIC_9x2;
            case 3 -> MenuType.GENERIC_9x3;
            case 4 -> MenuType.GENERIC_9x4;
            case 5 -> MenuType.GENERIC_9x5;
            default -> MenuType.GENERIC_9x6;
        };
    }

    @Override
    public void clicked(final int slot, final int button, final ClickType input, final Player player) {
        // Only indices below rows * 9 belong to the grid, so with 3 rows slot 27 and up, and
        // negative slots, find no item.
        final Panel.Item item = slot < 0 || slot >= rows * 9 ? null : items.get(slot);
        // Resending every slot undoes any move the client predicted, before the handler runs.
        sendAllDataToRemote();
        if (item != null) item.click().accept(button == 1);
    }

    @Override
    public ItemStack quickMoveStack(final Player player, final int slot) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(final Player player) {
        return true;
    }
}
