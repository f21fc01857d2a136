// Stand-in for Minecraft's BrandPayload (minecraft:brand).
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

public record BrandPayload(String brand) implements CustomPacketPayload {
    public static final Type<BrandPayload> TYPE = new Type<>(Identifier.withDefaultNamespace("brand"));

    @Override public Type<BrandPayload> type() { return TYPE; }
}
