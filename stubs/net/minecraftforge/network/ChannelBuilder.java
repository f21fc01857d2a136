// Stand-in for Forge's ChannelBuilder.
package net.minecraftforge.network;

import net.minecraft.resources.Identifier;

public final class ChannelBuilder {
    private final Identifier name;

    private ChannelBuilder(Identifier name) { this.name = name; }

    public static ChannelBuilder named(Identifier name) { return new ChannelBuilder(name); }

    /** Clients without the channel may still connect; the stand-in never refuses them anyway. */
    public ChannelBuilder optional() { return this; }

    public EventNetworkChannel eventNetworkChannel() { return new EventNetworkChannel(name); }
}
