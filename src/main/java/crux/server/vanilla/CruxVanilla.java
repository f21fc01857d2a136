/*
 * Adapts the Crux core to a running Minecraft server. One static INSTANCE owns a CruxServerCore
 * and a Crux, and answers the core's Host calls with operations on the server, player list,
 * scoreboard, registries and chunks. The server reference arrives in started(), or lazily from the
 * first command in run(). Many methods read it once into a local and return null, -1, false or
 * nothing while it is absent. Work coming from the core or the timer thread is moved onto the
 * server thread with execute() or runSync(). Per-player nickname, vanish and away state lives in
 * concurrent collections keyed by UUID and is cleared in left(). Stored items travel as JSON
 * strings, and the /crux command plus its short roots pass typed words to Crux.command and
 * Crux.complete.
 */
package crux.server.vanilla;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import crux.server.CruxServerCore;
import crux.server.core.CPlayer;
import crux.server.core.Crux;
import crux.server.core.Fingerprint;
import crux.server.core.Host;
import crux.server.core.L;
import crux.server.core.Panel;
import crux.server.core.SeedTerrain;
import crux.server.core.Sender;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.SharedConstants;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundTabListPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.ScoreHolder;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

/** The mod-side {@link Host}: bridges the Crux core onto a running MinecraftServer,
 *  and registers the /crux command with Brigadier tab-completion. */
public final class CruxVanilla implements Host
{
    /**
     * A single daemon timer thread serves every later() and repeat() task. It does no game work
     * itself: it only queues each task on the server thread, and as a daemon it does not keep the
     * JVM alive.
     */
    private static final Timer TIMER = new Timer("Crux-Server", true);

    /**
     * Built during class initialisation, so the core loads its settings the first time this class
     * is touched.
     */
    public static final CruxVanilla INSTANCE = new CruxVanilla();

    /**
     * The core reads config/crux.properties, relative to the working directory; the true flag is
     * passed through as is.
     */
    private final CruxServerCore core = new CruxServerCore(
            this, Path.of("config", "crux.properties"), true);
    /** The shared core; also reached statically by {@link #blockChanged}. */
    public final Crux crux = new Crux(this, core);

    /**
     * Volatile because the timer thread, command callbacks and the server thread all read it. It
     * is null before started() and after stopped().
     */
    private volatile MinecraftServer server;
    /**
     * Set only after crux.enable() has returned on the server thread, so stopped() calls disable()
     * only for an enable that really ran.
     */
    private boolean enabled;

    private CruxVanilla()
    {
        // Loads the core's settings before any Host call can arrive.
        this.core.load();
    }

    public void brand(String player, String brand)
    {
        // When the core's brand() returns false nothing else happens. Otherwise the brand is
        // logged and, if the core has a non-empty welcome text, it is sent three seconds later.
        if (!this.core.brand(player, brand)) return;
        log(L.t("p.e3dcaf16") + player);
        String hello = this.core.welcome();
        if (hello.isEmpty()) return;
        // greet a few seconds later, looking the player up again by name
        later(3, () ->
        {
            MinecraftServer s = this.server;
            // The player is looked up by name again when the message is due, because they may have
            // left in the meantime. A missing server or player skips the message.
            ServerPlayer p = s == null ? null : s.getPlayerList().getPlayerByName(player);
            if (p != null) p.sendSystemMessage(Component.literal("§c[Crux] §f" + hello));
        });
    }

    public void started(MinecraftServer s)
    {
        // Stored at once so on() and player lookups work, while enabling itself waits for the
        // server thread.
        this.server = s;
        // enable on the server thread, once the server is running
        s.execute(() ->
        {
            this.crux.enable();
            // enabled becomes true only if enable() returns normally, and publish() runs after
            // that.
            this.enabled = true;
            this.core.publish();
        });
    }

    public void stopped()
    {
        // Disables the core only if the deferred enable actually happened. Clearing the server
        // afterwards turns pending timer tasks and later calls into no-ops.
        if (this.enabled) this.crux.disable();
        this.enabled = false;
        this.server = null;
    }

    public boolean on()
    {
        // True only between the deferred enable and stopped(); payloads that arrive outside that
        // window are ignored.
        return this.enabled && this.server != null;
    }

    public CPlayer wrap(ServerPlayer p)
    {
        // A new ModPlayer is made on every call, so wrappers are neither cached nor comparable by
        // identity here.
        return new ModPlayer(p);
    }

    // ───── API payload channel ─────
    /** (player, frame) to the client. Null while no payload channel is registered,
     *  which disables the channel. */
    public static volatile BiPredicate<ServerPlayer, byte[]> apiSender;
    /**
     * Payload logging for tests is switched on by the crux.srvtest system property and silenced
     * again when the environment variable below equals "off".
     */
    private static final boolean TESTING = Boolean.getBoolean("crux.srvtest");
    private static final boolean QUIET = "off".equalsIgnoreCase(System.getenv("CRUX_CC_MEASURE"));

    @Override public boolean canApiPayload()
    {
        return apiSender != null;
    }

    @Override public boolean apiPayload(CPlayer p, byte[] data)
    {
        // The sender is read once, so a concurrent change to apiSender cannot swap it mid-call.
        // Only a ModPlayer carries a ServerPlayer; any other CPlayer gives false, and so does a
        // RuntimeException thrown by the sender.
        BiPredicate<ServerPlayer, byte[]> s = apiSender;
        if (s == null || !(p instanceof ModPlayer mp)) return false;
        try
        {
            if (TESTING && !QUIET) log("srvtest payload out " + data.length);
            return s.test(mp.p, data);
        }
        catch (RuntimeException e) { return false; }
    }

    /** A frame the client sent in; handed straight to the core. */
    public void apiPayloadIn(ServerPlayer p, byte[] data)
    {
        if (TESTING && !QUIET) log("srvtest payload in " + data.length);
        // Frames that arrive before enable or after stop are dropped.
        if (on()) this.crux.apiPayload(wrap(p), data);
    }

    // ───── nicknames and vanish ─────
    private final Map<UUID, String> nicks = new ConcurrentHashMap<>();
    /**
     * Players hidden from everyone who is not a seer; each player's entry is removed in left().
     */
    private final Set<UUID> vanished = ConcurrentHashMap.newKeySet();

    /** This player's display name, or null while it is the real name. */
    public String nick(UUID id)
    {
        return this.nicks.get(id);
    }

    /** null sets it back to the real name. Broadcasts a display-name update to everyone. */
    void nick(ServerPlayer p, String display)
    {
        // A null display name deletes the entry, so nick(UUID) returns null again.
        if (display == null) this.nicks.remove(p.getUUID());
        else this.nicks.put(p.getUUID(), display);
        MinecraftServer s = this.server;
        // Without a server only the map changes. With one, every client receives an
        // UPDATE_DISPLAY_NAME entry for this player, built after the map has been updated.
        if (s == null) return;
        s.getPlayerList().broadcastAll(new ClientboundPlayerInfoUpdatePacket(
                EnumSet.of(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME), List.of(p)));
    }

    /** Whether the viewer may see the player: not vanished, or the viewer can see vanished players. */
    public boolean visible(ServerPlayer p, ServerPlayer viewer)
    {
        // A player who is not vanished is visible to all viewers. A vanished one is visible only
        // to viewers who pass seer().
        return !this.vanished.contains(p.getUUID()) || seer(viewer);
    }

    private boolean seer(ServerPlayer viewer)
    {
        CPlayer v = wrap(viewer);
        // Ops see vanished players whatever their permissions; everyone else needs
        // crux.vanish.see, checked through the core.
        return v.op() || this.crux.can(v, "crux.vanish.see");
    }

