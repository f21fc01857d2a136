// Stand-in for Minecraft's CommandBuildContext.
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;

public record CommandBuildContext(HolderLookup.Provider registries) {
    /**
     * Minecraft's simple also takes a feature flag set; this takes the registries only.
     */
    public static CommandBuildContext simple(HolderLookup.Provider registries) { return new CommandBuildContext(registries); }
}
