/*
 * Inserts a Netty inbound handler ahead of the game's packet handler on a connection so
 * custom-payload packets can be inspected before normal processing. attach finds the
 * NetworkManager's Channel field by reflection. It names the handler crux_sniffer and anchors it
 * before "fml:packet_handler" when that handler exists, else before "packet_handler". channelRead
 * copies the bytes of MC|Brand or crux:api payloads and hands them to the mod's brand or apiIn
 * callbacks, then forwards every message down the pipeline. attachOut reuses the same lookup to
 * insert any given handler under a caller-chosen name.
 */
package crux.server.forgemcp;

import crux.server.CruxServerCore;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.network.INetHandler;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.client.CPacketCustomPayload;

/** Watches client packets on the underlying Netty channel, ahead of the packet handler, to
 * learn the client brand (MC|Brand) and Crux API frames. Client->server only. */
final class Sniffer extends ChannelInboundHandlerAdapter
{
    /**
     * Read once at class load from the crux.srvtest system property. When true, extra log lines
     * are written for attachment, for each new channel name, and for swallowed errors.
     */
    private static final boolean TESTING = Boolean.getBoolean("crux.srvtest");
    private final CruxOldForge mod;
    /**
     * Only a NetHandlerPlayServer here makes channelRead inspect packets; any other handler type
     * just passes everything through.
     */
    private final INetHandler handler;
    /**
     * Channel names already logged in testing mode, so each name is logged once per sniffer
     * instance; it only grows when TESTING is set.
     */
    private final Set<String> seen = new HashSet<String>();

    private Sniffer(CruxOldForge mod, INetHandler handler)
    {
        this.mod = mod;
        this.handler = handler;
    }

    static void attach(CruxOldForge mod, NetworkManager nm, INetHandler handler)
    {
        Channel ch = null;
        // Every field typed exactly Channel is read, so if several match the last one wins; a
        // reflection failure abandons attachment without logging.
        for (Field f : NetworkManager.class.getDeclaredFields())
            if (f.getType() == Channel.class)
            {
                try { f.setAccessible(true); ch = (Channel) f.get(nm); } catch (ReflectiveOperationException e) { return; }
            }
        if (ch == null) return;
        ChannelPipeline pipe = ch.pipeline();
        // The name check makes attach idempotent: a second call on the same pipeline adds nothing.
        if (pipe.get("crux_sniffer") != null) return;
        String anchor = pipe.get("fml:packet_handler") != null ? "fml:packet_handler" : "packet_handler";
        // If neither anchor exists, the sniffer is not installed and the pipeline's current
        // handler names are logged instead.
        if (pipe.get(anchor) != null) pipe.addBefore(anchor, "crux_sniffer", new Sniffer(mod, handler));
        else mod.log(NO_HANDLER_MESSAGE + anchor + IN_MARKER + pipe.names());
        // Logged whether or not the sniffer was actually added.
        if (TESTING) mod.log(TESTING_ATTACH_MESSAGE + anchor + ' ' + handler.getClass().getSimpleName());
    }

    static void attachOut(NetworkManager nm, String name, ChannelHandler handler)
    {
        // Unlike attach, the pipeline work runs inside the loop for each matching field, and
        // runtime errors from the pipeline also end the call quietly.
        for (Field f : NetworkManager.class.getDeclaredFields())
            if (f.getType() == Channel.class)
            {
                try
                {
                    f.setAccessible(true);
                    Channel ch = (Channel) f.get(nm);
                    ChannelPipeline pipe = ch.pipeline();
                    // Netty rejects duplicate handler names, so an existing name returns early
                    // instead of throwing.
                    if (pipe.get(name) != null) return;
                    String anchor = pipe.get("fml:packet_handler") != null ? "fml:packet_handler" : "packet_handler";
                    if (pipe.get(anchor) != null) pipe.addBefore(anchor, name, handler);
                } catch (ReflectiveOperationException | RuntimeException e) { return; }
            }
    }

    /**
     * Only client custom-payload packets on a play connection are examined; the message object
     * itself is never changed or consumed.
     */
    @Override public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception
    {
        if (msg instanceof CPacketCustomPayload && handler instanceof NetHandlerPlayServer)
        {
            NetHandlerPlayServer play = (NetHandlerPlayServer) handler;
            // Payloads that arrive while play.field_147369_b is still null are passed on without
            // inspection.
            if (play.field_147369_b != null) try
            {
                CPacketCustomPayload p = (CPacketCustomPayload) msg;
                String ch = p.func_149559_c();
                if (TESTING && seen.add(ch)) mod.log(CHANNEL_MESSAGE + ch);
                if ("MC|Brand".equals(ch) || "crux:api".equals(ch))
                {
                    ByteBuf buf = p.func_180760_b();
                    // getBytes at readerIndex copies the readable bytes without moving the reader
                    // index, so the downstream packet handler still sees the full payload.
                    byte[] data = new byte[buf.readableBytes()];
                    buf.getBytes(buf.readerIndex(), data);
                    if ("MC|Brand".equals(ch)) mod.brand(play.field_147369_b.func_70005_c_(), CruxServerCore.readBrand(data));
                    else mod.apiIn(play.field_147369_b.func_70005_c_(), data);
                }
            } catch (Throwable t) { if (TESTING) mod.log(ERROR_MESSAGE + t); }
        }
        // Reached even when inspection threw, because the catch swallows every Throwable, so a bad
        // payload never blocks normal packet handling.
        super.channelRead(ctx, msg);
    }
    private static final String NO_HANDLER_MESSAGE = "sniffer: no ";
    private static final String IN_MARKER = " in ";
    private static final String TESTING_ATTACH_MESSAGE = "srvtest sniffer ";
    private static final String CHANNEL_MESSAGE = "srvtest sniffer channel ";
    private static final String ERROR_MESSAGE = "srvtest sniffer error ";
}
