/*
 * Drives StreamPack directly and through Crux. The first test feeds it packets until it learns the
 * payload packet id for the crux:api channel, then packs two batches of frames and unpacks them
 * with one Inflater. The second test checks that the per-player installers in StreamPack.INSTALL
 * run only for a confirmed Crux client and are dropped on quit. The private helpers undo the
 * packed layout in order: a varint packet id, a varint-prefixed channel name, a 'z' byte, then
 * deflated frames, each prefixed by a varint length.
 */
package crux.server.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Inflater;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamPackTest {
    @TempDir Path dir;

    @Test
    void packedFramesUnpackToTheFramesGivenAcrossOneStream() throws Exception {
        StreamPack sp = new StreamPack();
        // Packing is refused until a packet id has been learned.
        assertThrows(IllegalStateException.class, () -> sp.pack(List.of(new byte[] { 1 })));
        // The channel here is the 4 bytes "crux", not crux:api, so no id is taken from it.
        sp.learn(new byte[] { 0x20, 4, 'c', 'r', 'u', 'x' }, 0, 6);   // another channel
        assertEquals(-1, sp.pid);
        // The varint 0x98 0x01 decodes to 24 + 1 × 128 = 152, followed by the 8-byte name and one
        // body byte.
        byte[] head = { (byte) 0x98, 0x01, 8, 'c', 'r', 'u', 'x', ':', 'a', 'p', 'i', '{' };
        sp.learn(head, 0, head.length);
        assertEquals(152, sp.pid);
        // A length of 900 needs a two-byte varint, so frame lengths above 127 are covered too.
        byte[] big = new byte[900];
        Arrays.fill(big, (byte) 7);
        List<byte[]> first = List.of(new byte[] { 1, 2, 3 }, big), second = List.of(new byte[] { 9 });
        // Shared by both unpack calls, because a fresh Inflater would lack the state left by the
        // first batch.
        Inflater inf = new Inflater();
        assertFrames(first, unpack(sp.pack(first), inf));
        assertFrames(second, unpack(sp.pack(second), inf));   // same deflate stream, inflated on
        sp.end();
    }

    @Test
    void installerRunsOnceTheCruxClientConfirmsThePayloadChannelAndGoesOnQuit() {
        TestHost h = new TestHost(dir);
        Crux c = h.start();
        TestHost.Player ann = h.join("Ann"), bob = h.join("Bob");
        h.policy.brand("Ann", "fabric+crux/1.2");
        int[] ran = { 0 };
        // Both players get a counting installer, and only Ann's should fire.
        StreamPack.INSTALL.put(ann.id(), () -> ran[0]++);
        StreamPack.INSTALL.put(bob.id(), () -> ran[0]++);
        // Bob has no brand set, so his payload leaves his installer unrun.
        c.apiPayload(bob, "pp".getBytes(StandardCharsets.UTF_8));   // not a Crux client
        assertEquals(0, ran[0]);
        c.apiPayload(ann, "pp".getBytes(StandardCharsets.UTF_8));
        // A second payload from Ann keeps the count at 1, so an installer fires once.
        c.apiPayload(ann, "pp".getBytes(StandardCharsets.UTF_8));
        assertEquals(1, ran[0]);
        h.quit(bob);
        assertFalse(StreamPack.INSTALL.containsKey(bob.id()));
    }

    private static void assertFrames(List<byte[]> want, List<byte[]> got) {
        assertEquals(want.size(), got.size());
        for (int i = 0; i < want.size(); i++) assertArrayEquals(want.get(i), got.get(i));
    }

    /** Checks the payload frame head, then inflates and splits the frames. */
    private static List<byte[]> unpack(byte[] frame, Inflater inf) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(frame);
        assertEquals(152, vr(b));
        byte[] ch = new byte[vr(b)];
        b.get(ch);
        assertEquals("crux:api", new String(ch, StandardCharsets.UTF_8));
        assertEquals('z', b.get());
        inf.setInput(frame, b.position(), b.remaining());
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        // Reads until inflate yields nothing, so each pack must flush all of its frames' bytes.
        for (int n; (n = inf.inflate(buf)) > 0; ) raw.write(buf, 0, n);
        ByteBuffer r = ByteBuffer.wrap(raw.toByteArray());
        List<byte[]> out = new ArrayList<>();
        // A frame is a varint length followed by that many bytes, and a truncated frame throws
        // BufferUnderflowException.
        while (r.hasRemaining()) { byte[] f = new byte[vr(r)]; r.get(f); out.add(f); }
        return out;
    }

    private static int vr(ByteBuffer b) {
        int v = 0;
        // Little-endian base 128: each byte adds its low 7 bits at shift s, and a clear high bit
        // ends the number.
        for (int s = 0; ; s += 7) { int x = b.get(); v |= (x & 0x7F) << s; if ((x & 0x80) == 0) return v; }
    }
}
