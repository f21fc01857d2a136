// Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket: chunk x, z, then the sections' bytes.
package net.minecraft.network.protocol.game;

import io.netty.buffer.Unpooled;

import java.util.BitSet;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundLevelChunkWithLightPacket> STREAM_CODEC = StreamCodec.of(
        (buf, p) -> { buf.writeInt(p.x); buf.writeInt(p.z); buf.writeVarInt(p.data.length); buf.writeBytes(p.data); },
        buf -> {
            int x = buf.readInt(), z = buf.readInt();
            byte[] d = new byte[buf.readVarInt()];
            buf.readBytes(d);
            return new ClientboundLevelChunkWithLightPacket(x, z, d);
        });

    private final int x, z;
    private final byte[] data;

    private ClientboundLevelChunkWithLightPacket(int x, int z, byte[] data) { this.x = x; this.z = z; this.data = data; }

    /**
     * The light engine and both BitSets are ignored, so only section bytes are sent, unlike
     * Minecraft's packet, which also holds heightmaps, block entities and light data.
     */
    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine light, BitSet skyChanged, BitSet blockChanged) {
        this.x = chunk.getPos().x();
        this.z = chunk.getPos().z();
        FriendlyByteBuf b = new FriendlyByteBuf(Unpooled.buffer());
        for (LevelChunkSection s : chunk.getSections()) s.write(b);
        this.data = new byte[b.readableBytes()];
        b.readBytes(data);
    }

    public int getX() { return x; }
    public int getZ() { return z; }
}