    @Override public boolean vanish(CPlayer cp, boolean on)
    {
        // cp must be a ModPlayer; any other wrapper fails the cast.
        ServerPlayer t = ((ModPlayer) cp).p;
        // was records whether the player was already vanished before this call. Vanishing again
        // makes add() return false, so was is true. Unvanishing sets it from remove(), which is
        // true only if they had been vanished; unvanishing someone who never vanished gives false,
        // so no one is sent an add packet.
        boolean was = on ? !this.vanished.add(t.getUUID()) : this.vanished.remove(t.getUUID());
        MinecraftServer s = this.server;
        // Without a server the set change stands and the call still reports success.
        if (s == null) return true;
        // update the tab lists of players who cannot see vanished players
        for (ServerPlayer o : s.getPlayerList().getPlayers())
        {
            // The player themselves and every seer keep the normal tab entry, so they are skipped.
            if (o == t || seer(o)) continue;
            // Vanishing removes the tab-list entry. Unvanishing re-adds it with a full
            // initializing packet, but only if the player really had been vanished.
            if (on) o.connection.send(new ClientboundPlayerInfoRemovePacket(List.of(t.getUUID())));
            else if (was)
                o.connection.send(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(t)));
        }
        // Runs this player's own entity tracker again against every player in the level, so each
        // viewer's tracking of them is evaluated anew after the change.
        retrack(t);
        return true;
    }

    // ───── away: players who should not see other non-player entities ─────
    private final Set<UUID> away = ConcurrentHashMap.newKeySet();

    /** Whether the entity is hidden from this viewer. */
    public boolean hiddenFor(Entity e, ServerPlayer viewer)
    {
        // The isEmpty check skips the lookup in the common case. Players are never hidden, and
        // neither is anything that shares the viewer's root vehicle, so a viewer riding a boat or
        // horse still sees it.
        return !this.away.isEmpty() && this.away.contains(viewer.getUUID())
                && !(e instanceof Player) && e.getRootVehicle() != viewer.getRootVehicle();
    }

    @Override public boolean away(CPlayer cp, boolean on)
    {
        ServerPlayer t = ((ModPlayer) cp).p;
        // The condition is true when the call changes nothing (already away, or already not away);
        // then no retracking is done.
        if (on ? !this.away.add(t.getUUID()) : !this.away.remove(t.getUUID())) return true;
        MinecraftServer s = this.server;
        // Retracking is queued on the server thread because it works on the chunk map's tracker
        // state.
        if (s != null) s.execute(() -> retrackFor(t));
        return true;
    }

    /** Re-runs every tracked entity's player update for one player, by reflection on the
     *  chunk map's tracker map. */
    private void retrackFor(ServerPlayer t)
    {
        try
        {
            ServerLevel l = t.level();
            // Finds the tracker map by reflection: a non-static Map field of ChunkMap whose first
            // value is an instance of a class nested in ChunkMap. Empty maps and maps of other
            // kinds are skipped.
            for (Field f : ChunkMap.class.getDeclaredFields())
            {
                if (!Map.class.isAssignableFrom(f.getType()) || Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                if (!(f.get(l.getChunkSource().chunkMap) instanceof Map<?, ?> m) || m.isEmpty()) continue;
                // Only the first value's class is checked before every value in the map is treated
                // as a tracker.
                Object any = m.values().iterator().next();
                if (any == null || any.getClass().getEnclosingClass() != ChunkMap.class) continue;
                // The first declared method found that takes exactly one List is used as the
                // update. It is called for every tracker with a list holding only this player, and
                // the search then ends.
                for (Method update : any.getClass().getDeclaredMethods())
                {
                    if (update.getParameterCount() != 1 || update.getParameterTypes()[0] != List.class) continue;
                    update.setAccessible(true);
                    // The values are copied first, so trackers added or removed during the updates
                    // cannot disturb the loop.
                    for (Object tracked : new ArrayList<>(m.values())) update.invoke(tracked, List.of(t));
                    return;
                }
            }
        }
        catch (ReflectiveOperationException | RuntimeException e)
        {
            // Any reflective or runtime failure is only logged, and tracking stays as it was.
            log(L.t("p.3727f464") + e + L.t("p.48b3dc37"));
        }
    }

    // ───── chunk cache ─────
    @Override public boolean chunkCache()
    {
        // The chunk cache is offered exactly when a payload channel is registered.
        return apiSender != null;
    }

    @Override public int chunkLayout()
    {
        return ChunkCacheHook.LAYOUT;
    }

    @Override public String[] seedInfo(String dim)
    {
        // Returns the seed, world preset, structure flag, game version and worldgen datapack
        // paths, or null when the world is unknown, the server is gone, or the generator is not a
        // plain noise generator with a known preset.
        ServerLevel l = level(dim);
        MinecraftServer s = this.server;
        if (l == null || s == null) return null;
        try
        {
            ChunkGenerator g = l.getChunkSource().getGenerator();
            // This is an exact class comparison, so subclasses of NoiseBasedChunkGenerator are
            // refused too.
            if (g.getClass() != NoiseBasedChunkGenerator.class) return null;
            String noise = noiseKey((NoiseBasedChunkGenerator) g);
            // map the noise settings key to a world preset
            final String preset;
            // For example, "minecraft:nether" noise settings report the "minecraft:normal" preset,
            // while "minecraft:amplified" reports itself. Any other key, including the empty
            // string that noiseKey gives for unkeyed settings, leads to null.
            switch (noise)
            {
                case "minecraft:overworld", "minecraft:nether", "minecraft:end" -> preset = "minecraft:normal";
                case "minecraft:large_biomes", "minecraft:amplified" -> preset = noise;
                default -> preset = null;
            }
            if (preset == null) return null;
            // world datapacks that change worldgen, joined by '|'
            StringBuilder dp = new StringBuilder();
            for (String id : s.getPackRepository().getSelectedIds())
            {
                // Only packs selected from the world's datapacks folder, with ids of the form
                // "file/<name>", are checked. substring(5) strips "file/" to give the path inside
                // that folder.
                if (!id.startsWith("file/")) continue;
                Path pk = s.getWorldPath(LevelResource.DATAPACK_DIR).resolve(id.substring(5));
                // Packs that change worldgen are joined with '|', so two packs give
                // "/srv/w/datapacks/a|/srv/w/datapacks/b" and none gives "".
                if (SeedTerrain.changesWorldgen(pk))
                    dp.append(dp.length() == 0 ? "" : "|").append(pk.toAbsolutePath());
            }
            boolean structures = generatesStructures(s);
            return new String[]
            {
                Long.toString(l.getSeed()), preset, Boolean.toString(structures),
                versionName(), dp.toString()
            };
        }
        catch (RuntimeException e) { return null; }
    }

    // ───── world fingerprint: worldgen registries serialized to JSON, plus the keys of the
    // built-in worldgen registries ─────
    @Override public Fingerprint fingerprint()
    {
        MinecraftServer s = this.server;
        if (s == null) return null;
        try
        {
            // Registries come from both the world list and the dimension list; only keys that
            // Fingerprint.genRegistry accepts are serialized.
            Fingerprint f = new Fingerprint();
            RegistryAccess.Frozen access = s.registryAccess();
            RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, access);
            List<RegistryDataLoader.RegistryData<?>> all = new ArrayList<>(RegistryDataLoader.WORLD_REGISTRIES);
            all.addAll(RegistryDataLoader.DIMENSION_REGISTRIES);
            for (RegistryDataLoader.RegistryData<?> rd : all)
            {
                String key = rd.key().identifier().toString();
                if (!Fingerprint.genRegistry(key)) continue;
                Registry reg = access.lookup(rd.key()).orElse(null);
                // A registry missing from this server's registry access is skipped instead of
                // failing the whole fingerprint.
                if (reg == null) continue;
                @SuppressWarnings({"rawtypes","unchecked"})
                Codec codec = rd.elementCodec();
                Map<String, String> m = new HashMap<>();
                for (Object o : reg.entrySet())
                {
                    Map.Entry<ResourceKey, Object> e = (Map.Entry<ResourceKey, Object>) o;
                    // Each entry is encoded with its registry's own element codec through
                    // registry-aware JSON ops, and the JSON text is stored under the entry's
                    // identifier. An entry that fails to encode is stored as "?".
                    m.put(e.getKey().identifier().toString(),
                        String.valueOf(codec.encodeStart(ops, e.getValue()).result().orElse("?")));
                }
                f.add(key, m);
            }
            // built-in worldgen entries: the identifier stands for the content
            for (Registry reg : BuiltInRegistries.REGISTRY)
            {
                // Built-in worldgen registries contribute only their keys, one code per entry.
                if (!reg.key().identifier().toString()
                    .startsWith("minecraft:worldgen/")) continue;
                for (Object k : reg.keySet()) f.code(k.toString());
            }
            return f;
        }
        catch (RuntimeException e) { return null; }
    }

    private static String noiseKey(NoiseBasedChunkGenerator g)
    {
        // Gives the empty string when the settings holder has no key; seedInfo's switch turns that
        // into null.
        return g.generatorSettings().unwrapKey().map(k -> k.identifier().toString()).orElse("");
    }

    private static boolean generatesStructures(MinecraftServer s)
    {
        return s.getWorldGenSettings().options().generateStructures();
    }

    private static String versionName()
    {
        return SharedConstants.getCurrentVersion().name();
    }

    @Override public int blockId(String st)
    {
        MinecraftServer s = this.server;
        // Parses a block state string such as "minecraft:oak_stairs[facing=east]" against the
        // overworld's block registry and returns its numeric state id. The result is -1 for null
        // input, a missing server or any parse error.
        if (s == null || st == null) return -1;
        ServerLevel l = s.overworld();
        try
        {
            BlockState b = BlockStateParser.parseForBlock(
                    l.registryAccess().lookupOrThrow(Registries.BLOCK), st, false).blockState();
            return Block.getId(b);
        }
        catch (Exception e) { return -1; }
    }

    @Override public int blockIdAt(String world, int x, int y, int z)
    {
        ServerLevel l = level(world);
        // An unknown world name gives -1.
        return l == null ? -1 : Block.getId(l.getBlockState(new BlockPos(x, y, z)));
    }

    @Override public int minY(String world)
    {
        ServerLevel l = level(world);
        // An unknown world name gives 0.
        return l == null ? 0 : l.getMinY();
    }

    /** A changed block; forwarded to the core's seed tracker. */
    public static void blockChanged(ServerLevel l, BlockPos pos)
    {
        CruxVanilla v = INSTANCE;
        // INSTANCE is still null, and crux may be, while the static instance is being built, so a
        // block change reported that early is ignored.
        if (v == null || v.crux == null) return;
        // Passes both the plugin-style world name and the dimension id, together with the block
        // coordinates.
        v.crux.seed.changed(worldName(l), l.dimension().identifier().toString(),
                pos.getX(), pos.getY(), pos.getZ());
    }

    @Override public void chunkReady(CPlayer p)
    {
        // Releases the hold that ChunkCacheHold keeps for this player id.
        ChunkCacheHold.release(p.id());
    }

    @Override public void resendChunk(CPlayer cp, int cx, int cz)
    {
        ChunkCacheHook.resend(((ModPlayer) cp).p, cx, cz);
    }

    /** A player left: drop them from vanish, away, nicknames and the chunk cache hold. */
    public void left(ServerPlayer p)
    {
        // All per-player state is removed, so a rejoin starts clean; the core hears of the quit by
        // profile name.
        this.vanished.remove(p.getUUID());
        this.away.remove(p.getUUID());
        this.nicks.remove(p.getUUID());
        ChunkCacheHold.left(p.getUUID());
        this.core.quit(p.getGameProfile().name());
    }

    /**
     * Finds this player's own tracker in the chunk map by entity id and updates it against every
     * player in the level, so each viewer is evaluated again.
     */
    private void retrack(ServerPlayer t)
    {
        try
        {
            ServerLevel l = t.level();
            Object tracked = null;
            for (Field f : ChunkMap.class.getDeclaredFields())
            {
                if (!Map.class.isAssignableFrom(f.getType())) continue;
                if (Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                Object m;
                // The map is looked up by entity id; a field whose contents cannot be used as a
                // map this way is skipped through the ClassCastException.
                try { m = ((Map<?, ?>) f.get(l.getChunkSource().chunkMap)).get(t.getId()); }
                catch (ClassCastException e) { continue; }
                // Only a value whose class is nested in ChunkMap counts as the tracker; other maps
                // that happen to hold something for this id are passed over.
                if (m != null && m.getClass().getEnclosingClass() == ChunkMap.class)
                {
                    tracked = m;
                    break;
                }
            }
            // A player with no tracker yet is left alone.
            if (tracked == null) return;

            // update this player's tracker against all players in the level
            for (Method update : tracked.getClass().getDeclaredMethods())
            {
                if (update.getParameterCount() == 1 && update.getParameterTypes()[0] == List.class)
                {
                    update.setAccessible(true);
                    update.invoke(tracked, l.players());
                    return;
                }
            }
        }
        catch (ReflectiveOperationException | RuntimeException e)
        {
            log(L.t("p.3727f464") + e + L.t("p.48b3dc37"));
        }
    }

    // ───── the level's name as a plugin knows it: same words as Bukkit (world /
    // world_nether / world_the_end) ─────
    public static String worldName(Level l)
    {
        String id = l.dimension().identifier().toString();
        return switch (id)
        {
            case "minecraft:overworld" -> "world";
            case "minecraft:the_nether" -> "world_nether";
            case "minecraft:the_end" -> "world_the_end";
            // Other dimensions keep their full identifier, so a modded "mymod:mines" stays as it
            // is.
            default -> id;
        };
    }

    ServerLevel level(String world)
    {
        MinecraftServer s = this.server;
        if (s == null) return null;
        for (ServerLevel l : s.getAllLevels())
        {
            // Either form is accepted, so "world_nether" and "minecraft:the_nether" both find the
            // nether. The result is null when nothing matches or the server is gone.
            if (worldName(l).equals(world) || l.dimension().identifier().toString().equals(world))
                return l;
        }
        return null;
    }

    @Override public void setTeam(String team, String json)
    {
        MinecraftServer s = this.server;
        if (s == null) return;
        Scoreboard sb = s.getScoreboard();
        PlayerTeam t = sb.getPlayerTeam(team);
        if (t == null) t = sb.addPlayerTeam(team);
        // Compares against the plain text of the current display name, so an unchanged name causes
        // no team update. json is set as literal text, not parsed.
        if (!json.equals(t.getDisplayName().getString()))
            t.setDisplayName(Component.literal(json));
    }

    @Override public void later(int seconds, Runnable task)
    {
        TIMER.schedule(new TimerTask()
        {
            @Override public void run()
            {
                MinecraftServer s = CruxVanilla.this.server;
                // The task runs on the server thread after the delay, with negative delays clamped
                // to 0. A task that fires after stop is dropped.
                if (s != null) s.execute(task);
            }
        }, Math.max(0, seconds) * 1000L);
    }

    @Override public void log(String message)
    {
        System.out.println("[Crux] " + message);
    }

    @Override public String kind()
    {
        return "mod";
    }

    @Override public boolean supports(String f)
    {
        // Every feature name is reported as supported except "worlds", "network" and "ghost".
        return !f.equals("worlds") && !f.equals("network") && !f.equals("ghost");
    }

    @Override public Path dataDir()
    {
        // Relative to the working directory, next to the properties file.
        return Path.of("config", "crux");
    }

    public boolean nobodyOnline()
    {
        MinecraftServer s = this.server;
        // Also true while no server is known.
        return s == null || s.getPlayerList().getPlayerCount() == 0;
    }

    @Override public List<CPlayer> players()
    {
        List<CPlayer> l = new ArrayList<>();
        MinecraftServer s = this.server;
        if (s != null) for (ServerPlayer p : s.getPlayerList().getPlayers()) l.add(wrap(p));
        return l;
    }

    @Override public CPlayer player(UUID id)
    {
        MinecraftServer s = this.server;
        ServerPlayer p = s == null ? null : s.getPlayerList().getPlayer(id);
        return p == null ? null : wrap(p);
    }

    @Override public CPlayer player(String name)
    {
        MinecraftServer s = this.server;
        ServerPlayer p = s == null ? null : s.getPlayerList().getPlayerByName(name);
        return p == null ? null : wrap(p);
    }

    @Override public UUID offlineId(String name)
    {
        // Offline name-to-id lookup is not offered here; every name gives null.
        return null;
    }

    @Override public boolean isOp(UUID id)
    {
        MinecraftServer s = this.server;
        if (s == null) return false;
        for (ServerOpListEntry e : s.getPlayerList().getOps().getEntries())
        {
            // Compares the UUIDs on the op list, skipping entries that have no user.
            if (e.getUser() != null && id.equals(e.getUser().id())) return true;
        }
        return false;
    }

    @Override public void broadcast(String message)
    {
        MinecraftServer s = this.server;
        if (s != null) s.getPlayerList().broadcastSystemMessage(Component.literal(message), false);
    }

    @Override public void runSync(Runnable task)
    {
        MinecraftServer s = this.server;
        if (s == null) return;
        // On the server thread the task runs inline and finishes before this returns; from any
        // other thread it is queued for later. Without a server the task is dropped.
        if (s.isSameThread()) task.run();
        else s.execute(task);
    }

    @Override public boolean fillSupported()
    {
        return TerrainFill.supported();
    }

    @Override public CompletableFuture<Boolean> fillExists(String dim, int cx, int cz, int r)
    {
        return TerrainFill.exists(this.server, dim, cx, cz, r);
    }

    @Override public boolean fillGenSupported()
    {
        // Generation support follows the same check as fill support.
        return fillSupported();
    }

    @Override public void fillLoad(String dim, int cx, int cz, boolean on)
    {
        TerrainFill.load(this.server, dim, cx, cz, on);
        // The hold is recorded under "dim|x|z", for example "minecraft:overworld|3|-7", so
        // stopping() can load it again. A dimension identifier contains no '|', so the split there
        // recovers all three parts.
        String k = dim + "|" + cx + "|" + cz;
        if (on) this.held.add(k);
        else this.held.remove(k);
    }

    // chunks held loaded through fillLoad ("dim|x|z"); drained in stopping()
    private final Set<String> held = ConcurrentHashMap.newKeySet();

    /** Loads the held chunks and pumps the chunk sources until they go quiet, for at
     *  most 30 seconds. */
    @SuppressWarnings("BusyWait")
    public void stopping()
    {
        MinecraftServer s = this.server;
        if (s == null) return;
        // One shared 30-second budget covers both phases below.
        long end = System.currentTimeMillis() + 30_000L;
        // load the held chunks first
        for (String k : this.held.toArray(new String[0]))
        {
            // Once past the deadline, the remaining held chunks are skipped.
            if (System.currentTimeMillis() > end) break;
            String[] a = k.split("\\|");
            try
            {
                int x = Integer.parseInt(a[1]), z = Integer.parseInt(a[2]);
                for (ServerLevel l : s.getAllLevels())
                {
                    // The key is matched by dimension id, not by plugin-style name, and getChunk
                    // loads the chunk on this thread. A malformed key or a failed load is ignored.
                    if (l.dimension().identifier().toString().equals(a[0])) l.getChunk(x, z);
                }
            }
            catch (Throwable ignored) { }
        }
        // then drain pending chunk tasks until nothing has run for 1.5 seconds
        long quiet = 0;
        while (System.currentTimeMillis() < end)
        {
            boolean any = false;
            try
            {
                // Each level polls one pending task per pass; any becomes true if at least one
                // level ran something.
                for (ServerLevel l : s.getAllLevels()) any |= l.getChunkSource().pollTask();
            }
            catch (Throwable t)
            {
                break; // never block the shutdown over a chunk
            }
            long now = System.currentTimeMillis();
            if (any)
            {
                quiet = 0;
                continue;
            }
            // The first idle pass only records when the quiet began; later idle passes sleep 2 ms
            // and check the 1.5-second limit. For example, if tasks run until 4 s in, the quiet
            // starts near 4 s and the loop ends at about 5.5 s, well inside the 30 s budget.
            if (quiet == 0)
            {
                quiet = now;
                continue;
            }
            if (now - quiet > 1_500) break;
            LockSupport.parkNanos(2_000_000);
        }
        // Both hold records are emptied after the drain, so a later start begins with none.
        this.held.clear();
        this.pregenInflight.clear();
    }

    @Override public byte[] fillBytes(String dim, int cx, int cz)
    {
        return TerrainFill.bytes(this.server, dim, cx, cz);
    }

    @Override public Runnable repeat(int ticks, Runnable task)
    {
        TimerTask t = new TimerTask()
        {
            @Override public void run()
            {
                MinecraftServer s = CruxVanilla.this.server;
                if (s != null) s.execute(task);
            }
        };
        // For example, 10 ticks wait 500 ms and then repeat every 500 ms, while 0 ticks start at
        // once and repeat every 50 ms. The returned Runnable cancels the TimerTask; a run already
        // queued on the server thread still happens.
        TIMER.scheduleAtFixedRate(t, ticks * 50L, Math.max(1, ticks) * 50L);
        return t::cancel;
    }

    @Override public double tps()
    {
        double ms = mspt();
        // With no server or no timing the result is -1. A tick under 50 ms counts as 50, so the
        // result tops out at 20: 40 ms gives 20, and 100 ms gives 1000/100 = 10.
        return ms <= 0 ? -1 : Math.min(20.0, 1_000.0 / Math.max(50.0, ms));
    }

    @Override public double mspt()
    {
        MinecraftServer s = this.server;
        // The average tick time in nanoseconds, converted to milliseconds.
        return s == null ? -1 : s.getAverageTickTimeNanos() / 1_000_000.0;
    }

    @Override public int maxPlayers()
    {
        MinecraftServer s = this.server;
        return s == null ? 0 : s.getPlayerList().getMaxPlayers();
    }

    @Override public void saveAll()
    {
        // saving runs on the server thread
        runSync(() ->
        {
            MinecraftServer s = this.server;
            if (s != null) s.saveEverything(true, false, true);
        });
    }

    @Override public boolean hasPlugin(String name)
    {
        // The query is normalised the same way as the ids, so "World-Edit" and "worldedit" both
        // become "worldedit". A name with no letters or digits matches nothing.
        String n = norm(name);
        if (n.isEmpty()) return false;
        for (String[] m : mods())
        {
            // Index 0 holds the jar's file name and the rest hold its declared mod ids. An id must
            // match exactly; failing that, the file name is tried as a prefix.
            for (int i = 1; i < m.length; i++)
                if (n.equals(m[i])) return true;
            if (prefix(m[0], n)) return true;
        }
        return false;
    }

    // hasPlugin matches mod ids exactly; the fallback is a filename prefix that ignores
    // separators and must not run on into further letters
    static String norm(String s)
    {
        // Lower-cases with the root locale and strips everything except a-z and 0-9.
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    static boolean prefix(String file, String n)
    {
        // Walks the file name, skipping '-', '_', ' ' and '.', and compares every other character
        // with the next one in n. "world_edit-7.3.jar" matches "worldedit" and stops at '-', which
        // is not a letter, so the result is true. "worldeditcui.jar" stops at 'c', a letter, so it
        // is false; "worldedit7.jar" still passes.
        int i = 0, j = 0;
        while (i < file.length() && j < n.length())
        {
            char ch = file.charAt(i);
            if (ch == '-' || ch == '_' || ch == ' ' || ch == '.') { i++; continue; }
            if (ch != n.charAt(j++)) return false;
            i++;
        }
        // If the file name runs out first, j stays short of n's length and the result is false.
        return j == n.length() && (i >= file.length() || !Character.isLetter(file.charAt(i)));
    }

    // cached by the mods/ directory's modification time
    private List<String[]> modsCache = List.of();
    /**
     * Long.MIN_VALUE does not match the stamp of the first scan, so that first call reads the
     * directory.
     */
    private long modsStamp = Long.MIN_VALUE;

    /**
     * Synchronized, so the cache and its stamp are read and replaced together. A missing or
     * unreadable mods folder returns an empty list and leaves the cache untouched.
     */
    private synchronized List<String[]> mods()
    {
        Path dir = Path.of("mods");
        long st;
        try { st = Files.getLastModifiedTime(dir).toMillis(); }
        catch (Exception e) { return List.of(); }
        if (st == this.modsStamp) return this.modsCache;
        List<String[]> out = new ArrayList<>();
        try (Stream<Path> s = Files.list(dir))
        {
            for (Path f : (Iterable<Path>) s::iterator)
            {
                String file = f.getFileName().toString().toLowerCase(Locale.ROOT);
                if (!file.endsWith(".jar")) continue;
                List<String> row = new ArrayList<>();
                // Each row starts with the lower-cased file name; a jar that cannot be opened or
                // read keeps only that name.
                row.add(file);
                // mod ids read out of the jar's metadata, normalised like the query
                try (ZipFile z = new ZipFile(f.toFile()))
                {
                    ZipEntry fe = z.getEntry("fabric.mod.json");
                    if (fe != null) try (InputStreamReader r = new InputStreamReader(z.getInputStream(fe), StandardCharsets.UTF_8))
                    {
                        // The Fabric metadata adds the one id from its "id" field.
                        JsonElement id = JsonParser.parseReader(r).getAsJsonObject().get("id");
                        if (id != null) row.add(norm(id.getAsString()));
                    }
                    ZipEntry te = z.getEntry("META-INF/neoforge.mods.toml");
                    // The NeoForge file is preferred over mods.toml. Every modId = "..." line in
                    // it adds an id, found with a regex rather than a TOML parser.
                    if (te == null) te = z.getEntry("META-INF/mods.toml");
                    if (te != null)
                    {
                        Matcher m = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"")
                            .matcher(new String(z.getInputStream(te).readAllBytes(), StandardCharsets.UTF_8));
                        while (m.find()) row.add(norm(m.group(1)));
                    }
                }
                catch (Exception ignored) { }
                out.add(row.toArray(new String[0]));
            }
        }
        catch (Exception e) { return List.of(); }
        this.modsCache = out;
        this.modsStamp = st;
        return out;
    }

    @Override public List<String> forcedChunks()
    {
        List<String> out = new ArrayList<>();
        MinecraftServer s = this.server;
        if (s == null) return out;
        for (ServerLevel l : s.getAllLevels())
        {
            // Each entry reads "dimension x,z" in chunk coordinates, unpacked from the long.
            for (long c : l.getForceLoadedChunks())
                out.add(l.dimension().identifier() + " " + ChunkPos.getX(c) + "," + ChunkPos.getZ(c));
        }
        return out;
    }

    @Override public void shutdown(String reason)
    {
        MinecraftServer s = this.server;
        if (s != null) s.halt(false);
    }

    // ───── MOTD: the server-list line ─────
    @Override public void motd(String motd)
    {
        MinecraftServer s = this.server;
        if (s != null) s.setMotd(motd);
    }

    // ───── tab/nametag prefix through scoreboard teams, per player ─────
    @Override public void prefix(CPlayer cp, String team, String prefix, String suffix)
    {
        MinecraftServer s = this.server;
        if (s == null) return;
        Scoreboard sb = s.getScoreboard();
        String name = cp.name();
        PlayerTeam cur = sb.getPlayersTeam(name);
        // The player leaves their current team only when it is one of Crux's and either differs
        // from the requested team or both strings are empty. Teams that do not match cruxTeam are
        // not left here.
        if (cur != null && (!cur.getName().equals(team) || (prefix.isEmpty() && suffix.isEmpty()))
            && cruxTeam(cur.getName()))
            sb.removePlayerFromTeam(name, cur);
        // An empty prefix and an empty suffix together mean no team at all.
        if (prefix.isEmpty() && suffix.isEmpty()) return;
        PlayerTeam t = sb.getPlayerTeam(team);
        // The team is created on first use, and its prefix and suffix are overwritten on each
        // call, so everyone on it shares the latest values.
        if (t == null) t = sb.addPlayerTeam(team);
        t.setPlayerPrefix(Component.literal(prefix));
        t.setPlayerSuffix(Component.literal(suffix));
        // The player is added only when not already a member.
        if (sb.getPlayersTeam(name) != t) sb.addPlayerToTeam(name, t);
    }

    /** Whether a team name is one of Crux's own. */
    private static boolean cruxTeam(String n)
    {
        // For example, "c012red", "c9tx", "c0player1" and "c9none" count as Crux teams, while
        // "c12" and "red" do not.
        return n.matches("c(\\d{3}|9t).*") || n.startsWith("c0play") || n.startsWith("c0team") || n.equals("c9none");
    }

    @Override public void tabHeaderFooter(CPlayer p, String header, String footer)
    {
        // vanilla's own tablist packet
        ((ModPlayer) p).p.connection.send(new ClientboundTabListPacket(
                Component.literal(header), Component.literal(footer)));
    }

    // ───── live world read and write, in the block state string format ─────
    /** A block state as a string: block id plus properties. */
    public static String state(BlockState s)
    {
        // This is the same string format that blockId and setBlock parse.
        return BlockStateParser.serialize(s);
    }

    @Override public String block(String world, int x, int y, int z)
    {
        ServerLevel l = level(world);
        return l == null ? null : state(l.getBlockState(new BlockPos(x, y, z)));
    }

    @Override public Integer highestY(String world, int x, int z)
    {
        ServerLevel l = level(world);
        if (l == null) return null;
        l.getChunk(x >> 4, z >> 4); // getHeight() reads the column's heightmap data
        // The heightmap holds the first free y above the top motion-blocking block, so subtracting
        // one gives that block's own y.
        return l.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
    }

    @Override public boolean setBlock(String world, int x, int y, int z, String st)
    {
        ServerLevel l = level(world);
        // An unknown world or an unparsable state gives false; otherwise the result of the level's
        // setBlock is returned.
        if (l == null) return false;
        try
        {
            BlockState b = BlockStateParser.parseForBlock(
                    l.registryAccess().lookupOrThrow(Registries.BLOCK), st, false).blockState();
            // flag 2: send to clients without neighbour updates
            return l.setBlock(new BlockPos(x, y, z), b, 2, 512);
        }
        catch (Exception e) { return false; }
    }

    // ───── selection preview: END_ROD particles along the cuboid edges, every 10 ticks,
    // twelve times ─────
    @Override public void outline(CPlayer cp, String world, int x1, int y1, int z1,
                                  int x2, int y2, int z2)
    {
        ServerPlayer p = ((ModPlayer) cp).p;
        ServerLevel l = level(world);
        if (l == null) return;
        List<double[]> pts = new ArrayList<>();
        // Adding 1 to the second corner puts the frame on the outer faces of the last blocks. Each
        // axis expects the smaller value first; otherwise no points are drawn along that axis.
        double ax = x1, ay = y1, az = z1, bx = x2 + 1, by = y2 + 1, bz = z2 + 1;
        // The step puts about 60 points along the longest edge but never goes below 0.5 blocks. A
        // 10-block edge gives 10/60, so 0.5 wins and the edge gets 21 points; a 120-block edge
        // gives a step of 2.
        double step = Math.max(0.5, Math.max(bx - ax, Math.max(by - ay, bz - az)) / 60.0);
        // Each pass adds the same position on all four parallel edges.
        for (double t = ax; t <= bx; t += step)
        {
            pts.add(new double[]{t, ay, az}); pts.add(new double[]{t, by, az});
            pts.add(new double[]{t, ay, bz}); pts.add(new double[]{t, by, bz});
        }
        for (double t = ay; t <= by; t += step)
        {
            pts.add(new double[]{ax, t, az}); pts.add(new double[]{bx, t, az});
            pts.add(new double[]{ax, t, bz}); pts.add(new double[]{bx, t, bz});
        }
        for (double t = az; t <= bz; t += step)
        {
            pts.add(new double[]{ax, ay, t}); pts.add(new double[]{bx, ay, t});
            pts.add(new double[]{ax, by, t}); pts.add(new double[]{bx, by, t});
        }
        // The counter and the stop handle sit in one-element arrays so the lambda can change them.
        // stop[0] is set only after repeat() returns, which the null check covers.
        int[] n = {0};
        Runnable[] stop = new Runnable[1];
        // Runs every 10 ticks, i.e. every 500 ms through repeat(), and draws the outline 12 times.
        // The task then cancels itself, or stops earlier if the player disconnects.
        stop[0] = repeat(10, () ->
        {
            if (++n[0] > 12 || p.hasDisconnected())
            {
                if (stop[0] != null) stop[0].run();
                return;
            }
            // Sends one END_ROD particle per point with no spread, only to this player.
            for (double[] q : pts) l.sendParticles(p, ParticleTypes.END_ROD,
                    true, false, q[0], q[1], q[2], 1, 0, 0, 0, 0);
        });
    }

    // ───── pregeneration: at most 8 chunks held loaded at a time ─────
    @Override public boolean generate(String world, int cx, int cz)
    {
        // true means the chunk is done or already being loaded; false means eight holds are in
        // flight and nothing was started. An unknown world counts as done.
        ServerLevel l = level(world);
        if (l == null) return true;
        if (!TerrainFill.supported())
        {
            // Without terrain fill support, the chunk is loaded synchronously here and counted as
            // done.
            l.getChunk(cx, cz);
            return true;
        }
        String dim = l.dimension().identifier().toString();
        long now = System.currentTimeMillis();
        // A run on another world first releases the holds taken in the previous one.
        if (!dim.equals(this.pregenDim))
        {
            // Keys unpack as shown: chunk (1, -1) has key 0x00000001FFFFFFFF, where k >> 32 gives
            // 1 and (int) k gives -1. On the first call pregenDim is null and the map is empty, so
            // this only records the dimension.
            for (long k : this.pregenInflight.keySet()) fillLoad(this.pregenDim, (int) (k >> 32), (int) k, false);
            this.pregenInflight.clear();
            this.pregenDim = dim;
        }
        // release requests whose chunk is loaded, or that are older than two minutes
        Iterator<Map.Entry<Long, long[]>> it = this.pregenInflight.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<Long, long[]> e = it.next();
            long k = e.getKey();
            int x = (int) (k >> 32), z = (int) k;
            // A hold stays while its chunk is not yet loaded and it is under two minutes old. Once
            // the chunk is loaded, or after 120000 ms, the hold is released.
            if (l.getChunkSource().getChunkNow(x, z) == null && now - e.getValue()[0] < 120_000L) continue;
            fillLoad(dim, x, z, false);
            it.remove();
        }
        if (this.pregenInflight.size() >= 8) return false;
        // A chunk that is already loaded is done without taking a hold.
        if (l.getChunkSource().getChunkNow(cx, cz) != null) return true;
        fillLoad(dim, cx, cz, true);
        // & binds tighter than |, so cz is masked to its low 32 bits before the join; without the
        // mask a negative cz would set every high bit.
        this.pregenInflight.put((long) cx << 32 | cz & 0xffffffffL, new long[]{now});
        return true;
    }

    // chunk (x << 32 | z) -> {request time}, all in the dimension pregenDim
    private final Map<Long, long[]> pregenInflight = new LinkedHashMap<>();
    /**
     * The dimension id of the current pregeneration run; null until the first generate() call.
     */
    private String pregenDim;

    // the last sidebar sent, so an unchanged one is not rebuilt
    private String lastSidebar;

    @Override public Set<String> worlds()
    {
        Set<String> s = new LinkedHashSet<>();
        MinecraftServer sv = this.server;
        // Plugin-style names, in the server's level order.
        if (sv != null) for (ServerLevel l : sv.getAllLevels()) s.add(worldName(l));
        return s;
    }

    static ItemStack item(String id, String name, List<String> lore)
    {
        // The id is parsed as an identifier such as "minecraft:diamond"; the name and each lore
        // line become literal text.
        Item it = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
        ItemStack st = new ItemStack(it);
        st.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        List<Component> l = new ArrayList<>();
        for (String s : lore) l.add(Component.literal(s));
        st.set(DataComponents.LORE, new ItemLore(l));
        return st;
    }

    @Override public void openPanel(CPlayer viewer, Panel panel)
    {
        ServerPlayer p = ((ModPlayer) viewer).p;
        SimpleContainer c = new SimpleContainer(panel.rows * 9);
        Map<Integer, Panel.Item> bySlot = new HashMap<>();
        for (Panel.Item it : panel.items)
        {
            // Panel items outside the rows × 9 slots are skipped. bySlot lets the menu map a slot
            // back to its Panel.Item, and a later item for the same slot replaces an earlier one.
            if (it.slot() < 0 || it.slot() >= c.getContainerSize()) continue;
            c.setItem(it.slot(), item(it.item(), it.name(), it.lore()));
            bySlot.put(it.slot(), it);
        }
        p.openMenu(new SimpleMenuProvider((id, inv, pl) -> new PanelMenu(id, inv, c, panel.rows, bySlot),
                Component.literal(panel.title)));
    }

    private DynamicOps<JsonElement> ops()
    {
        // Registry-aware JSON ops built from the server's registries, used for both encoding and
        // decoding items.
        return this.server.registryAccess().createSerializationContext(JsonOps.INSTANCE);
    }

    /** Items as JSON: {"f":"mc1","items":{slot: item}}, empty slots left out. */
    private String saveItems(List<ItemStack> items)
    {
        JsonObject o = new JsonObject();
        o.addProperty("f", "mc1");
        JsonObject m = new JsonObject();
        for (int i = 0; i < items.size(); i++)
        {
            ItemStack st = items.get(i);
            if (st == null || st.isEmpty()) continue;
            // For example, [empty, 3 diamonds] gives {"f":"mc1","items":{"1":{...}}}, keyed by
            // list index. A stack the codec cannot encode is left out.
            int slot = i;
            ItemStack.CODEC.encodeStart(ops(), st).result().ifPresent(j -> m.add(String.valueOf(slot), j));
        }
        o.add("items", m);
        return o.toString();
    }

    private ItemStack[] loadItems(String data, int size)
    {
        ItemStack[] out = new ItemStack[size];
        // Entries are never null. A slot outside 0..size-1 is dropped. A parse error, or an item
        // that no longer decodes, gives null, so that the stored data is never saved over.
        Arrays.fill(out, ItemStack.EMPTY);
        // No data, or no server to decode against, gives all-empty slots.
        if (data == null || data.isBlank() || this.server == null) return out;
        try
        {
            JsonObject o = JsonParser.parseString(data).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("items").entrySet())
            {
                // A key that is not an integer, a missing items object, or a stack that fails to
                // decode all throw and end in null.
                int i = Integer.parseInt(e.getKey());
                if (i >= 0 && i < size)
                    out[i] = ItemStack.CODEC.parse(ops(), e.getValue()).result().orElseThrow();
            }
        }
        catch (Exception e) { return null; }
        return out;
    }

    /** Into the inventory, or dropped at the player's feet when it does not fit. */
    private static void give(ServerPlayer p, ItemStack st)
    {
        if (st.isEmpty()) return;
        // The stack is checked again after add(), and whatever is left in it is dropped at the
        // player's position.
        if (!p.getInventory().add(st) && !st.isEmpty()) p.spawnAtLocation(p.level(), st);
    }

    @Override public boolean openStorage(CPlayer viewer, String title, int rows, String data, Consumer<String> onClose)
    {
        ServerPlayer p = ((ModPlayer) viewer).p;
        // Rows are clamped to 1..6, so 0 becomes 1 and 9 becomes 6.
        int r = Math.max(1, Math.min(6, rows));
        SimpleContainer c = new SimpleContainer(r * 9);
        // Stored data is read as 54 slots whatever the row count.
        ItemStack[] all = loadItems(data, 54);
        // Unreadable data opens nothing and returns false, so no close callback can write an empty
        // box over it.
        if (all == null) return false;
        for (int i = 0; i < 54; i++)
        {
            // Items in slots beyond the current size go to the player; with 3 rows, slots 27 to 53
            // are handed out.
            if (i < r * 9) c.setItem(i, all[i]);
            else give(p, all[i]);
        }
        p.openMenu(new SimpleMenuProvider((id, inv, pl) -> new StorageMenu(id, inv, c, r, box ->
        {
            // On close, the whole box is saved as JSON and passed to onClose.
            List<ItemStack> items = new ArrayList<>();
            for (int i = 0; i < box.getContainerSize(); i++) items.add(box.getItem(i));
            onClose.accept(saveItems(items));
        }), Component.literal(title)));
        return true;
    }

    @Override public String takeHand(CPlayer cp)
    {
        ServerPlayer p = ((ModPlayer) cp).p;
        ItemStack st = p.getMainHandItem();
        if (st.isEmpty()) return null;
        // The copy is taken before the hand is cleared, and the result stores it at slot 0.
        ItemStack copy = st.copy();
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return saveItems(List.of(copy));
    }

    @Override public boolean giveItems(CPlayer cp, String data)
    {
        ServerPlayer p = ((ModPlayer) cp).p;
        ItemStack[] all = loadItems(data, 54);
        if (all == null) return false;
        // All 54 slots are handed out; give() skips the empty ones.
        for (ItemStack st : all) give(p, st);
        return true;
    }

    @Override public String describeItems(String data)
    {
        List<String> out = new ArrayList<>();
        ItemStack[] all = loadItems(data, 54);
        // Unreadable data is described as "".
        if (all == null) return "";
        for (ItemStack st : all)
        {
            if (!st.isEmpty())
                out.add(BuiltInRegistries.ITEM.getKey(st.getItem()).getPath() + " \u00d7" + st.getCount());
        }
        // Up to three stacks are listed in full, then a count of the rest: five stacks give "stone
        // ×64, dirt ×3, sand ×1 +2".
        return out.size() > 3 ? String.join(", ", out.subList(0, 3)) + " +" + (out.size() - 3) : String.join(", ", out);
    }

    @Override public void sidebar(String title, List<String> lines)
    {
        MinecraftServer s = this.server;
        if (s == null) return;
        Scoreboard sb = s.getScoreboard();
        Objective o = sb.getObjective("crux_side");
        // The title and lines joined with newlines form the cache key; a null title means the
        // sidebar is removed.
        String key = title == null ? null : title + "\n" + String.join("\n", lines);
        // Skips the update only when the objective still exists and nothing changed; if the
        // objective was removed elsewhere, it is rebuilt.
        if (o != null && key != null && key.equals(this.lastSidebar)) return;
        this.lastSidebar = key;
        // The sidebar is rebuilt from scratch: the old objective goes, then a new dummy objective
        // is created and shown in the sidebar slot.
        if (o != null) sb.removeObjective(o);
        if (title == null) return;
        o = sb.addObjective("crux_side", ObjectiveCriteria.DUMMY, Component.literal(title),
                ObjectiveCriteria.DUMMY.getDefaultRenderType(), false, null);
        sb.setDisplayObjective(DisplaySlot.SIDEBAR, o);
        // At most 15 lines are shown. Scores count down from lines.size(), so the first line ranks
        // highest: three lines get 3, 2 and 1.
        for (int i = 0; i < Math.min(15, lines.size()); i++)
        {
            // each line gets a unique color suffix so equal lines stay separate entries
            sb.getOrCreatePlayerScore(
                ScoreHolder.forNameOnly(scoreLine(lines.get(i), i)), o).set(lines.size() - i);
        }
    }

    /** The line with "§" plus the line's hex digit appended, so every score name is unique.
     *  Cut to fit 40 characters with the suffix, dropping a dangling "§" left by the cut. */
    static String scoreLine(String line, int i)
    {
        String tag = "§" + Integer.toHexString(i);
        // With i = 3 and a 45-character line, the tag "§3" is 2 characters, so the line is cut to
        // 38 and the result is 40. If the cut ends on "§", that character is dropped and the
        // result is 39.
        if (line.length() > 40 - tag.length())
        {
            line = line.substring(0, 40 - tag.length());
            if (line.endsWith("§")) line = line.substring(0, line.length() - 1);
        }
        return line + tag;
    }

    @Override public void onPerms(CPlayer p, List<String> nodes)
    {
        // resend the command tree so the client's tab completion follows the permissions
        MinecraftServer s = this.server;
        // Sources that are not a ModPlayer are ignored.
        if (s != null && p instanceof ModPlayer mp) s.getCommands().sendCommands(mp.p);
    }

    @Override public int clearItems()
    {
        MinecraftServer s = this.server;
        if (s == null) return -1;
        int n = 0;
        for (ServerLevel l : s.getAllLevels())
        {
            List<Entity> items = new ArrayList<>();
            // Item entities are collected first and discarded afterwards, so removal does not
            // change the collection being iterated. The count covers all levels, and -1 means no
            // server.
            for (Entity e : l.getAllEntities()) if (e instanceof ItemEntity) items.add(e);
            for (Entity e : items) { e.discard(); n++; }
        }
        return n;
    }

    @Override public void console(String command)
    {
        runSync(() ->
        {
            MinecraftServer s = this.server;
            // Runs as the server's own command source, on the server thread.
            if (s != null) s.getCommands().performPrefixedCommand(s.createCommandSourceStack(), command);
        });
    }

    @Override public Path root()
    {
        // The working directory.
        return Path.of(".");
    }

    @Override public boolean inventory(CPlayer viewer, CPlayer target)
    {
        ServerPlayer v = ((ModPlayer) viewer).p;
        ServerPlayer t = ((ModPlayer) target).p;
        // a copy of the target's inventory shown through the panel menu
        SimpleContainer c = new SimpleContainer(54);
        Inventory inv = t.getInventory();
        for (int i = 0; i < Math.min(54, inv.getContainerSize()); i++)
            c.setItem(i, inv.getItem(i).copy());
        v.openMenu(new SimpleMenuProvider((id, pinv, pl) -> new PanelMenu(id, pinv, c, 6,
                Map.of()), Component.literal("\u2063\u2063" + t.getGameProfile().name() + L.t("p.ffec1708"))));
        return true;
    }

    @Override public List<String> lag(int top)
    {
        List<String> out = new ArrayList<>();
        MinecraftServer s = this.server;
        if (s == null) return out;
        Map<String, int[]> chunks = new HashMap<>();
        Map<String, Integer> types = new HashMap<>();
        for (ServerLevel l : s.getAllLevels())
        {
            for (Entity e : l.getAllEntities())
            {
                // Chunk coordinates come from a shift: block x -1 gives chunk -1, and block x 17
                // gives chunk 1. The key is "world cx cz".
                String k = worldName(l) + " " + (e.getBlockX() >> 4) + " " + (e.getBlockZ() >> 4);
                chunks.computeIfAbsent(k, x -> new int[1])[0]++;
                types.merge(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString(), 1, Integer::sum);
            }
        }
        List<Map.Entry<String, int[]>> cl = new ArrayList<>(chunks.entrySet());
        // Sorted by entity count, highest first.
        cl.sort((a, b) -> b.getValue()[0] - a.getValue()[0]);
        for (int i = 0; i < Math.min(top, cl.size()); i++)
        {
            String[] k = cl.get(i).getKey().split(" ");
            // Block coordinates of the chunk corner are the chunk coordinate × 16, so chunk -1
            // reports -16.
            out.add(" §f" + k[0] + L.t("p.3ce1d0c2") + k[1] + ", " + k[2] + L.t("p.59e12709") + Integer.parseInt(k[1]) * 16 + ", "
                    + Integer.parseInt(k[2]) * 16 + L.t("p.838a4ab9") + cl.get(i).getValue()[0]);
        }
        List<Map.Entry<String, Integer>> tl = new ArrayList<>(types.entrySet());
        tl.sort((a, b) -> b.getValue() - a.getValue());
        // The five most common entity types follow on one line, added only when at least one
        // entity exists.
        StringBuilder sb = new StringBuilder(L.t("p.fe8c7905"));
        for (int i = 0; i < Math.min(5, tl.size()); i++)
            sb.append("§f").append(tl.get(i).getKey()).append(" §7")
              .append(tl.get(i).getValue()).append("  ");
        if (!tl.isEmpty()) out.add(sb.toString());
        return out;
    }

    // ───── command ─────
    public void register(CommandDispatcher<CommandSourceStack> d)
    {
        // /crux alone runs with no arguments. Otherwise the greedy rest is trimmed and split on
        // whitespace, so "/crux  a  b" gives ["a", "b"].
        d.register(Commands.literal("crux")
                .executes(c -> run(c, new String[0]))
                .then(Commands.argument("args", StringArgumentType.greedyString())
                        .suggests(this::suggest)
                        .executes(c -> run(c, StringArgumentType.getString(c, "args").trim()
                                .split("\\s+")))));
        // short command roots: same handlers, args prefixed with the root word. A command
        // already registered under the root wins.
        for (String name : Crux.SHORT)
        {
            if (d.getRoot().getChild(name) != null) continue;
            d.register(Commands.literal(name)
                    .executes(c -> run(c, new String[]{name}))
                    .then(Commands.argument("args", StringArgumentType.greedyString())
                            .suggests((c, b) -> suggestShort(name, c, b))
                            .executes(c -> run(c, (name + " "
                                   + StringArgumentType.getString(c, "args").trim()).split("\\s+")))));
        }
    }

    // completes with the root word in front of the typed arguments
    private CompletableFuture<Suggestions> suggestShort(String name, CommandContext<CommandSourceStack> c,
                                                        SuggestionsBuilder b)
    {
        String in = b.getRemaining();
        // Puts the root word first so the core sees the same word list as under /crux; the -1
        // limit keeps a trailing empty word.
        String[] a = (name + " " + in).split("\\s+", -1);
        // Suggestions are offset to the start of the last typed word: for remaining text "a b",
        // lastIndexOf(' ') is 1, so they replace "b". With no space, the offset is the start
        // itself.
        SuggestionsBuilder off = b.createOffset(b.getStart() + in.lastIndexOf(' ') + 1);
        for (String s : this.crux.complete(sender(c.getSource()), a)) off.suggest(s);
        return off.buildFuture();
    }

    // ───── tab completion: split the typed text into words and suggest candidates for
    // the last word ─────
    private CompletableFuture<Suggestions> suggest(CommandContext<CommandSourceStack> c, SuggestionsBuilder b)
    {
        String in = b.getRemaining();                 // "" or "pl" or "pl foo "
        String[] a = in.split("\\s+", -1);            // words + "" for a trailing space
        // For example, "pl foo " splits into ["pl", "foo", ""], and the offset lands at position 7
        // of the remaining text, so suggestions fill the empty last word.
        SuggestionsBuilder off = b.createOffset(b.getStart() + in.lastIndexOf(' ') + 1);
        for (String s : this.crux.complete(sender(c.getSource()), a)) off.suggest(s);
        return off.buildFuture();
    }

    private Sender sender(CommandSourceStack src)
    {
        ServerPlayer p = src.getPlayer();
        if (p != null) return Sender.of(wrap(p));
        // Console and other non-player sources get a console Sender whose messages return to that
        // source as feedback.
        return Sender.console(m -> src.sendSuccess(() -> Component.literal(m), false));
    }

    private int run(CommandContext<CommandSourceStack> c, String[] args)
    {
        CommandSourceStack src = c.getSource();
        // The server is also taken from the first command, so commands work even if started() has
        // not run yet.
        if (this.server == null) this.server = src.getServer();
        // A blank argument string splits into one empty word, which becomes an empty array, just
        // like bare /crux.
        if (args.length == 1 && args[0].isEmpty()) args = new String[0];
        this.crux.command(sender(src), args);
        // Brigadier always gets 1; the outcome reaches the sender through the core's own messages.
        return 1;
    }
}
