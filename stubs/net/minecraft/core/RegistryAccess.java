// Stand-in for Minecraft's RegistryAccess: the registries by key.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;

import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key);

    /**
     * A missing registry throws NoSuchElementException here, unlike Minecraft, which throws
     * IllegalStateException.
     */
    default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>lookup(key).orElseThrow(() -> new NoSuchElementException("Missing registry: " + key));
    }

    default <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) { return RegistryOps.create(ops, this); }

    class Frozen implements RegistryAccess {
        private final Map<ResourceKey<?>, Registry<?>> registries;

        public Frozen(Map<ResourceKey<?>, Registry<?>> registries) { this.registries = registries; }

        @SuppressWarnings("unchecked")
        @Override public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
            return Optional.ofNullable((Registry<E>) registries.get(key));
        }
    }
}
