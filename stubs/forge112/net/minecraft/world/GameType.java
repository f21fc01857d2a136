// Stand-in for Minecraft 1.12.2's GameType (SRG names).
package net.minecraft.world;

import java.util.Locale;

public enum GameType {
    /**
     * No NOT_SET value here, unlike the game.
     */
    SURVIVAL("s"), CREATIVE("c"), ADVENTURE("a"), SPECTATOR("sp");

    private final String shortName;

    GameType(String shortName) { this.shortName = shortName; }

    public static GameType func_185328_a(String name, GameType fallback) {
        for (GameType t : values()) if (t.name().toLowerCase(Locale.ROOT).equals(name) || t.shortName.equals(name)) return t;
        return fallback;
    }
}
