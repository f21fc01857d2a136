// Stand-in for Minecraft 1.12.2's SPacketDisconnect: why the server closes a client's connection.
package net.minecraft.network.play.server;

import net.minecraft.network.INetHandler;
import net.minecraft.network.Packet;
import net.minecraft.util.text.ITextComponent;

public class SPacketDisconnect implements Packet<INetHandler> {
    private final ITextComponent reason;

    public SPacketDisconnect(ITextComponent reason) { this.reason = reason; }

    /**
     * The game's packet does not override toString.
     */
    @Override public String toString() { return "disconnected: " + reason.func_150260_c(); }
}
