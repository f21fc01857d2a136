package crux.server.core;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;

/** Packs the small outbound frames of one connection into one crux:api payload frame: a marker byte, then the
 *  frames (varint length + bytes) through one deflate stream kept for the connection's life, sync-flushed per pack. */
public final class StreamPack {
    /** Per player: puts the packer on their connection; run once their client confirms the payload channel. */
    public static final Map<UUID, Runnable> INSTALL = new ConcurrentHashMap<>();
    private static final byte[] CHANNEL = "crux:api".getBytes(StandardCharsets.UTF_8);
    /** First payload byte of a packed frame; JSON messages start with '{' and scene frames with 0. */
    static final int MARK = 'z';
    private static volatile boolean warned;

    /** Packet id of the custom payload frame, learned from an outbound crux:api frame; -1 until then. */
    public int pid = -1;
    private final Deflater def = new Deflater(Deflater.BEST_SPEED);

    /** Reads a frame head (varint packet id, then the channel name) and keeps the id when the channel is crux:api. */
    public void learn(byte[] b, int off, int len) {
        int[] at = { off };
        int id = vr(b, at, off + len), n = vr(b, at, off + len);
        if (id >= 0 && n == CHANNEL.length && at[0] + n <= off + len
                && Arrays.equals(b, at[0], at[0] + n, CHANNEL, 0, n)) pid = id;
    }

    public byte[] pack(List<byte[]> frames) {
        if (pid < 0) throw new IllegalStateException("pid");
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (byte[] f : frames) { vi(raw, f.length); raw.write(f, 0, f.length); }
        ByteArrayOutputStream out = new ByteArrayOutputStream(raw.size() / 2 + 64);
        vi(out, pid); vi(out, CHANNEL.length); out.write(CHANNEL, 0, CHANNEL.length); out.write(MARK);
        def.setInput(raw.toByteArray());
        byte[] buf = new byte[8192];
        // A full buffer means the flush may have more output.
        int n;
        do { n = def.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH); out.write(buf, 0, n); } while (n == buf.length);
        return out.toByteArray();
    }

    public void end() { def.end(); }

    /** Logs the first failure only. */
    public static void warn(Throwable t) {
        if (warned) return;
        warned = true;
        System.err.println("[Crux] zs: " + t);
    }

    // Unsigned varint, 7 bits per byte, low bits first; -1 when it runs past end or over 5 bytes.
    private static int vr(byte[] b, int[] at, int end) {
        int v = 0;
        for (int s = 0; s < 35 && at[0] < end; s += 7) {
            int x = b[at[0]++];
            v |= (x & 0x7F) << s;
            if ((x & 0x80) == 0) return v;
        }
        return -1;
    }
    private static void vi(ByteArrayOutputStream o, int v) { while ((v & ~0x7F) != 0) { o.write((v & 0x7F) | 0x80); v >>>= 7; } o.write(v); }
}
