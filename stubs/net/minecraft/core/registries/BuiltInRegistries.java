// Stand-in for Minecraft's BuiltInRegistries, filled from Blocks, Items and EntityTypes.
package net.minecraft.core.registries;

import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final Registry<Registry<?>> REGISTRY = new Registry<>(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("root")), null);
    public static final Registry<Block> BLOCK = create(Registries.BLOCK, Blocks.AIR, Blocks.ALL);
    public static final Registry<Item> ITEM = create(Registries.ITEM, Items.AIR, Items.ALL);
    /**
     * Entity types get a null fallback here, while Minecraft's entity type registry is a defaulted
     * one whose default entry is the pig.
     */
    public static final Registry<EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE, null, EntityTypes.ALL);

    private BuiltInRegistries() {}

    private static <T> Registry<T> create(ResourceKey<? extends Registry<T>> key, T fallback, Map<String, ? extends T> entries) {
        Registry<T> r = new Registry<>(key, fallback);
        entries.forEach((path, v) -> r.register(Identifier.withDefaultNamespace(path), v));
        return REGISTRY.register(key.identifier(), r);
    }
}
