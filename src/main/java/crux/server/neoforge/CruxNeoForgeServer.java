/*
 * Connects dedicated-server NeoForge events to CruxVanilla.INSTANCE. Payload registration on the
 * mod bus goes to CruxApiChannel.register. Command registration, server start and server stop on
 * NeoForge.EVENT_BUS are forwarded to CruxVanilla.
 */
package crux.server.neoforge;

import crux.server.vanilla.CruxVanilla;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Crux Server 的 NeoForge 专服入口 —— 薄壳.
 * 逻辑落在 {@code CruxVanilla}, 此处只做
 * {@code @Mod}(dist=DEDICATED_SERVER) 把事件桥接进去并注册 CruxAPI 二进制通道.
 */
@Mod(value = "crux_server", dist = Dist.DEDICATED_SERVER)
public final class CruxNeoForgeServer {

    /**
     * NeoForge passes in the mod's own bus, and payload registration fires there. Game events such
     * as commands and server lifecycle are listened for on NeoForge.EVENT_BUS instead.
     */
    public CruxNeoForgeServer(final IEventBus modBus) {
        // ── CruxAPI 二进制通道 (见 CruxApiChannel) ─
        modBus.addListener(RegisterPayloadHandlersEvent.class, CruxApiChannel::register);

        // ── 逻辑 ──
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, e -> CruxVanilla.INSTANCE.register(e.getDispatcher()));
        // Only started receives the server instance; stopped gets no arguments.
        NeoForge.EVENT_BUS.addListener(ServerStartedEvent.class, e -> CruxVanilla.INSTANCE.started(e.getServer()));
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, e -> CruxVanilla.INSTANCE.stopped());
    }
}
