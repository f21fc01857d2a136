package crux.server.forgemcp;

import crux.server.core.ChunkCache;
import crux.server.core.ChunkEdits;
import crux.server.core.Crux;
import crux.server.core.Terrain;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.INetHandler;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.server.SPacketChunkData;
import net.minecraft.network.play.server.SPacketCustomPayload;
import net.minecraft.network.play.server.SPacketJoinGame;

/**
 * The per-connection hook that serves {@link ChunkCache}: full chunk packets
 * may be replaced by cache messages, and a returning player's packets are
 * held from SPacketJoinGame until released or a timeout.
 */
final class ChunkCacher extends ChannelOutboundHandlerAdapter {
    /** The layout id passed to the chunk hash and cache. */
    static final int LAYOUT = 257;
    /** Handlers currently holding packets, by player id. */
    static final Map<UUID, ChunkCacher> HOLDING = new ConcurrentHashMap<>();
    /** One-way brake: an exception in the cache path turns the cache off for
     *  every connection. */
    static volatile boolean broken;

    private final CruxOldForge mod;
    private final INetHandler handler;
    /** Captured when the hold begins so the release can run on this channel's
     *  executor. */
    private ChannelHandlerContext ctx;
    /**
     * While holding, every frame from SPacketJoinGame onward is queued (up to a
     * limit) until release. A timer releases everything after eight seconds.
     */
    private boolean holding;
    private boolean done;
    private UUID id;
    private final List<Object[]> queue = new ArrayList<>();

    ChunkCacher(CruxOldForge mod, INetHandler handler) {
        this.mod = mod;
        this.handler = handler;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // Pass straight through when the cache has latched off, the handler is not a play handler,
        // the player is not set yet, or the mod is off.
        if (broken || !(handler instanceof NetHandlerPlayServer)
                || ((NetHandlerPlayServer) handler).field_147369_b == null
                || !mod.on()) {
            ctx.write(msg, promise);
            return;
        }
        NetHandlerPlayServer h = (NetHandlerPlayServer) handler;
        try {
            if (!done) {
                if (holding) {
                    // The hold queue is capped at 50,000 frames; past that, frames fall through
                    // and are written ahead of the queued ones.
                    if (queue.size() < 50_000) {
                        queue.add(new Object[]{msg, promise});
                        return;
                    }
                } else if (msg instanceof SPacketJoinGame) {
                    Crux c = mod.crux;
                    // The player id is kept so the release can drop this handler from HOLDING and
                    // mark the player.
                    id = h.field_147369_b.func_110124_au();
                    if (c.chunks.on() && c.chunks.returning(id)) {
                        holding = true;
                        this.ctx = ctx;
                        HOLDING.put(id, this);
                        // The timer passes true, so a hold that ends by timeout marks the player
                        // as not returning.
                        ctx.executor().schedule(() -> release(true), 8, TimeUnit.SECONDS);
                    } else {
                        // Not a returning player: nothing to hold on this connection.
                        done = true;
                    }
                }
            }
            // Queued frames come back through here on release with done set, so chunk packets are
            // rewritten then rather than when queued.
            if (msg instanceof SPacketChunkData) {
                Object use = cached(h, (SPacketChunkData) msg);
                if (use != null) msg = use;
            }
        } catch (Throwable t) {
            broken = true;
            mod.log(cacheOffMessage(String.valueOf(t)));
        }
        ctx.write(msg, promise);
    }

    /** Ends the hold and writes the queued packets; on a timeout the player is
     *  marked as not returning. */
    void release(boolean timedOut) {
        // ctx is only set when a hold begins, so a release on a connection that never held does
        // nothing.
        ChannelHandlerContext c = ctx;
        if (c == null) return;
        // Runs on the channel's executor so the queued writes happen on the
        // same thread as every other write of this handler.
        c.executor().execute(() -> {
            // The done check makes the timer and an explicit release run the body at most once.
            if (done) return;
            done = true;
            holding = false;
            HOLDING.remove(id, this);
            if (timedOut) mod.crux.chunks.notReturning(id);
            try {
                // Re-entering write with done set skips the hold logic, so each frame is written
                // rather than queued again.
                for (Object[] q : queue) write(c, q[0], (ChannelPromise) q[1]);
            } catch (Exception e) {
                mod.log(releaseMessage(String.valueOf(e)));
            }
            queue.clear();
            c.flush();
        });
    }

