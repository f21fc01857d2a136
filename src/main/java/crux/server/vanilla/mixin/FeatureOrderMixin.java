/*
 * Passes chunk generation events to the seed tracker at CruxVanilla.INSTANCE.crux.seed. After
 * terrain is built, and only while the tracker wants shapes, the returned future is replaced by
 * one that also serializes every section of the finished chunk and hands the bytes to shape. At
 * the head of feature generation it sets the tracker's orderHook flag, reports the chunk as
 * decorated while ordering() is true, and counts calls when testing. If the CRUX_FEATURE_ORDER
 * environment variable names a file, each chunk that reaches feature generation also appends a
 * line "dim cx cz" to it. Failures are discarded so world generation continues.
 */
package crux.server.vanilla.mixin;

import crux.server.core.ChunkCache;
import crux.server.vanilla.CruxVanilla;
import crux.server.vanilla.SeedOrder;

import io.netty.buffer.Unpooled;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatusTasks;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChunkStatusTasks.class)
public abstract class FeatureOrderMixin {
    /** Once terrain is built, hands the serialized section bytes of the
     *  chunk to the seed tracker when it asks for shapes. */
    @Inject(method = "buildTerrain", at = @At("RETURN"), cancellable = true)
    private static void crux$shape(WorldGenContext ctx, ChunkStep s,
                                   StaticCache2D<GenerationChunkHolder> holders,
                                   ChunkAccess chunk,
                                   CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir) {
        try {
            CruxVanilla mod = CruxVanilla.INSTANCE;
            // Checked first so no buffer work is done when the tracker does not want shapes.
            if (!mod.crux.seed.wantShapes()) return;
            String dim = SeedOrder.dim(ctx.level());
            // Levels for which SeedOrder.dim returns null are not reported.
            if (dim == null) return;
            // The minimum block X of chunk x is x * 16, so the shift gives the chunk coordinate
            // back, e.g. -32 >> 4 is -2.
            final int cx = chunk.getPos().getMinBlockX() >> 4, cz = chunk.getPos().getMinBlockZ() >> 4;
            // The serialization runs only after the terrain future completes, and the same chunk
            // is returned so later stages see it unchanged; a failed future skips the lambda and
            // passes its failure on.
            cir.setReturnValue(cir.getReturnValue().thenApply(done -> {
                try {
                    // 16384 is only the starting capacity; the heap buffer grows as the sections
                    // are written.
                    FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer(16384));
                    for (var sec : done.getSections()) sec.write(buf);
                    // Copies exactly the bytes written, so raw holds every section in order.
                    byte[] raw = new byte[buf.readableBytes()];
                    buf.readBytes(raw);
                    mod.crux.seed.shape(dim, cx, cz, raw);
                } catch (Throwable ignored) { }
                return done;
            }));
        } catch (Throwable ignored) { }
    }

    /**
     * Read once at class load; null turns off the file output below.
     */
    @Unique private static final String CRUX$FILE = System.getenv("CRUX_FEATURE_ORDER");
    /** Feature generation order hook: reports decorated chunks to the seed
     *  tracker; CRUX_FEATURE_ORDER also appends each chunk to a file. */
    @Unique private static final boolean CRUX$HOOKED = SeedOrder.hooked();
    /**
     * Opened on the first write and then kept open for all later chunks.
     */
    @Unique private static java.io.BufferedWriter crux$out;

    @Inject(method = "generateFeatures", at = @At("HEAD"))
    private static void crux$order(WorldGenContext ctx, ChunkStep s,
                                   StaticCache2D<GenerationChunkHolder> holders,
                                   ChunkAccess chunk, CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir) {
        // Computed outside the try so the file output below can use the coordinates even if the
        // tracker calls fail.
        int cx = chunk.getPos().getMinBlockX() >> 4, cz = chunk.getPos().getMinBlockZ() >> 4;
        try {
            CruxVanilla mod = CruxVanilla.INSTANCE;
            if (!mod.crux.seed.orderHook) { mod.crux.seed.orderHook = true; }
            // Decorated chunks are reported only while the tracker says it is ordering.
            if (mod.crux.seed.ordering()) {
                String dim = SeedOrder.dim(ctx.level());
                if (dim != null) mod.crux.seed.decorated(dim, cx, cz);
            }
            if (ChunkCache.TESTING) mod.crux.seed.genCalls.incrementAndGet();
        } catch (Throwable ignored) { }
        if (CRUX$FILE == null) return;
        try {
            // The class lock guards the lazy open and keeps lines from different generation
            // threads from interleaving.
            synchronized (FeatureOrderMixin.class) {
                if (crux$out == null)
                    crux$out = java.nio.file.Files.newBufferedWriter(
                            java.nio.file.Path.of(CRUX$FILE), java.nio.charset.StandardCharsets.UTF_8,
                            java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
                // If SeedOrder.dim returns null, string concatenation writes the word "null" as
                // the dimension.
                crux$out.write(SeedOrder.dim(ctx.level()) + " " + cx + " " + cz + "\n");
                // Flushed after each line so the file is current even if the writer is never
                // closed.
                crux$out.flush();
            }
        } catch (Throwable ignored) { }
    }
}
