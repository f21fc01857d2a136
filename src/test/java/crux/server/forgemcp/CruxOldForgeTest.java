/*
 * Runs the Forge 1.12 example host. Its loader holds the game and mod classes, so the tests reach
 * them only by reflection through make, call and get. start clears config/ and writes the region,
 * config and bridge files before the example starts. The Console object then starts the server and
 * takes lines: @-lines act as a client, and the others are console commands. All tests share that
 * one server and bot list, each using its own player names, and run captures what gets printed.
 * The last two tests define classes through the example's loader to check the coremod's
 * transformers.
 */
package crux.server.forgemcp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.objectweb.asm.Opcodes.*;

import com.google.gson.JsonParser;

import crux.example.Example112;
import crux.server.core.ApiJobsTest;
import crux.server.core.ChunkEdits;
import crux.service.CruxService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

/** The Forge 1.12 example host starts the mod as FML does; console lines and clients act on it through the events Forge posts. */
class CruxOldForgeTest {
    static Example112 F;
    /**
     * console is the example's Console, and server is the object held in its private server field.
     */
    static Object console, server;
    static CruxService service;
    /**
     * Receives what the bridge sends. Copy-on-write lets it be read while it is being appended to.
     */
    static final List<String> bot = new CopyOnWriteArrayList<>();

    static Object make(String cls, Object... a) throws Exception {
        // The first public constructor whose parameters fit wins. When several overloads fit, the
        // pick follows reflection's unspecified order.
        for (Constructor<?> c : F.loadClass(cls).getConstructors()) if (fits(c.getParameterTypes(), a)) return c.newInstance(a);
        throw new NoSuchMethodException(cls);
    }

    static Object call(Object o, String m, Object... a) throws Exception {
        // Searches public methods, inherited ones included, by name and by whether the arguments
        // fit.
        for (Method x : o.getClass().getMethods()) if (x.getName().equals(m) && fits(x.getParameterTypes(), a)) return x.invoke(o, a);
        throw new NoSuchMethodException(m);
    }

    static Object get(Object o, String f) throws Exception {
        // A Class argument means a static field of that class, and any other object means its own
        // public field.
        return o instanceof Class<?> c ? c.getField(f).get(null) : o.getClass().getField(f).get(o);
    }

    private static boolean fits(Class<?>[] ps, Object[] a) {
        if (ps.length != a.length) return false;
        // wrap() turns primitive parameter types into their box types, so an Integer fits an int.
        // A null argument fits any parameter.
        for (int i = 0; i < a.length; i++) if (a[i] != null && !MethodType.methodType(ps[i]).wrap().returnType().isInstance(a[i])) return false;
        return true;
    }

