// Stand-in for Minecraft's StaticCache2D: values for the square of positions around a center.
package net.minecraft.util;

import java.util.function.BiFunction;

public final class StaticCache2D<T> {
    private final int minX, minZ, size;
    private final Object[] cache;

    private StaticCache2D(int centerX, int centerZ, int range, BiFunction<Integer, Integer, T> factory) {
        this.minX = centerX - range;
        this.minZ = centerZ - range;
        this.size = 2 * range + 1;
        this.cache = new Object[size * size];
        for (int x = 0; x < size; x++) for (int z = 0; z < size; z++) cache[x * size + z] = factory.apply(minX + x, minZ + z);
    }

    public static <T> StaticCache2D<T> create(int centerX, int centerZ, int range, BiFunction<Integer, Integer, T> factory) {
        return new StaticCache2D<>(centerX, centerZ, range, factory);
    }

    @SuppressWarnings("unchecked")
    public T get(int x, int z) {
        int i = x - minX, j = z - minZ;
        if (i < 0 || j < 0 || i >= size || j >= size) throw new IllegalArgumentException("Requested out of range value (" + x + "," + z + ")");
        return (T) cache[i * size + j];
    }
}
