package crux.server.vanilla.mixin;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;

// Empty mixin: applies no changes.
@Mixin(MinecraftServer.class)
public abstract class FastAquiferMixin {}
