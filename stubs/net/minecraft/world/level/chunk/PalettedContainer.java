// Stand-in for Minecraft's PalettedContainer: a cube of 2^bits per side; one value until a different one is set.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.function.ToIntFunction;

import net.minecraft.network.FriendlyByteBuf;

public class PalettedContainer<T> implements PalettedContainerRO<T> {
    private final int bits;
    private T single;
    private Object[] data;

    public PalettedContainer(int bits, T value) { this.bits = bits; this.single = value; }

    private int index(int x, int y, int z) { return (y << 2 * bits) | (z << bits) | x; }

    @SuppressWarnings("unchecked")
    @Override public T get(int x, int y, int z) { return data == null ? single : (T) data[index(x, y, z)]; }

    @SuppressWarnings("unchecked")
    public T getAndSet(int x, int y, int z, T value) {
        if (data == null) {
            if (value == single) return value;
            data = new Object[1 << 3 * bits];
            Arrays.fill(data, single);
        }
        int i = index(x, y, z);
        T old = (T) data[i];
        data[i] = value;
        return old;
    }

    @Override public PalettedContainer<T> copy() {
        PalettedContainer<T> c = new PalettedContainer<>(bits, single);
        if (data != null) c.data = data.clone();
        return c;
    }

    /** one id for a uniform container, else the count and every id */
    @SuppressWarnings("unchecked")
    public void write(FriendlyByteBuf buf, ToIntFunction<T> ids) {
        // This wire format is not Minecraft's, which writes a bits-per-entry byte, then the
        // palette and packed entries.
        if (data == null) { buf.writeVarInt(0); buf.writeVarInt(ids.applyAsInt(single)); return; }
        buf.writeVarInt(data.length);
        for (Object o : data) buf.writeVarInt(ids.applyAsInt((T) o));
    }
}
