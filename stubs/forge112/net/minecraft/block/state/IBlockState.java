// Stand-in for Minecraft 1.12.2's IBlockState (SRG names).
package net.minecraft.block.state;

import com.google.common.collect.ImmutableMap;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;

public interface IBlockState {
    <T extends Comparable<T>, V extends T> IBlockState func_177226_a(IProperty<T> property, V value);
    Block func_177230_c();
    ImmutableMap<IProperty<?>, Comparable<?>> func_177228_b();
}
