// Stand-in for Minecraft 1.12.2's IScoreCriteria (SRG names).
package net.minecraft.scoreboard;

public interface IScoreCriteria {
    IScoreCriteria field_96641_b = new IScoreCriteria() { };
}
