package crux.server.vanilla;

import java.util.function.Consumer;

import net.minecraft.class_1263;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1707;
import net.minecraft.class_3917;

/** The player-facing menu over a Storage's live container: read-write like a chest, for
 *  the full grid, and fires the onClose hook once when it closes. */
final class StorageMenu extends class_1707 {
    private final Consumer<class_1263> onClose;
    private boolean closed;

    StorageMenu(final int id, final class_1661 inventory, final class_1263 container,
                final int rows, final Consumer<class_1263> onClose) {
        super(type(rows), id, inventory, container, rows);
        this.onClose = onClose;
    }

    /**
     * Same row mapping as PanelMenu: counts other than 1 to 5 get the default type.
     */
    private static class_3917<class_1707> type(final int rows) {
        return switch (rows) {
            case 1 -> class_3917.field_18664;
            case 2 -> class_3917.field_18665;
            case 3 -> class_3917.field_17326;
            case 4 -> class_3917.field_18666;
            case 5 -> class_3917.field_18667;
            default -> class_3917.field_17327;
        };
    }

    @Override
    public boolean method_7597(final class_1657 player) {
        return true;
    }

    @Override
    public void method_7595(final class_1657 player) {
        // Super's close runs first, before the hook sees the container.
        super.method_7595(player);
        // Close can be called more than once, so the flag keeps onClose to a single call per menu.
        if (closed) return;
        closed = true;
        onClose.accept(this.method_7629());
    }
}
