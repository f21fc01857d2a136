// Stand-in for Minecraft's entity type constants.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

public final class EntityTypes {
    /** path -> type, in registration order */
    public static final Map<String, EntityType<?>> ALL = new LinkedHashMap<>();
    public static final EntityType<Player> PLAYER = reg("player", new EntityType<>(32));
    public static final EntityType<ItemEntity> ITEM = reg("item", new EntityType<>(6));
    public static final EntityType<Entity> EXPERIENCE_ORB = reg("experience_orb", new EntityType<>(6));

    private EntityTypes() {}

    private static <T extends Entity> EntityType<T> reg(String path, EntityType<T> type) {
        ALL.put(path, type);
        return type;
    }
}
