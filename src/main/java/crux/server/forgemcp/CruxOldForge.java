/*
 * Adapts the Crux core to a Forge 1.12.2 server. The mod object is the Host that Crux calls back
 * into, and it subscribes to Forge events to feed Crux's checks and notifications. Lifecycle
 * handlers store the running MinecraftServer in a volatile field and set enabled, and on()
 * combines the two as the gate for most event handlers. Work that touches game state goes to the
 * server thread through runSync, later and repeat, with one shared daemon Timer supplying the
 * delays. Per-player state sits in concurrent maps keyed by UUID and is cleared on logout, and
 * stored items cross into Crux as JSON strings written by saveItems and read back by loadItems.
 */
package crux.server.forgemcp;

import com.google.common.base.Optional;
import com.mojang.authlib.GameProfile;

import crux.server.CruxServerCore;
import crux.server.core.CPlayer;
import crux.server.core.Crux;
import crux.server.core.Fingerprint;
import crux.server.core.Host;
import crux.server.core.L;
import crux.server.core.Panel;
import crux.server.core.Sender;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_base.J_L_String;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_base.J_N_F_Path;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j9.stub.java_base.J_U_List;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j9.stub.java_base.J_U_Map;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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

import net.minecraft.advancements.DisplayInfo;
import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityList;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.inventory.InventoryBasic;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.JsonToNBT;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.server.SPacketChunkData;
import net.minecraft.network.play.server.SPacketCustomPayload;
import net.minecraft.network.play.server.SPacketDestroyEntities;
import net.minecraft.network.play.server.SPacketPlayerListHeaderFooter;
import net.minecraft.network.play.server.SPacketPlayerListItem;
import net.minecraft.scoreboard.IScoreCriteria;
import net.minecraft.scoreboard.ScoreObjective;
import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.PlayerChunkMapEntry;
import net.minecraft.util.EnumParticleTypes;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.gen.ChunkProviderServer;
import net.minecraft.world.gen.IChunkGenerator;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.ExplosionEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLServerStartedEvent;
import net.minecraftforge.fml.common.event.FMLServerStartingEvent;
import net.minecraftforge.fml.common.event.FMLServerStoppingEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;

@Mod(modid = "crux_server", name = "Crux", version = "1.0.0", acceptableRemoteVersions = "*")
public final class CruxOldForge implements Host {
    /**
     * Daemon thread, so pending delays and repeats do not keep the JVM running. Its tasks hand
     * their work to the server thread instead of running it here.
     */
    private static final Timer TIMER = new Timer("Crux-Server", true);
    /**
     * Assigned in the constructor, so it holds the most recently constructed instance.
     */
    public static CruxOldForge INSTANCE;
    /**
     * Initialized before the constructor body runs, so core.load() there can read
     * config/crux.properties before any server exists.
     */
    private final CruxServerCore core = new CruxServerCore(this, J_N_F_Path.of("config", "crux.properties"), true);
    final Crux crux = new Crux(this, core);
    /**
     * Volatile because Timer and connection code read it too. Methods copy it into a local first,
     * so a stop that nulls it cannot land between the null check and the use.
     */
    volatile MinecraftServer server;
    /**
     * Set only inside started()'s server-thread task, and cleared in stopping().
     */
    private boolean enabled;

    /**
     * The order matters: INSTANCE and the loaded core are in place before the event bus can
     * deliver any event to this object.
     */
    public CruxOldForge() {
        INSTANCE = this;
        core.load();
        DecoSandbox112.touch();
        MinecraftForge.EVENT_BUS.register(this);
    }

    @Mod.EventHandler
    public void starting(FMLServerStartingEvent e) {
        // runSync drops tasks while server is null, so this must be stored before started() queues
        // its work.
        server = e.getServer();
        Commands.register(this, e);
    }

    @Mod.EventHandler
    public void started(FMLServerStartedEvent e) {
        // Runs on the server thread. enabled turns true only after crux.enable() returns, and
        // core.publish() comes after both.
        runSync(() -> {
            crux.enable();
            enabled = true;
            core.publish();
        });
    }

    @Mod.EventHandler
    public void stopping(FMLServerStoppingEvent e) {
        // crux.disable() is skipped when started() never finished, so Crux is never disabled
        // without first being enabled.
        if (enabled) crux.disable();
        enabled = false;
        server = null;
    }

    /**
     * Gate for the event handlers: true from the end of started() until stopping().
     */
    boolean on() {
        return enabled && server != null;
    }

    /**
     * Each call builds a new OldPlayer, so wrappers are neither cached nor shared between calls.
     */
    CPlayer wrap(EntityPlayerMP p) {
        return new OldPlayer(this, p);
    }

    void brand(String player, String brand) {
        // A false from core.brand ends the handling, with no log line and no welcome.
        if (!core.brand(player, brand)) return;
        log(concat(L.t("p.e3dcaf16"), player));
        String hello = core.welcome();
        // The welcome waits three seconds, and the player is looked up by name again at that
        // point, so someone who left in the meantime gets nothing.
        if (!hello.isEmpty()) later(3, () -> {
            EntityPlayerMP p = byName(player);
            if (p != null)
                p.func_145747_a(new TextComponentString(welcomeLine(hello)));
        });
    }

    /**
     * Both the player lookup and the on() check happen on the server thread, at the time the task
     * runs rather than when the data arrived.
     */
    void apiIn(String player, byte[] data) {
        runSync(() -> {
            EntityPlayerMP p = byName(player);
            if (on() && p != null) crux.apiPayload(wrap(p), data);
        });
    }

    @SubscribeEvent
    public void connect(FMLNetworkEvent.ServerConnectionFromClientEvent e) {
        // Each new connection gets the inbound Sniffer plus two named outbound handlers, Hider and
        // ChunkCacher. Both are built from this mod and the connection's handler.
        Sniffer.attach(this, e.getManager(), e.getHandler());
        Sniffer.attachOut(e.getManager(), "crux_hider", new Hider(this, e.getHandler()));
        Sniffer.attachOut(e.getManager(), "crux_chunks", new ChunkCacher(this, e.getHandler()));
    }

    @SubscribeEvent
    public void join(PlayerEvent.PlayerLoggedInEvent e) {
        if (!on() || !(e.player instanceof EntityPlayerMP)) return;
        EntityPlayerMP p = (EntityPlayerMP) e.player;
        // A non-null deny text ends the join: it is handed to the player's connection and
        // crux.join is not called.
        String deny = crux.login(p.func_110124_au(), p.func_70005_c_());
        if (deny != null) {
            p.field_71135_a.func_194028_b(new TextComponentString(deny));
            return;
        }
        crux.join(wrap(p));
        // The newcomer receives the tab-list name of every online player who has a nickname.
        // Earlier nick broadcasts reached only the players who were online at the time.
        for (EntityPlayerMP o : server.func_184103_al().func_181057_v()) {
            String n = nicks.get(o.func_110124_au());
            if (n != null) p.field_71135_a.func_147359_a(tabName(o, n));
        }
    }

