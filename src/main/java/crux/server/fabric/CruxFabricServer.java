/*
 * Hooks Crux into a Fabric dedicated server. The API channel is registered first, at
 * initialization. Later command registration, server start and server stop events are then
 * forwarded to the shared CruxVanilla.INSTANCE.
 */
package crux.server.fabric;

import crux.server.vanilla.CruxVanilla;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;

/**
 * Fabric server entrypoint: registers the API channel, the commands and the
 * server lifecycle hooks.
 */
public final class CruxFabricServer implements DedicatedServerModInitializer {
    @Override
    public void onInitializeServer() {
        CruxApiChannel.register();
        // Only the command dispatcher is passed on; the registry access and environment are
        // ignored.
        CommandRegistrationCallback.EVENT.register((d, access, env) -> CruxVanilla.INSTANCE.register(d));
        ServerLifecycleEvents.SERVER_STARTED.register(CruxVanilla.INSTANCE::started);
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> CruxVanilla.INSTANCE.stopped());
    }
}
