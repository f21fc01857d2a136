// Stand-in for Minecraft 1.12.2's EntityPlayerMP (SRG names): a connected player; no client is modelled, so syncs send nothing.
package net.minecraft.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.inventory.Container;
import net.minecraft.inventory.ContainerChest;
import net.minecraft.inventory.IContainerListener;
import net.minecraft.inventory.IInventory;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.play.server.SPacketChat;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.WorldServer;

public class EntityPlayerMP extends EntityPlayer implements IContainerListener {
    public NetHandlerPlayServer field_71135_a;
    public final MinecraftServer field_71133_b;
    public int field_71138_i;
    private int currentWindowId;

    public EntityPlayerMP(MinecraftServer server, WorldServer world, GameProfile profile) {
        super(world, profile);
        field_71133_b = server;
    }

    @Override public void func_145747_a(ITextComponent component) { field_71135_a.func_147359_a(new SPacketChat(component)); }
    public boolean func_193105_t() { return !field_71133_b.func_184103_al().func_181057_v().contains(this); }
    public void func_71120_a(Container container) { }
    public void func_71113_k() { }

    @Override public void func_71007_a(IInventory inventory) {
        // Unlike the game, no open-window packet is sent, the old screen isn't closed and the
        // player isn't added as listener.
        field_71070_bA = new ContainerChest(field_71071_by, inventory, this);
        field_71070_bA.field_75152_c = currentWindowId = currentWindowId % 100 + 1;
    }
}
