/*
 * Computes a 64-bit fingerprint of a chunk-data packet by walking it with a bounds-checked cursor.
 * The layout bit flags pick one of four legacy parsers or the current parser, and every parser
 * starts from the same seed mixed with the two chunk coordinates. Block ids are hashed as
 * run-length pairs, after optional mapping through cls, and a Sections callback can receive each
 * section's raw ids. Light data is only skipped there; light() reparses the same packet to collect
 * the light masks and arrays, and Light.hashes turns them into per-section hashes. sectionHash
 * hashes one section's ids on their own.
 */
package crux.server.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

// Chunk-data fingerprint. Strict: throws IllegalArgumentException on any bounds or size
// violation. Block entities are hashed raw.
public final class ChunkHash {
    /**
     * Bits OR-ed into the layout argument. The OLD_ flags select a legacy parser and are tested
     * oldest first, so when several are set the oldest wins; the other flags adjust how the
     * current parser reads its fields.
     */
    public static final int ON = 1;
    public static final int FLUID = 2;
    public static final int NO_DATA_LENGTH = 4;
    public static final int HEIGHTMAP_LIST = 8;
    public static final int NAMED_NBT = 16;
    public static final int TRUST_EDGES = 32;
    public static final int BITSET_BYTES = 64; // lighting masks as byte arrays
    public static final int OLD_116 = 128;
    public static final int OLD_112 = 256;
    public static final int OLD_189 = 512;
    public static final int OLD_1710 = 1024;

    private ChunkHash() {}

    /**
     * Cursor over b[off, off+len). u8 and skip check against end, so a truncated packet fails with
     * IllegalArgumentException instead of reading past the slice.
     */
    static final class Reader {
        final byte[] b;
        int i;
        final int end;

        Reader(byte[] b, int off, int len) {
            this.b = b;
            this.i = off;
            this.end = off + len;
        }

        int u8() {
            if (i >= end) throw new IllegalArgumentException("end");
            return b[i++] & 0xFF;
        }

        /**
         * Unsigned base-128 varint with the low 7-bit group first; for example 0xAC 0x02 gives
         * 0x2C | 2 << 7 = 300. It reads at most five bytes and throws if the fifth still has its
         * continuation bit; bits shifted past 31 are dropped, so large values can come out
         * negative.
         */
        int vi() {
            int r = 0;
            for (int s = 0; s < 35; s += 7) {
                int c = u8();
                r |= (c & 0x7F) << s;
                if ((c & 0x80) == 0) return r;
            }
            throw new IllegalArgumentException("varint");
        }

        /**
         * Big-endian, high byte first.
         */
        int u16() {
            return (u8() << 8) | u8();
        }

        /**
         * Both halves are non-negative, so OR-ing the shifted high half with the low half cannot
         * smear sign bits.
         */
        int i32() {
            return (u16() << 16) | u16();
        }

        long i64() {
            // The low word is masked to 32 bits so that its sign bit does not fill the high word.
            return ((long) i32() << 32) | (i32() & 0xFFFFFFFFL);
        }

        void skip(long n) {
            // n is a long, so i + n cannot overflow int before the comparison; negative counts
            // from corrupt lengths are rejected here.
            if (n < 0 || i + n > end) throw new IllegalArgumentException("skip");
            i += (int) n;
        }
    }

    // Fingerprint without class mapping or section output.
    public static long of(byte[] b, int off, int len, int layout) {
        return of(b, off, len, layout, null, null);
    }

    // Receives the decoded block ids of each section.
    public interface Sections {

        /**
         * y is a running section counter in the current layout, and the bit index in the section
         * mask in the legacy layouts.
         */
        void section(int y, int[] ids);

        /**
         * Called once per section. of112 keeps every buffer until a whole pass succeeds, so an
         * override must return a distinct array on each call there.
         */
        default int[] buffer() {
            return new int[4096];
        }
    }

