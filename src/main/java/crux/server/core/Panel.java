/*
 * Describes a clickable inventory screen as a title, a row count and a list of slot items, each
 * with its own click callback; add returns the panel so calls can be chained.
 */
package crux.server.core;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** A server-drawn inventory the player can click. */
public final class Panel {
    /** Marker made of two invisible separator characters. */
    public static final String MARK = "\u2063\u2063";

    public static record Item(int slot, String item, String name, List<String> lore,
                              Consumer<Boolean> click) {
    }

    public final String title;
    public final int rows;
    public final List<Item> items = new ArrayList<>();

    public Panel(String title, int rows) {
        this.title = title;
        // Rows are clamped to 1..6, so 0 becomes 1 and 9 becomes 6.
        this.rows = Math.max(1, Math.min(6, rows));
    }

    public Panel add(int slot, String item, String name, List<String> lore,
                     Consumer<Boolean> click) {
        items.add(new Item(slot, item, name, lore, click));
        return this;
    }
}