    /** Canonical bytes of one chunk packet: encode, decode, then encode again. */
    static byte[] canon(SPacketChunkData pk) throws IOException {
        ByteBuf b = Unpooled.buffer(65536);
        try {
            PacketBuffer fb = new PacketBuffer(b);
            pk.func_148840_b(fb);
            SPacketChunkData canon = new SPacketChunkData();
            canon.func_148837_a(fb);
            // The decode consumed the buffer; clear resets both indexes so the second encode
            // starts at byte 0.
            b.clear();
            canon.func_148840_b(fb);
            byte[] out = new byte[b.readableBytes()];
            b.readBytes(out);
            return out;
        } finally {
            b.release();
        }
    }

    /** Rewrite full-chunk packets to cache messages, or null to leave the
     *  packet untouched. Any failure thrown here latches {@link #broken}. */
    private Object cached(NetHandlerPlayServer h, SPacketChunkData pk) throws IOException {
        ChunkCache cc = mod.crux.chunks;
        UUID id = h.field_147369_b.func_110124_au();
        // Observing terrain wants every full-chunk packet even once the
        // cache has gone idle.
        Terrain terrain = mod.crux.terrain;
        terrain.version("1.12.2", LAYOUT);
        boolean obs = terrain.observing();
        if (cc.idle(id) && !ChunkCache.TESTING && !obs) return null;
        ByteBuf b = Unpooled.buffer(65536);
        try {
            PacketBuffer fb = new PacketBuffer(b);
            pk.func_148840_b(fb);
            // The encoded layout begins with int x at byte 0, int z at byte 4 and the full-chunk
            // flag at byte 8.
            int cx = b.getInt(0), cz = b.getInt(4);
            if (!b.getBoolean(8)) return null; // partial updates: pass through
            String dim = dimName(h.field_147369_b.field_71093_bK);
            // Without a known hash, go on only when testing, observing or seeding.
            Long want = cc.known(id, dim, cx, cz);
            if (want == null && !ChunkCache.TESTING && !obs && !cc.seedPlayer(id)) return null;
            // Re-encode so the hash is taken over canonical bytes.
            SPacketChunkData canon = new SPacketChunkData();
            canon.func_148837_a(fb);
            b.clear();
            canon.func_148840_b(fb);
            // Unpooled.buffer is heap-backed, so array() is valid; the start is arrayOffset plus
            // readerIndex, which is 0 after clear.
            long hash = ChunkCache.chunkHash(b.array(), b.arrayOffset() + b.readerIndex(),
                    b.readableBytes(), LAYOUT);
            if (obs) terrain.observe(id, dim, cx, cz, b.array(), b.arrayOffset() + b.readerIndex(),
                    b.readableBytes(), hash);
            byte[] msg = cc.decide(id, dim, cx, cz, b.array(), b.arrayOffset() + b.readerIndex(),
                    b.readableBytes(), LAYOUT, hash, want, want == null ? null
                            : ChunkEdits.get(h.field_147369_b.field_71093_bK, cx, cz));
            // A null decision leaves the original chunk packet to be written.
            return msg == null ? null
                    : new SPacketCustomPayload("crux:api",
                            new PacketBuffer(Unpooled.wrappedBuffer(msg)));
        } finally {
            b.release();
        }
    }

    private static String cacheOffMessage(String s) { return "[Crux] chunk cache off: " + s; }
    private static String dimName(int dim) { return "dim" + dim; }
    private static String releaseMessage(String s) { return "[Crux] chunk cache release: " + s; }
}
