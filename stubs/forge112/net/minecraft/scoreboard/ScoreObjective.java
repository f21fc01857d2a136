// Stand-in for Minecraft 1.12.2's ScoreObjective (SRG names).
package net.minecraft.scoreboard;

public class ScoreObjective {
    private String displayName;

    public ScoreObjective(String name) { displayName = name; }

    public void func_96681_a(String name) { displayName = name; }
}
