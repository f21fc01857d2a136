package crux.api;

import java.util.List;

/**
 * A menu definition for Crux clients: a title, optional body text and a column
 * of buttons.
 *
 * @param id      menu identifier
 * @param title   screen title
 * @param text    body text
 * @param buttons the button column, top to bottom
 */
public record CruxMenu(String id, String title, String text, List<Button> buttons) {

    /**
     * Buttons keep their argument order. List.of makes an unmodifiable column, throws
     * NullPointerException on a null button, and gives an empty column when no buttons are passed.
     */
    public static CruxMenu of(String id, String title, String text, Button... buttons) {
        return new CruxMenu(id, title, text, List.of(buttons));
    }

    /**
     * One button.
     *
     * @param tooltip hover text; empty for none
     * @param icon    button icon; empty for none
     */
    public record Button(String id, String label, String tooltip, String icon) {

        /** A plain text button with no tooltip and no icon. */
        public Button(String id, String label) {
            this(id, label, "", "");
        }

        public Button(String id, String label, String tooltip) {
            this(id, label, tooltip, "");
        }
    }
}
