// Stand-in for Minecraft 1.12.2's PlayerCapabilities (SRG names).
package net.minecraft.entity.player;

public class PlayerCapabilities {
    public boolean field_75102_a, field_75100_b, field_75101_c;
}