    public static long of(byte[] b, int off, int len, int layout, int[] cls, Sections out) {
        Reader r = new Reader(b, off, len);
        // The chunk x and z are mixed first, so identical contents at different coordinates give
        // different fingerprints.
        long h = 0x6A09E667F3BCC908L;
        h = mix(h, r.i32()); // cx
        h = mix(h, r.i32()); // cz
        if ((layout & OLD_1710) != 0) return of1710(r, h, cls, out);
        if ((layout & OLD_189) != 0) return of189(r, h, cls, out);
        if ((layout & OLD_112) != 0) return of112(r, h, cls, out);
        if ((layout & OLD_116) != 0) return of116(r, h, layout, cls, out);
        // In the list form, each entry is a type varint and a varint count of longs, and the longs
        // are skipped. Otherwise the heightmaps are one NBT tag, named only when NAMED_NBT is set.
        if ((layout & HEIGHTMAP_LIST) != 0) { // heightmaps as a list of long arrays
            for (int n = r.vi(); n > 0; n--) {
                r.vi();
                r.skip(8L * r.vi());
            }
        } else nbt(r, layout); // heightmaps
        int size = r.vi();
        int secEnd = r.i + size;
        if (size < 0 || secEnd > r.end) throw new IllegalArgumentException("size");
        int sections = 0;
        while (r.i < secEnd) {
            // If every remaining byte up to secEnd is zero, the rest counts as padding rather than
            // as further sections.
            if (zeros(b, r.i, secEnd)) { // trailing zero padding
                r.i = secEnd;
                break;
            }
            r.skip((layout & FLUID) != 0 ? 4 : 2); // non-air
            int[] ids = out == null ? null : out.buffer();
            // Block states use 4096 entries with a palette up to 8 bits. Biomes use 64 entries
            // with a palette up to 3 bits; they are not mapped through cls and not reported to
            // out.
            h = container(r, h, 4096, 8, layout, cls, ids);
            if (ids != null) out.section(sections, ids);
            h = container(r, h, 64, 3, layout, null, null); // biomes raw
            sections++;
        }
        if (r.i != secEnd) throw new IllegalArgumentException("sections");
        // Mixing the section count makes a differing number of sections change the fingerprint,
        // even when a missing section would hash to nothing.
        h = mix(h, sections);
        int beStart = r.i;
        // Each block entity is 3 position bytes, a type varint and one NBT tag. The loop only
        // finds where the entries end; their bytes are hashed below.
        for (int n = r.vi(); n > 0; n--) {
            r.skip(3); // packed xz, y
            r.vi(); // type
            nbt(r, layout);
        }
        // The byte length is mixed before the bytes themselves.
        h = mix(h, r.i - beStart);
        for (int i = beStart; i < r.i; i++) h = mix(h, b[i]);
        if ((layout & TRUST_EDGES) != 0) r.skip(1);
        // Four light masks, each a varint count followed by that many longs, or that many bytes
        // with BITSET_BYTES.
        for (int k = 0; k < 4; k++) r.skip(((layout & BITSET_BYTES) != 0 ? 1L : 8L) * r.vi()); // masks
        // Two lists of light arrays follow, the first read into skyData and the second into
        // blockData by light(). Each array must declare exactly 2048 bytes. Light is skipped and
        // kept out of the fingerprint.
        for (int k = 0; k < 2; k++) {
            for (int n = r.vi(); n > 0; n--) {
                if (r.vi() != 2048) throw new IllegalArgumentException("light");
                r.skip(2048);
            }
        }
        // Any byte left over after the light data makes the packet invalid.
        if (r.i != r.end) throw new IllegalArgumentException("tail");
        return fin(h);
    }

