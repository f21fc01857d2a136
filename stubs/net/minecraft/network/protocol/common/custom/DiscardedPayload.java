// Stand-in for Minecraft's DiscardedPayload: a payload's channel and raw bytes, as on the wire.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

public record DiscardedPayload(Identifier id, byte[] data) implements CustomPacketPayload {
    @Override public Type<DiscardedPayload> type() { return new Type<>(id); }
}