    @BeforeAll
    static void start() throws Exception {
        // The mod keeps its data under config/ in the working directory: start from a clean one holding a region
        // around the origin that protects blocks and forbids pvp and explosions, a chat format, and a Discord bridge.
        Path cfg = Path.of("config");
        // Reverse order deletes files before the directories that hold them.
        if (Files.exists(cfg)) try (Stream<Path> s = Files.walk(cfg)) { s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete()); }
        Files.createDirectories(cfg.resolve("crux"));
        Files.writeString(cfg.resolve("crux/regions.json"),
                "{\"regions\":[{\"name\":\"keep\",\"world\":\"world\",\"x1\":-8,\"z1\":-8,\"x2\":8,\"z2\":8,\"flags\":{\"pvp\":false,\"explosion\":false}}]}");
        // The bridge's receiving end is set up before the example starts.
        service = ApiJobsTest.discord(cfg.resolve("crux"), bot);
        Files.writeString(cfg.resolve("crux/config.json"), "{\"discord\":{\"enabled\":true},\"tab\":{\"chatFormat\":\"[{player}] {message}\"}}");
        F = new Example112();
        // Constructing Console starts the server.
        console = F.loadClass("crux.example.Example112$Console").getConstructor().newInstance();
        Field f = console.getClass().getDeclaredField("server");
        f.setAccessible(true);
        server = f.get(console);
    }

    @AfterAll
    static void stop() throws Exception {
        ((AutoCloseable) console).close();
        service.stop();
    }

    /** Console lines and client actions through the example; what it printed. */
    @SuppressWarnings("unchecked")
    static String run(String... lines) {
        PrintStream out = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Captures output with autoflush in UTF-8, and the finally restores System.out even when a
        // line throws.
        System.setOut(new PrintStream(b, true, UTF_8));
        try {
            for (String l : lines) ((Consumer<String>) console).accept(l);
        } finally {
            System.setOut(out);
        }
        return b.toString(UTF_8);
    }

    static Object player(String name) throws Exception {
        // Two calls starting from the server, the second taking the player's name, return the
        // player object.
        return call(call(server, "func_184103_al"), "func_152612_a", name);
    }

    static Object world() throws Exception {
        // The first entry of the server's world array.
        return ((Object[]) get(server, "field_71305_c"))[0];
    }

    static Object pos(int x, int y, int z) throws Exception {
        return make("net.minecraft.util.math.BlockPos", x, y, z);
    }

    static Object stone() throws Exception {
        // The block state the tests set and then compare with assertSame.
        return call(F.loadClass("net.minecraft.block.Block").getMethod("func_149684_b", String.class).invoke(null, "stone"), "func_176223_P");
    }

    @Test
    void forgeStartsTheModAndTheConsoleRunsCruxTps() {
        assertTrue(run("crux tps").contains("p.1e74d785"));
    }

    @Test
    void aFirstJoinIsRecordedAndABannedPlayersLoginIsRefused() throws Exception {
        run("@join Bob");
        assertTrue(JsonParser.parseString(Files.readString(Path.of("config/crux/moderation.json"))).getAsJsonObject()
                .getAsJsonObject("players").getAsJsonObject(UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes(UTF_8)).toString()).has("first"));
        // After the ban the join is refused with the reason, so the chat finds Bob offline.
        String out = run("crux ban Bob 1h grief", "@join Bob", "@chat Bob hi");
        assertTrue(out.contains("Bob: disconnected: ") && out.contains("grief") && out.contains("Bob is not online"), out);
    }

    @Test
    void chatTakesTheChatFormatAndAMutedPlayersChatIsCancelled() {
        // Max receives Mia's chat in the [{player}] {message} format from config.json.
        assertTrue(run("@join Mia", "@join Max", "@chat Mia hi").contains("Max: [Mia] hi"));
        assertFalse(run("crux mute Mia 10m spam", "@chat Mia hi").contains("[Mia] hi"));
    }

    @Test
    void anExplosionKeepsTheBlocksOfANoExplosionRegion() throws Exception {
        Object stone = stone();
        // Stone goes at x 8, on the edge of keep, and at x 10, outside it, with the explosion
        // between them at x 9.
        for (int x : new int[]{8, 10}) call(world(), "func_180501_a", pos(x, 63, 0), stone, 3);
        run("@explode 9 63 0");
        assertSame(stone, call(world(), "func_180495_p", pos(8, 63, 0)));
        // Only the block outside keep is destroyed.
        assertNotSame(stone, call(world(), "func_180495_p", pos(10, 63, 0)));
    }

    @Test
    void anAdvancementReachesTheDiscordBot() throws Exception {
        run("@join Ada", "@advance Ada Stone Age");
        String m = ApiJobsTest.await(bot, "\"advancement\"");
        assertTrue(m.contains("\"player\":\"Ada\",\"advancement\":\"Stone Age\""), m);
    }

    @Test
    void breakAndPlaceInAProtectedRegionAreCancelled() throws Exception {
        run("@join Cal");
        Object stone = stone();
        // x 1 is inside keep and x 20 outside it. Break and place at x 1 are cancelled, while at x
        // 20 both go through.
        for (int x : new int[]{1, 20}) {
            call(world(), "func_180501_a", pos(x, 63, x), stone, 3);
            run("@break Cal " + x + " 63 " + x, "@place Cal " + x + " 64 " + x + " stone");
            assertEquals(x == 1, call(world(), "func_180495_p", pos(x, 63, x)) == stone);
            assertEquals(x == 20, call(world(), "func_180495_p", pos(x, 64, x)) == stone);
        }
    }

    @Test
    void pvpIsCancelledInANoPvpRegionAndADeathOutsideIsWhereBackReturns() throws Exception {
        run("@join Ann", "@join Vic", "@attack Ann Vic");
        Object v = player("Vic");
        // Vic still has 20 health after an attack at the origin, inside keep.
        assertEquals(20f, call(v, "func_110143_aJ"));
        call(v, "func_70012_b", 100.0, 64.0, 100.0, 0f, 0f);
        // The second attack happens with Vic at 100, 64, 100, outside keep.
        run("@attack Ann Vic");
        call(v, "func_70012_b", 0.0, 64.0, 0.0, 0f, 0f);
        run("@cmd Vic crux back");
        // With Vic set back at the origin, crux back takes him to x 100.5, the x 100 of the second
        // attack plus a half.
        assertEquals(100.5, get(v, "field_70165_t"));
    }

    @Test
    void aBrandSniffedOnTheConnectionMarksACruxClientUntilLogout() {
        assertTrue(run("@join Eve", "@brand Eve forge+crux/1.0", "crux users").contains(" Eve forge+crux/1.0"));
        // A rejoin without a brand drops Eve from the crux users list.
        run("@quit Eve", "@join Eve");
        assertFalse(run("crux users").contains("Eve"));
    }

    /** A small class standing in for the game class named as: a constructor passing its arguments on, and members. */
    static Class<?> target(String as, String name, String sup, String init, Consumer<ClassWriter> members) throws Exception {
        // COMPUTE_MAXS replaces the visitMaxs(0, 0) values with computed sizes.
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(V1_8, ACC_PUBLIC, name, null, sup, null);
        MethodVisitor m = cw.visitMethod(ACC_PUBLIC, "<init>", init, null, null);
        m.visitVarInsn(ALOAD, 0);
        Type[] args = Type.getArgumentTypes(init);
        // getOpcode picks the load instruction that fits each argument type. Slot i + 1 is right
        // while every argument is one slot wide, as in the descriptors used here.
        for (int i = 0; i < args.length; i++) m.visitVarInsn(args[i].getOpcode(ILOAD), i + 1);
        m.visitMethodInsn(INVOKESPECIAL, sup, "<init>", init, false);
        m.visitInsn(RETURN);
        m.visitMaxs(0, 0);
        members.accept(cw);
        // Defined through the example's loader under the game class name as, which the transformer
        // checks below rely on.
        return F.define(as, cw.toByteArray());
    }

    @Test
    void theCoremodsSyncTransformerCutsTheJumpOfANonPlayer() throws Exception {
        Class<?> mob = target("net.minecraft.entity.EntityLivingBase", "crux/t/Mob", "java/lang/Object", "()V", cw -> {
            cw.visitField(ACC_PUBLIC, "field_70160_al", "Z", null, null);
            // The method only sets the boolean field to true. Finding it false after the call,
            // with jumpCut at 1, shows the transformer removed that set.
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
            // The method only returns its second argument, so any recorded edit comes from the
            // transformer.
            MethodVisitor m = cw.visitMethod(ACC_PUBLIC, "func_177436_a", "(Lnet/minecraft/util/math/BlockPos;" + state + ")" + state, null, null);
            m.visitVarInsn(ALOAD, 2);
            m.visitInsn(ARETURN);
            m.visitMaxs(0, 0);
        });
        // Chunk 7001, -7001 of the example's first world.
        Object c = chunk.getConstructors()[0].newInstance(world(), 7001, -7001);
        call(c, "func_177436_a", pos(7001 * 16, 70, -7001 * 16), null);
        // y 70 falls in section 70 >> 4 = 4, so that chunk's edit mask is 1 << 4 = 16.
        assertEquals(1 << (70 >> 4), ChunkEdits.get(0, 7001, -7001));
    }
}
