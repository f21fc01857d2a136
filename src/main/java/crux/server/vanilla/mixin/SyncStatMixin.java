/*
 * Counts, only while ChunkCache.TESTING is set, each ServerEntity.sendChanges() call, how many of
 * those entities had needsSync or dirty entity data, and per entity type how many were on the
 * ground. Running totals are printed at most once per ten seconds, by whichever sendChanges call
 * first crosses the interval.
 */
package crux.server.vanilla.mixin;

import crux.server.core.ChunkCache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.level.ServerEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** srvtest counters for ServerEntity.sendChanges(): how many entities get the
 *  per-tick sync, how many of those are needsSync or have dirty entity data,
 *  and which entity types they are. Logged every 10s under TESTING. */
@Mixin(ServerEntity.class)
public abstract class SyncStatMixin {

    @Shadow @Final private Entity entity;

    @Unique private static final AtomicLong crux$calls = new AtomicLong();
    @Unique private static final AtomicLong crux$sync = new AtomicLong();
    @Unique private static final AtomicLong crux$dirty = new AtomicLong();
    /**
     * Starts at 0, so the first counted call prints a line at once.
     */
    @Unique private static long crux$at;
    /** per type: calls, needsSync, onGround. */
    @Unique private static final ConcurrentHashMap<String, long[]> crux$types =
            new ConcurrentHashMap<>();

    @Inject(method = "sendChanges", at = @At("HEAD"))
    private void crux$stat(CallbackInfo ci) {
        if (!ChunkCache.TESTING) return;
        crux$calls.incrementAndGet();
        // Keyed by the registry id as text; slots 0, 1 and 2 count calls, needsSync and onGround.
        long[] t = crux$types.computeIfAbsent(String.valueOf(
                EntityType.getKey(entity.getType())), k -> new long[3]);
        t[0]++;
        if (entity.needsSync) { crux$sync.incrementAndGet(); t[1]++; }
        if (entity.onGround()) t[2]++;
        if (entity.getEntityData().isDirty()) crux$dirty.incrementAndGet();
        long now = System.currentTimeMillis();
        // Totals are never reset, so each printed line is cumulative since startup.
        if (now - crux$at > 10_000) {
            crux$at = now;
            StringBuilder b = new StringBuilder();
            // A type seen 120 times, 3 of them with needsSync and 100 on the ground, prints as "
            // minecraft:cow=120/3/g100".
            crux$types.forEach((k, v) -> b.append(' ').append(k).append('=').append(v[0]).append('/').append(v[1]).append("/g").append(v[2]));
            System.out.println("[Crux] srvtest entsync calls " + crux$calls.get() + " needsSync " + crux$sync.get() + " dirty " + crux$dirty.get() + " types" + b);
        }
    }
}
