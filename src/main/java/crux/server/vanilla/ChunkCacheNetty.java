package crux.server.vanilla;

import crux.server.core.ChunkCache;
import crux.server.core.StreamPack;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;

import java.lang.reflect.Field;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.server.level.ServerPlayer;

/**
 * Per-player outbound handler placed before packet_handler; holds a returning player's writes
 * after login and swaps cached chunk packets out.
 */
public final class ChunkCacheNetty extends ChannelOutboundHandlerAdapter {
    private ChunkCacheNetty(ServerPlayer player) { this.player = player; }
    private final ServerPlayer player;

    private ChannelHandlerContext ctx;
    /**
     * Written only on the channel's event loop; ctx stays null until a hold starts.
     */
    private boolean holding, done;
    private final List<Object[]> queue = new ArrayList<>();

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise prom) throws Exception {
        // after login, hold a returning player's writes until released (8 s at most);
        // on any error turn the chunk cache off and pass writes through
        if (!done && !ChunkCacheHold.broken) try { if (!holding) {
            // Only the login packet can start a hold; earlier writes pass straight through.
            if (msg instanceof ClientboundLoginPacket) {
                var v = CruxVanilla.INSTANCE;
                UUID id = player.getUUID();
                if (v.on() && v.crux.chunks.on() && v.crux.chunks.returning(id)) {
                    holding = true;
                    this.ctx = ctx;
                    ChunkCacheHold.HOLDS.put(id, this);
                    if (ChunkCache.TESTING) v.log("srvtest cc hold start");
                    // The timeout release is a no-op if the hold was already released.
                    ctx.executor().schedule(() -> release(true), 8, TimeUnit.SECONDS);
                } else done = true; // not returning: no hold
            }
        } else {
            // Capped at 50,000 messages; the next one releases the queue, then is written after
            // it, keeping order.
            if (queue.size() < 50_000) { queue.add(new Object[] { msg, prom }); return; }
            release(false); // queue full: release the held writes, then write this one
        } } catch (Throwable t) { ChunkCacheHold.fail(t); }
        // Replayed writes from release also get here, since done is already true.
        if (!ChunkCacheHold.broken && ChunkCacheHook.isChunk(msg)) try {
            // The promise still succeeds so its listeners are not left waiting, though nothing was
            // written.
            if (ChunkCacheHook.cached(player, msg)) { prom.trySuccess(); return; } // served from the cache
        } catch (Throwable t) { ChunkCacheHold.fail(t); } // error: send in full
        ctx.write(msg, prom);
    }

    /** Write the held messages in order through {@link #write} and flush, on the channel's
     *  event loop. @param timeout true when the hold expired */
    void release(boolean timeout) {
        ChannelHandlerContext c = ctx;
        if (c == null) return;
        // run on the channel's event loop
        if (!c.executor().inEventLoop()) { c.executor().execute(() -> release(timeout)); return; }
        // Checked after the hop to the event loop, so a timeout racing an explicit release runs
        // only once.
        if (done) return;
        done = true;
        holding = false;
        UUID id = player.getUUID();
        // Removes only this handler, not a newer one registered for the same player.
        ChunkCacheHold.HOLDS.remove(id, this);
        var v = CruxVanilla.INSTANCE;
        if (timeout) v.crux.chunks.notReturning(id);
        if (ChunkCache.TESTING) v.log("srvtest cc hold release " + queue.size() + (timeout ? " timeout" : ""));
        // Copied and cleared first; done is set, so replayed writes are not queued again.
        List<Object[]> out = new ArrayList<>(queue);
        queue.clear();
        // An exception stops the replay of the remaining messages, but the flush still runs.
        try { for (Object[] q : out) write(c, q[0], (ChannelPromise) q[1]); }
        catch (Exception e) { v.log("[Crux] chunk cache release: " + e); }
        c.flush();
    }

    static final String NAME = "crux_chunk_cache";

    /** Finds the channel (listener -> connection -> channel), registers the stream pack
     *  installer for the player and adds this handler before {@code packet_handler}. */
    public static void install(Object listener, ServerPlayer player) {
        if (player == null) return;
        try {
            Channel ch = channel(listener);
            if (ch == null) return;
            ChannelPipeline pl = ch.pipeline();
            // Registered even when the handler below is not added.
            StreamPack.INSTALL.put(player.getUUID(), () -> StreamPackNetty.install(ch));
            // Never adds a second handler, and skips pipelines without packet_handler.
            if (pl.get(NAME) != null || pl.get("packet_handler") == null) return;
            pl.addBefore("packet_handler", NAME, new ChunkCacheNetty(player));
        } catch (RuntimeException | ReflectiveOperationException e) {
            // fail open: vanilla sending for this player
            CruxVanilla.INSTANCE.log("[Crux] chunk cache pipeline: " + e);
        }
    }

    /** The connection's remote address, or null. */
    static SocketAddress remote(Object listener) {
        try { Connection conn = connection(listener); return conn == null ? null : conn.getRemoteAddress(); }
        catch (RuntimeException | ReflectiveOperationException e) { return null; }
    }

    /**
     * Cached after the first lookup: the first field of a matching type, searching from the
     * subclass upward.
     */
    private static volatile Field connField, channelField;

    /** The listener's Connection, found by field type. */
    private static Connection connection(Object listener) throws ReflectiveOperationException {
        Field cf = connField;
        if (cf == null) {
            for (Class<?> k = listener.getClass(); k != null && cf == null; k = k.getSuperclass())
                for (Field f : k.getDeclaredFields())
                    if (Connection.class.isAssignableFrom(f.getType())) { f.setAccessible(true); cf = f; break; }
            // Not cached when absent, so the search repeats on the next call.
            if (cf == null) return null;
            connField = cf;
        }
        return (Connection) cf.get(listener);
    }

    private static Channel channel(Object listener) throws ReflectiveOperationException {
        Object conn = connection(listener);
        if (conn == null) return null;
        Field chf = channelField;
        if (chf == null) {
            for (Class<?> k = conn.getClass(); k != null && chf == null; k = k.getSuperclass())
                for (Field f : k.getDeclaredFields())
                    if (Channel.class.isAssignableFrom(f.getType())) { f.setAccessible(true); chf = f; break; }
            if (chf == null) return null;
            channelField = chf;
        }
        return (Channel) chf.get(conn);
    }
}
