package crux.server.vanilla;

import crux.server.core.Panel;

import java.util.Map;

import net.minecraft.class_1263;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1707;
import net.minecraft.class_1713;
import net.minecraft.class_1799;
import net.minecraft.class_3917;

/** Server-backed menu for a Panel. Clicks never move items and shift-click moves nothing. A
 *  click on an item slot runs its handler; a right-click passes true. */
final class PanelMenu extends class_1707 {
    private final int rows;
    private final Map<Integer, Panel.Item> items;

    PanelMenu(final int id, final class_1661 inventory, final class_1263 container, final int rows,
              final Map<Integer, Panel.Item> items) {
        super(type(rows), id, inventory, container, rows);
        this.rows = rows;
        this.items = items;
    }

    /**
     * Row counts 1 to 5 get their matching type. Any other count, including 0, gets the default
     * type, while super still receives the given rows.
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
    public void method_7593(final int slot, final int button, final class_1713 input, final class_1657 player) {
        // Only slots 0 to rows*9-1 map to items; for example, 3 rows gives 0–26. Negative slots
        // and the player inventory run nothing.
        final Panel.Item item = slot < 0 || slot >= rows * 9 ? null : items.get(slot);
        method_34252();
        // Button 1 is the right click and passes true.
        if (item != null) item.click().accept(button == 1);
    }

    @Override
    public class_1799 method_7601(final class_1657 player, final int slot) {
        // An empty stack means shift-click moves nothing.
        return class_1799.field_8037;
    }

    @Override
    public boolean method_7597(final class_1657 player) {
        // The menu stays valid regardless of the player's state.
        return true;
    }
}
