// Stand-in for Minecraft 1.12.2's Score (SRG names).
package net.minecraft.scoreboard;

public class Score {
    private int scorePoints;

    public void func_96647_c(int points) { scorePoints = points; }
}
