// Stand-in for Minecraft's Scoreboard: teams, objectives, display slots and scores.
package net.minecraft.world.scores;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

public class Scoreboard {
    private final Map<String, PlayerTeam> teamsByName = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();
    private final Map<String, Objective> objectivesByName = new LinkedHashMap<>();
    private final Map<DisplaySlot, Objective> displayObjectives = new EnumMap<>(DisplaySlot.class);
    private final Map<String, Map<Objective, int[]>> playerScores = new HashMap<>();

    public synchronized PlayerTeam getPlayerTeam(String name) { return teamsByName.get(name); }
    public synchronized PlayerTeam getPlayersTeam(String player) { return teamsByPlayer.get(player); }

    public synchronized PlayerTeam addPlayerTeam(String name) {
        if (teamsByName.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        PlayerTeam t = new PlayerTeam(name);
        teamsByName.put(name, t);
        return t;
    }

    public synchronized boolean addPlayerToTeam(String player, PlayerTeam team) {
        PlayerTeam old = teamsByPlayer.get(player);
        if (old != null) removePlayerFromTeam(player, old);
        teamsByPlayer.put(player, team);
        return team.getPlayers().add(player);
    }

    public synchronized void removePlayerFromTeam(String player, PlayerTeam team) {
        if (teamsByPlayer.get(player) != team) throw new IllegalStateException("Player is either on another team or not on any team.");
        teamsByPlayer.remove(player);
        team.getPlayers().remove(player);
    }

    public synchronized Objective getObjective(String name) { return objectivesByName.get(name); }
    public synchronized Objective getDisplayObjective(DisplaySlot slot) { return displayObjectives.get(slot); }

    /**
     * displayAutoUpdate and numberFormat are ignored here, while Minecraft's objective keeps both.
     */
    public synchronized Objective addObjective(String name, ObjectiveCriteria criteria, Component displayName,
                                               ObjectiveCriteria.RenderType renderType, boolean displayAutoUpdate, NumberFormat numberFormat) {
        if (objectivesByName.containsKey(name)) throw new IllegalArgumentException("An objective with the name '" + name + "' already exists!");
        Objective o = new Objective(name, criteria, displayName, renderType);
        objectivesByName.put(name, o);
        return o;
    }

    public synchronized void removeObjective(Objective o) {
        objectivesByName.remove(o.getName());
        displayObjectives.values().removeIf(d -> d == o);
        for (Map<Objective, int[]> m : playerScores.values()) m.remove(o);
    }

    public synchronized void setDisplayObjective(DisplaySlot slot, Objective o) {
        if (o == null) displayObjectives.remove(slot);
        else displayObjectives.put(slot, o);
    }

    public synchronized ScoreAccess getOrCreatePlayerScore(ScoreHolder holder, Objective objective) {
        int[] v = playerScores.computeIfAbsent(holder.getScoreboardName(), k -> new HashMap<>()).computeIfAbsent(objective, k -> new int[1]);
        return new ScoreAccess() {
            @Override public int get() { return v[0]; }
            @Override public void set(int value) { v[0] = value; }
        };
    }
}
