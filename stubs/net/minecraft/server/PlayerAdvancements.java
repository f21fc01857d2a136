// Stand-in for Minecraft's PlayerAdvancements: a player's progress; an advancement completed is announced to everyone.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

public class PlayerAdvancements {
    private final PlayerList playerList;
    private ServerPlayer player;
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();

    public PlayerAdvancements(PlayerList playerList, ServerPlayer player) {
        this.playerList = playerList;
        this.player = player;
    }

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return progress.computeIfAbsent(advancement, a -> new AdvancementProgress(a.value().criteria()));
    }

    public boolean award(AdvancementHolder advancement, String criterion) {
        AdvancementProgress p = getOrStartProgress(advancement);
        if (!p.grantProgress(criterion)) return false;
        // Broadcasts plain literal text whenever a displayed advancement is done, unlike
        // Minecraft, which sends a translatable message and honours the announce settings.
        if (p.isDone()) advancement.value().display().ifPresent(d -> playerList.broadcastSystemMessage(
                Component.literal("chat.type.advancement.task " + player.getGameProfile().name() + " [" + d.getTitle().getString() + "]"), false));
        return true;
    }
}