    // Full-chunk flag, varint mask, named-NBT heightmaps, biome ids, section blob, block entities.
    private static long of116(Reader r, long h, int layout, int[] cls, Sections out) {
        // Only full chunks, whose flag byte is 1, are accepted.
        if (r.u8() != 1) throw new IllegalArgumentException("not full");
        int mask = r.vi();
        h = mix(h, mask);
        // Heightmaps in this layout are always a named NBT tag, whatever the layout bits say.
        nbt(r, NAMED_NBT);
        int n = r.vi();
        // The biome count is mixed before the ids, so lists with different lengths cannot collide
        // by concatenation.
        if (n > 4096) throw new IllegalArgumentException("biomes");
        h = mix(h, n);
        for (int k = 0; k < n; k++) h = mix(h, r.vi());
        int size = r.vi();
        int secEnd = r.i + size;
        if (size < 0 || secEnd > r.end) throw new IllegalArgumentException("size");
        // y walks mask bits from 0 upward until bitCount(mask) set bits have been handled; out
        // receives y, the bit index.
        for (int s = 0, y = 0; s < Integer.bitCount(mask); y++) {
            if ((mask & 1 << y) == 0) continue;
            r.skip(2); // non-air
            int[] ids = out == null ? null : out.buffer();
            // Layout 0 is passed so the data-length varint is always read and checked here.
            h = container(r, h, 4096, 8, 0, cls, ids);
            if (ids != null) out.section(y, ids);
            s++;
        }
        if (r.i != secEnd) throw new IllegalArgumentException("sections");
        int beStart = r.i;
        // Block entities here are bare named NBT tags, with no position or type prefix.
        for (int k = r.vi(); k > 0; k--) nbt(r, NAMED_NBT); // block entities
        h = mix(h, r.i - beStart);
        for (int i = beStart; i < r.i; i++) h = mix(h, r.b[i]);
        if (r.i != r.end) throw new IllegalArgumentException("tail");
        return fin(h);
    }

