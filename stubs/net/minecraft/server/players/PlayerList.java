// Stand-in for Minecraft's PlayerList: who is online, ops, joining and leaving, broadcasts.
package net.minecraft.server.players;

import java.net.SocketAddress;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.levelgen.Heightmap;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final ServerOpList ops = new ServerOpList();
    private final int maxPlayers;
    private final int viewDistance;

    public PlayerList(MinecraftServer server, int maxPlayers, int viewDistance) {
        this.server = server;
        this.maxPlayers = maxPlayers;
        this.viewDistance = viewDistance;
    }

    /** The reason a player may not join, or null. */
    public Component canPlayerLogin(SocketAddress address, NameAndId nameAndId) {
        // Only the player count is checked here, while Minecraft also refuses banned and
        // non-whitelisted players.
        if (players.size() >= maxPlayers && !isOp(nameAndId)) return Component.literal("multiplayer.disconnect.server_full");
        return null;
    }

    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        ServerGamePacketListenerImpl listener = new ServerGamePacketListenerImpl(server, connection, player, cookie);
        listener.send(new ClientboundLoginPacket(player.getId()));
        server.getCommands().sendCommands(player);
        broadcastSystemMessage(Component.literal("multiplayer.player.joined " + player.getDisplayName().getString()), false);
        players.add(player);
        broadcastAll(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(player)));
        listener.send(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(players));
        // Every join starts above block column 0,0, while Minecraft restores the saved position or
        // uses the world spawn.
        player.setPos(0.5, player.level().getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0.5);
        player.level().addNewPlayer(player);
        player.onUpdateAbilities();
    }

    public void remove(ServerPlayer player) {
        if (!players.remove(player)) return;
        player.level().removePlayerImmediately(player);
        broadcastAll(new ClientboundPlayerInfoRemovePacket(List.of(player.getUUID())));
        broadcastSystemMessage(Component.literal("multiplayer.player.left " + player.getDisplayName().getString()), false);
    }

    public List<ServerPlayer> getPlayers() { return players; }
    public int getPlayerCount() { return players.size(); }
    public int getMaxPlayers() { return maxPlayers; }
    public int getViewDistance() { return viewDistance; }
    public ServerOpList getOps() { return ops; }
    public boolean isOp(NameAndId nameAndId) { return ops.contains(nameAndId); }
    /**
     * The level is always 4 here, while Minecraft uses the server's configured op permission
     * level.
     */
    public void op(NameAndId nameAndId) { ops.add(new ServerOpListEntry(nameAndId, 4)); }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().name().equalsIgnoreCase(name)) return p;
        return null;
    }

    public void broadcastAll(Packet<?> packet) { for (ServerPlayer p : players) p.connection.send(packet); }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer p : players) p.sendSystemMessage(message);
    }
}
