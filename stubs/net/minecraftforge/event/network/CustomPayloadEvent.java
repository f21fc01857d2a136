// Stand-in for Forge's CustomPayloadEvent: an incoming payload and its context.
package net.minecraftforge.event.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public final class CustomPayloadEvent {
    private final FriendlyByteBuf payload;
    private final Context source;

    public CustomPayloadEvent(FriendlyByteBuf payload, Context source) { this.payload = payload; this.source = source; }

    public FriendlyByteBuf getPayload() { return payload; }
    public Context getSource() { return source; }

    public static final class Context {
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(ServerPlayer sender) { this.sender = sender; }

        public ServerPlayer getSender() { return sender; }
        public void enqueueWork(Runnable work) { sender.level().getServer().execute(work); }
        public boolean getPacketHandled() { return packetHandled; }
        public void setPacketHandled(boolean handled) { packetHandled = handled; }
    }
}
