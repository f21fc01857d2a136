/*
 * An empty mixin on MinecraftServer that adds and changes nothing.
 */
package crux.server.vanilla.mixin;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(MinecraftServer.class)
public abstract class DecoSandboxLightMixin {
}
