// Stand-in for Minecraft's FriendlyByteBuf: a view of another ByteBuf. The two byte-order swaps cancel
// out, so every call reaches the wrapped buffer as it is.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.SwappedByteBuf;

import java.nio.charset.StandardCharsets;

@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends SwappedByteBuf {
    public FriendlyByteBuf(ByteBuf source) { super(new SwappedByteBuf(source)); }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & -128) != 0) {
            writeByte(value & 127 | 128);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    /** VarInt length, then that many bytes of UTF-8. */
    public FriendlyByteBuf writeUtf(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(b.length);
        writeBytes(b);
        return this;
    }

    public String readUtf() {
        byte[] b = new byte[readVarInt()];
        readBytes(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * There is no length cap here, unlike Minecraft's VarInt reader, which throws once a VarInt
     * runs past five bytes.
     */
    public int readVarInt() {
        int v = 0, shift = 0;
        byte b;
        do {
            b = readByte();
            v |= (b & 127) << shift;
            shift += 7;
        } while ((b & 128) != 0);
        return v;
    }
}
