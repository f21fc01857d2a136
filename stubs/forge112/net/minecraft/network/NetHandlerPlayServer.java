// Stand-in for Minecraft 1.12.2's NetHandlerPlayServer (SRG names): a playing client's connection; a disconnect sends
// its reason and drops the player from the list.
package net.minecraft.network;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.play.server.SPacketDisconnect;
import net.minecraft.util.text.ITextComponent;

public class NetHandlerPlayServer implements INetHandler {
    public final NetworkManager field_147371_a;
    public EntityPlayerMP field_147369_b;

    public NetHandlerPlayServer(NetworkManager manager, EntityPlayerMP player) {
        field_147371_a = manager;
        field_147369_b = player;
        player.field_71135_a = this;
    }

    public void func_147359_a(Packet<?> packet) { field_147371_a.func_179290_a(packet); }
    public void func_147364_a(double x, double y, double z, float yaw, float pitch) { field_147369_b.func_70012_b(x, y, z, yaw, pitch); }

    public void func_194028_b(ITextComponent reason) {
        func_147359_a(new SPacketDisconnect(reason));
        // The game also closes the channel and removes the player on the server thread.
        field_147369_b.field_71133_b.func_184103_al().func_72367_e(field_147369_b);
    }
}
