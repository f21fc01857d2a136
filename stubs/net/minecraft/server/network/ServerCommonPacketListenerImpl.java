// Stand-in for Minecraft's ServerCommonPacketListenerImpl. Custom payloads arrive raw (DiscardedPayload);
// minecraft:register declares the client's channels, other channels go to the receivers the loaders add.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.DiscardedPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public abstract class ServerCommonPacketListenerImpl implements PacketListener {
    public static final Map<Identifier, BiConsumer<ServerPlayer, byte[]>> RECEIVERS = new ConcurrentHashMap<>();
    private static final Identifier REGISTER = Identifier.withDefaultNamespace("register");

    protected final MinecraftServer server;
    protected final Connection connection;
    private final GameProfile playerProfile;
    private final int latency;

    protected ServerCommonPacketListenerImpl(MinecraftServer server, Connection connection, CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        this.playerProfile = cookie.gameProfile();
        this.latency = cookie.latency();
        connection.setListener(this);
    }

    protected GameProfile playerProfile() { return playerProfile; }
    public Connection getConnection() { return connection; }
    public int latency() { return latency; }
    public void send(Packet<?> packet) { connection.send(packet); }
    public void disconnect(Component reason) { connection.disconnect(reason); }

    /**
     * Vanilla Minecraft ignores these payloads. Here, ids other than register reach a receiver
     * only on a game listener, so configuration-phase payloads are dropped.
     */
    public void handleCustomPayload(ServerboundCustomPayloadPacket packet) {
        if (!(packet.payload() instanceof DiscardedPayload d)) return;
        if (d.id().equals(REGISTER)) {
            for (String s : new String(d.data(), StandardCharsets.UTF_8).split("\0")) if (!s.isEmpty()) connection.channels.add(Identifier.parse(s));
            return;
        }
        BiConsumer<ServerPlayer, byte[]> r = RECEIVERS.get(d.id());
        if (r != null && this instanceof ServerGamePacketListenerImpl g) r.accept(g.player, d.data());
    }
}
