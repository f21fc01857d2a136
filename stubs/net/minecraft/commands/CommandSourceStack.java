// Stand-in for Minecraft's CommandSourceStack: who runs a command, and where its output goes.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final CommandSource source;
    private final String textName;
    private final MinecraftServer server;
    private final ServerPlayer player;

    public CommandSourceStack(CommandSource source, String textName, MinecraftServer server, ServerPlayer player) {
        this.source = source;
        this.textName = textName;
        this.server = server;
        this.player = player;
    }

    public String getTextName() { return textName; }
    public MinecraftServer getServer() { return server; }
    /** null when no player runs the command */
    public ServerPlayer getPlayer() { return player; }
    /**
     * broadcastToAdmins is ignored here, unlike Minecraft, which also tells operators when it is
     * true.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) { source.sendSystemMessage(message.get()); }
    public void sendFailure(Component message) { source.sendSystemMessage(message); }
}
