// Stand-in for Forge 1.12.2's FMLNetworkEvent with the server-side connection event.
package net.minecraftforge.fml.common.network;

import net.minecraft.network.INetHandler;
import net.minecraft.network.NetworkManager;
import net.minecraftforge.fml.common.eventhandler.Event;

public class FMLNetworkEvent<T extends INetHandler> extends Event {
    private final T handler;
    private final NetworkManager manager;

    FMLNetworkEvent(T handler, NetworkManager manager) { this.handler = handler; this.manager = manager; }

    public T getHandler() { return handler; }
    public NetworkManager getManager() { return manager; }

    public static class ServerConnectionFromClientEvent extends FMLNetworkEvent<INetHandler> {
        public ServerConnectionFromClientEvent(NetworkManager manager, INetHandler handler) { super(handler, manager); }
    }
}