    @SubscribeEvent
    public void quit(PlayerEvent.PlayerLoggedOutEvent e) {
        // Core state and the per-player maps are cleaned up even while Crux is off, so nothing
        // outlives the session.
        if (!(e.player instanceof EntityPlayerMP)) return;
        EntityPlayerMP p = (EntityPlayerMP) e.player;
        if (on()) crux.quit(wrap(p));
        core.quit(p.func_70005_c_());
        nicks.remove(p.func_110124_au());
        vanished.remove(p.func_110124_au());
        ChunkCacher.HOLDING.remove(p.func_110124_au());
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public void chat(ServerChatEvent e) {
        String line;
        // At LOW priority, higher-priority handlers act first. A false from crux.chat cancels the
        // message; otherwise a non-null chatFormat result replaces the component.
        if (on() && !crux.chat(wrap(e.getPlayer()), e.getMessage())) e.setCanceled(true);
        // A line in Crux's chat format is sent instead of Forge's chat component.
        else if (on() && (line = crux.chatFormat(wrap(e.getPlayer()), e.getMessage())) != null) e.setComponent(new TextComponentString(line));
    }

    /** Takes the blocks Crux keeps from explosions out of the list the explosion then breaks. */
    @SubscribeEvent
    public void explode(ExplosionEvent.Detonate e) {
        if (!on()) return;
        String w = worldName(e.getWorld().field_73011_w.func_186058_p().func_186068_a());
        // removeIf drops a position from the list when crux.explode returns false for it, and only
        // the positions left in the list get broken.
        e.getAffectedBlocks().removeIf(b -> !crux.explode(w, b.func_177958_n(), b.func_177956_o(), b.func_177952_p()));
    }

    /** Forge posts this for every advancement completed; those without a display (recipes) are not told. */
    @SubscribeEvent
    public void advancement(AdvancementEvent e) {
        DisplayInfo d = e.getAdvancement().func_192068_c();
        if (on() && d != null && e.getEntityPlayer() instanceof EntityPlayerMP)
            crux.advancement(wrap((EntityPlayerMP) e.getEntityPlayer()), d.func_192297_a().func_150260_c());
    }

    /**
     * Holds the block state text that breakCheck records for each breaking player. broke reads and
     * removes it for the same event, because the two handlers run at HIGH and LOWEST priority.
     */
    private final Map<UUID, String> breaking = new ConcurrentHashMap<>();

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void breakCheck(BlockEvent.BreakEvent e) {
        if (!on() || !(e.getPlayer() instanceof EntityPlayerMP)) return;
        EntityPlayerMP p = (EntityPlayerMP) e.getPlayer();
        BlockPos b = e.getPos();
        String w = worldName(e.getWorld().field_73011_w.func_186058_p().func_186068_a());
        // A denied break is canceled before any snapshot is stored, so broke finds no entry and
        // reports nothing.
        if (!crux.canBreak(wrap(p), w, b.func_177958_n(), b.func_177956_o(), b.func_177952_p())) {
            e.setCanceled(true);
            return;
        }
        breaking.put(p.func_110124_au(), state(e.getState()));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void broke(BlockEvent.BreakEvent e) {
        if (!(e.getPlayer() instanceof EntityPlayerMP)) return;
        EntityPlayerMP p = (EntityPlayerMP) e.getPlayer();
        // The entry is removed before the cancel check, so a snapshot from an event that a later
        // handler canceled cannot leak into the player's next break.
        String before = breaking.remove(p.func_110124_au());
        if (e.isCanceled() || before == null || !on()) return;
        BlockPos b = e.getPos();
        crux.broke(wrap(p), worldName(e.getWorld().field_73011_w.func_186058_p().func_186068_a()), b.func_177958_n(), b.func_177956_o(), b.func_177952_p(), before);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void place(BlockEvent.PlaceEvent e) {
        if (!on() || !(e.getPlayer() instanceof EntityPlayerMP)) return;
        EntityPlayerMP p = (EntityPlayerMP) e.getPlayer();
        BlockPos b = e.getPos();
        String w = worldName(e.getWorld().field_73011_w.func_186058_p().func_186068_a());
        if (!crux.canPlace(wrap(p), w, b.func_177958_n(), b.func_177956_o(), b.func_177952_p())) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void placed(BlockEvent.PlaceEvent e) {
        // Running at LOWEST, this reports the replaced and the placed state only when no handler
        // canceled the placement.
        if (e.isCanceled() || !on() || !(e.getPlayer() instanceof EntityPlayerMP)) return;
        EntityPlayerMP p = (EntityPlayerMP) e.getPlayer();
        BlockPos b = e.getPos();
        crux.placed(wrap(p), worldName(e.getWorld().field_73011_w.func_186058_p().func_186068_a()), b.func_177958_n(), b.func_177956_o(), b.func_177952_p(),
            state(e.getBlockSnapshot().getReplacedBlock()), state(e.getPlacedBlock()));
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void rightClick(PlayerInteractEvent.RightClickBlock e) {
        interact(e, false);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void leftClick(PlayerInteractEvent.LeftClickBlock e) {
        interact(e, true);
    }

    private void interact(PlayerInteractEvent e, boolean left) {
        // Each hand fires its own right click, and each is checked.
        if (!on()) return;
        if (!(e.getEntityPlayer() instanceof EntityPlayerMP)) return;
        EntityPlayerMP p = (EntityPlayerMP) e.getEntityPlayer();
        BlockPos b = e.getPos();
        ItemStack st = e.getItemStack();
        // An empty hand is reported as minecraft:air. Otherwise the item's registry name is used,
        // and String.valueOf turns a missing one into "null".
        String item = st.func_190926_b() ? "minecraft:air" : String.valueOf(Item.field_150901_e.func_177774_c(st.func_77973_b()));
        if (!crux.interact(wrap(p), worldName(e.getWorld().field_73011_w.func_186058_p().func_186068_a()), b.func_177958_n(), b.func_177956_o(), b.func_177952_p(), item, left))
            e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void attack(LivingAttackEvent e) {
        if (!on() || !(e.getEntityLiving() instanceof EntityPlayerMP)) return;
        EntityPlayerMP self = (EntityPlayerMP) e.getEntityLiving();
        Entity entity = e.getSource().func_76346_g();
        if (!(entity instanceof EntityPlayerMP)) return;
        EntityPlayerMP attacker = (EntityPlayerMP) entity;
        // Only hits from one player on another go to crux.pvp. A player hurting themself is not
        // checked here.
        if (attacker != self && !crux.pvp(wrap(attacker), wrap(self)))
            e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void death(LivingDeathEvent e) {
        // LOWEST priority plus the isCanceled check mean Crux is told only about deaths that no
        // handler canceled.
        if (!on() || e.isCanceled() || !(e.getEntityLiving() instanceof EntityPlayerMP)) return;
        EntityPlayerMP p = (EntityPlayerMP) e.getEntityLiving();
        crux.death(wrap(p), e.getSource().func_151519_b(p).func_150260_c());
    }

    /**
     * UUIDs of vanished players. Entries stay until vanish(…, false) or logout removes them.
     */
    final Set<UUID> vanished = ConcurrentHashMap.newKeySet();

    /**
     * Ops and holders of crux.vanish.see are skipped by vanish, so they keep seeing vanished
     * players.
     */
    boolean seer(EntityPlayerMP v) {
        CPlayer w = wrap(v);
        return w.op() || crux.can(Sender.of(w), "crux.vanish.see");
    }

    public boolean vanish(CPlayer cp, boolean on) {
        EntityPlayerMP t = ((OldPlayer) cp).p;
        // was tells whether the player was already vanished. With on, add returns false when the
        // UUID was already present; with off, remove returns true only when it was present.
        // Unvanishing someone who was not vanished therefore sends nothing.
        boolean was = on ? !vanished.add(t.func_110124_au()) : vanished.remove(t.func_110124_au());
        MinecraftServer s = server;
        // With no server, only the set changes, and true is still returned.
        if (s == null) return true;
        // Looked up once before the loop, so every viewer is re-tracked from the same entry.
        Object entry = trackerEntry(t);
        for (EntityPlayerMP o : s.func_184103_al().func_181057_v()) {
            if (o == t || seer(o)) continue;
            if (on) {
                // Viewers who are not seers lose both the tab entry and the entity.
                o.field_71135_a.func_147359_a(new SPacketPlayerListItem(SPacketPlayerListItem.Action.REMOVE_PLAYER, t));
                o.field_71135_a.func_147359_a(new SPacketDestroyEntities(t.func_145782_y()));
            } else if (was) {
                // Unvanishing restores the tab entry and then makes both calls on the tracker
                // entry for this viewer. If no entry was found, only the tab entry comes back.
                o.field_71135_a.func_147359_a(new SPacketPlayerListItem(SPacketPlayerListItem.Action.ADD_PLAYER, t));
                if (entry instanceof net.minecraft.entity.EntityTrackerEntry) {
                    net.minecraft.entity.EntityTrackerEntry te = (net.minecraft.entity.EntityTrackerEntry) entry;
                    te.func_73123_c(o);
                    te.func_73117_b(o);
                }
            }
        }
        return true;
    }

    /**
     * Finds the EntityTracker field of type IntHashMap through Hider.byType and looks the player
     * up by entity id. Any reflective or runtime failure gives null.
     */
    private static Object trackerEntry(EntityPlayerMP t) {
        try {
            net.minecraft.entity.EntityTracker tr = ((net.minecraft.world.WorldServer) t.field_70170_p).func_73039_n();
            Field f = Hider.byType(net.minecraft.entity.EntityTracker.class, net.minecraft.util.IntHashMap.class);
            return ((net.minecraft.util.IntHashMap) f.get(tr)).func_76041_a(t.func_145782_y());
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Nicknames by UUID: nameFormat reads it, nick writes it, and join replays it to newcomers.
     */
    private final Map<UUID, String> nicks = new ConcurrentHashMap<>();

    @SubscribeEvent
    public void nameFormat(net.minecraftforge.event.entity.player.PlayerEvent.NameFormat e) {
        String n = nicks.get(e.getEntityPlayer().func_110124_au());
        if (n != null) e.setDisplayname(n);
    }

    void nick(EntityPlayerMP p, String display) {
        // A null display clears the nickname. The display-name refresh is called reflectively and
        // skipped silently if the method does not exist.
        if (display == null) nicks.remove(p.func_110124_au());
        else nicks.put(p.func_110124_au(), display);
        forge(p, "refreshDisplayName");
        MinecraftServer s = server;
        // Broadcast to every player so all tab lists match. With a null display, the packet's text
        // fields are set to null.
        if (s != null) s.func_184103_al().func_148540_a(tabName(p, display));
    }

    /**
     * Builds an UPDATE_DISPLAY_NAME packet, then reflectively writes display, or null, into every
     * ITextComponent field of every element of each List field in it. Reflection errors are
     * swallowed, and the packet is returned either way.
     */
    static SPacketPlayerListItem tabName(EntityPlayerMP p, String display) {
        SPacketPlayerListItem pk = new SPacketPlayerListItem(SPacketPlayerListItem.Action.UPDATE_DISPLAY_NAME, p);
        try {
            for (Field f : pk.getClass().getDeclaredFields()) {
                if (!List.class.isAssignableFrom(f.getType())) continue;
                f.setAccessible(true);
                for (Object data : (List<?>) f.get(pk)) {
                    for (Field g : data.getClass().getDeclaredFields()) {
                        if (g.getType() != ITextComponent.class) continue;
                        g.setAccessible(true);
                        g.set(data, display == null ? null : new TextComponentString(display));
                    }
                }
            }
        } catch (ReflectiveOperationException ignored) {
        }
        return pk;
    }

    /**
     * Invokes a public no-argument method by name. Any reflective failure, including a missing
     * method, is ignored.
     */
    static void forge(Object o, String method) {
        try { o.getClass().getMethod(method).invoke(o); } catch (ReflectiveOperationException ignored) { }
    }

    /**
     * Reports the cache as usable until ChunkCacher sets its broken flag.
     */
    public boolean chunkCache() {
        return !ChunkCacher.broken;
    }

    @Override
    public String cacheDim(String world) {
        MinecraftServer s = server;
        if (s != null)
            for (WorldServer w : s.field_71305_c)
                if (worldName(w.field_73011_w.func_186058_p().func_186068_a()).equals(world))
                    return dimName(w.field_73011_w.func_186058_p().func_186068_a());
        return "dim0";
    }

    @Override
    public boolean fillSupported() { return true; }

    @Override
    public CompletableFuture<Boolean> fillExists(String dim, int cx, int cz, int r) {
        // Answered at once from the chunk provider as an already-completed future. An unknown dim
        // gives false.
        WorldServer w = dimWorld(dim);
        return CompletableFuture.completedFuture(w != null && w.func_72863_F().func_191062_e(cx, cz));
    }

    @Override
    public byte[] fillBytes(String dim, int cx, int cz) {
        WorldServer w = dimWorld(dim);
        if (w == null) return null;
        // Records whether the chunk was already loaded, so the finally block unloads only chunks
        // that this call brought in.
        boolean was = w.func_72863_F().func_186026_b(cx, cz) != null;
        Chunk c = w.func_72863_F().func_186028_c(cx, cz);
        if (c == null) return null;
        try {
            // When c.func_177419_t() is false, the result is null and no bytes are produced.
            if (!c.func_177419_t()) return null;
            // The chunk packet is turned into the returned bytes by ChunkCacher.canon. Any
            // IOException or runtime error gives null.
            return ChunkCacher.canon(new SPacketChunkData(c, 65535));
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            // unload again if it was loaded only for this and nobody watches it
            if (!was && !w.func_184164_w().func_152621_a(cx, cz)) w.func_72863_F().func_189549_a(c);
        }
    }

    @Override
    public int chunkLayout() { return ChunkCacher.LAYOUT; }

    /**
     * Releases the ChunkCacher being held for this player, if there is one.
     */
    @Override
    public void chunkReady(CPlayer cp) {
        ChunkCacher c = ChunkCacher.HOLDING.get(cp.id());
        if (c != null) c.release(false);
    }

    @Override
    public void resendChunk(CPlayer cp, int cx, int cz) {
        if (!(cp instanceof OldPlayer)) return;
        EntityPlayerMP t = ((OldPlayer) cp).p;
        MinecraftServer s = server;
        if (s == null) return;
        // Example: a player at x = -1.5 floors to -2, and -2 >> 4 is chunk -1. With a view
        // distance of 10, chunk cx = 12 is 13 away and is skipped.
        WorldServer w = (WorldServer) t.field_70170_p;
        // outside the view distance the client does not hold it anyway
        if (Math.max(Math.abs(((int) Math.floor(t.field_70165_t) >> 4) - cx),
                Math.abs(((int) Math.floor(t.field_70161_v) >> 4) - cz)) > s.func_184103_al().func_72395_o()) return;
        // Only a chunk that is already loaded gets resent; this method never loads one.
        Chunk c = w.func_72863_F().func_186026_b(cx, cz);
        if (c == null) return;
        // crux.chunks forgets this chunk for the player before the fresh packet is sent.
        crux.chunks.forget(t.func_110124_au(), cx, cz);
        t.field_71135_a.func_147359_a(new SPacketChunkData(c, 65535));
    }

    public boolean canApiPayload() { return true; }

    /**
     * -1 means there is no server or no player list. Otherwise the server-wide view distance is
     * returned, the same for every player.
     */
    public int viewDistance(CPlayer p) {
        MinecraftServer s = server;
        return s == null || s.func_184103_al() == null ? -1 : s.func_184103_al().func_72395_o();
    }

    /** @return false if the player is not one of ours. */
    public boolean apiPayload(CPlayer p, byte[] data) {
        if (!(p instanceof OldPlayer)) return false;
        EntityPlayerMP t = ((OldPlayer) p).p;
        // Sent on the crux:api channel. Unpooled.wrappedBuffer wraps the array without copying it.
        t.field_71135_a.func_147359_a(new SPacketCustomPayload("crux:api", new PacketBuffer(Unpooled.wrappedBuffer(data))));
        return true;
    }

    /** 1.12.2 has int dims; the vanilla three keep their names, everything else becomes "DIM" plus the id. */
    static String worldName(int dim) {
        // Example: 0 gives world, -1 gives world_nether and 7 gives DIM7. dimName turns the same
        // id into dim7.
        return dim == 0 ? "world" : dim == -1 ? "world_nether" : dim == 1 ? "world_the_end" : dimLabel(dim);
    }

    /**
     * Inverse of dimName: "dim-1" parses to -1, which is then matched against the loaded worlds. A
     * missing prefix, a non-number or an unloaded id gives null.
     */
    private WorldServer dimWorld(String dim) {
        MinecraftServer s = server;
        if (s == null || !dim.startsWith("dim")) return null;
        try {
            int id = Integer.parseInt(dim.substring(3));
            for (WorldServer w : s.field_71305_c)
                if (w.field_73011_w.func_186058_p().func_186068_a() == id) return w;
        } catch (NumberFormatException ignored) { }
        return null;
    }

    public Fingerprint fingerprint() {
        Fingerprint f = new Fingerprint();
        // The fingerprint's only content is this fixed generator code.
        f.code("gen:forge-1.12.2");
        return f;
    }

    public boolean fingerprintCheap() { return true; }

    /** Seed, preset, structures flag and version for vanilla-generated worlds; null otherwise. */
    public String[] seedInfo(String dim) {
        WorldServer w = dimWorld(dim);
        if (w == null) return null;
        // find the chunk generator by field type
        Object gen = null;
        // If several fields match, the last one wins. A reflection failure abandons the lookup
        // with null.
        for (Field f : ChunkProviderServer.class.getDeclaredFields()) {
            if (IChunkGenerator.class.isAssignableFrom(f.getType())) {
                try { f.setAccessible(true); gen = f.get(w.func_72863_F()); }
                catch (ReflectiveOperationException | RuntimeException ignored) { return null; }
            }
        }
        String gc = gen == null ? "" : gen.getClass().getName();
        // Only generators whose class name starts with vanilla's ChunkGenerator prefix qualify.
        // Any other generator, or none, gives null.
        if (!gc.startsWith("net.minecraft.world.gen.ChunkGenerator")) return null;
        net.minecraft.world.WorldType t = w.func_72912_H().func_76067_t();
        String opts = w.func_72912_H().func_82571_y();
        String preset = t == net.minecraft.world.WorldType.field_77137_b ? "minecraft:normal"
            : t == net.minecraft.world.WorldType.field_77135_d ? "minecraft:large_biomes"
            : t == net.minecraft.world.WorldType.field_151360_e ? "minecraft:amplified" : null;
        // A preset outside the three listed, or any non-empty generator options, also gives null.
        if (preset == null || opts != null && !opts.isEmpty()) return null;
        // The order is seed, preset, structures flag, then the fixed version string.
        return new String[]{Long.toString(w.func_72905_C()), preset, Boolean.toString(w.func_72912_H().func_76089_r()), "1.12.2"};
    }

    /**
     * Parses block[k=v,...] strictly. An unknown block, a pair without '=', an unknown property or
     * an unparsable value gives -1, and the id from Block.field_176229_d is returned for the final
     * state. Example: ns:block[meta=3] swaps in the state for metadata 3, and later pairs modify
     * that state.
     */
    public int blockId(String st) {
        if (st == null) return -1;
        int br = st.indexOf('[');
        Block b = Block.func_149684_b(br < 0 ? st : st.substring(0, br));
        if (b == null) return -1;
        net.minecraft.block.state.IBlockState s = b.func_176223_P();
        // Properties are read only when the text also ends with ']'. Without it, the id of the
        // default state is returned.
        if (br >= 0 && st.endsWith("]"))
            for (String kv : st.substring(br + 1, st.length() - 1).split(",")) {
                int e = kv.indexOf('=');
                if (e < 0) return -1;
                String k = kv.substring(0, e).trim(), v = kv.substring(e + 1).trim();
                if (k.equals("meta")) { try { s = b.func_176203_a(Integer.parseInt(v)); } catch (RuntimeException ex) { return -1; } continue; }
                net.minecraft.block.properties.IProperty<?> p = b.func_176194_O().func_185920_a(k);
                if (p == null) return -1;
                Optional<?> val = p.func_185929_b(v);
                if (!val.isPresent()) return -1;
                s = withProperty(s, p, val.get());
            }
        return Block.field_176229_d.func_148747_b(s);
    }

    /**
     * A raw-type cast lets a property of unknown value type be applied. The value came from
     * parsing with that same property, so the types agree.
     */
    @SuppressWarnings("unchecked")
    private static net.minecraft.block.state.IBlockState withProperty(net.minecraft.block.state.IBlockState s,
            net.minecraft.block.properties.IProperty<?> p, Object v) {
        return s.func_177226_a((net.minecraft.block.properties.IProperty) p, (Comparable) v);
    }

    /**
     * -1 for an unknown world; otherwise the id of the state currently at that position.
     */
    public int blockIdAt(String world, int x, int y, int z) {
        WorldServer w = level(world);
        return w == null ? -1 : Block.field_176229_d.func_148747_b(w.func_180495_p(new net.minecraft.util.math.BlockPos(x, y, z)));
    }

    /** Worlds that already carry the seed listener; weak so unloaded worlds can go. */
    private final java.util.Set<WorldServer> seedHooked = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());
    // Test-only probe, enabled with -Dcrux.srvtest=true.
    private static boolean SENT_PROBE = Boolean.getBoolean("crux.srvtest");
    /**
     * Counts per from>to key for the srvtest probe, kept in one-element arrays so computeIfAbsent
     * can return a counter that is bumped in place.
     */
    private final java.util.HashMap<String, int[]> sentChanges = new java.util.HashMap<>();
    /**
     * Time of the last printout. It starts at 0, so the first counted change prints at once.
     */
    private long sentChangesAt;

    /** Counts block changes by old and new block and prints the most frequent ones every 20 seconds. */
    private void sentChange(WorldServer w, net.minecraft.util.math.BlockPos pos, IBlockState o, IBlockState n) {
        // Only chunks already sent to players count.
        PlayerChunkMapEntry e =
                w.func_184164_w().func_187301_b(pos.func_177958_n() >> 4, pos.func_177952_p() >> 4);
        if (e == null || !e.func_187274_e()) return;
        // Keys have the form old>new using registry names, with "pop " in front while
        // DecoSandbox112 reports populating.
        String k = sentChangeKey(DecoSandbox112.populating() ? "pop " : "",
                String.valueOf(Block.field_149771_c.func_177774_c(o.func_177230_c())), String.valueOf(Block.field_149771_c.func_177774_c(n.func_177230_c())));
        sentChanges.computeIfAbsent(k, kk -> new int[1])[0]++;
        long now = System.currentTimeMillis();
        // Counts are never reset, so each printout shows totals since the start, printed at most
        // once every 20 seconds.
        if (now - sentChangesAt < 20000) return;
        sentChangesAt = now;
        StringBuilder b = new StringBuilder("[Crux] srvtest sentchg");
        // Sorted by count in descending order and cut to the top 14.
        sentChanges.entrySet().stream().sorted((a, c) -> c.getValue()[0] - a.getValue()[0])
            .limit(14).forEach(en -> b.append(' ').append(en.getKey()).append('=').append(en.getValue()[0]));
        System.out.println(b);
    }

    /**
     * Adds one block-change listener to each server world as it loads. seedHooked.add rejects a
     * world already seen, so a repeated Load event does not add a second listener.
     */
    @SubscribeEvent
    public void seedWorld(net.minecraftforge.event.world.WorldEvent.Load e) {
        if (!(e.getWorld() instanceof WorldServer)) return;
        WorldServer w = (WorldServer) e.getWorld();
        if (!seedHooked.add(w)) return;
        // The dim id is captured once at load, and the listener uses it for every later change.
        final int dimId = w.field_73011_w.func_186058_p().func_186068_a();
        w.func_72954_a(new net.minecraft.world.IWorldEventListener() {
            @Override public void func_184376_a(net.minecraft.world.World world, net.minecraft.util.math.BlockPos pos, IBlockState oldState, IBlockState newState, int flags) {
                // Calls where the old and new state are the same object are ignored. Other changes
                // go to crux.seed with both the world name and the dim label.
                if (crux != null && oldState != newState)
                    crux.seed.changed(worldName(dimId), dimName(dimId), pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
                if (SENT_PROBE && oldState != newState) sentChange(w, pos, oldState, newState);
            }
            // The remaining callbacks are required by the listener interface and do nothing.
            @Override public void func_174959_b(net.minecraft.util.math.BlockPos pos) {}
            @Override public void func_147585_a(int x1, int y1, int z1, int x2, int y2, int z2) {}
            @Override public void func_184375_a(net.minecraft.entity.player.EntityPlayer player, net.minecraft.util.SoundEvent sound, net.minecraft.util.SoundCategory category, double x, double y, double z, float volume, float pitch) {}
            @Override public void func_184377_a(net.minecraft.util.SoundEvent sound, net.minecraft.util.math.BlockPos pos) {}
            @Override public void func_180442_a(int id, boolean ignoreRange, double x, double y, double z, double xs, double ys, double zs, int... params) {}
            @Override public void func_190570_a(int id, boolean ignoreRange, boolean minimise, double x, double y, double z, double xs, double ys, double zs, int... params) {}
            @Override public void func_72703_a(net.minecraft.entity.Entity entity) {}
            @Override public void func_72709_b(net.minecraft.entity.Entity entity) {}
            @Override public void func_180440_a(int id, net.minecraft.util.math.BlockPos pos, int data) {}
            @Override public void func_180439_a(net.minecraft.entity.player.EntityPlayer player, int type, net.minecraft.util.math.BlockPos pos, int data) {}
            @Override public void func_180441_b(int breakerId, net.minecraft.util.math.BlockPos pos, int progress) {}
        });
    }

    /**
     * Linear scan of the loaded worlds by worldName. Null when the server is stopped or the name
     * is unknown.
     */
    WorldServer level(String world) {
        MinecraftServer s = server;
        if (s == null) return null;
        for (WorldServer w : s.field_71305_c)
            if (worldName(w.field_73011_w.func_186058_p().func_186068_a()).equals(world)) return w;
        return null;
    }

    EntityPlayerMP byName(String name) {
        MinecraftServer s = server;
        return s == null ? null : s.func_184103_al().func_152612_a(name);
    }

    /**
     * Stores a JSON string in scoreboard team display names. The team itself gets "#n" with the
     * part count, and teams base.0, base.1 and so on (index in base 36) hold 32-character slices.
     * Example: 70 characters give n = (70+31)/32 = 3 parts of 32, 32 and 6 characters.
     */
    public void setTeam(String team, String json) {
        Scoreboard sb = scoreboard();
        if (sb == null) return;
        String base = team.length() > 12 ? team.substring(0, 12) : team; // leaves room for the part suffix
        int n = (json.length() + 31) / 32;
        displayName(sb, team, teamPart(n));
        for (int i = 0; i < n; i++) displayName(sb, dotted(base, Integer.toString(i, 36)), json.substring(i * 32, Math.min(json.length(), i * 32 + 32)));
        int i = n; // remove parts left over from a longer earlier value
        // Removal stops at the first index with no team.
        while (true) {
            ScorePlayerTeam old = sb.func_96508_e(dotted(base, Integer.toString(i, 36)));
            if (old == null) break;
            sb.func_96511_d(old);
            i++;
        }
    }

    /**
     * Creates the team when it does not exist yet.
     */
    private static void displayName(Scoreboard sb, String team, String text) {
        ScorePlayerTeam t = sb.func_96508_e(team);
        if (t == null) t = sb.func_96527_f(team);
        if (!text.equals(t.func_96669_c())) t.func_96664_a(text); // only update on an actual change
    }

    /**
     * Taken from the first world in the server's world array; null when stopped.
     */
    private Scoreboard scoreboard() {
        MinecraftServer s = server;
        return s == null ? null : s.field_71305_c[0].func_96441_U();
    }

    /**
     * Negative delays count as zero. The Timer fires on its own thread, and runSync then moves the
     * task to the server thread, dropping it if the server has stopped by then.
     */
    public void later(int seconds, Runnable task) {
        TIMER.schedule(new TimerTask() {
            public void run() {
                CruxOldForge.this.runSync(task);
            }
        }, Math.max(0, seconds) * 1000L);
    }

    public void log(String message) {
        System.out.println(logLine(message));
    }

    @Override
    public String kind() {
        return "mod";
    }

    @Override
    public boolean supports(String f) {
        // Every feature name is reported as supported except worlds, network and ghost.
        return !f.equals("worlds") && !f.equals("network") && !f.equals("ghost");
    }

    public Path dataDir() {
        return J_N_F_Path.of("config", "crux");
    }

    /**
     * A fresh list of new wrappers, empty when there is no server.
     */
    public List<CPlayer> players() {
        List<CPlayer> l = new ArrayList<>();
        MinecraftServer s = server;
        if (s != null) for (EntityPlayerMP p : s.func_184103_al().func_181057_v()) l.add(wrap(p));
        return l;
    }

    public CPlayer player(UUID id) {
        MinecraftServer s = server;
        EntityPlayerMP p = s == null ? null : s.func_184103_al().func_177451_a(id);
        return p == null ? null : wrap(p);
    }

    public CPlayer player(String name) {
        EntityPlayerMP p = byName(name);
        return p == null ? null : wrap(p);
    }

    /**
     * Resolved by name through the server's profile cache. Null when the name is unknown or the
     * server is stopped.
     */
    public UUID offlineId(String name) {
        MinecraftServer s = server;
        GameProfile g = s == null ? null : s.func_152358_ax().func_152655_a(name);
        return g == null ? null : g.getId();
    }

    /**
     * The UUID must already be in the profile cache; an uncached one reports false.
     */
    public boolean isOp(UUID id) {
        MinecraftServer s = server;
        if (s == null) return false;
        GameProfile g = s.func_152358_ax().func_152652_a(id);
        return g != null && s.func_184103_al().func_152596_g(g);
    }

    public void broadcast(String message) {
        MinecraftServer s = server;
        if (s != null) s.func_184103_al().func_148544_a(new TextComponentString(message), false);
    }

    public void runSync(Runnable task) {
        MinecraftServer s = server;
        // Tasks submitted while no server is set are dropped, not queued.
        if (s == null) return;
        // already on the main thread: run now, no tick of latency
        if (s.func_152345_ab()) task.run();
        else s.func_152344_a(task);
    }

    /**
     * The first run comes after ticks*50 ms, then every max(1, ticks)*50 ms, since 50 ms is one
     * tick at 20 TPS. Each run is handed to the server thread, and the returned Runnable cancels
     * the timer task.
     */
    public Runnable repeat(int ticks, Runnable task) {
        TimerTask t = new TimerTask() {
            public void run() {
                MinecraftServer s = server;
                if (s != null) s.func_152344_a(task); // back onto the server thread
            }
        };
        TIMER.scheduleAtFixedRate(t, ticks * 50L, Math.max(1, ticks) * 50L);
        return t::cancel;
    }

    public double tps() {
        double ms = mspt();
        // Example: an average of 40 ms is raised to 50 and gives 20.0, while 100 ms gives 10.0. A
        // non-positive average yields -1.
        return ms <= 0 ? -1 : Math.min(20.0, 1000.0 / Math.max(50.0, ms)); // never above 20
    }

    /**
     * Mean of the longs in s.field_71311_j, divided by 1e6. -1 when the server is stopped.
     */
    public double mspt() {
        MinecraftServer s = server;
        if (s == null) return -1;
        long sum = 0;
        for (long t : s.field_71311_j) sum += t;
        return (double) sum / s.field_71311_j.length / 1e6;
    }

    public int maxPlayers() {
        MinecraftServer s = server;
        return s == null ? 0 : s.func_184103_al().func_72352_l();
    }

    /**
     * Goes through console, so the command runs on the server thread.
     */
    public void saveAll() {
        console("save-all");
    }

    public boolean hasPlugin(String name) {
        // Both sides are lower-cased and stripped down to a-z and 0-9, so "Just-Enough Items"
        // matches a mod id of justenoughitems. A name with none of those characters gives false.
        String n = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        if (n.isEmpty()) return false;
        for (net.minecraftforge.fml.common.ModContainer m : net.minecraftforge.fml.common.Loader.instance().getModList())
            if (n.equals(m.getModId().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""))) return true;
        return false;
    }

    /**
     * One "name version" line per loaded mod, sorted case-insensitively.
     */
    public List<String> pluginList() {
        List<String> out = new ArrayList<>();
        for (net.minecraftforge.fml.common.ModContainer m : net.minecraftforge.fml.common.Loader.instance().getModList())
            out.add(pluginLine(m.getName(), m.getVersion()));
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    /**
     * One "world cx,cz" line for each chunk that ForgeChunkManager keeps persistent in each loaded
     * world.
     */
    public List<String> forcedChunks() {
        List<String> out = new ArrayList<>();
        MinecraftServer s = server;
        if (s == null) return out;
        for (WorldServer w : s.field_71305_c)
            for (net.minecraft.util.math.ChunkPos c : net.minecraftforge.common.ForgeChunkManager
                    .getPersistentChunksFor(w).keySet())
                out.add(chunkLine(worldName(w.field_73011_w.func_186058_p().func_186068_a()), c.field_77276_a, c.field_77275_b));
        return out;
    }

    public void shutdown(String reason) {
        MinecraftServer s = server;
        if (s != null) s.func_71263_m();
    }

    public void motd(String motd) {
        MinecraftServer s = server;
        if (s != null) s.func_71205_p(motd);
    }

    public void prefix(CPlayer player, String team, String prefix, String suffix) {
        Scoreboard sb = scoreboard();
        if (sb == null) return;
        String name = player.name();
        ScorePlayerTeam cur = sb.func_96509_i(name);
        // The player leaves their current team only when it is a Crux team and either differs from
        // the target team or both texts are empty. Teams from other sources are left alone.
        if (cur != null && (!cur.func_96661_b().equals(team) || prefix.isEmpty() && suffix.isEmpty()) && cruxTeam(cur.func_96661_b()))
            sb.func_96512_b(name, cur);
        // Empty prefix and suffix stop here, so clearing never creates a team.
        if (prefix.isEmpty() && suffix.isEmpty()) return;
        ScorePlayerTeam t = sb.func_96508_e(team);
        if (t == null) t = sb.func_96527_f(team);
        // Prefix and suffix are each cut to 16 characters.
        t.func_96666_b(cut(prefix, 16));
        t.func_96662_c(cut(suffix, 16));
        // The player is added only when not already on this team.
        if (sb.func_96509_i(name) != t) sb.func_151392_a(name, team);
    }

    /** Teams created by Crux. */
    private static boolean cruxTeam(String n) {
        // Example: c001abc and c9tx match the pattern, while c01x matches none of the four tests.
        return n.matches("c(\\d{3}|9t).*") || n.startsWith("c0play") || n.startsWith("c0team") || n.equals("c9none");
    }

    static String cut(String s, int n) {
        // Example: a 20-character text whose 16th character is the section sign is cut to 15, so
        // no formatting code is left without its code character.
        if (s.length() <= n) return s;
        s = s.substring(0, n);
        return s.endsWith("\u00a7") ? s.substring(0, n - 1) : s;
    }

    /**
     * Writes the packet's ITextComponent fields in the order getDeclaredFields returns them: the
     * first gets header and every later one gets footer. A reflection failure sends nothing.
     */
    public void tabHeaderFooter(CPlayer p, String header, String footer) {
        SPacketPlayerListHeaderFooter pk = new SPacketPlayerListHeaderFooter();
        try {
            int i = 0;
            for (Field f : SPacketPlayerListHeaderFooter.class.getDeclaredFields())
                if (f.getType() == ITextComponent.class) {
                    f.setAccessible(true);
                    f.set(pk, new TextComponentString(i++ == 0 ? header : footer));
                }
        } catch (ReflectiveOperationException e) {
            return;
        }
        ((OldPlayer) p).p.field_71135_a.func_147359_a(pk);
    }

    /**
     * Writes the registry name followed by [name=value,...] in the state's property map order. A
     * state without properties is just the name, and parse reads this form back.
     */
    static String state(IBlockState s) {
        StringBuilder b = new StringBuilder(String.valueOf(Block.field_149771_c.func_177774_c(s.func_177230_c())));
        if (!s.func_177228_b().isEmpty()) {
            b.append('[');
            boolean first = true;
            for (Map.Entry<net.minecraft.block.properties.IProperty<?>, Comparable<?>> e : s.func_177228_b().entrySet()) {
                if (!first) b.append(',');
                first = false;
                b.append(e.getKey().func_177701_a()).append('=').append(((net.minecraft.block.properties.IProperty) e.getKey()).func_177702_a(e.getValue()));
            }
            b.append(']');
        }
        return b.toString();
    }

    /**
     * Lenient counterpart of blockId: pairs without '=', unknown properties and bad values are
     * skipped, and the rest are applied to the default state. Only an unknown block gives null,
     * and a meta pair is treated as an unknown property.
     */
    static IBlockState parse(String st) {
        int br = st.indexOf('[');
        Block block = Block.func_149684_b(br < 0 ? st : st.substring(0, br));
        if (block == null) return null;
        IBlockState s = block.func_176223_P();
        if (br >= 0 && st.endsWith("]")) for (String kv : st.substring(br + 1, st.length() - 1).split(",")) {
            String[] p = kv.split("=", 2);
            if (p.length != 2) continue;
            net.minecraft.block.properties.IProperty prop = block.func_176194_O().func_185920_a(p[0].trim());
            if (prop == null) continue;
            Optional v = prop.func_185929_b(p[1].trim());
            if (v.isPresent())
                //noinspection unchecked
                s = s.func_177226_a(prop, (Comparable) v.get());
        }
        return s;
    }

    /**
     * Null for an unknown world; otherwise the state at that position in the form written by
     * state().
     */
    public String block(String world, int x, int y, int z) {
        WorldServer w = level(world);
        return w == null ? null : state(w.func_180495_p(new net.minecraft.util.math.BlockPos(x, y, z)));
    }

    public Integer highestY(String world, int x, int z) {
        WorldServer w = level(world);
        if (w == null) return null;
        w.func_72863_F().func_186025_d(x >> 4, z >> 4); // load it, or this says sky where the ground is
        return w.func_189649_b(x, z) - 1;
    }

    /**
     * False when the world is unknown, the state does not parse, or the world's set call reports
     * failure.
     */
    public boolean setBlock(String world, int x, int y, int z, String st) {
        WorldServer w = level(world);
        IBlockState s = w == null ? null : parse(st);
        return s != null && w.func_180501_a(new net.minecraft.util.math.BlockPos(x, y, z), s, 2);
    }

    /**
     * Traces the twelve edges of the box with END_ROD particles shown to this one player.
     */
    public void outline(CPlayer player, String world, int x1, int y1, int z1, int x2, int y2, int z2) {
        EntityPlayerMP p = ((OldPlayer) player).p;
        WorldServer w = level(world);
        if (w == null) return;
        final List<double[]> pts = new ArrayList<>();
        // The far corner is offset by one on each axis so the outline covers the whole last block.
        double ax = x1, ay = y1, az = z1, bx = x2 + 1, by = y2 + 1, bz = z2 + 1;
        // The step is the longest edge divided by 60, but never below 0.5. Example: a 10-block
        // cube uses step 0.5, so each edge gets 21 points and the three loops collect 252.
        double step = Math.max(0.5, Math.max(bx - ax, Math.max(by - ay, bz - az)) / 60.0);
        for (double t = ax; t <= bx; t += step) {
            pts.add(new double[]{t, ay, az}); pts.add(new double[]{t, by, az});
            pts.add(new double[]{t, ay, bz}); pts.add(new double[]{t, by, bz});
        }
        for (double t = ay; t <= by; t += step) {
            pts.add(new double[]{ax, t, az}); pts.add(new double[]{bx, t, az});
            pts.add(new double[]{ax, t, bz}); pts.add(new double[]{bx, t, bz});
        }
        for (double t = az; t <= bz; t += step) {
            pts.add(new double[]{ax, ay, t}); pts.add(new double[]{bx, ay, t});
            pts.add(new double[]{ax, by, t}); pts.add(new double[]{bx, by, t});
        }
        // n counts the runs. stop holds the cancel handle so the task can end itself after 12 runs
        // (about 6 seconds at 10 ticks each), or sooner once p.func_193105_t() is true.
        int[] n = {0};
        Runnable[] stop = new Runnable[1];
        stop[0] = repeat(10, () -> {
            if (++n[0] > 12 || p.func_193105_t()) {
                if (stop[0] != null) stop[0].run();
                return;
            }
            for (double[] q : pts)
                w.func_184161_a(p, EnumParticleTypes.END_ROD, true, q[0], q[1], q[2], 1, 0D, 0D, 0D, 0D);
        });
    }

    /**
     * Covers the 2x2 chunks from (cx, cz) to (cx+1, cz+1). It returns true in every case,
     * including an unknown world.
     */
    public boolean generate(String world, int cx, int cz) {
        WorldServer w = level(world);
        if (w == null) return true;
        net.minecraft.world.gen.ChunkProviderServer p = w.func_72863_F();
        // Load each chunk, then unload the ones that were loaded only for this.
        for (int dx = 0; dx <= 1; dx++)
            for (int dz = 0; dz <= 1; dz++) {
                boolean loaded = p.func_186026_b(cx + dx, cz + dz) != null;
                net.minecraft.world.chunk.Chunk c = p.func_186025_d(cx + dx, cz + dz);
                if (!loaded && c != null) p.func_189549_a(c);
            }
        return true;
    }

    /**
     * The set keeps the order of the server's world array.
     */
    public Set<String> worlds() {
        Set<String> out = new LinkedHashSet<>();
        MinecraftServer s = server;
        if (s != null) for (WorldServer w : s.field_71305_c) out.add(worldName(w.field_73011_w.func_186058_p().func_186068_a()));
        return out;
    }

    /**
     * The rule is set in every loaded world, on the server thread.
     */
    @Override
    public void gamerule(String rule, String value) {
        runSync(() -> {
            MinecraftServer s = server;
            if (s != null) for (WorldServer w : s.field_71305_c)
                w.func_82736_K().func_82764_b(rule, value);
        });
    }

    /**
     * An unknown id falls back to Items.field_151121_aF. The name and the lore list go into the
     * stack's display tag.
     */
    static ItemStack item(String id, String name, List<String> lore) {
        Item it = Item.func_111206_d(id);
        ItemStack st = new ItemStack(it == null ? Items.field_151121_aF : it);
        st.func_151001_c(name);
        NBTTagList l = new NBTTagList();
        for (String s : lore) l.func_74742_a(new NBTTagString(s));
        st.func_190925_c("display").func_74782_a("Lore", l);
        return st;
    }

    public void openPanel(CPlayer viewer, Panel panel) {
        EntityPlayerMP p = ((OldPlayer) viewer).p;
        InventoryBasic inv = new InventoryBasic(cut(panel.title, 32), true, panel.rows * 9);
        Map<Integer, Panel.Item> bySlot = new HashMap<>();
        for (Panel.Item it : panel.items) {
            // Items whose slot falls outside 0 to rows*9-1 are skipped. bySlot passes each kept
            // slot's panel item to PanelContainer.
            if (it.slot() < 0 || it.slot() >= inv.func_70302_i_()) continue;
            inv.func_70299_a(it.slot(), item(it.item(), it.name(), it.lore()));
            bySlot.put(it.slot(), it);
        }
        PanelContainer.open(p, inv, panel.rows, bySlot, null);
    }

    /**
     * Output shape: {"f":"nbt1","items":{"0":"<NBT text>",...}}. Null and empty stacks are left
     * out, so the indices may have gaps.
     */
    private static String saveItems(List<ItemStack> items) {
        JsonObject o = new JsonObject();
        o.addProperty("f", "nbt1");
        JsonObject m = new JsonObject();
        for (int i = 0; i < items.size(); i++) {
            ItemStack st = items.get(i);
            if (st != null && !st.func_190926_b()) m.addProperty(String.valueOf(i), st.func_77955_b(new NBTTagCompound()).toString());
        }
        o.add("items", m);
        return o.toString();
    }

    /**
     * Returns size slots, empty by default; missing data and out-of-range indices leave slots empty.
     * An unknown format, a parse error or an item that no longer loads gives null, so that the
     * stored data is never saved over.
     */
    private static ItemStack[] loadItems(String data, int size) {
        ItemStack[] out = new ItemStack[size];
        Arrays.fill(out, ItemStack.field_190927_a);
        if (data == null || J_L_String.isBlank(data)) return out;
        try {
            // If the items object is missing, getAsJsonObject returns null and the loop throws,
            // which the catch turns into null.
            JsonObject o = JsonParser.parseString(data).getAsJsonObject();
            if (!"nbt1".equals(o.has("f") ? o.get("f").getAsString() : "")) return null; // unknown format: not read, so never saved over
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("items").entrySet()) {
                // A non-numeric key also throws and gives null. Numeric keys outside 0 to size-1
                // are ignored.
                int i = Integer.parseInt(e.getKey());
                if (i >= 0 && i < size) {
                    out[i] = new ItemStack(JsonToNBT.func_180713_a(e.getValue().getAsString()));
                    // saveItems leaves empty stacks out, so one that loads empty is an item that no longer exists.
                    if (out[i].func_190926_b()) return null;
                }
            }
        } catch (Exception e) {
            return null;
        }
        return out;
    }

    /**
     * Null and empty stacks are ignored. Whatever the inventory does not take is passed to
     * p.func_71019_a.
     */
    static void give(EntityPlayerMP p, ItemStack st) {
        if (st == null || st.func_190926_b()) return;
        if (!p.field_71071_by.func_70441_a(st) && !st.func_190926_b()) p.func_71019_a(st, false);
    }

    /**
     * Returns false without opening anything when the stored data cannot be read. On close, every
     * slot is collected, written with saveItems and passed to onClose on the server thread.
     * Example: rows 0 becomes 1 and rows 9 becomes 6.
     */
    public boolean openStorage(CPlayer viewer, String title, int rows, String data, java.util.function.Consumer<String> onClose) {
        EntityPlayerMP p = ((OldPlayer) viewer).p;
        // At most 6 rows; stored items beyond the shown rows go back to the player.
        int r = Math.max(1, Math.min(6, rows));
        InventoryBasic inv = new InventoryBasic(cut(title, 32), true, r * 9);
        // All 54 slots are loaded no matter how many rows are shown, so nothing stored is lost
        // when the row count shrinks.
        ItemStack[] all = loadItems(data, 6 * 9);
        if (all == null) return false;
        for (int i = 0; i < 6 * 9; i++) {
            if (i < r * 9) inv.func_70299_a(i, all[i]);
            else give(p, all[i]);
        }
        PanelContainer.open(p, inv, r, null, box -> {
            List<ItemStack> items = new ArrayList<>();
            for (int i = 0; i < box.func_70302_i_(); i++) items.add(box.func_70301_a(i));
            runSync(() -> onClose.accept(saveItems(items)));
        });
        return true;
    }

    /**
     * Copies the main-hand stack, empties the hand and returns the copy as slot 0 of saveItems
     * data. Null for an empty hand.
     */
    public String takeHand(CPlayer player) {
        EntityPlayerMP p = ((OldPlayer) player).p;
        ItemStack st = p.func_184614_ca();
        if (st.func_190926_b()) return null;
        ItemStack copy = st.func_77946_l();
        p.func_184611_a(net.minecraft.util.EnumHand.MAIN_HAND, ItemStack.field_190927_a);
        return saveItems(J_U_List.of(copy));
    }

    /**
     * Every loaded slot is given to the player. Unreadable data returns false and gives nothing.
     */
    public boolean giveItems(CPlayer player, String data) {
        EntityPlayerMP p = ((OldPlayer) player).p;
        ItemStack[] all = loadItems(data, 6 * 9);
        if (all == null) return false;
        for (ItemStack st : all) give(p, st);
        return true;
    }

    /**
     * Example: four stacks give "stone ×3, dirt ×1, sand ×2 +1", using the registry path without
     * its namespace. Unreadable data gives an empty string.
     */
    public String describeItems(String data) {
        List<String> out = new ArrayList<>();
        ItemStack[] all = loadItems(data, 6 * 9);
        if (all == null) return "";
        for (ItemStack st : all) if (!st.func_190926_b()) {
            net.minecraft.util.ResourceLocation k = Item.field_150901_e.func_177774_c(st.func_77973_b());
            out.add(itemLine(k == null ? "?" : k.func_110623_a(), st.func_190916_E()));
        }
        return out.size() > 3 ? moreItemsLine(String.join(", ", out.subList(0, 3)), out.size() - 3) : String.join(", ", out);
    }

    public boolean inventory(CPlayer viewer, CPlayer target) {
        EntityPlayerMP v = ((OldPlayer) viewer).p, t = ((OldPlayer) target).p;
        InventoryBasic inv = new InventoryBasic(cut(inventoryTitle(t.func_70005_c_()), 32), true, 6 * 9);
        // At most 54 slots are copied, in the target's own inventory order.
        for (int i = 0; i < Math.min(6 * 9, t.field_71071_by.func_70302_i_()); i++)
            inv.func_70299_a(i, t.field_71071_by.func_70301_a(i).func_77946_l());
        PanelContainer.open(v, inv, 6, J_U_Map.of(), null); // shows copies only
        return true;
    }

    /**
     * Key made of the last title and lines shown. An identical request is skipped while the
     * objective still exists.
     */
    private String lastSidebar;

    public void sidebar(String title, List<String> lines) {
        Scoreboard sb = scoreboard();
        if (sb == null) return;
        ScoreObjective o = sb.func_96518_b("crux_side");
        String key = title == null ? null : titleKey(title, String.join("\n", lines));
        // A null title makes key null, so it never matches and always reaches the removal below.
        if (o != null && key != null && key.equals(lastSidebar)) return;
        lastSidebar = key;
        // The old objective is removed and a new one built, so every change rebuilds all the
        // lines.
        if (o != null) sb.func_96519_k(o);
        if (title == null) return;               // a null title only clears the sidebar
        o = sb.func_96535_a("crux_side", IScoreCriteria.field_96641_b);
        o.func_96681_a(cut(title, 32));
        sb.func_96530_a(1, o);
        for (int i = 0; i < Math.min(15, lines.size()); i++) { // the score sets the order
            String tag = colorCode(Integer.toHexString(i)); // unique -> no dupe collapse
            // Line i ends with § plus i in hex (§0 to §e) and its text is cut to 38 characters.
            // Scores run from lines.size() down, so the first line scores highest.
            sb.func_96529_a(concat(cut(lines.get(i), 40 - tag.length()), tag), o)
                .func_96647_c(lines.size() - i);
        }
    }

    public int clearItems() {
        MinecraftServer s = server;
        if (s == null) return -1;
        int n = 0;
        // The entity list is copied before iterating. The result is -1 when the server is stopped,
        // otherwise the number of item entities handled.
        for (WorldServer w : s.field_71305_c)
            for (Entity e : new ArrayList<>(w.field_72996_f))
                if (e instanceof EntityItem) {
                    e.func_70106_y();
                    n++;
                }
        return n;
    }

    /**
     * Runs on the server thread with the server itself as the sender.
     */
    public void console(String command) {
        runSync(() -> {
            MinecraftServer s = server;
            if (s != null) s.func_71187_D().func_71556_a(s, command);
        });
    }

    /**
     * Counts every loaded entity by world and chunk, and by type id, using the class's simple name
     * when there is no id. Returns up to top chunk lines by descending count, then one line with
     * the five commonest types if any entity exists.
     */
    public List<String> lag(int top) {
        List<String> out = new ArrayList<>();
        MinecraftServer s = server;
        if (s == null) return out;
        Map<String, int[]> chunks = new HashMap<>();
        Map<String, Integer> types = new HashMap<>();
        for (WorldServer w : s.field_71305_c)
            for (Entity e : w.field_72996_f) {
                // The chunk comes from the floored position shifted right by 4, the same way
                // resendChunk computes it.
                String k = chunkKey(worldName(w.field_73011_w.func_186058_p().func_186068_a()), (int) Math.floor(e.field_70165_t) >> 4, (int) Math.floor(e.field_70161_v) >> 4);
                chunks.computeIfAbsent(k, x -> new int[1])[0]++;
                net.minecraft.util.ResourceLocation id = EntityList.func_191301_a(e);
                types.merge(id == null ? e.getClass().getSimpleName() : id.toString(), 1, Integer::sum);
            }
        List<Map.Entry<String, int[]>> cl = new ArrayList<>(chunks.entrySet());
        cl.sort((a, b) -> b.getValue()[0] - a.getValue()[0]);
        for (int i = 0; i < Math.min(top, cl.size()); i++) {
            // worldName never yields spaces, so splitting the key gives world, cx and cz. Block
            // coordinates are those chunk numbers times 16.
            String[] k = cl.get(i).getKey().split(" ");
            out.add(lagLine(k[0], L.t("p.3ce1d0c2"), k[1], k[2], L.t("p.59e12709"), Integer.parseInt(k[1]) * 16, Integer.parseInt(k[2]) * 16, L.t("p.838a4ab9"), cl.get(i).getValue()[0]));
        }
        List<Map.Entry<String, Integer>> tl = new ArrayList<>(types.entrySet());
        tl.sort((a, b) -> b.getValue() - a.getValue());
        StringBuilder sb = new StringBuilder(L.t("p.fe8c7905"));
        for (int i = 0; i < Math.min(5, tl.size()); i++)
            sb.append("\u00a7f").append(tl.get(i).getKey()).append(" \u00a77").append(tl.get(i).getValue()).append("  ");
        if (!tl.isEmpty()) out.add(sb.toString());
        return out;
    }

    /**
     * A player acts as themself; any other source becomes a console sender whose replies go back
     * to that source.
     */
    Sender sender(net.minecraft.command.ICommandSender src) {
        if (src instanceof EntityPlayerMP) return Sender.of(wrap((EntityPlayerMP) src));
        return Sender.console(m -> src.func_145747_a(new TextComponentString(m)));
    }

    private static String concat(String head, String tail) {
        return head + tail;
    }

    /**
     * Label used by cacheDim, dimWorld and the seed listener; for example, -1 gives dim-1.
     */
    private static String dimName(int dim) {
        return "dim" + dim;
    }

    private static String dimLabel(int dim) {
        return "DIM" + dim;
    }

    private static String sentChangeKey(String prefix, String from, String to) {
        return prefix + from + ">" + to;
    }

    /**
     * Count marker stored in the head team's display name, for example #3.
     */
    private static String teamPart(int parts) {
        return "#" + parts;
    }

    /**
     * Example: base crux with index 10 in base 36 gives crux.a.
     */
    private static String dotted(String base, String suffix) {
        return base + "." + suffix;
    }

    private static String logLine(String s) {
        return "[Crux] " + s;
    }

    private static String pluginLine(String name, String version) {
        return name + " " + version;
    }

    private static String chunkLine(String world, int cx, int cz) {
        return world + " " + cx + "," + cz;
    }

    private static String itemLine(String path, int count) {
        return path + " \u00D7" + count;
    }

    private static String moreItemsLine(String shown, int more) {
        return shown + " +" + more;
    }

    private static String inventoryTitle(String s) {
        return "\u2063\u2063" + s;
    }

    private static String titleKey(String title, String lines) {
        return title + "\n" + lines;
    }

    private static String colorCode(String s) {
        return "\u00A7" + s;
    }

    /**
     * Space-separated so that lag can split it back into three parts.
     */
    private static String chunkKey(String world, int cx, int cz) {
        return world + " " + cx + " " + cz;
    }

    private static String lagLine(String world, String chunkText, String cx, String cz, String blockText, int x, int z, String countText, int count) {
        return " \u00a7f" + world + chunkText + cx + ", " + cz + blockText
            + x + ", " + z + countText + count;
    }

    private static String welcomeLine(String s) {
        return "\u00a7c[Crux] \u00a7f" + s;
    }
}
