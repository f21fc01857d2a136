// Stand-in for Forge's EventNetworkChannel: raw payloads on one channel, in and out.
package net.minecraftforge.network;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.DiscardedPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraftforge.event.network.CustomPayloadEvent;

public final class EventNetworkChannel {
    private final Identifier name;
    private final List<Consumer<CustomPayloadEvent>> listeners = new CopyOnWriteArrayList<>();

    EventNetworkChannel(Identifier name) {
        this.name = name;
        ServerCommonPacketListenerImpl.RECEIVERS.put(name, (player, data) -> {
            for (Consumer<CustomPayloadEvent> l : listeners)
                l.accept(new CustomPayloadEvent(new FriendlyByteBuf(Unpooled.wrappedBuffer(data)), new CustomPayloadEvent.Context(player)));
        });
    }

    public void addListener(Consumer<CustomPayloadEvent> listener) { listeners.add(listener); }

    public boolean isRemotePresent(Connection connection) { return connection.channels.contains(name); }

    public void send(FriendlyByteBuf payload, Connection connection) {
        byte[] data = new byte[payload.readableBytes()];
        payload.readBytes(data);
        connection.send(new ClientboundCustomPayloadPacket(new DiscardedPayload(name, data)));
    }
}
