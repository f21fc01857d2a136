// Stand-in for Minecraft 1.12.2's BlockStateContainer (SRG names): a block's states; the stand-in blocks have no properties.
package net.minecraft.block.state;

import com.google.common.collect.ImmutableMap;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;

public class BlockStateContainer {
    private final IBlockState state;

    public BlockStateContainer(Block block) { state = new StateImplementation(block); }

    /**
     * Ignores the name and always gives null; Minecraft gives null only for a name the block
     * lacks.
     */
    public IProperty<?> func_185920_a(String name) { return null; }
    public IBlockState func_177621_b() { return state; }

    static class StateImplementation implements IBlockState {
        private final Block block;

        StateImplementation(Block block) { this.block = block; }

        @Override public <T extends Comparable<T>, V extends T> IBlockState func_177226_a(IProperty<T> property, V value) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        }
        @Override public Block func_177230_c() { return block; }
        @Override public ImmutableMap<IProperty<?>, Comparable<?>> func_177228_b() { return ImmutableMap.of(); }
    }
}
