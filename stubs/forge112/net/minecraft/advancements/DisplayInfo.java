// Stand-in for Minecraft 1.12.2's DisplayInfo (SRG names): an advancement's title.
package net.minecraft.advancements;

import net.minecraft.util.text.ITextComponent;

public class DisplayInfo {
    private final ITextComponent title;

    public DisplayInfo(ITextComponent title) { this.title = title; }

    public ITextComponent func_192297_a() { return title; }
}
