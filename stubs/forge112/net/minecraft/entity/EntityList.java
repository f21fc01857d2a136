// Stand-in for Minecraft 1.12.2's EntityList (SRG names): an entity's registry key.
package net.minecraft.entity;

import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ResourceLocation;

public class EntityList {
    public static ResourceLocation func_191301_a(Entity e) {
        // Keys for anything but items and players come from the class name, not from the entity
        // registry.
        return e instanceof EntityItem ? new ResourceLocation("item") : e instanceof EntityPlayer ? null : new ResourceLocation(e.getClass().getSimpleName().toLowerCase());
    }
}
