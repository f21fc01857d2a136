// Stand-in for Minecraft 1.12.2's RegistryNamespacedDefaultedByKey (the block registry's type).
package net.minecraft.util.registry;

/**
 * Missing names give null here, not the default value as in the game.
 */
public class RegistryNamespacedDefaultedByKey<K, V> extends RegistryNamespaced<K, V> {
}
