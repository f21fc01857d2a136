/*
 * Opens a Storage's container as an editable chest menu and passes that container to the onClose
 * callback when the player closes it; the row count picks the layout, with any value outside 1 to
 * 5 giving six rows.
 */
package crux.server.vanilla;

import java.util.function.Consumer;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;

/** The player-facing menu over a Storage's live container: read-write like a chest, for
 *  the full grid, and fires the onClose hook once when it closes. */
final class StorageMenu extends ChestMenu {
    private final Consumer<Container> onClose;
    /**
     * Set on the first removed call so later calls skip the callback.
     */
    private boolean closed;

    StorageMenu(final int id, final Inventory inventory, final Container container,
                final int rows, final Consumer<Container> onClose) {
        super(type(rows), id, inventory, container, rows);
        this.onClose = onClose;
    }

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
    public boolean stillValid(final Player player) {
        return true;
    }

    @Override
    public void removed(final Player player) {
        // The base close handling sits before the early return, so it runs on every call, not just
        // the first.
        super.removed(player);
        if (closed) return;
        closed = true;
        onClose.accept(this.getContainer());
    }
}
