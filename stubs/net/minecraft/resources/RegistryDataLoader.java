// Stand-in for Minecraft's RegistryDataLoader: the data-driven registries and their element codecs.
package net.minecraft.resources;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;

public final class RegistryDataLoader {
    /** Data-driven entries are kept as their JSON. */
    static final Codec<JsonElement> JSON = new Codec<>() {
        @Override public JsonElement toJson(JsonElement value) { return value; }
        @Override public JsonElement fromJson(JsonElement json) { return json; }
    };
    /**
     * Lists only noise settings, where Minecraft's world registries also hold biomes, dimension
     * types and many more.
     */
    public static final List<RegistryData<?>> WORLD_REGISTRIES = List.of(new RegistryData<>(Registries.NOISE_SETTINGS, JSON));
    public static final List<RegistryData<?>> DIMENSION_REGISTRIES = List.of(new RegistryData<>(Registries.LEVEL_STEM, JSON));

    private RegistryDataLoader() {}

    public record RegistryData<T>(ResourceKey<? extends Registry<T>> key, Codec<T> elementCodec) {
    }
}
