// Stand-in for Minecraft's EntityType.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class EntityType<T extends Entity> {
    private final int clientTrackingRange;

    public EntityType(int clientTrackingRange) { this.clientTrackingRange = clientTrackingRange; }

    public static Identifier getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }

    /** in chunks */
    public int clientTrackingRange() { return clientTrackingRange; }

    @Override public String toString() { return String.valueOf(getKey(this)); }
}
