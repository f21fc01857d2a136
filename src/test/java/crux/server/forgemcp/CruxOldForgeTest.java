package crux.server.forgemcp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CruxOldForgeTest {
    /** As FML does: hands a lifecycle event to the mod's @Mod.EventHandler method that takes it. */
    private static void fire(Object mod, Class<? extends Annotation> handler, Object event) throws Exception {
        for (Method m : mod.getClass().getMethods())
            if (m.isAnnotationPresent(handler) && m.getParameterTypes()[0] == event.getClass()) m.invoke(mod, event);
    }

    @Test
    @SuppressWarnings("unchecked")
    void forgeStartsTheModAndTheConsoleRunsCruxTps() throws Exception {
        // The host and the 1.12 stand-ins are built into forge112-classes; a loader of their own puts them ahead of the
        // test class path, so the modern stand-ins of the same names stay out of the way. It stays open: the mod's timer
        // thread outlives the test.
        List<URL> urls = new ArrayList<>(List.of(Path.of("forge112-classes").toUri().toURL()));
        for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) urls.add(Path.of(e).toUri().toURL());
        URLClassLoader cl = new URLClassLoader(urls.toArray(URL[]::new), ClassLoader.getPlatformClassLoader());
        Class<?> mod = cl.loadClass("crux.server.forgemcp.CruxOldForge");
        assertTrue(mod.isAnnotationPresent((Class<? extends Annotation>) cl.loadClass("net.minecraftforge.fml.common.Mod")));
        Class<? extends Annotation> handler = (Class<? extends Annotation>) cl.loadClass("net.minecraftforge.fml.common.Mod$EventHandler");
        Object forge = mod.getConstructor().newInstance();
        Class<?> serverType = cl.loadClass("net.minecraft.server.MinecraftServer");
        Object server = serverType.getConstructor(long.class).newInstance(1L);
        fire(forge, handler, cl.loadClass("net.minecraftforge.fml.common.event.FMLServerStartingEvent").getConstructor(serverType).newInstance(server));
        fire(forge, handler, cl.loadClass("net.minecraftforge.fml.common.event.FMLServerStartedEvent").getConstructor().newInstance());

        Object commands = serverType.getMethod("func_71187_D").invoke(server);
        assertTrue(((Map<String, ?>) commands.getClass().getMethod("func_71555_a").invoke(commands)).containsKey("crux"));
        // The server is the console sender; what it is sent goes to its output.
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true, UTF_8));
        Object ran;
        try {
            ran = commands.getClass().getMethod("func_71556_a", cl.loadClass("net.minecraft.command.ICommandSender"), String.class).invoke(commands, server, "crux tps");
        } finally {
            System.setOut(out);
        }
        assertEquals(1, ran);
        assertTrue(console.toString(UTF_8).contains("p.1e74d785"), console.toString(UTF_8));
        fire(forge, handler, cl.loadClass("net.minecraftforge.fml.common.event.FMLServerStoppingEvent").getConstructor().newInstance());
    }
}
