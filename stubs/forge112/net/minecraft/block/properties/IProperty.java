// Stand-in for Minecraft 1.12.2's IProperty (SRG names).
package net.minecraft.block.properties;

import com.google.common.base.Optional;

public interface IProperty<T extends Comparable<T>> {
    String func_177701_a();
    Optional<T> func_185929_b(String value);
    String func_177702_a(T value);
}
