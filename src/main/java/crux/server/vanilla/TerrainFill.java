package crux.server.vanilla;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

// server-side chunk access for terrain fill: existence checks, load tickets and chunk packet bytes.
final class TerrainFill {
    private TerrainFill() {}

    /**
     * A single ticket type is shared by every load call, so a removal matches the earlier add.
     */
    private static final TicketType TICKET = new TicketType(600L, 2);

    static boolean supported() { return true; }

    /**
     * Matches the dimension identifier's string form exactly. Returns null for a null server or an
     * unknown dimension.
     */
    private static ServerLevel level(MinecraftServer s, String dim) {
        if (s == null) return null;
        for (ServerLevel l : s.getAllLevels()) {
            if (l.dimension().identifier().toString().equals(dim)) return l;
        }
        return null;
    }

    // whether every chunk of the (2r+1)^2 square around cx,cz is saved with a full status.
    static CompletableFuture<Boolean> exists(MinecraftServer s, String dim, int cx, int cz, int r) {
        ServerLevel l = level(s, dim);
        if (l == null) return CompletableFuture.completedFuture(false);
        List<CompletableFuture<Boolean>> fs = new ArrayList<>();
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            // A missing "Status" reads as "", so the chunk counts as not full.
            fs.add(l.getChunkSource().chunkMap.read(new ChunkPos(cx + dx, cz + dz))
                .thenApply(o -> o.isPresent() && o.get().getStringOr("Status", "").endsWith("full"))
                .exceptionally(e -> false)); // a failed read counts as not there
        }
        return CompletableFuture.allOf(fs.toArray(new CompletableFuture[0])).thenApply(v -> {
            // join cannot block here, because allOf has already completed.
            for (CompletableFuture<Boolean> f : fs) if (!f.join()) return false;
            return true;
        });
    }

    // add or remove the load ticket for a chunk.
    static void load(MinecraftServer s, String dim, int cx, int cz, boolean on) {
        ServerLevel l = level(s, dim);
        if (l == null) return;
        ChunkPos p = new ChunkPos(cx, cz);
        // A removal only cancels an add made with the same ticket, position and radius 1.
        if (on) l.getChunkSource().addTicketWithRadius(TICKET, p, 1);
        else l.getChunkSource().removeTicketWithRadius(TICKET, p, 1);
    }

    // the chunk-with-light packet bytes for a chunk ready to send, or null.
    static byte[] bytes(MinecraftServer s, String dim, int cx, int cz) {
        ServerLevel l = level(s, dim);
        if (l == null) return null;
        // A chunk that is not ready to send yields null.
        LevelChunk ch = l.getChunkSource().chunkMap.getChunkToSend(ChunkPos.pack(cx, cz));
        if (ch == null) return null;
        // 65536 is only the starting capacity; the buffer grows if a chunk packet is larger.
        ByteBuf b = Unpooled.buffer(65536);
        try {
            RegistryFriendlyByteBuf rb = new RegistryFriendlyByteBuf(b, l.registryAccess());
            ClientboundLevelChunkWithLightPacket.STREAM_CODEC.encode(rb,
                new ClientboundLevelChunkWithLightPacket(ch, l.getLightEngine(), null, null));
            // decode and encode again so the result is the codec's canonical form
            ClientboundLevelChunkWithLightPacket canon = ClientboundLevelChunkWithLightPacket.STREAM_CODEC.decode(rb);
            // clear resets both indices, so the second encoding overwrites the first from the
            // start.
            b.clear();
            ClientboundLevelChunkWithLightPacket.STREAM_CODEC.encode(rb, canon);
            // Only the second encoding is readable now.
            byte[] out = new byte[b.readableBytes()];
            b.readBytes(out);
            return out;
        } catch (RuntimeException e) { return null; }
        finally { b.release(); }
    }
}
