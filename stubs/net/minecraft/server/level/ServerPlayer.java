// Stand-in for Minecraft's ServerPlayer.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.OptionalInt;
import java.util.Set;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player implements CommandSource {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode;
    private final PlayerAdvancements advancements;
    private boolean disconnected;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.advancements = new PlayerAdvancements(server.getPlayerList(), this);
    }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }
    public PlayerAdvancements getAdvancements() { return advancements; }
    @Override public void sendSystemMessage(Component message) { connection.send(new ClientboundSystemChatPacket(message, false)); }
    public boolean hasDisconnected() { return disconnected; }
    public void disconnect() { disconnected = true; }
    public NameAndId nameAndId() { return new NameAndId(getUUID(), getGameProfile().name()); }
    public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, getGameProfile().name(), server, this); }
    public ChunkTrackingView getChunkTrackingView() { return ChunkTrackingView.of(chunkPosition(), server.getPlayerList().getViewDistance()); }
    /** null: the tab list shows the plain name */
    public Component getTabListDisplayName() { return null; }

    public boolean setGameMode(GameType type) {
        if (!gameMode.changeGameModeForPlayer(type)) return false;
        onUpdateAbilities();
        return true;
    }

    @Override public void onUpdateAbilities() {
        Abilities a = getAbilities();
        connection.send(new ClientboundPlayerAbilitiesPacket(a.invulnerable, a.flying, a.mayfly, a.instabuild));
    }

    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relative, float yRot, float xRot, boolean setCamera) {
        ServerLevel from = level();
        if (relative.contains(Relative.X)) x += getX();
        if (relative.contains(Relative.Y)) y += getY();
        if (relative.contains(Relative.Z)) z += getZ();
        if (level != from) {
            // Changes level by removing and re-adding the player, sending none of the respawn
            // packets that Minecraft sends to the client.
            from.removePlayerImmediately(this);
            setLevel(level);
            gameMode.setLevel(level);
        }
        setPos(x, y, z);
        setRot(relative.contains(Relative.Y_ROT) ? getYRot() + yRot : yRot, relative.contains(Relative.X_ROT) ? getXRot() + xRot : xRot);
        if (level != from) level.addNewPlayer(this);
        else level.getChunkSource().chunkMap.move(this);
        return true;
    }

    @Override public boolean broadcastToPlayer(ServerPlayer player) {
        if (isSpectator()) return player.isSpectator();
        return super.broadcastToPlayer(player);
    }

    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (getAbilities().invulnerable) return false;
        return super.hurtServer(level, source, amount);
    }

    @Override public void die(DamageSource source) {
        // Only broadcasts the message, unlike Minecraft, which also checks the showDeathMessages
        // rule, drops items and marks the player dead.
        server.getPlayerList().broadcastSystemMessage(source.getLocalizedDeathMessage(this), false);
    }

    @Override public OptionalInt openMenu(MenuProvider provider) {
        if (containerMenu != null) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        connection.send(new ClientboundOpenScreenPacket(menu.containerId, menu.getType(), provider.getDisplayName()));
        menu.setSynchronizer(m -> connection.send(new ClientboundContainerSetContentPacket(m.containerId, m.getItems())));
        containerMenu = menu;
        menu.sendAllDataToRemote();
        return OptionalInt.of(containerCounter);
    }
}
