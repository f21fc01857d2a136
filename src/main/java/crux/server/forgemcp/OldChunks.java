/*
 * Splits a bulk chunk packet into one single-chunk packet per chunk, and converts single-chunk
 * packets to and from their wire bytes. Reflection is used to read the bulk packet's coordinate
 * and data arrays and to write the matching fields of each new packet. The field handles are found
 * once by init, which split calls before touching them. canon and packet are inverses: canon
 * writes a full-chunk packet to bytes, and packet reads such bytes back into a new packet.
 */
package crux.server.forgemcp;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.server.S21PacketChunkData;
import net.minecraft.network.play.server.S26PacketMapChunkBulk;

final class OldChunks {
    /**
     * Reflective handles filled by init; s21Ints is assigned last, so once it is non-null every
     * other handle is set too.
     */
    private static Field[] s21Ints;
    private static Field[] bulkArrays;
    private static Field s21Data;
    private static Field s21Full;
    private static Field bulkData;
    private OldChunks() {
    }
    /**
     * Matches the declared type exactly, so subclasses or boxed types are not picked up; results
     * keep the order getDeclaredFields returns.
     */
    private static List<Field> fields(Class<?> owner, Class<?> type) {
        List<Field> out = new ArrayList<>();
        for (Field f : owner.getDeclaredFields())
            if (!Modifier.isStatic(f.getModifiers()) && f.getType() == type) {
                f.setAccessible(true);
                out.add(f);
            }
        return out;
    }
    private static void init() {
        if (s21Ints != null) return;
        Class<?> extracted = S21PacketChunkData.Extracted.class;
        s21Data = fields(S21PacketChunkData.class, extracted).get(0);
        s21Full = fields(S21PacketChunkData.class, boolean.class).get(0);
        // Builds the Extracted[] class from the component type so it can be matched against the
        // bulk packet's array field.
        bulkData = fields(S26PacketMapChunkBulk.class, Array.newInstance(extracted, 0).getClass()).get(0);
        // split reads the first of these as x coordinates and the second as z; subList throws if
        // fewer than two exist.
        bulkArrays = fields(S26PacketMapChunkBulk.class, int[].class).subList(0, 2).toArray(new Field[0]);
        s21Ints = fields(S21PacketChunkData.class, int.class).subList(0, 2).toArray(new Field[0]);
    }
    /**
     * The loop runs over the x array, so the z and data arrays must be at least as long; three
     * chunks in the bulk yield a list of three packets.
     */
    static List<S21PacketChunkData> split(S26PacketMapChunkBulk bulk, boolean unused) throws ReflectiveOperationException {
        init();
        int[] xs = (int[]) bulkArrays[0].get(bulk);
        int[] zs = (int[]) bulkArrays[1].get(bulk);
        Object[] data = (Object[]) bulkData.get(bulk);
        List<S21PacketChunkData> out = new ArrayList<>();
        for (int i = 0; i < xs.length; i++) {
            S21PacketChunkData packet = new S21PacketChunkData();
            s21Ints[0].setInt(packet, xs[i]);
            s21Ints[1].setInt(packet, zs[i]);
            s21Data.set(packet, data[i]);
            s21Full.setBoolean(packet, true);
            out.add(packet);
        }
        return out;
    }
    static byte[] canon(S21PacketChunkData packet) throws IOException {
        // 32768 is only a starting capacity; the buffer grows as the packet writes more.
        ByteBuf buf = Unpooled.buffer(32768);
        try {
            packet.func_148840_b(new PacketBuffer(buf));
            // full-chunk flag follows the two coordinate ints
            if (!buf.getBoolean(8)) return null;
            byte[] bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
            return bytes;
        } finally {
            buf.release();
        }
    }
    static S21PacketChunkData packet(byte[] canon) throws IOException {
        S21PacketChunkData packet = new S21PacketChunkData();
        ByteBuf buf = Unpooled.wrappedBuffer(canon);
        try {
            packet.func_148837_a(new PacketBuffer(buf));
            // Leftover bytes mean the input held more than one packet's encoding, so it is
            // rejected rather than partly used.
            if (buf.isReadable()) throw new IOException("trailing");
            return packet;
        } finally {
            buf.release();
        }
    }
}
