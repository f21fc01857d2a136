// Stand-in for Minecraft's PalettedContainerRO.
package net.minecraft.world.level.chunk;

public interface PalettedContainerRO<T> {
    T get(int x, int y, int z);
    PalettedContainer<T> copy();
}