    // Full-chunk flag, varint mask, section blob with per-section light and 256 biome bytes,
    // then block entities. The sections are parsed with both light arrays first, then with one.
    private static long of112(Reader r, long h, int[] cls, Sections out) {
        if (r.u8() != 1) throw new IllegalArgumentException("not full");
        int mask = r.vi();
        h = mix(h, mask);
        int size = r.vi();
        int start = r.i;
        int secEnd = start + size;
        // The blob must hold at least the 256 biome bytes that close it.
        if (size < 256 || secEnd > r.end) throw new IllegalArgumentException("size");
        long base = h;
        IllegalArgumentException last = null;
        // The sections are parsed twice from the same start and hash. The first pass expects 4096
        // light bytes per section (block and sky), the second expects 2048. The first pass that
        // reaches secEnd exactly wins, and only its sections go to out. If both fail, only the
        // second pass's exception is thrown.
        int[][] got = new int[32][]; // ids by section y, reported once a pass has won
        for (int sky = 1; sky >= 0; sky--) {
            r.i = start;
            h = base;
            try {
                for (int s = 0, y = 0; s < Integer.bitCount(mask); y++) {
                    if ((mask & 1 << y) == 0) continue;
                    int[] ids = out == null ? null : out.buffer();
                    int bits = r.u8();
                    // Unlike container, this format never uses a zero-bit single-value encoding.
                    if (bits < 1 || bits > 32) throw new IllegalArgumentException("bits");
                    int pn = r.vi();
                    // A palette count of 0 means no palette, so the raw values are used as ids.
                    if (pn < 0 || pn > 4096) throw new IllegalArgumentException("palette");
                    int[] pal = null;
                    if (pn > 0) {
                        pal = new int[pn];
                        for (int k = 0; k < pn; k++) pal[k] = r.vi();
                    }
                    int longs = r.vi();
                    // Values may cross long boundaries, so the count is ceil(4096 * bits / 64);
                    // for 5 bits that is 320 longs.
                    if (longs != (4096 * bits + 63) / 64) throw new IllegalArgumentException("data length");
                    long[] d = new long[longs]; // values may span two longs
                    for (int k = 0; k < longs; k++) d[k] = r.i64();
                    long m = (1L << bits) - 1;
                    int run = -1, count = 0;
                    for (int k = 0; k < 4096; k++) {
                        long bit = (long) k * bits;
                        // For example, with 5 bits entry 12 starts at bit 60: li = 0 and sh = 60,
                        // and since 60 + 5 > 64 its top bit comes from the low bit of d[1].
                        int li = (int) (bit >>> 6), sh = (int) (bit & 63);
                        long v = d[li] >>> sh;
                        if (sh + bits > 64) v |= d[li + 1] << (64 - sh);
                        int id = (int) (v & m);
                        if (pal != null) {
                            if (id >= pal.length) throw new IllegalArgumentException("index");
                            id = pal[id];
                        }
                        if (ids != null) ids[k] = id;
                        // The raw id has already been stored, so out sees unmapped ids while the
                        // hash sees classes.
                        if (cls != null && id >= 0 && id < cls.length) id = cls[id];
                        if (id == run) count++;
                        else {
                            if (count > 0) h = mix(mix(h, run), count);
                            run = id;
                            count = 1;
                        }
                    }
                    // Flushes the final run, which the loop only emits when the value changes.
                    h = mix(mix(h, run), count);
                    r.skip(sky == 1 ? 4096 : 2048); // block and sky light, or block light only
                    if (ids != null) got[y] = ids;
                    s++;
                }
                // Every biome byte is mixed into the hash.
                for (int k = 0; k < 256; k++) h = mix(h, r.u8()); // biome IDs
                if (r.i != secEnd) throw new IllegalArgumentException("sections");
                last = null;
                break; // success
            } catch (IllegalArgumentException e) {
                last = e;
            }
        }
        if (last != null) throw last;
        // Sections are reported in ascending y, and only from the pass that succeeded; when out is
        // null, got stays empty.
        for (int y = 0; y < 32; y++) if (got[y] != null) out.section(y, got[y]);
        // The cursor now sits at secEnd of the winning pass.
        int beStart = r.i;
        for (int k = r.vi(); k > 0; k--) nbt(r, NAMED_NBT);
        h = mix(h, r.i - beStart);
        for (int i = beStart; i < r.i; i++) h = mix(h, r.b[i]);
        if (r.i != r.end) throw new IllegalArgumentException("tail");
        return fin(h);
    }

    // Run-length hash of one section's ids, optionally mapped through cls.
    public static int sectionHash(int[] ids, int[] cls) {
        // The run starts at Integer.MIN_VALUE, so the first value always opens a new run. A
        // section with a single value is not tagged as in container, so this hash differs from the
        // section's share of the chunk fingerprint.
        long h = 2611923443488327891L; // distinct from the chunk fingerprint's seed
        int run = Integer.MIN_VALUE, count = 0;
        for (int i = 0; i < 4096; i++) {
            int v = ids[i];
            if (cls != null && v >= 0 && v < cls.length) v = cls[v];
            if (v == run) count++;
            else {
                if (count > 0) h = mix(mix(h, run), count);
                run = v;
                count = 1;
            }
        }
        h = mix(mix(h, run), count);
        h = fin(h);
        // Folds the high half into the low half so that all 64 finalized bits affect the int.
        return (int) (h ^ (h >>> 32));
    }

    public static final class Light {
        /**
         * Masks in wire order: sections with sky data, with block data, with empty sky and with
         * empty block light.
         */
        final BitSet sky, block, emptySky, emptyBlock;
        final List<byte[]> skyData = new ArrayList<>();
        /**
         * The nth array in each list belongs to the nth set bit of its mask.
         */
        final List<byte[]> blockData = new ArrayList<>(); // indexed by cumulative cardinality
        int sections; // count of sections read
        int start; // offset where the light data begins

        Light(BitSet sky, BitSet block, BitSet emptySky, BitSet emptyBlock) {
            this.sky = sky;
            this.block = block;
            this.emptySky = emptySky;
            this.emptyBlock = emptyBlock;
        }

