// Stand-in for Minecraft 1.12.2's Scoreboard (SRG names): teams and their members, objectives, display slots and scores.
package net.minecraft.scoreboard;

import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, ScorePlayerTeam> teams = new HashMap<>(), teamOf = new HashMap<>();
    private final Map<String, ScoreObjective> objectives = new HashMap<>();
    private final Map<ScoreObjective, Map<String, Score>> scores = new HashMap<>();
    private final ScoreObjective[] displaySlots = new ScoreObjective[19];

    public ScorePlayerTeam func_96508_e(String name) { return teams.get(name); }
    public ScorePlayerTeam func_96509_i(String player) { return teamOf.get(player); }

    public ScorePlayerTeam func_96527_f(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        ScorePlayerTeam t = new ScorePlayerTeam(name);
        teams.put(name, t);
        return t;
    }

    public void func_96511_d(ScorePlayerTeam team) {
        teams.remove(team.func_96661_b());
        teamOf.values().removeIf(t -> t == team);
    }

    public boolean func_151392_a(String player, String team) {
        ScorePlayerTeam t = teams.get(team);
        if (t == null) return false;
        // The team's own member list is not updated here, unlike the game.
        teamOf.put(player, t);
        return true;
    }

    public void func_96512_b(String player, ScorePlayerTeam team) {
        if (teamOf.get(player) != team) throw new IllegalStateException("Player is either on another team or not on any team.");
        teamOf.remove(player);
    }

    public ScoreObjective func_96518_b(String name) { return objectives.get(name); }

    public ScoreObjective func_96535_a(String name, IScoreCriteria criteria) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective with the name '" + name + "' already exists!");
        // The criteria is ignored; the game stores it on the objective and indexes objectives by
        // it.
        ScoreObjective o = new ScoreObjective(name);
        objectives.put(name, o);
        return o;
    }

    public void func_96519_k(ScoreObjective objective) {
        objectives.values().remove(objective);
        scores.remove(objective);
        for (int i = 0; i < displaySlots.length; i++) if (displaySlots[i] == objective) displaySlots[i] = null;
    }

    public void func_96530_a(int slot, ScoreObjective objective) { displaySlots[slot] = objective; }
    public Score func_96529_a(String player, ScoreObjective objective) { return scores.computeIfAbsent(objective, o -> new HashMap<>()).computeIfAbsent(player, k -> new Score()); }
}
