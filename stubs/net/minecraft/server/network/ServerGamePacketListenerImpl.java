// Stand-in for Minecraft's ServerGamePacketListenerImpl: a playing player's side of the connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockChangedAckPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
    public ServerPlayer player;
    public final PlayerChunkSender chunkSender = new PlayerChunkSender();
    private int ackBlockChangesUpTo = -1;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        super(server, connection, cookie);
        this.player = player;
        player.connection = this;
    }

    /**
     * Chat goes out as an unsigned system message with the name in angle brackets, while Minecraft
     * validates it and broadcasts player chat.
     */
    public void handleChat(ServerboundChatPacket packet) {
        server.getPlayerList().broadcastSystemMessage(Component.literal("<" + player.getDisplayName().getString() + "> " + packet.message()), false);
    }

    public void ackBlockChangesUpTo(int sequence) {
        if (sequence <= ackBlockChangesUpTo) return;
        ackBlockChangesUpTo = sequence;
        send(new ClientboundBlockChangedAckPacket(sequence));
    }

    public void tick() { chunkSender.sendNextChunks(player); }

    @Override public void onDisconnect(Component reason) {
        player.disconnect();
        server.execute(() -> server.getPlayerList().remove(player));
    }
}
