// Stand-in for NeoForge's IPayloadContext.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface IPayloadContext {
    /**
     * Only player() is offered here, while NeoForge's context also has reply and enqueueWork.
     */
    Player player();
}
