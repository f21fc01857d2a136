/*
 * Injects at the head of ServerChunkCache.blockChanged, so each change is handed to CruxVanilla
 * before vanilla's own handling runs. When ChunkCache.TESTING is on, the change is also tallied in
 * a static map that every chunk cache shares.
 */
package crux.server.vanilla.mixin;

import crux.server.core.ChunkCache;
import crux.server.vanilla.CruxVanilla;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// reports every server-side block change to Crux.
@Mixin(ServerChunkCache.class)
public abstract class BlockChangedMixin {
    @Shadow @Final ServerLevel level;

    @Inject(method = "blockChanged", at = @At("HEAD"))
    private void crux$changed(BlockPos pos, CallbackInfo ci) {
        // The change is reported against the shadowed level this chunk cache serves.
        CruxVanilla.blockChanged(level, pos);
        if (ChunkCache.TESTING) crux$stat(pos);
    }

    // testing only: counts changes per block kind and logs the top ten at most every ten seconds.
    @Unique private static final ConcurrentHashMap<String, long[]> crux$kinds =
        new ConcurrentHashMap<>();
    @Unique private static long crux$at;
    @Unique private void crux$stat(BlockPos pos) {
        // The key is the block's string form, so each distinct block gets its own one-element
        // counter array.
        String k = String.valueOf(level.getBlockState(pos).getBlock());
        crux$kinds.computeIfAbsent(k, x -> new long[1])[0] += 1;
        long now = System.currentTimeMillis();
        // crux$at starts at zero, so the first change logs at once; after that, a change 12 s
        // after the last log prints again, while one 9 s after returns here.
        if (now - crux$at < 10_000) return;
        crux$at = now;
        StringBuilder b = new StringBuilder();
        crux$kinds.entrySet().stream()
            .sorted((x, y) -> Long.compare(y.getValue()[0], x.getValue()[0]))
            .limit(10).forEach(e -> b.append(' ').append(e.getKey()).append('=').append(e.getValue()[0]));
        System.out.println("[Crux] srvtest blockchg" + b);
    }
}