        int state(int layer, int i) {
            BitSet has = layer == 0 ? sky : block, empty = layer == 0 ? emptySky : emptyBlock;
            // A data bit wins over an empty bit, and 0 means neither bit is set.
            return has.get(i) ? 1 : empty.get(i) ? 2 : 0;
        }

        byte[] data(int layer, int i) {
            BitSet has = layer == 0 ? sky : block;
            if (!has.get(i)) return null;
            // The number of set bits below i gives the array's position. For sky bits {1, 3, 4}, i
            // = 4 counts bits 1 and 3, so n = 2 and the third array is used.
            int n = has.get(0, i).cardinality();
            List<byte[]> l = layer == 0 ? skyData : blockData;
            // Returns null when the mask has more set bits than arrays were read.
            return n < l.size() ? l.get(n) : null;
        }

        // One hash per light section index (sections + 2 entries).
        int[] hashes() {
            // Entries cover light section indices 0 through sections + 1.
            int[] h = new int[sections + 2];
            for (int i = 0; i < h.length; i++) {
                long v = 1376283091369227076L;
                for (int layer = 0; layer < 2; layer++) {
                    int st = state(layer, i);
                    v = mix(v, st);
                    // Only state 1 has an array. Each 8 bytes are read little-endian into one
                    // long, so a 2048-byte array adds 256 mixes.
                    byte[] d = (st == 1) ? data(layer, i) : null;
                    if (d != null) for (int k = 0; k + 8 <= d.length; k += 8)
                        v = mix(v, (d[k] & 0xFFL) | ((d[k + 1] & 0xFFL) << 8) | ((d[k + 2] & 0xFFL) << 16)
                                | ((d[k + 3] & 0xFFL) << 24) | ((d[k + 4] & 0xFFL) << 32) | ((d[k + 5] & 0xFFL) << 40)
                                | ((d[k + 6] & 0xFFL) << 48) | ((d[k + 7] & 0xFFL) << 56));
                }
                v = fin(v);
                h[i] = (int) (v ^ (v >>> 32));
            }
            return h;
        }
    }

    // Light-plane state of the same packet (outside the fingerprint): kind per section index
    // (1=full 2048B array, 2=empty), arrays indexed by cumulative section number. Null for
    // legacy layouts or layout 0.
    public static Light light(byte[] b, int off, int len, int layout) {
        // Legacy layouts and a layout of 0 have no light structure to read here.
        if ((layout & (OLD_116 | OLD_112 | OLD_189 | OLD_1710)) != 0 || layout == 0) return null;
        Reader r = new Reader(b, off, len);
        r.i32(); // cx cz
        r.i32();
        // This repeats the fingerprint parse with a zero hash and discards the result, only to
        // move the cursor to the light data.
        if ((layout & HEIGHTMAP_LIST) != 0) {
            for (int n = r.vi(); n > 0; n--) {
                r.vi();
                r.skip(8L * r.vi());
            }
        } else nbt(r, layout);
        int size = r.vi();
        int secEnd = r.i + size;
        if (size < 0 || secEnd > r.end) throw new IllegalArgumentException("size");
        int sections = 0;
        while (r.i < secEnd) {
            if (zeros(b, r.i, secEnd)) { // trailing zero padding
                r.i = secEnd;
                break;
            }
            r.skip((layout & FLUID) != 0 ? 4 : 2);
            container(r, 0, 4096, 8, layout, null, null);
            container(r, 0, 64, 3, layout, null, null);
            sections++;
        }
        for (int n = r.vi(); n > 0; n--) {
            r.skip(3);
            r.vi();
            nbt(r, layout);
        }
        // The offset is recorded before the optional TRUST_EDGES byte, so start points at that
        // byte when it is present.
        int lightStart = r.i;
        if ((layout & TRUST_EDGES) != 0) r.skip(1);
        BitSet[] m = new BitSet[4];
        for (int k = 0; k < 4; k++) m[k] = bits(r, layout);
        Light l = new Light(m[0], m[1], m[2], m[3]);
        l.sections = sections;
        l.start = lightStart;
        for (int k = 0; k < 2; k++)
            for (int n = r.vi(); n > 0; n--) {
                if (r.vi() != 2048) throw new IllegalArgumentException("light");
                // The arrays are copied out of the packet buffer, so later changes to b do not
                // affect the stored light.
                byte[] d = Arrays.copyOfRange(b, r.i, r.i + 2048);
                r.skip(2048);
                (k == 0 ? l.skyData : l.blockData).add(d);
            }
        return l;
    }

