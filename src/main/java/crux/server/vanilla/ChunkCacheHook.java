package crux.server.vanilla;

import crux.server.core.ChunkCache;
import crux.server.core.Terrain;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.SharedConstants;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Decides per outgoing chunk packet whether the client is served from its cache instead of the
 * full packet.
 */
public final class ChunkCacheHook {
    private ChunkCacheHook() {}

    public static final boolean SUPPORTED = true;
    /**
     * Passed to terrain.version, chunkHash and decide, so all three use the same layout.
     */
    public static final int LAYOUT = 79;

    /**
     * Per-thread 64 KiB heap buffer; heap-backed, so array() is valid for hashing below.
     */
    private static final ThreadLocal<ByteBuf> BUF = ThreadLocal.withInitial(() -> Unpooled.buffer(65536));
    /**
     * Filled lazily; racing threads compute the same value.
     */
    private static volatile String mc;
    private static boolean rewriteWarned;

    /** True when the chunk packet was served from the cache (its decision went out as an
     *  API payload) so the packet itself must not be sent; in testing also logs rates once a second. */
    public static boolean cached(ServerPlayer p, Object packet) {
        if (ChunkCache.TESTING && isChunk(packet)) {
            long t0 = System.nanoTime();
            boolean r = cachedInner(p, packet);
            synchronized (ChunkCacheHook.class) {
                rateNanos += System.nanoTime() - t0; rateSent++; if (r) rateUse++;
                long now = System.currentTimeMillis();
                // The first window only sets rateAt; nothing is logged until a full second has
                // passed.
                if (now - rateAt >= 1000) {
                    if (rateAt != 0) CruxVanilla.INSTANCE.log("srvtest cc rate sent " + rateSent + " use " + rateUse + " hookMs " + rateNanos / 1000000 + " enc " + phEnc / 1000000 + " canon " + phCanon / 1000000 + " hash " + phHash / 1000000 + " decide " + phDecide / 1000000 + " testDeflate " + ChunkCache.testDeflateNanos.getAndSet(0) / 1000000 + " shell " + ChunkCache.testShellNanos.getAndSet(0) / 1000000 + " strip " + ChunkCache.testStripNanos.getAndSet(0) / 1000000 + " notKnown " + phNotKnown);
                    phEnc = phCanon = phHash = phDecide = 0; phNotKnown = 0; rateAt = now;
                    rateSent = rateUse = 0; rateNanos = 0;
                }
            }
            return r;
        }
        return cachedInner(p, packet);
    }

    /** Per-second counters for {@link #cached} (cc testing). */
    private static long rateAt, rateNanos; private static int rateSent, rateUse;
    /** Per-phase time sums (cc testing). */
    static long phEnc, phCanon, phHash, phDecide; static int phNotKnown;

