/*
 * Lowers the entity tracking range of bats, and optionally of dropped items and XP orbs, in every
 * loaded world. Both switches are fixed when the class loads, from environment variables and from
 * the entity-tracking key in config/crux.properties. run walks each world's tracker set and lowers
 * any range above the cap, adding one to cut for each change.
 */
package crux.server.forgemcp;

import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_base.J_N_F_Path;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Set;

import net.minecraft.entity.EntityTracker;
import net.minecraft.entity.EntityTrackerEntry;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.item.EntityXPOrb;
import net.minecraft.entity.passive.EntityBat;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.WorldServer;

final class TrackTrim {
    /**
     * Enabled unless the variable is "off" or the config value is "vanilla", both compared without
     * case.
     */
    static final boolean ON = !"off".equalsIgnoreCase(System.getenv("CRUX_AMBIENT_RANGE"))
            && !"vanilla".equalsIgnoreCase(prop("entity-tracking"));
    /**
     * Only affects items and XP orbs; bats are still capped when this is off.
     */
    static final boolean ITEMS = !"off".equalsIgnoreCase(System.getenv("CRUX_ITEM_RANGE"));
    /**
     * Running total of ranges lowered, across all calls to run.
     */
    static long cut;
    private static Field set;
    private TrackTrim() {
    }
    /**
     * Any read or parse failure, including a missing file, yields an empty string, which leaves
     * the feature on.
     */
    private static String prop(String key) {
        try (Reader reader = Files.newBufferedReader(
                J_N_F_Path.of("config", "crux.properties"), StandardCharsets.UTF_8)) {
            Properties props = new Properties();
            props.load(reader);
            return props.getProperty(key, "").trim();
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }
    static void run(MinecraftServer server) {
        if (!ON || server == null || server.field_71305_c == null) return;
        for (WorldServer world : server.field_71305_c) {
            if (world == null) continue;
            try {
                // Looked up once and reused for later worlds and calls.
                if (set == null) set = Hider.byType(EntityTracker.class, Set.class);
                //noinspection unchecked
                Set<Object> trackers = (Set<Object>) set.get(world.func_73039_n());
                for (Object obj : trackers) {
                    EntityTrackerEntry entry = (EntityTrackerEntry) obj;
                    // cap tracking range: bats 48, items and XP orbs 32
                    int lim = entry.field_73132_a instanceof EntityBat ? 48 : ITEMS && (entry.field_73132_a instanceof EntityItem || entry.field_73132_a instanceof EntityXPOrb) ? 32 : 0;
                    if (lim > 0 && entry.field_73130_b > lim) {
                        entry.field_73130_b = lim;
                        cut++;
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                return;
            }
        }
    }
}
