package crux.server.vanilla.mixin;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Deliberately empty placeholder mixin; it applies no changes.
 */
@Mixin(MinecraftServer.class)
public abstract class WeightedListMixin {}
