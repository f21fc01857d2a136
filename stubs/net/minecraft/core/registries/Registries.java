// Stand-in for Minecraft's Registries: the registry keys.
package net.minecraft.core.registries;

import com.google.gson.JsonElement;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public final class Registries {
    public static final ResourceKey<Registry<Block>> BLOCK = key("block");
    public static final ResourceKey<Registry<Item>> ITEM = key("item");
    public static final ResourceKey<Registry<EntityType<?>>> ENTITY_TYPE = key("entity_type");
    public static final ResourceKey<Registry<Level>> DIMENSION = key("dimension");
    /** data-driven registries; the stand-in keeps their entries as JSON */
    public static final ResourceKey<Registry<JsonElement>> NOISE_SETTINGS = key("worldgen/noise_settings");
    public static final ResourceKey<Registry<JsonElement>> LEVEL_STEM = key("dimension");

    private Registries() {}

    private static <T> ResourceKey<Registry<T>> key(String path) { return ResourceKey.createRegistryKey(Identifier.withDefaultNamespace(path)); }
}