    static boolean cachedInner(ServerPlayer p, Object packet) {
        if (packet instanceof ClientboundBundlePacket bp) return bundle(p, bp);
        if (!(packet instanceof ClientboundLevelChunkWithLightPacket c)) return false;
        var v = CruxVanilla.INSTANCE;
        ChunkCache cc = v.crux.chunks; Terrain terrain = v.crux.terrain;
        // mcName returns "" when the version can't be read by reflection.
        String name = mc; if (name == null) mc = name = mcName();
        terrain.version(name, LAYOUT);
        boolean obs = terrain.observing();
        // Nothing to do when the player is idle and nothing is measuring or observing, or when the
        // mod is off.
        if ((cc.idle(p.getUUID()) && !cc.measuring() && !obs) || !v.on()) return false;
        // thread-local scratch buffer, replaced once it has grown past 1 MiB
        ByteBuf b = BUF.get(); if (b.capacity() > (1 << 20)) BUF.set(b = Unpooled.buffer(65536));
        b.clear();
        String dim = p.level().dimension().identifier().toString();
        final int cx, cz; final Long want; final long h;
        try {
            long q0 = ChunkCache.TESTING ? System.nanoTime() : 0;
            RegistryFriendlyByteBuf rb = new RegistryFriendlyByteBuf(b, p.level().registryAccess());
            // encode the outgoing packet; its first two ints are the chunk x/z
            ClientboundLevelChunkWithLightPacket.STREAM_CODEC.encode(rb, c);
            long q1 = ChunkCache.TESTING ? System.nanoTime() : 0;
            // Absolute reads at 0 and 4 rely on the buffer having been cleared before encoding.
            cx = b.getInt(0); cz = b.getInt(4);
            want = cc.known(p.getUUID(), dim, cx, cz);
            if (ChunkCache.TESTING && want == null && !obs && !cc.seedPlayer(p.getUUID())) { synchronized (ChunkCacheHook.class) { phNotKnown++; } }
            // With no known record and no measuring, observing or seeding, the packet is sent as
            // is.
            if (want == null && !cc.measuring() && !obs && !cc.seedPlayer(p.getUUID())) return false;
            // decode and re-encode to get the canonical bytes that are hashed
            ClientboundLevelChunkWithLightPacket canon =
                ClientboundLevelChunkWithLightPacket.STREAM_CODEC.decode(rb);
            // The decode consumed the first encoding; clearing leaves only the canonical bytes in
            // the buffer.
            b.clear();
            ClientboundLevelChunkWithLightPacket.STREAM_CODEC.encode(rb, canon);
            long q2 = ChunkCache.TESTING ? System.nanoTime() : 0;
            h = ChunkCache.chunkHash(b.array(), b.arrayOffset() + b.readerIndex(), b.readableBytes(), LAYOUT);
            if (ChunkCache.TESTING) { long q3 = System.nanoTime();
                synchronized (ChunkCacheHook.class) { phEnc += q1 - q0; phCanon += q2 - q1; phHash += q3 - q2; } }
            // The observer gets exactly the bytes and hash that decide sees.
            if (obs) terrain.observe(p.getUUID(), dim, cx, cz, b.array(), b.arrayOffset() + b.readerIndex(), b.readableBytes(), h);
        } catch (RuntimeException e) {
            // fail open: the packet is sent unchanged
            if (!rewriteWarned) { rewriteWarned = true; System.out.println("[Crux] cc chunk rewrite failed: " + e); }
            return false;
        }
        long q4 = ChunkCache.TESTING ? System.nanoTime() : 0;
        // Outside the try, so an exception here reaches the caller, where ChunkCacheNetty turns
        // the cache off.
        byte[] msg = cc.decide(p.getUUID(), dim, cx, cz, b.array(), b.arrayOffset() + b.readerIndex(), b.readableBytes(), LAYOUT, h, want);
        if (ChunkCache.TESTING) synchronized (ChunkCacheHook.class) { phDecide += System.nanoTime() - q4; }
        // cached only when the decision message went out as an API payload
        return msg != null && v.apiPayload(v.wrap(p), msg);
    }

    /** A bundle holding exactly one chunk packet: when that chunk is served from the
     *  cache, the other sub-packets are sent without it (unbundled if only one is left). */
    private static boolean bundle(ServerPlayer p, ClientboundBundlePacket bp) {
        Object chunk = null; int n = 0;
        // Counts chunk sub-packets; with several, chunk holds the last one but is not used.
        for (Object s : bp.subPackets()) if (s instanceof ClientboundLevelChunkWithLightPacket) { chunk = s; n++; }
        // a bundle with several chunks is sent in full
        if (n != 1 || !cached(p, chunk)) return false;
        List<Object> rest = new ArrayList<>();
        for (Object s : bp.subPackets()) if (s != chunk) rest.add(s);
        // One remaining sub-packet goes alone, none sends nothing; either way the original bundle
        // is dropped.
        if (rest.size() == 1) p.connection.send((Packet) rest.get(0));
        else if (!rest.isEmpty())
            p.connection.send(new ClientboundBundlePacket((List) rest));
        return true;
    }

    /** A chunk packet, or a bundle that may contain one. */
    public static boolean isChunk(Object packet) {
        return packet instanceof ClientboundLevelChunkWithLightPacket
            || packet instanceof ClientboundBundlePacket;
    }

    /** Resend a resident chunk in full to a player whose view contains it, after dropping
     *  it from the player's cache record; sent without light data. */
    static void resend(ServerPlayer player, int cx, int cz) {
        ServerLevel level = player.level();
        if (!player.getChunkTrackingView().contains(cx, cz)) return; // not in the player's view
        LevelChunk ch = level.getChunkSource().getChunkNow(cx, cz);
        if (ch == null) return;
        // Dropped before sending, because the full packet passes back through the cache hook on
        // its way out.
        CruxVanilla.INSTANCE.crux.chunks.forget(player.getUUID(), cx, cz);
        player.connection.send(new ClientboundLevelChunkWithLightPacket(ch, level.getLightEngine(), null, null));
    }

    private static String mcName() {
        try {
            // The version method name differs between releases, so both are tried; "" if neither
            // exists.
            Object v = SharedConstants.class.getMethod("getCurrentVersion").invoke(null);
            for (String n : new String[] { "name", "getName" })
                try { return String.valueOf(v.getClass().getMethod(n).invoke(v)); } catch (NoSuchMethodException ignored) {}
        } catch (ReflectiveOperationException | RuntimeException ignored) {}
        return "";
    }
}
