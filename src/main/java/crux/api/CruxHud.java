/*
 * One HUD element; the static presets and the at/withIcon/withWidth copies each build a new record
 * rather than modify this one.
 */
package crux.api;

public record CruxHud(String id, String text, String anchor, int color, float bar, int barColor,
                      float x, float y, String icon, int width) {

    /**
     * Fills x and y with -1, leaves the icon empty and sets width to 0.
     */
    public CruxHud(String id, String text, String anchor, int color, float bar, int barColor) {
        this(id, text, anchor, color, bar, barColor, -1, -1, "", 0);
    }

    public static CruxHud line(String id, String text) {
        return new CruxHud(id, text, "top_right", 0xFFFFFF, -1, 0);
    }

    public static CruxHud bar(String id, String text, float progress, int barColor) {
        return new CruxHud(id, text, "top", 0xFFFFFF, progress, barColor);
    }

    /**
     * Only preset with an icon and a width, 81, anchored to health.
     */
    public static CruxHud stat(String id, String icon, String text, float progress, int barColor) {
        return new CruxHud(id, text, "health", 0xFFFFFF, progress, barColor, -1, -1, icon, 81);
    }

    /**
     * Parameters shadow the fields, so only x and y change; every other component is copied.
     */
    public CruxHud at(float x, float y) {
        return new CruxHud(id, text, anchor, color, bar, barColor, x, y, icon, width);
    }

    public CruxHud withIcon(String icon) {
        return new CruxHud(id, text, anchor, color, bar, barColor, x, y, icon, width);
    }

    public CruxHud withWidth(int width) {
        return new CruxHud(id, text, anchor, color, bar, barColor, x, y, icon, width);
    }
}
