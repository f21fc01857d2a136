// Stand-in for Minecraft's GameType.
package net.minecraft.world.level;

import java.util.Locale;

import net.minecraft.world.entity.player.Abilities;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public String getName() { return name().toLowerCase(Locale.ROOT); }

    public static GameType byName(String name, GameType fallback) {
        for (GameType t : values()) if (t.getName().equals(name)) return t;
        return fallback;
    }

    /**
     * mayBuild is left unchanged here; Minecraft's GameType clears it for adventure and spectator.
     */
    public void updatePlayerAbilities(Abilities a) {
        a.instabuild = this == CREATIVE;
        a.mayfly = this == CREATIVE || this == SPECTATOR;
        a.invulnerable = a.mayfly;
        if (!a.mayfly) a.flying = false;
        if (this == SPECTATOR) a.flying = true;
    }
}