    private static BitSet bits(Reader r, int layout) {
        int n = r.vi();
        long unit = (layout & BITSET_BYTES) != 0 ? 1L : 8L;
        // The declared size is checked against the remaining bytes before allocating, so a huge
        // count fails without a large allocation.
        if (n < 0 || unit * n > r.end - r.i) throw new IllegalArgumentException("mask");
        if ((layout & BITSET_BYTES) != 0) {
            byte[] d = new byte[n];
            for (int i = 0; i < n; i++) d[i] = (byte) r.u8();
            // BitSet.valueOf reads little-endian, so bit 0 is the lowest bit of the first byte or
            // long.
            return BitSet.valueOf(d);
        }
        long[] w = new long[n];
        for (int i = 0; i < n; i++) w[i] = r.i64();
        return BitSet.valueOf(w);
    }

    // RLE over pre-filled dense ids.
    private static long ids(long h, int[] ids, int[] cls) {
        // Same run-length scheme as container, but without the uniform-section tag; the legacy
        // parsers use it.
        int run = -1, count = 0;
        for (int k = 0; k < 4096; k++) {
            int id = ids[k];
            if (cls != null && id >= 0 && id < cls.length) id = cls[id];
            if (id == run) count++;
            else {
                if (count > 0) h = mix(mix(h, run), count);
                run = id;
                count = 1;
            }
        }
        return mix(mix(h, run), count);
    }

    // Legacy layout: [u8 full][u16 mask][varint size][u16 little-endian ids per section][light]
    // [256 biome bytes]; the data must end exactly at the packet end.
    private static long of189(Reader r, long h, int[] cls, Sections out) {
        if (r.u8() != 1) throw new IllegalArgumentException("not full");
        int mask = r.u16();
        h = mix(h, mask);
        int size = r.vi();
        int n = Integer.bitCount(mask), start = r.i;
        // No block entities follow, so the declared size must reach exactly to the packet end.
        if (size < 256 || start + size != r.end) throw new IllegalArgumentException("size");
        // Each section holds 8192 id bytes plus 2048 block-light bytes, and 2048 sky-light bytes
        // when present. For example, with mask 0b101 (n = 2) the size is 24832 with sky light or
        // 20736 without.
        boolean sky = size == n * 12288 + 256; // with sky light planes
        if (!sky && size != n * 10240 + 256) throw new IllegalArgumentException("length");
        for (int s = 0, y = 0; s < n; y++) {
            if ((mask & 1 << y) == 0) continue;
            int[] a = out == null ? new int[4096] : out.buffer();
            for (int k = 0; k < 4096; k++)
                a[k] = (r.b[r.i + k * 2] & 0xFF) | ((r.b[r.i + k * 2 + 1] & 0xFF) << 8);
            // All id planes come first, one section after another, before any light data.
            r.i += 8192;
            h = ids(h, a, cls);
            if (out != null) out.section(y, a);
            s++;
        }
        // Jumps over all the light planes to the biome bytes, which end exactly at r.end.
        r.i = start + n * (sky ? 12288 : 10240);
        for (int k = 0; k < 256; k++) h = mix(h, r.u8());
        return fin(h);
    }

