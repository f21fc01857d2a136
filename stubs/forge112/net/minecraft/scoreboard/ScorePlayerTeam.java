// Stand-in for Minecraft 1.12.2's ScorePlayerTeam (SRG names).
package net.minecraft.scoreboard;

public class ScorePlayerTeam {
    private final String name;
    private String displayName, prefix = "", suffix = "";

    public ScorePlayerTeam(String name) { this.name = displayName = name; }

    public String func_96661_b() { return name; }
    public String func_96669_c() { return displayName; }
    /**
     * These setters notify no scoreboard, unlike the game.
     */
    public void func_96664_a(String name) { displayName = name; }
    public void func_96666_b(String p) { prefix = p; }
    public void func_96662_c(String s) { suffix = s; }
}
