package crux.server.vanilla.mixin;

import crux.server.vanilla.CruxVanilla;
import crux.server.vanilla.SeedOrder;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.List;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.PlayerChunkSender;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// while the seed order is active, keeps pending chunks it says must wait out of a chunk send,
// and puts them back afterwards so a later send considers them again.
@Mixin(PlayerChunkSender.class)
public abstract class ChunkSendHoldMixin {
    @Shadow @Final private LongSet pendingChunks;

    // the player the current send is for.
    @Unique private ServerPlayer crux$player;
    // the chunks withheld from the current send.
    @Unique private final LongArrayList crux$held = new LongArrayList();

    /**
     * collectChunksToSend is not given the player, so it is recorded here first.
     */
    @Inject(method = "sendNextChunks", at = @At("HEAD"))
    private void crux$who(ServerPlayer player, CallbackInfo ci) {
        crux$player = player;
    }

    // take the chunks the seed order is waiting for out of pendingChunks before collection.
    @Inject(method = "collectChunksToSend", at = @At("HEAD"))
    private void crux$hold(ChunkMap map, ChunkPos center, CallbackInfoReturnable<List<LevelChunk>> cir) {
        // Cleared first, so a previous send's list is never put back twice.
        crux$held.clear();
        ServerPlayer player = crux$player;
        if (player == null || pendingChunks.isEmpty()) return;
        try {
            CruxVanilla v = CruxVanilla.INSTANCE;
            if (!v.crux.seed.ordering()) return;
            String dim = SeedOrder.dim(player.level());
            if (dim == null) return;
            // a packed chunk key holds x in the low and z in the high 32 bits
            LongIterator it = pendingChunks.iterator();
            while (it.hasNext()) {
                long k = it.nextLong();
                // For example, k = 0x00000005_FFFFFFFD gives x = -3 and z = 5.
                if (v.crux.seed.waitFor(player.getUUID(), dim, (int)k, (int)(k >>> 32))) {
                    crux$held.add(k);
                }
            }
            // Removal happens after iteration, so the set is not changed while its iterator is in
            // use.
            for (int i = 0; i < crux$held.size(); i++) {
                pendingChunks.remove(crux$held.getLong(i));
            }
        } catch (Throwable ignored) {
            crux$held.clear();
        }
    }

    // put this send's withheld chunks back into pendingChunks.
    @Inject(method = "collectChunksToSend", at = @At("RETURN"))
    private void crux$unhold(ChunkMap map, ChunkPos center, CallbackInfoReturnable<List<LevelChunk>> cir) {
        if (crux$held.isEmpty()) return;
        // Withheld chunks stay pending, so a later send considers them again.
        pendingChunks.addAll(crux$held);
        crux$held.clear();
    }
}
