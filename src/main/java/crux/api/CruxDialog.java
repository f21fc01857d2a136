/*
 * A dialog's speaker, text and ordered choices, each choice carrying an id and label.
 */
package crux.api;

import java.util.List;

public record CruxDialog(String id, String speaker, String text, List<Choice> choices) {

    /**
     * List.of makes the choices unmodifiable and throws NullPointerException on any null choice.
     */
    public static CruxDialog of(String id, String speaker, String text, Choice... choices) {
        return new CruxDialog(id, speaker, text, List.of(choices));
    }

    public static record Choice(String id, String label) {
    }
}
