// Stand-in for Minecraft 1.12.2's Teleporter (SRG names); the stand-in world has no portals to place an entity in.
package net.minecraft.world;

import net.minecraft.entity.Entity;

public class Teleporter {
    protected final WorldServer field_85192_a;

    public Teleporter(WorldServer world) { field_85192_a = world; }

    /**
     * Leaves the entity where it is; the game finds or builds a portal for it.
     */
    public void func_180266_a(Entity entity, float rotationYaw) { }
}
