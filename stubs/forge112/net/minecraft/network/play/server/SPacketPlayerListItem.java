// Stand-in for Minecraft 1.12.2's SPacketPlayerListItem: an action and one row (profile, display name) per player.
package net.minecraft.network.play.server;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.INetHandler;
import net.minecraft.network.Packet;
import net.minecraft.util.text.ITextComponent;

public class SPacketPlayerListItem implements Packet<INetHandler> {
    private Action action;
    private final List<AddPlayerData> players = new ArrayList<>();

    public SPacketPlayerListItem() { }

    public SPacketPlayerListItem(Action action, EntityPlayerMP... list) {
        this.action = action;
        // Display name is always null here; the game also records ping, game mode and tab-list
        // name.
        for (EntityPlayerMP p : list) players.add(new AddPlayerData(p.func_146103_bH(), null));
    }

    public enum Action { ADD_PLAYER, UPDATE_GAME_MODE, UPDATE_LATENCY, UPDATE_DISPLAY_NAME, REMOVE_PLAYER }

    public class AddPlayerData {
        private final GameProfile profile;
        private final ITextComponent displayName;

        public AddPlayerData(GameProfile profile, ITextComponent displayName) { this.profile = profile; this.displayName = displayName; }
    }
}
