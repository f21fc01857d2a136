// Stands in for the Crux service's hosted Discord bot: the end of the bridge's WebSocket, driven from the console.
package crux.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Predicate;

public final class BotHost {
    /** Where arriving messages are printed. */
    public static volatile Consumer<String> out = System.out::println;
    private static final Set<Channel> bridges = ConcurrentHashMap.newKeySet();
    private static final Map<String, JsonArray> roles = new ConcurrentHashMap<>();
    private static final AtomicLong req = new AtomicLong();
    private static Predicate<String> auth;

    /** auth tells whether an "authorization" value names a paired server. Returns the port. */
    public static int start(int port, Predicate<String> auth) {
        BotHost.auth = auth;
        Channel ch = new ServerBootstrap().group(new NioEventLoopGroup(1)).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel c) {
                        c.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(65536),
                                new WebSocketServerProtocolHandler("/bot"), new SimpleChannelInboundHandler<TextWebSocketFrame>() {
                                    @Override
                                    protected void channelRead0(ChannelHandlerContext x, TextWebSocketFrame f) { in(x.channel(), f.text()); }

                                    @Override
                                    public void channelInactive(ChannelHandlerContext x) { bridges.remove(x.channel()); }
                                });
                    }
                }).bind("127.0.0.1", port).syncUninterruptibly().channel();
        int p = ((InetSocketAddress) ch.localAddress()).getPort();
        CruxService.botUrl = "ws://127.0.0.1:" + p + "/bot";
        CruxService.botConsole = BotHost::console;
        return p;
    }

    /** Printed after it is handled, so a bridge is registered by the time its hello shows. */
    private static void in(Channel c, String m) {
        JsonObject j = JsonParser.parseString(m).getAsJsonObject();
        String t = j.has("t") ? j.get("t").getAsString() : "";
        if (t.equals("hello")) {
            if (auth.test(j.has("auth") ? j.get("auth").getAsString() : null)) {
                bridges.add(c);
                c.writeAndFlush(new TextWebSocketFrame("{\"t\":\"ready\"}"));
            } else c.writeAndFlush(new CloseWebSocketFrame(4001, "unauthorized")).addListener(ChannelFutureListener.CLOSE);
        } else if (t.equals("roles") && bridges.contains(c)) {
            j.add("roles", roles.getOrDefault(j.get("user").getAsString(), new JsonArray()));
            c.writeAndFlush(new TextWebSocketFrame(j.toString()));
        }
        out.accept(m);
    }

    /** chat NAME TEXT | link USER CODE | roles USER ROLE... | cmd ACTION or cmd {JSON} | status */
    static void console(String line) {
        String[] a = line.trim().split("\\s+", 3);
        JsonObject o = new JsonObject();
        switch (a[0]) {
            case "chat" -> { o.addProperty("t", "chat"); o.addProperty("name", a[1]); o.addProperty("text", a[2]); }
            case "link" -> { o.addProperty("t", "link"); o.addProperty("user", a[1]); o.addProperty("code", a[2]); }
            case "roles" -> {
                JsonArray r = new JsonArray();
                if (a.length > 2) for (String s : a[2].split("\\s+")) r.add(s);
                roles.put(a[1], r);
                return;
            }
            case "cmd" -> {
                String rest = line.trim().substring(3).trim();
                if (rest.startsWith("{")) o = JsonParser.parseString(rest).getAsJsonObject();
                else o.addProperty("action", rest);
                o.addProperty("t", "cmd");
                o.addProperty("req", req.incrementAndGet());
            }
            case "status" -> { o.addProperty("t", "status"); o.addProperty("req", req.incrementAndGet()); }
            default -> { out.accept("?"); return; }
        }
        for (Channel c : bridges) c.writeAndFlush(new TextWebSocketFrame(o.toString()));
    }
}
