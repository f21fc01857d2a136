// Stand-in for Minecraft 1.12.2's SPacketChat: a chat line for the client.
package net.minecraft.network.play.server;

import net.minecraft.network.INetHandler;
import net.minecraft.network.Packet;
import net.minecraft.util.text.ITextComponent;

public class SPacketChat implements Packet<INetHandler> {
    private final ITextComponent chatComponent;

    public SPacketChat(ITextComponent component) { chatComponent = component; }

    /**
     * The game's packet has no such toString.
     */
    @Override public String toString() { return chatComponent.func_150260_c(); }
}
