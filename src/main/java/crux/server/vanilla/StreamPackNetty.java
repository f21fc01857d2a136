package crux.server.vanilla;

import crux.server.core.StreamPack;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

// collects small outbound frame writes and sends them packed together through StreamPack as a
// single write, shortly after the flush that asked for them.
final class StreamPackNetty extends ChannelOutboundHandlerAdapter {
    /**
     * Pipeline name; install checks it so a channel never gets two of these handlers.
     */
    static final String NAME = "crux_zs";

    private final StreamPack pack = new StreamPack();
    /**
     * pend and promises are parallel lists: entry i of one belongs to entry i of the other, and
     * drain relies on that pairing.
     */
    private final List<byte[]> pend = new ArrayList<>();
    private final List<ChannelPromise> promises = new ArrayList<>();
    /**
     * Sum of the lengths in pend; it is reset to zero whenever pend is cleared.
     */
    private int pendBytes;
    /**
     * At most one delayed drain is waiting at a time.
     */
    private boolean scheduled;
    /**
     * Once set it is never cleared, and every later write passes straight through.
     */
    private boolean off;

    // added on the channel's event loop, before crux_cc_bytes if present, else before encoder.
    static void install(Channel ch) {
        if (ch == null || !ch.isOpen()) return;
        // The pipeline is changed on the event loop, the same thread that runs write and flush.
        ch.eventLoop().execute(() -> {
            try {
                ChannelPipeline pl = ch.pipeline();
                if (pl.get(NAME) != null || pl.get("encoder") == null) return;
                pl.addBefore(pl.get("crux_cc_bytes") != null ? "crux_cc_bytes" : "encoder",
                        NAME, new StreamPackNetty());
            } catch (RuntimeException e) {
                StreamPack.warn(e); // pipeline changed between the check and the add; this conn just runs unpacked
            }
        });
    }

    @Override public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // Messages that are not ByteBufs are forwarded unchanged and in order.
        if (off || !(msg instanceof ByteBuf b)) { ctx.write(msg, promise); return; }
        int n = b.readableBytes();
        // keep feeding the first bytes of each write to the packer until it has learned the pid.
        if (pack.pid < 0 && n > 0) {
            // Reads at most 16 bytes without moving the reader index, so the write itself is
            // unchanged.
            byte[] h = new byte[Math.min(n, 16)];
            b.getBytes(b.readerIndex(), h);
            pack.learn(h, 0, h.length);
        }
        // only small writes are held for packing; larger ones go straight through after the batch.
        if (pack.pid >= 0 && n != 0 && n < 1024) {
            byte[] copy = new byte[n];
            b.getBytes(b.readerIndex(), copy);
            // The bytes are copied, so the buffer is released here and never forwarded.
            b.release();
            pend.add(copy);
            promises.add(promise);
            pendBytes += n;
            // 128 << 10 is 131072 bytes; a batch that large is sent at once instead of waiting for
            // a flush.
            if (pendBytes >= (128 << 10)) drain(ctx);
            return;
        }
        // Held writes go out first, so a large or empty write never overtakes the smaller writes
        // queued before it.
        drain(ctx);
        ctx.write(msg, promise);
    }

    @Override public void flush(ChannelHandlerContext ctx) throws Exception {
        if (pend.isEmpty()) { ctx.flush(); return; }
        // A flush while a drain is scheduled is absorbed, because the scheduled task flushes
        // anyway.
        if (scheduled) return;
        scheduled = true;
        ctx.executor().schedule(() -> {
            scheduled = false;
            if (!ctx.channel().isActive()) { dropPending(); return; }
            drain(ctx);
            ctx.flush();
        }, 3, TimeUnit.MILLISECONDS);
    }

    @Override public void close(ChannelHandlerContext ctx, ChannelPromise promise) throws Exception {
        // Held writes are written ahead of the close, and flushed when a flush asked for them, since
        // the close fails whatever is still unflushed.
        drain(ctx);
        if (scheduled) ctx.flush();
        pack.end();
        ctx.close(promise);
    }

    // the channel is gone: discard held writes but still complete their promises.
    private void dropPending() {
        // Void promises are skipped.
        for (ChannelPromise p : promises) if (!p.isVoid()) p.trySuccess();
        pend.clear(); promises.clear(); pendBytes = 0;
    }

    private void drain(ChannelHandlerContext ctx) {
        if (pend.isEmpty()) return;
        // The lists are copied and cleared before packing, so the pending state is empty whether
        // pack returns or throws.
        List<byte[]> ps = new ArrayList<>(pend);
        List<ChannelPromise> pr = new ArrayList<>(promises);
        pend.clear(); promises.clear(); pendBytes = 0;
        byte[] out;
        try {
            out = pack.pack(ps);
        } catch (RuntimeException e) {
            // send the batch unpacked instead of dropping any of it, and stop packing for the connection's life.
            StreamPack.warn(e);
            off = true;
            for (int i = 0; i < ps.size(); i++) ctx.write(ctx.alloc().buffer(ps.get(i).length).writeBytes(ps.get(i)), pr.get(i));
            return;
        }
        // The whole batch goes out as one write, and each held promise takes that write's outcome.
        ctx.write(ctx.alloc().buffer(out.length).writeBytes(out)).addListener(f -> {
            for (ChannelPromise p : pr) if (f.isSuccess()) p.trySuccess(); else p.tryFailure(f.cause());
        });
    }
}
