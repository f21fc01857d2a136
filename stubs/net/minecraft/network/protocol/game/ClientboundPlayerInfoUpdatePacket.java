// Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public record ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, List<Entry> entries) implements Packet<ClientGamePacketListener> {
    public ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, Collection<ServerPlayer> players) {
        this(actions, players.stream().map(p -> new Entry(p.getUUID(), p.getGameProfile().name(), p.connection.latency(),
            p.gameMode.getGameModeForPlayer(), p.getTabListDisplayName())).toList());
    }

    public static ClientboundPlayerInfoUpdatePacket createPlayerInitializing(Collection<ServerPlayer> players) {
        return new ClientboundPlayerInfoUpdatePacket(EnumSet.allOf(Action.class), players);
    }

    /**
     * Minecraft's Action also has values such as INITIALIZE_CHAT and UPDATE_LISTED, so allOf here
     * covers fewer actions.
     */
    public enum Action { ADD_PLAYER, UPDATE_GAME_MODE, UPDATE_LATENCY, UPDATE_DISPLAY_NAME }

    public record Entry(UUID profileId, String name, int latency, GameType gameMode, Component displayName) {
    }
}
