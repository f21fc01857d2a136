package crux.server.forgemcp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.objectweb.asm.Opcodes.*;

import com.google.gson.JsonParser;

import crux.server.core.ChunkEdits;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.annotation.Annotation;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

/** One 1.12 server started as FML does; players connect and act through the events Forge posts to the mod. */
class CruxOldForgeTest {
    /**
     * The host and the 1.12 stand-ins are built into forge112-classes; this loader takes every class found there
     * itself, so the modern stand-ins of the same names stay out of the way, and leaves the core, netty and the rest
     * to the test's loader. define runs the coremod's transformers over a class's bytes first, as FML's loader does.
     */
    static final class Forge112 extends URLClassLoader {
        Forge112() throws Exception { super(new URL[]{Path.of("forge112-classes").toUri().toURL()}, CruxOldForgeTest.class.getClassLoader()); }

        @Override protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(n)) {
                Class<?> c = findLoadedClass(n);
                if (c == null && findResource(n.replace('.', '/') + ".class") != null) c = findClass(n);
                return c != null ? c : super.loadClass(n, resolve);
            }
        }

        Class<?> define(String name, byte[] b) throws Exception {
            for (String t : (String[]) call(make("crux.server.forgemcp.core.CruxCorePlugin"), "getASMTransformerClass"))
                b = (byte[]) call(make(t), "transform", name, name, b);
            return defineClass(null, b, 0, b.length);
        }
    }

    static Forge112 F;
    static Object forge, server, commands;

    static Object make(String cls, Object... a) throws Exception {
        for (Constructor<?> c : F.loadClass(cls).getConstructors()) if (fits(c.getParameterTypes(), a)) return c.newInstance(a);
        throw new NoSuchMethodException(cls);
    }

    static Object call(Object o, String m, Object... a) throws Exception {
        for (Method x : o.getClass().getMethods()) if (x.getName().equals(m) && fits(x.getParameterTypes(), a)) return x.invoke(o, a);
        throw new NoSuchMethodException(m);
    }

    static Object get(Object o, String f) throws Exception {
        return o instanceof Class<?> c ? c.getField(f).get(null) : o.getClass().getField(f).get(o);
    }

    private static boolean fits(Class<?>[] ps, Object[] a) {
        if (ps.length != a.length) return false;
        for (int i = 0; i < a.length; i++) if (a[i] != null && !MethodType.methodType(ps[i]).wrap().returnType().isInstance(a[i])) return false;
        return true;
    }

    /** As FML does: hands a lifecycle event to the mod's @Mod.EventHandler method that takes it. */
    @SuppressWarnings("unchecked")
    private static void fire(String event) throws Exception {
        Object e = make("net.minecraftforge.fml.common.event." + event, event.equals("FMLServerStartingEvent") ? new Object[]{server} : new Object[0]);
        Class<? extends Annotation> handler = (Class<? extends Annotation>) F.loadClass("net.minecraftforge.fml.common.Mod$EventHandler");
        for (Method m : forge.getClass().getMethods())
            if (m.isAnnotationPresent(handler) && m.getParameterTypes()[0] == e.getClass()) m.invoke(forge, e);
    }

    /** As Forge does: posts the event on its bus; true when a handler cancelled it. */
    static boolean post(String event, Object... args) throws Exception {
        return (boolean) call(get(F.loadClass("net.minecraftforge.common.MinecraftForge"), "EVENT_BUS"), "post", make(event, args));
    }

    @BeforeAll
    @SuppressWarnings("unchecked")
    static void start() throws Exception {
        // The mod keeps its data under config/ in the working directory: start from a clean one holding a region
        // around the origin that protects blocks and forbids pvp.
        Path cfg = Path.of("config");
        if (Files.exists(cfg)) try (Stream<Path> s = Files.walk(cfg)) { s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete()); }
        Files.createDirectories(cfg.resolve("crux"));
        Files.writeString(cfg.resolve("crux/regions.json"),
                "{\"regions\":[{\"name\":\"keep\",\"world\":\"world\",\"x1\":-8,\"z1\":-8,\"x2\":8,\"z2\":8,\"flags\":{\"pvp\":false}}]}");
        F = new Forge112();
        Class<?> mod = F.loadClass("crux.server.forgemcp.CruxOldForge");
        assertTrue(mod.isAnnotationPresent((Class<? extends Annotation>) F.loadClass("net.minecraftforge.fml.common.Mod")));
        forge = mod.getConstructor().newInstance();
        server = make("net.minecraft.server.MinecraftServer", 1L);
        fire("FMLServerStartingEvent");
        fire("FMLServerStartedEvent");
        commands = call(server, "func_71187_D");
    }

    @AfterAll
    static void stop() throws Exception {
        fire("FMLServerStoppingEvent");
    }

    @SuppressWarnings("unchecked")
    static List<Object> players() throws Exception {
        return (List<Object>) call(call(server, "func_184103_al"), "func_181057_v");
    }

    static Object world() throws Exception {
        return ((Object[]) get(server, "field_71305_c"))[0];
    }

    static Object pos(int x, int y, int z) throws Exception {
        return make("net.minecraft.util.math.BlockPos", x, y, z);
    }

    static UUID id(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(UTF_8));
    }

    /** A client connects on ch and logs in at x, 64, z: the connection event, then the login event. */
    static Object join(String name, EmbeddedChannel ch, double x, double z) throws Exception {
        ch.pipeline().addLast("packet_handler", new ChannelInboundHandlerAdapter());
        Object p = make("net.minecraft.entity.player.EntityPlayerMP", server, world(), make("com.mojang.authlib.GameProfile", id(name), name));
        call(p, "func_70012_b", x, 64.0, z, 0f, 0f);
        Object nm = make("net.minecraft.network.NetworkManager", ch);
        post("net.minecraftforge.fml.common.network.FMLNetworkEvent$ServerConnectionFromClientEvent", nm,
                make("net.minecraft.network.NetHandlerPlayServer", nm, p));
        players().add(p);
        post("net.minecraftforge.fml.common.gameevent.PlayerEvent$PlayerLoggedInEvent", p);
        return p;
    }

    static Object join(String name, double x, double z) throws Exception {
        return join(name, new EmbeddedChannel(), x, z);
    }

    /** A console command line; what the server is sent goes to its output. */
    static String console(String line) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        System.setOut(new PrintStream(b, true, UTF_8));
        try {
            assertEquals(1, call(commands, "func_71556_a", server, line));
        } finally {
            System.setOut(out);
        }
        return b.toString(UTF_8);
    }

    @Test
    @SuppressWarnings("unchecked")
    void forgeStartsTheModAndTheConsoleRunsCruxTps() throws Exception {
        assertTrue(((Map<String, ?>) call(commands, "func_71555_a")).containsKey("crux"));
        assertTrue(console("crux tps").contains("p.1e74d785"));
    }

    @Test
    void aFirstJoinIsRecordedAndABannedPlayersLoginIsRefused() throws Exception {
        join("Bob", 100, 100);
        assertTrue(JsonParser.parseString(Files.readString(Path.of("config/crux/moderation.json"))).getAsJsonObject()
                .getAsJsonObject("players").getAsJsonObject(id("Bob").toString()).has("first"));
        console("crux ban Bob 1h grief");
        Object again = join("Bob", 100, 100);
        assertFalse(players().contains(again));
    }

    @Test
    void chatOfAMutedPlayerIsCancelled() throws Exception {
        Object p = join("Mia", 100, 100);
        Object line = make("net.minecraft.util.text.TextComponentString", "<Mia> hi");
        assertFalse(post("net.minecraftforge.event.ServerChatEvent", p, "hi", line));
        console("crux mute Mia 10m spam");
        assertTrue(post("net.minecraftforge.event.ServerChatEvent", p, "hi", line));
    }

    @Test
    void breakAndPlaceInAProtectedRegionAreCancelled() throws Exception {
        Object p = join("Cal", 100, 100);
        Object stone = call(F.loadClass("net.minecraft.block.Block").getMethod("func_149684_b", String.class).invoke(null, "stone"), "func_176223_P");
        for (int x : new int[]{1, 20}) {
            assertEquals(x == 1, post("net.minecraftforge.event.world.BlockEvent$BreakEvent", world(), pos(x, 63, x), stone, p));
            Object snapshot = make("net.minecraftforge.common.util.BlockSnapshot", world(), pos(x, 64, x), stone);
            assertEquals(x == 1, post("net.minecraftforge.event.world.BlockEvent$PlaceEvent", snapshot, stone, p));
        }
    }

    @Test
    void pvpIsCancelledWhereTheVictimStandsInANoPvpRegion() throws Exception {
        Object a = join("Ann", 0, 0), v = join("Vic", 1, 1);
        assertTrue(post("net.minecraftforge.event.entity.living.LivingAttackEvent", v, make("net.minecraft.util.DamageSource", "player", a)));
        call(v, "func_70012_b", 100.0, 64.0, 100.0, 0f, 0f);
        assertFalse(post("net.minecraftforge.event.entity.living.LivingAttackEvent", v, make("net.minecraft.util.DamageSource", "player", a)));
    }

    @Test
    void deathReachesCruxSoBackReturnsThere() throws Exception {
        Object p = join("Dee", 100, 100);
        post("net.minecraftforge.event.entity.living.LivingDeathEvent", p, make("net.minecraft.util.DamageSource", "fall", null));
        call(p, "func_70012_b", 0.0, 64.0, 0.0, 0f, 0f);
        call(commands, "func_71556_a", p, "crux back");
        assertEquals(100.5, get(p, "field_70165_t"));
    }

    @Test
    void aBrandSniffedOnTheConnectionMarksACruxClientUntilLogout() throws Exception {
        EmbeddedChannel ch = new EmbeddedChannel();
        Object p = join("Eve", ch, 100, 100);
        byte[] brand = "forge+crux/1.0".getBytes(UTF_8);
        Object payload = make("net.minecraft.network.play.client.CPacketCustomPayload", "MC|Brand",
                make("net.minecraft.network.PacketBuffer", Unpooled.wrappedBuffer(new byte[]{(byte) brand.length}, brand)));
        ch.writeInbound(payload);
        assertSame(payload, ch.readInbound());
        assertTrue(console("crux users").contains(" Eve forge+crux/1.0"));
        post("net.minecraftforge.fml.common.gameevent.PlayerEvent$PlayerLoggedOutEvent", p);
        players().remove(p);
        join("Eve", 100, 100);
        assertFalse(console("crux users").contains("Eve"));
    }

    /** A small class standing in for the game class named as: a constructor passing its arguments on, and members. */
    static Class<?> target(String as, String name, String sup, String init, Consumer<ClassWriter> members) throws Exception {
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(V1_8, ACC_PUBLIC, name, null, sup, null);
        MethodVisitor m = cw.visitMethod(ACC_PUBLIC, "<init>", init, null, null);
        m.visitVarInsn(ALOAD, 0);
        Type[] args = Type.getArgumentTypes(init);
        for (int i = 0; i < args.length; i++) m.visitVarInsn(args[i].getOpcode(ILOAD), i + 1);
        m.visitMethodInsn(INVOKESPECIAL, sup, "<init>", init, false);
        m.visitInsn(RETURN);
        m.visitMaxs(0, 0);
        members.accept(cw);
        return F.define(as, cw.toByteArray());
    }

    @Test
    void theCoremodsSyncTransformerCutsTheJumpOfANonPlayer() throws Exception {
        Class<?> mob = target("net.minecraft.entity.EntityLivingBase", "crux/t/Mob", "java/lang/Object", "()V", cw -> {
            cw.visitField(ACC_PUBLIC, "field_70160_al", "Z", null, null);
            MethodVisitor m = cw.visitMethod(ACC_PUBLIC, "func_70664_aZ", "()V", null, null);
            m.visitVarInsn(ALOAD, 0);
            m.visitInsn(ICONST_1);
            m.visitFieldInsn(PUTFIELD, "crux/t/Mob", "field_70160_al", "Z");
            m.visitInsn(RETURN);
            m.visitMaxs(0, 0);
        });
        Object mo = mob.getConstructor().newInstance();
        call(mo, "func_70664_aZ");
        assertEquals(false, get(mo, "field_70160_al"));
        assertEquals(1L, get(F.loadClass("crux.server.forgemcp.EntitySync112"), "jumpCut"));
    }

    @Test
    void theCoremodsSandboxTransformerRecordsABlockSetInAChunkAsAnEdit() throws Exception {
        String state = "Lnet/minecraft/block/state/IBlockState;";
        Class<?> chunk = target("net.minecraft.world.chunk.Chunk", "crux/t/Part", "net/minecraft/world/chunk/Chunk", "(Lnet/minecraft/world/World;II)V", cw -> {
            MethodVisitor m = cw.visitMethod(ACC_PUBLIC, "func_177436_a", "(Lnet/minecraft/util/math/BlockPos;" + state + ")" + state, null, null);
            m.visitVarInsn(ALOAD, 2);
            m.visitInsn(ARETURN);
            m.visitMaxs(0, 0);
        });
        Object c = chunk.getConstructors()[0].newInstance(world(), 7001, -7001);
        call(c, "func_177436_a", pos(7001 * 16, 70, -7001 * 16), null);
        assertEquals(1 << (70 >> 4), ChunkEdits.get(0, 7001, -7001));
    }
}
