package crux.api;

import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j9.stub.java_base.J_U_Map;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j9.stub.java_base.J_U_Set;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * An immutable set of UI style overrides, stored as keyword/value pairs.
 * Every field is optional; setters return a new style.
 */
public final class CruxStyle {

    /**
     * Holds the overrides in insertion order. It is never changed after construction, so every
     * setter builds a new map.
     */
    private final Map<String, Object> values;

    private CruxStyle(Map<String, Object> values) {
        this.values = values;
    }

    /** An empty style with nothing overridden. */
    public static CruxStyle of() {
        return new CruxStyle(J_U_Map.of());
    }

    /** A style seeded with a preset name. */
    public static CruxStyle preset(String name) {
        return of().set("preset", name);
    }

    /** Sets the accent colour, stored as {@code #RRGGBB}. */
    public CruxStyle accent(int rgb) {
        // Only the low 24 bits are kept, so any alpha byte is dropped: 0xFF336699 becomes
        // "#336699".
        return set("accent", String.format("#%06X", rgb & 0xFFFFFF));
    }

    /** Sets the slot grid value. */
    public CruxStyle grid(String value) {
        return set("grid", value);
    }

    /** Sets the slot tile shape. */
    public CruxStyle slot(String value) {
        return set("slot", value);
    }

    /** Sets the icon-cell shape. */
    public CruxStyle cell(String value) {
        return set("cell", value);
    }

    /** Sets the button row alignment. */
    public CruxStyle buttons(String value) {
        return set("buttons", value);
    }

    /** Sets the dialogue window position. */
    public CruxStyle dialog(String value) {
        return set("dialog", value);
    }

    /** Sets the choice layout. */
    public CruxStyle choices(String value) {
        return set("choices", value);
    }

    /** Sets whether dialogue text types out character-by-character. */
    public CruxStyle typing(boolean value) {
        return set("typing", value);
    }

    /** Sets the menu column count, clamped to 1-3. */
    public CruxStyle menuColumns(int cols) {
        // Out-of-range counts are pulled to the nearest bound: 0 gives 1 and 5 gives 3.
        return set("menuCols", Math.max(1, Math.min(3, cols)));
    }

    /** Sets where the icon sits. */
    public CruxStyle icon(String value) {
        return set("icon", value);
    }

    /** Sets the toast position. */
    public CruxStyle toast(String value) {
        return set("toast", value);
    }

    /** Sets the HUD background as a percent, clamped to 0-100. */
    public CruxStyle hudBackground(int percent) {
        // -10 is stored as 0 and 150 as 100.
        return set("hudBg", Math.max(0, Math.min(100, percent)));
    }

    /** Sets the skill bar position. */
    public CruxStyle skills(String value) {
        return set("skills", value);
    }

    /** Sets the cooldown display. */
    public CruxStyle cooldown(String value) {
        return set("cooldown", value);
    }

    /** Sets the panel background image; {@code null} stores an empty name. */
    public CruxStyle panelImage(String ref) {
        // Null would make set remove the key, so an empty name keeps the key present instead.
        return set("panelImage", ref == null ? "" : ref);
    }

    /** Sets the slot background image; {@code null} stores an empty name. */
    public CruxStyle slotImage(String ref) {
        return set("slotImage", ref == null ? "" : ref);
    }

    /**
     * Parses a whitespace- or comma-separated style string into a style. A bare word
     * sets the preset; {@code key=value} sets a known key, e.g.
     * {@code parse("minimal slot=hex icon=inline")}.
     */
    public static CruxStyle parse(String styleString) {
        CruxStyle st = of();
        if (styleString == null) return st;
        // Trimming stops leading whitespace from producing an empty first word. A leading comma
        // still does, which the next check skips.
        for (String word : styleString.trim().split("[\\s,]+")) {
            if (word.isEmpty()) continue;
            // The split is at the first '=', so a value may itself contain '='.
            int eq = word.indexOf('=');
            if (eq < 0) {
                // Only preset words are lower-cased. Keys and values are kept as typed, and a
                // later bare word replaces an earlier preset.
                st = st.set("preset", word.toLowerCase(Locale.ROOT));
                continue;
            }
            String key = word.substring(0, eq);
            String val = word.substring(eq + 1);
            // Unknown keys and empty values are ignored without error.
            if (!KEYS.contains(key) || val.isEmpty()) continue;
            Object v = val;
            // Values arrive as text; coerce the typed keys, skipping unparsable numbers and clamping
            // the rest as their setters do.
            if (key.equals("typing")) v = Boolean.parseBoolean(val);
            else if (key.equals("menuCols") || key.equals("hudBg")) {
                try { v = Integer.parseInt(val); } catch (NumberFormatException e) { continue; }
                v = key.equals("menuCols") ? Math.max(1, Math.min(3, (int) v)) : Math.max(0, Math.min(100, (int) v));
            }
            st = st.set(key, v);
        }
        return st;
    }

    private static final Set<String> KEYS = J_U_Set.of(
            "preset", "accent", "grid", "slot", "cell", "buttons", "dialog", "choices", "typing", "menuCols",
            "icon", "toast", "hudBg", "skills", "cooldown", "panelImage", "slotImage");

    /** Returns a copy with {@code other}'s set values overriding this style's. */
    public CruxStyle with(CruxStyle other) {
        if (other == null || other.values.isEmpty()) return this;
        // Keys already in this style keep their position. Keys only in other are appended, and
        // other's values win.
        Map<String, Object> merged = new LinkedHashMap<>(values);
        merged.putAll(other.values);
        return new CruxStyle(Collections.unmodifiableMap(merged));
    }

    /** The raw keyword→value pairs. */
    public Map<String, Object> values() {
        return values;
    }

    /** Whether nothing is overridden. */
    public boolean isEmpty() {
        return values.isEmpty();
    }

    /**
     * A null value removes the key. Replacing an existing key keeps its original position in the
     * order.
     */
    private CruxStyle set(String key, Object value) {
        Map<String, Object> merged = new LinkedHashMap<>(values);
        if (value == null) merged.remove(key);
        else merged.put(key, value);
        return new CruxStyle(Collections.unmodifiableMap(merged));
    }

    @Override
    public boolean equals(Object o) {
        // Map equality ignores order, so two styles can be equal while their toString output
        // differs.
        return o instanceof CruxStyle s && s.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return "CruxStyle" + values;
    }
}
