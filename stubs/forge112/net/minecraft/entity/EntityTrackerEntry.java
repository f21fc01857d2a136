// Stand-in for Minecraft 1.12.2's EntityTrackerEntry (SRG names): the players that see one entity.
package net.minecraft.entity;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.entity.player.EntityPlayerMP;

public class EntityTrackerEntry {
    public final Set<EntityPlayerMP> field_73134_o = new HashSet<>();

    public void func_73123_c(EntityPlayerMP p) { field_73134_o.remove(p); }
    /**
     * Always adds; the game checks range first.
     */
    public void func_73117_b(EntityPlayerMP p) { field_73134_o.add(p); }
}
