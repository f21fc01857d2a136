// Stand-in for Minecraft 1.12.2's SPacketChunkData (SRG names): the game's wire layout; the stand-in chunks have no sections.
package net.minecraft.network.play.server;

import java.io.IOException;

import net.minecraft.network.INetHandler;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.world.chunk.Chunk;

public class SPacketChunkData implements Packet<INetHandler> {
    private int chunkX, chunkZ, availableSections;
    private byte[] buffer = new byte[0];
    private boolean fullChunk;

    public SPacketChunkData() { }

    public SPacketChunkData(Chunk chunk, int changedSectionFilter) {
        chunkX = chunk.field_76635_g;
        chunkZ = chunk.field_76647_h;
        fullChunk = changedSectionFilter == 65535;
    }

    public void func_148837_a(PacketBuffer buf) throws IOException {
        chunkX = buf.readInt();
        chunkZ = buf.readInt();
        fullChunk = buf.readBoolean();
        availableSections = buf.func_150792_a();
        buffer = new byte[buf.func_150792_a()];
        buf.readBytes(buffer);
        // Only the count is read; the game then reads that many block entity tags.
        buf.func_150792_a();
    }

    public void func_148840_b(PacketBuffer buf) throws IOException {
        buf.writeInt(chunkX);
        buf.writeInt(chunkZ);
        buf.writeBoolean(fullChunk);
        buf.func_150787_b(availableSections);
        buf.func_150787_b(buffer.length);
        buf.writeBytes(buffer);
        // Always no block entities here.
        buf.func_150787_b(0);
    }
}
