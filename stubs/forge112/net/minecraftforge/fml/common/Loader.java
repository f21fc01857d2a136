// Stand-in for Forge 1.12.2's Loader: the loaded mods.
package net.minecraftforge.fml.common;

import java.util.ArrayList;
import java.util.List;

public class Loader {
    private static final Loader INSTANCE = new Loader();
    private final List<ModContainer> mods = new ArrayList<>();

    public static Loader instance() { return INSTANCE; }
    /**
     * Always empty here, unlike Forge's Loader.
     */
    public List<ModContainer> getModList() { return mods; }
}
