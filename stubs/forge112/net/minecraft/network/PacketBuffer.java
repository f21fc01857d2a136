// Stand-in for Minecraft 1.12.2's PacketBuffer (SRG names): netty's SwappedByteBuf twice over, a plain delegate sharing bytes and indexes.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.SwappedByteBuf;

import java.nio.ByteOrder;

@SuppressWarnings("deprecation")
public class PacketBuffer extends SwappedByteBuf {
    public PacketBuffer(ByteBuf wrapped) { super(wrapped.order(ByteOrder.LITTLE_ENDIAN)); }

    public PacketBuffer func_150787_b(int value) {
        while ((value & -128) != 0) { writeByte(value & 127 | 128); value >>>= 7; }
        writeByte(value);
        return this;
    }

    public int func_150792_a() {
        int v = 0;
        // No five-byte limit; the game throws on longer VarInts.
        for (int s = 0; ; s += 7) {
            byte b = readByte();
            v |= (b & 127) << s;
            if ((b & 128) == 0) return v;
        }
    }
}
