package crux.api;

import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j9.stub.java_base.J_U_List;

import java.util.List;

/**
 * The data behind an item-browser window: a titled grid of slots, plus an
 * optional side panel and an optional action button row.
 */
public record CruxWindow(
        String id,
        String title,
        int columns,
        List<Slot> slots,
        List<String> side,
        List<CruxMenu.Button> buttons,
        boolean stayOpen
) {

    /**
     * One cell of the grid. A count of 0 marks an empty slot.
     */
    public record Slot(
            String id,
            String item,
            int count,
            String name,
            List<String> lore,
            boolean highlight
    ) {
        /** A single-item slot that is not highlighted. */
        public static Slot of(String id, String item, String name, String... lore) {
            // The slot always holds one item, and the lore arguments become the list in the order
            // given.
            return new Slot(id, item, 1, name, J_U_List.of(lore), false);
        }

        /** A slot with no item, name or lore. */
        public static Slot empty(String id) {
            // Uses empty strings and lists rather than null.
            return new Slot(id, "", 0, "", J_U_List.of(), false);
        }
    }

    /** A plain browser window with no side panel and no custom buttons. */
    public static CruxWindow of(String id, String title, int columns, List<Slot> slots) {
        // The window closes as usual and has empty side and button lists.
        return new CruxWindow(id, title, columns, slots, J_U_List.of(), J_U_List.of(), false);
    }
}
