// Stand-in for Minecraft 1.12.2's FoodStats (SRG names): food level, then saturation as the first float field.
package net.minecraft.util;

public class FoodStats {
    private int foodLevel = 20;
    private float foodSaturationLevel = 5.0F;

    public void func_75114_a(int level) { foodLevel = level; }
}
