// Stand-in for Minecraft 1.12.2's PlayerList (SRG names): the online players and the operators.
package net.minecraft.server.management;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.Teleporter;
import net.minecraft.world.WorldServer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<EntityPlayerMP> playerEntityList = new CopyOnWriteArrayList<>();
    /**
     * Nothing fills this set, so the op check always gives false, unlike the game, which reads the
     * server's ops list.
     */
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    protected int maxPlayers = 20;
    private int viewDistance = 10;

    public PlayerList(MinecraftServer server) { this.server = server; }

    /**
     * Only drops the player from the list; the game's logout also saves the player and removes
     * them from their world.
     */
    public void func_72367_e(EntityPlayerMP p) { playerEntityList.remove(p); }
    public List<EntityPlayerMP> func_181057_v() { return playerEntityList; }
    public int func_72395_o() { return viewDistance; }
    public int func_72352_l() { return maxPlayers; }
    public boolean func_152596_g(GameProfile g) { return ops.contains(g.getId()); }

    public void func_148540_a(Packet<?> packet) { for (EntityPlayerMP p : playerEntityList) p.field_71135_a.func_147359_a(packet); }

    public void func_148544_a(ITextComponent component, boolean isSystem) {
        server.func_145747_a(component);
        for (EntityPlayerMP p : playerEntityList) p.func_145747_a(component);
    }

    public EntityPlayerMP func_152612_a(String name) {
        for (EntityPlayerMP p : playerEntityList) if (p.func_70005_c_().equalsIgnoreCase(name)) return p;
        return null;
    }

    public EntityPlayerMP func_177451_a(UUID id) {
        for (EntityPlayerMP p : playerEntityList) if (p.func_110124_au().equals(id)) return p;
        return null;
    }

    /**
     * Moves the player between the worlds' entity lists without sending the client any packets, as
     * the game does.
     */
    public void transferPlayerToDimension(EntityPlayerMP p, int dimension, Teleporter teleporter) {
        WorldServer to = server.func_71218_a(dimension);
        p.field_70170_p.field_72996_f.remove(p);
        p.field_71093_bK = dimension;
        p.field_70170_p = to;
        to.func_72838_d(p);
        teleporter.func_180266_a(p, p.field_70177_z);
    }
}