    // Legacy layout: [u8 full][u16 mask][u16 add mask][i32 len][data][biomes]. Data holds the id
    // LSB planes, metadata nibbles, light planes, then the add nibbles of sections in the add mask.
    private static long of1710(Reader r, long h, int[] cls, Sections out) {
        if (r.u8() != 1) throw new IllegalArgumentException("not full");
        int mask = r.u16();
        int add = r.u16();
        h = mix(h, mask);
        int len = r.i32();
        if (len < 256 || r.i + len != r.end) throw new IllegalArgumentException("size");
        byte[] d = Arrays.copyOfRange(r.b, r.i, r.i + len);
        // Only add-mask bits that are also in the section mask count as sections with an add
        // plane.
        int n = Integer.bitCount(mask), na = Integer.bitCount(add & mask);
        // Per section: 4096 LSB bytes, 2048 metadata, 2048 block light and 2048 sky light when
        // present; then 2048 per add section, then 256 biome bytes. For example, n = 1 and na = 0
        // give 10496 with sky light.
        boolean sky = d.length == n * 10240 + na * 2048 + 256; // with sky light planes
        if (!sky && d.length != n * 8192 + na * 2048 + 256) throw new IllegalArgumentException("length");
        // Add planes come after all LSB, metadata and light planes.
        int metaAt = n * 4096, addAt = n * (4096 + 2048 * (sky ? 3 : 2));
        for (int ai = 0, s = 0, y = 0; s < n; y++) {
            if ((mask & 1 << y) == 0) continue;
            boolean hasAdd = (add & 1 << y) != 0;
            int[] a = out == null ? new int[4096] : out.buffer();
            for (int k = 0; k < 4096; k++) {
                int lsb = d[s * 4096 + k] & 0xFF;
                int nib = d[metaAt + s * 2048 + (k >> 1)] & 0xFF;
                // Even positions use the low nibble and odd positions the high nibble.
                int meta = (k & 1) == 0 ? nib & 0xF : nib >> 4;
                int msb = 0;
                if (hasAdd) {
                    int an = d[addAt + ai * 2048 + (k >> 1)] & 0xFF;
                    msb = (k & 1) == 0 ? an & 0xF : an >> 4;
                }
                // Combines the 12-bit block number with 4 metadata bits; for example lsb 1, meta 2
                // and msb 0 give (1 << 4) | 2 = 18.
                a[k] = ((msb << 8) | lsb) << 4 | meta;
            }
            // ai indexes add planes, so it advances only for sections that have one.
            if (hasAdd) ai++;
            h = ids(h, a, cls);
            if (out != null) out.section(y, a);
            s++;
        }
        // The biome bytes are the last 256 bytes of the data.
        for (int k = d.length - 256; k < d.length; k++) h = mix(h, d[k] & 0xFF);
        return fin(h);
    }

    private static boolean zeros(byte[] b, int from, int to) {
        // Returns true for an empty range.
        for (int i = from; i < to; i++) if (b[i] != 0) return false;
        return true;
    }

