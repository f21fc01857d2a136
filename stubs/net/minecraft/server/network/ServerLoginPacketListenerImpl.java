// Stand-in for Minecraft's ServerLoginPacketListenerImpl: the login check, then the player joins (offline mode).
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

public class ServerLoginPacketListenerImpl implements PacketListener {
    private final MinecraftServer server;
    private final Connection connection;

    public ServerLoginPacketListenerImpl(MinecraftServer server, Connection connection) {
        this.server = server;
        this.connection = connection;
        connection.setListener(this);
    }

    public void handleHello(ServerboundHelloPacket packet) {
        // The profile takes the client's own UUID, while Minecraft derives it from the name in
        // offline mode and authenticates first in online mode.
        GameProfile profile = new GameProfile(packet.profileId(), packet.name());
        server.execute(() -> {
            Component deny = server.getPlayerList().canPlayerLogin(connection.getRemoteAddress(), new NameAndId(profile.id(), profile.name()));
            if (deny != null) connection.disconnect(deny);
            else server.getPlayerList().placeNewPlayer(connection, new ServerPlayer(server, server.overworld(), profile), new CommonListenerCookie(profile, 0));
        });
    }

    @Override public void onDisconnect(Component reason) { }
}
