// Stand-in for Minecraft 1.12.2's Advancement (SRG names): how it shows, null for a recipe.
package net.minecraft.advancements;

public class Advancement {
    private final DisplayInfo display;

    public Advancement(DisplayInfo display) { this.display = display; }

    public DisplayInfo func_192068_c() { return display; }
}
