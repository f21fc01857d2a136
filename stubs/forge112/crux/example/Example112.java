// Stand-in for Forge 1.12's FML and LaunchWrapper: loads the 1.12 classes through the coremod's transformers, starts the server and the @Mod, then runs console lines and client actions.
package crux.example;

import com.google.common.util.concurrent.Futures;
import com.mojang.authlib.GameProfile;

import crux.server.forgemcp.CruxOldForge;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.block.Block;
import net.minecraft.command.ICommandManager;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.client.CPacketCustomPayload;
import net.minecraft.network.play.server.SPacketChat;
import net.minecraft.network.play.server.SPacketDisconnect;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.DamageSource;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.Explosion;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLServerStartedEvent;
import net.minecraftforge.fml.common.event.FMLServerStartingEvent;
import net.minecraftforge.fml.common.event.FMLServerStoppingEvent;
import net.minecraftforge.fml.common.eventhandler.Event;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class Example112 extends URLClassLoader {
    private final List<Object> transformers = new ArrayList<>();

    /**
     * LaunchWrapper's class loader: takes every class found in forge112-classes (the 1.12 host and stand-ins) itself,
     * before the modern ones of the same names, and runs the coremod's transformers over each as it defines it.
     */
    public Example112() throws Exception {
        super(new URL[]{Path.of(Example112.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolveSibling("forge112-classes").toUri().toURL()}, Example112.class.getClassLoader());
        // the coremod that the jar's FMLCorePlugin manifest entry names (pom.xml)
        Object plugin = loadClass("crux.server.forgemcp.core.CruxCorePlugin").getConstructor().newInstance();
        for (String t : (String[]) plugin.getClass().getMethod("getASMTransformerClass").invoke(plugin))
            transformers.add(loadClass(t).getConstructor().newInstance());
    }

    @Override protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(n)) {
            Class<?> c = findLoadedClass(n);
            // Loads first only the classes found in its own folder, where LaunchWrapper's loader
            // takes every class outside its excluded packages.
            if (c == null && findResource(n.replace('.', '/') + ".class") != null) c = findClass(n);
            return c != null ? c : super.loadClass(n, resolve);
        }
    }

    @Override protected Class<?> findClass(String n) throws ClassNotFoundException {
        try (InputStream in = findResource(n.replace('.', '/') + ".class").openStream()) {
            return define(n, in.readAllBytes());
        } catch (Exception e) {
            throw new ClassNotFoundException(n, e);
        }
    }

    /** The transformers run over the bytes of the class named name, then the class is defined. */
    public Class<?> define(String name, byte[] b) throws ReflectiveOperationException {
        for (Object t : transformers)
            b = (byte[]) t.getClass().getMethod("transform", String.class, String.class, byte[].class).invoke(t, name, name, b);
        return defineClass(null, b, 0, b.length);
    }

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        // Only JDK types cross into the launched classes: this class's loader has the modern classes of the same names.
        Object console = new Example112().loadClass("crux.example.Example112$Console").getConstructor().newInstance();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String l; (l = in.readLine()) != null; ) ((Consumer<String>) console).accept(l);
        ((AutoCloseable) console).close();
    }

    /** The server and its console, as the launched classes see them. */
    public static final class Console implements Consumer<String>, AutoCloseable {
        private final Object mod = new CruxOldForge();
        private final MinecraftServer server = new MinecraftServer(0L);
        /** each client's channel by player name; what the server sends it waits there */
        private final Map<String, EmbeddedChannel> clients = new LinkedHashMap<>();

        public Console() throws ReflectiveOperationException {
            fire(new FMLServerStartingEvent(server));
            fire(new FMLServerStartedEvent());
            new Thread(server, "Server thread").start();
        }

        /** As FML does: hands a lifecycle event to the mod's @Mod.EventHandler method that takes it. */
        private void fire(Object event) throws ReflectiveOperationException {
            for (Method m : mod.getClass().getMethods())
                if (m.isAnnotationPresent(Mod.EventHandler.class) && m.getParameterTypes()[0] == event.getClass()) m.invoke(mod, event);
        }

        /** As Forge does: posts the event on its bus; true when a handler cancelled it. */
        private static boolean post(Event e) {
            return MinecraftForge.EVENT_BUS.post(e);
        }

        /** A console command, or an @ line standing for a client, on the server thread; then what the clients were sent is printed. */
        @Override public void accept(String line) {
            onServer(() -> {
                try {
                    line(line.trim());
                } catch (RuntimeException e) {
                    System.out.println("error: " + e);
                }
            });
        }

        private void onServer(Runnable task) {
            Futures.getUnchecked(server.func_152344_a(() -> {
                task.run();
                received();
            }));
        }

        private void received() {
            clients.forEach((name, ch) -> {
                for (Object m; (m = ch.readOutbound()) != null; ) if (m instanceof SPacketChat || m instanceof SPacketDisconnect) System.out.println(name + ": " + m);
            });
        }

        private void line(String line) {
            String[] a = line.split(" ", 3);
            ICommandManager commands = server.func_71187_D();
            if (!line.startsWith("@")) {
                if (!line.isEmpty()) commands.func_71556_a(server, line);
                return;
            }
            if (a[0].equals("@join")) {
                join(a[1]);
                return;
            }
            if (a[0].equals("@explode")) {
                BlockPos c = pos(line.substring(9).split(" "));
                Explosion x = new Explosion(server.func_71218_a(0), c.func_177958_n(), c.func_177956_o(), c.func_177952_p(), 4);
                x.func_77278_a();
                x.func_77279_a(true);
                return;
            }
            EntityPlayerMP p = server.func_184103_al().func_152612_a(a[1]);
            if (p == null) {
                System.out.println(a[1] + " is not online");
                return;
            }
            World world = p.field_70170_p;
            String[] w = a.length > 2 ? a[2].split(" ") : new String[0];
            switch (a[0]) {
                case "@quit" -> {
                    post(new PlayerEvent.PlayerLoggedOutEvent(p));
                    server.func_184103_al().func_72367_e(p);
                    clients.remove(a[1]).close();
                }
                case "@chat" -> {
                    ServerChatEvent e = new ServerChatEvent(p, a[2], new TextComponentString("<" + a[1] + "> " + a[2]));
                    if (!post(e)) server.func_184103_al().func_148544_a(e.getComponent(), false);
                }
                case "@cmd" -> commands.func_71556_a(p, a[2]);
                case "@break" -> {
                    if (!post(new PlayerInteractEvent.LeftClickBlock(p, pos(w))) && !post(new BlockEvent.BreakEvent(world, pos(w), world.func_180495_p(pos(w)), p)))
                        world.func_180501_a(pos(w), Block.func_149684_b("air").func_176223_P(), 3);
                }
                case "@place" -> {
                    BlockSnapshot before = new BlockSnapshot(world, pos(w), world.func_180495_p(pos(w)));
                    if (post(new PlayerInteractEvent.RightClickBlock(p, EnumHand.MAIN_HAND, pos(w)))) return;
                    world.func_180501_a(pos(w), Block.func_149684_b(w[3]).func_176223_P(), 3);
                    if (post(new BlockEvent.PlaceEvent(before, before.getReplacedBlock(), p))) world.func_180501_a(pos(w), before.getReplacedBlock(), 3);
                }
                case "@brand" -> {
                    byte[] brand = a[2].getBytes(UTF_8);
                    PacketBuffer b = new PacketBuffer(Unpooled.buffer());
                    b.func_150787_b(brand.length).writeBytes(brand);
                    clients.get(a[1]).writeInbound(new CPacketCustomPayload("MC|Brand", b));
                }
                case "@attack" -> {
                    EntityPlayerMP v = server.func_184103_al().func_152612_a(w[0]);
                    DamageSource hit = new DamageSource("player", p);
                    if (post(new LivingAttackEvent(v, hit))) return;
                    // Takes a flat 20 off the victim's health, where the game works out damage
                    // from the weapon, armor and effects through attackEntityFrom.
                    v.func_70606_j(v.func_110143_aJ() - 20);
                    if (v.func_110143_aJ() <= 0) post(new LivingDeathEvent(v, hit));
                }
                case "@advance" -> post(new AdvancementEvent(p, new Advancement(new DisplayInfo(new TextComponentString(a[2])))));
                default -> System.out.println("@join|@quit|@chat|@cmd|@break|@place|@brand|@attack|@explode|@advance");
            }
        }

        private static BlockPos pos(String[] w) {
            return new BlockPos(Integer.parseInt(w[0]), Integer.parseInt(w[1]), Integer.parseInt(w[2]));
        }

        /** A client connects and logs in at 0, 64, 0: the connection event, then the login event. */
        private void join(String name) {
            EmbeddedChannel ch = new EmbeddedChannel();
            ch.pipeline().addLast("packet_handler", new ChannelInboundHandlerAdapter());
            clients.put(name, ch);
            EntityPlayerMP p = new EntityPlayerMP(server, server.func_71218_a(0),
                    new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8)), name));
            p.func_70012_b(0, 64, 0, 0, 0);
            NetworkManager nm = new NetworkManager(ch);
            post(new FMLNetworkEvent.ServerConnectionFromClientEvent(nm, new NetHandlerPlayServer(nm, p)));
            // Adds the player straight to the player list, where the game's login path also spawns
            // it in the world and sends it the join packets.
            server.func_184103_al().func_181057_v().add(p);
            post(new PlayerEvent.PlayerLoggedInEvent(p));
        }

        /** End of input: FML fires the stopping event on the server thread, and the server stops. */
        @Override public void close() {
            onServer(() -> {
                try {
                    fire(new FMLServerStoppingEvent());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
            server.func_71263_m();
        }
    }
}
