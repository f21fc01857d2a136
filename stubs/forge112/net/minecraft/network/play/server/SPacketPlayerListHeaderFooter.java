// Stand-in for Minecraft 1.12.2's SPacketPlayerListHeaderFooter: two private text fields, header first.
package net.minecraft.network.play.server;

import net.minecraft.network.INetHandler;
import net.minecraft.network.Packet;
import net.minecraft.util.text.ITextComponent;

public class SPacketPlayerListHeaderFooter implements Packet<INetHandler> {
    private ITextComponent header, footer;
}
