// Stand-in for Minecraft's RedStoneOreBlock: an ore that is lit or not (unlit by default).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class RedStoneOreBlock extends Block {
    public static final BooleanProperty LIT = BooleanProperty.create("lit");

    public RedStoneOreBlock() { super(LIT); }
}
