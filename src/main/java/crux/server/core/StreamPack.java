/*
 * Builds the compressed batch frame that a connection sends in place of many small crux:api
 * frames. learn must first see an outbound crux:api frame so that pid holds the custom payload
 * packet id, and pack throws until then. Each pack writes the packet id, the channel name and the
 * marker uncompressed, then feeds the length-prefixed frames to the one Deflater. A pack's output
 * therefore inflates only in order, after every earlier pack on that connection. end frees the
 * Deflater, and no pack may follow it.
 */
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
    /**
     * Static, so the one warning covers every connection in this JVM.
     */
    private static volatile boolean warned;

    /** Packet id of the custom payload frame, learned from an outbound crux:api frame; -1 until then. */
    public int pid = -1;
    /**
     * Kept across packs because SYNC_FLUSH leaves the stream open: the dictionary carries over,
     * and later frames compress against earlier ones.
     */
    private final Deflater deflater = new Deflater(Deflater.BEST_SPEED);

    /** Reads a frame head (varint packet id, then the channel name) and keeps the id when the channel is crux:api. */
    public void learn(byte[] b, int off, int len) {
        ChunkHash.Reader r = new ChunkHash.Reader(b, off, len);
        try {
            int id = r.vi(), n = r.vi();
            // Needs a non-negative id, a name of exactly CHANNEL's length, and the name bytes
            // inside the frame before it compares them. Any other head leaves pid as it was.
            if (id >= 0 && n == CHANNEL.length && r.i + n <= r.end
                    && Arrays.equals(b, r.i, r.i + n, CHANNEL, 0, n)) pid = id;
        } catch (IllegalArgumentException ignored) {
            // A head cut short or a varint over 5 bytes: not a crux:api frame.
        }
    }

    public byte[] pack(List<byte[]> frames) {
        if (pid < 0) throw new IllegalStateException("pid");
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // Each frame goes in as a SeedTerrain.vi length followed by its bytes, so the receiver can
        // split the inflated block back into frames.
        for (byte[] f : frames) { SeedTerrain.vi(raw, f.length); raw.write(f, 0, f.length); }
        ByteArrayOutputStream out = new ByteArrayOutputStream(raw.size() / 2 + 64);
        SeedTerrain.vi(out, pid); SeedTerrain.vi(out, CHANNEL.length); out.write(CHANNEL, 0, CHANNEL.length); out.write(MARK);
        deflater.setInput(raw.toByteArray());
        byte[] buf = new byte[8192];
        // A full buffer means the flush may have more output.
        int n;
        do { n = deflater.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH); out.write(buf, 0, n); } while (n == buf.length);
        return out.toByteArray();
    }

    public void end() { deflater.end(); }

    /** Logs the first failure only. */
    public static void warn(Throwable t) {
        if (warned) return;
        warned = true;
        System.err.println("[Crux] zs: " + t);
    }
}
