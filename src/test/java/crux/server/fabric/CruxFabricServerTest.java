/*
 * Runs the Fabric entry point and CruxVanilla against the MinecraftServer and Brigadier classes on
 * the test classpath. One test fires the command registration event by hand and runs crux tps as
 * the console. The other checks that registering crux keeps a root that already exists and
 * completes only the last word. The output lines hold keys such as p.1e74d785 rather than text, so
 * the assertions match on keys.
 */
package crux.server.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.Suggestion;

import crux.server.vanilla.CruxVanilla;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CruxFabricServerTest {
    @Test
    void consoleTpsRunsThroughTheRegisteredCommand(@TempDir Path world) throws Exception {
        new CruxFabricServer().onInitializeServer();
        MinecraftServer server = new MinecraftServer(world, 1L);
        CommandDispatcher<CommandSourceStack> d = server.getCommands().getDispatcher();
        // The initializer only adds a listener, and firing the event on the server's dispatcher is
        // what creates the crux node.
        CommandRegistrationCallback.EVENT.invoker().register(d, CommandBuildContext.simple(server.registryAccess()), Commands.CommandSelection.DEDICATED);
        assertNotNull(d.getRoot().getChild("crux"));

        List<String> out = new ArrayList<>();
        // The source collects each message's string. execute returns 1, and tps sends two lines,
        // the first ending in 0/20.
        assertEquals(1, d.execute("crux tps", new CommandSourceStack(m -> out.add(m.getString()), "Server", server, null)));
        assertEquals(2, out.size());
        assertTrue(out.get(0).contains("p.1e74d785") && out.get(0).endsWith("0/20"), out.get(0));
        assertTrue(out.get(1).startsWith("p.b969f2f7"), out.get(1));
    }

    @Test
    void completesTheLastWordAndKeepsRootsTakenBefore(@TempDir Path world) throws Exception {
        MinecraftServer server = new MinecraftServer(world, 1L);
        CommandDispatcher<CommandSourceStack> d = new CommandDispatcher<>();
        d.register(Commands.literal("tps").executes(c -> 7));
        CruxVanilla.INSTANCE.register(d);
        CommandSourceStack console = new CommandSourceStack(m -> { }, "Server", server, null);
        // Registering crux after tps leaves the earlier tps root answering with 7.
        assertEquals(7, d.execute("tps", console));

        // Suggestions start at index 5, right after "crux ", so only the last word is replaced.
        List<Suggestion> l = d.getCompletionSuggestions(d.parse("crux t", console)).join().getList();
        assertTrue(l.stream().anyMatch(x -> x.getText().equals("tps")) && l.stream().allMatch(x -> x.getStart() == 5), l.toString());
    }
}
