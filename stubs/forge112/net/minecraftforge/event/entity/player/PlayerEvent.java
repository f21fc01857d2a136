// Stand-in for Forge 1.12.2's PlayerEvent with NameFormat.
package net.minecraftforge.event.entity.player;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.event.entity.living.LivingEvent;

public class PlayerEvent extends LivingEvent {
    private final EntityPlayer entityPlayer;

    public PlayerEvent(EntityPlayer player) { super(player); entityPlayer = player; }

    public EntityPlayer getEntityPlayer() { return entityPlayer; }

    public static class NameFormat extends PlayerEvent {
        /**
         * This stub has no getter; Forge's NameFormat also exposes getDisplayname and the
         * username.
         */
        private String displayname;

        public NameFormat(EntityPlayer player, String username) { super(player); displayname = username; }

        public void setDisplayname(String name) { displayname = name; }
    }
}
