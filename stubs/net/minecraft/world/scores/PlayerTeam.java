// Stand-in for Minecraft's PlayerTeam.
package net.minecraft.world.scores;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;

public class PlayerTeam {
    private final String name;
    private final Set<String> players = ConcurrentHashMap.newKeySet();
    private Component displayName, playerPrefix = Component.literal(""), playerSuffix = Component.literal("");

    public PlayerTeam(String name) {
        this.name = name;
        this.displayName = Component.literal(name);
    }

    /**
     * Flattens everything to plain text, while Minecraft's version keeps component styles and
     * applies the team color.
     */
    public static Component formatNameForTeam(PlayerTeam team, Component name) {
        return team == null ? name : Component.literal(team.playerPrefix.getString() + name.getString() + team.playerSuffix.getString());
    }

    public String getName() { return name; }
    public Set<String> getPlayers() { return players; }
    public Component getDisplayName() { return displayName; }
    public void setDisplayName(Component displayName) { this.displayName = displayName; }
    public Component getPlayerPrefix() { return playerPrefix; }
    public void setPlayerPrefix(Component prefix) { this.playerPrefix = prefix; }
    public Component getPlayerSuffix() { return playerSuffix; }
    public void setPlayerSuffix(Component suffix) { this.playerSuffix = suffix; }
}
