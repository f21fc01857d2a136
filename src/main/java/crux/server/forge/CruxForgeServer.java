/*
 * Forge entry point that works only on a dedicated server: it registers the API channel, then
 * forwards command registration, server start and server stop to CruxVanilla.INSTANCE.
 */
package crux.server.forge;

import crux.server.vanilla.CruxVanilla;

import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

@Mod("crux_server")
public final class CruxForgeServer {

    public CruxForgeServer() {
        // On any other distribution nothing is registered, neither the channel nor the event
        // listeners.
        if (!FMLEnvironment.dist.isDedicatedServer()) return;
        // API network channel first.
        CruxApiChannel.register();
        RegisterCommandsEvent.BUS.addListener(e -> CruxVanilla.INSTANCE.register(e.getDispatcher()));
        ServerStartedEvent.BUS.addListener(e -> CruxVanilla.INSTANCE.started(e.getServer()));
        ServerStoppedEvent.BUS.addListener(e -> CruxVanilla.INSTANCE.stopped());
    }
}