    private static long container(
            Reader r, long h, int size, int maxIndirect, int layout, int[] cls, int[] ids) {
        int bits = r.u8();
        if (bits > 32) throw new IllegalArgumentException("bits");
        // A zero-bit container is a single varint value. Unless NO_DATA_LENGTH is set, a
        // data-length varint follows and that many longs are skipped.
        if (bits == 0) { // single value
            int v = r.vi();
            if ((layout & NO_DATA_LENGTH) == 0) r.skip(8L * r.vi());
            if (ids != null) Arrays.fill(ids, v); // identity — before class filtering
            if (cls != null && v >= 0 && v < cls.length) v = cls[v];
            // The -1 marker keeps a single value v from hashing like a run of v.
            h = mix(h, -1L);
            return mix(h, v);
        }
        int[] pal = null;
        // Above maxIndirect there is no palette and the values are direct ids.
        if (bits <= maxIndirect) {
            int n = r.vi();
            if (n <= 0 || n > 4096) throw new IllegalArgumentException("palette");
            pal = new int[n];
            for (int k = 0; k < n; k++) pal[k] = r.vi();
        }
        // Values never cross a long. With 5 bits, 12 fit per long, so 4096 entries need (4096 +
        // 11) / 12 = 342 longs; 3-bit biomes need 4.
        int per = 64 / bits, longs = (size + per - 1) / per;
        // With NO_DATA_LENGTH the long count is implied rather than sent.
        if ((layout & NO_DATA_LENGTH) == 0 && r.vi() != longs) throw new IllegalArgumentException("data length");
        long mask = (1L << bits) - 1;
        int idx = 0, run = -1, count = 0;
        for (int l = 0; l < longs; l++) {
            long w = r.i64();
            // idx < size stops before the unused padding slots in the last long.
            for (int k = 0; k < per && idx < size; k++, idx++) {
                int v = (int) ((w >>> (k * bits)) & mask);
                if (pal != null) {
                    if (v >= pal.length) throw new IllegalArgumentException("index");
                    v = pal[v];
                }
                if (ids != null) ids[idx] = v;
                if (cls != null && v >= 0 && v < cls.length) v = cls[v];
                if (v == run) count++;
                else {
                    if (count > 0) h = mix(mix(h, run), count);
                    run = v;
                    count = 1;
                }
            }
        }
        // When every entry maps to one value, the hash equals the single-value form, so a palette
        // encoding and a single-value encoding of the same content give the same fingerprint.
        if (count == size) return mix(mix(h, -1L), run); // uniform ≡ single
        return mix(mix(h, run), count);
    }

    private static void nbt(Reader r, int layout) {
        int t = r.u8();
        // Tag type 0 means no tag, and it has no name or payload.
        if (t == 0) return;
        // A named tag carries a u16-length name before its payload.
        if ((layout & NAMED_NBT) != 0) r.skip(r.u16());
        payload(r, t, 0);
    }

    /**
     * Skips one NBT payload of type t. Depth is limited to 64 so that deeply nested lists or
     * compounds cannot exhaust the stack.
     */
    private static void payload(Reader r, int t, int depth) {
        if (depth > 64) throw new IllegalArgumentException("nbt depth");
        switch (t) {
            case 1: r.skip(1); break;
            case 2: r.skip(2); break;
            case 3: r.skip(4); break;
            case 4: r.skip(8); break;
            case 5: r.skip(4); break;
            case 6: r.skip(8); break;
            // Byte array with an i32 length; a negative length is rejected by skip.
            case 7: r.skip(r.i32()); break;
            case 8: r.skip(r.u16()); break;
            case 9:
                int et = r.u8();
                // A negative element count ends the loop without error. Element type 0 fails only
                // when the list has elements.
                for (int n = r.i32(); n > 0; n--) payload(r, et, depth + 1);
                break;
            case 10:
                // A compound lists named tags until an end tag of type 0.
                for (int ct; (ct = r.u8()) != 0; ) {
                    r.skip(r.u16());
                    payload(r, ct, depth + 1);
                }
                break;
            // Int and long arrays are an i32 count of 4- or 8-byte elements.
            case 11: r.skip(4L * r.i32()); break;
            case 12: r.skip(8L * r.i32()); break;
            default: throw new IllegalArgumentException("nbt " + t);
        }
    }

    private static long mix(long h, long v) {
        // This is MurmurHash3's 64-bit block mixing step. It depends on order, so mixing a and
        // then b differs from mixing b and then a.
        v *= 0x87C37B91114253D5L;
        v = Long.rotateLeft(v, 31);
        v *= 0x4CF5AD432745937FL;
        h ^= v;
        h = Long.rotateLeft(h, 27);
        return h * 5 + 0x52DCE729;
    }

    private static long fin(long h) {
        // MurmurHash3's 64-bit finalizer, which spreads every input bit across the whole result
        // before callers fold it to an int.
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        return h;
    }
}
