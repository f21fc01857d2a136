/*
 * Registers a server command named crux plus one command per short name in Crux.SHORT that the
 * server does not already have, and logs how many aliases were added. Each instance forwards
 * execution and tab completion to the core, prefixing an alias's own name to its arguments so the
 * core always receives the argument shape of /crux. Permission level is 0 and the permission check
 * always returns true, so all access decisions happen in the core.
 */
package crux.server.forgemcp;

import crux.server.core.Crux;
import crux.server.core.L;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommand;
import net.minecraft.command.ICommandSender;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.event.FMLServerStartingEvent;

/**
 * Registers /crux and the short aliases as one server command each.
 */
final class Commands extends CommandBase {
    private final CruxOldForge mod;
    private final String name;
    private final boolean root;

    private Commands(CruxOldForge mod, String name, boolean root) {
        this.mod = mod;
        this.name = name;
        this.root = root;
    }

    static void register(CruxOldForge mod, FMLServerStartingEvent e) {
        e.registerServerCommand(new Commands(mod, "crux", true));
        // This map is read after /crux has been registered, and only the short names are checked
        // against it.
        Map<String, ICommand> existing = e.getServer().func_71187_D().func_71555_a();
        int n = 0;
        for (String s : Crux.SHORT) {
            // An already registered command outranks the alias.
            if (existing.containsKey(s)) continue;
            e.registerServerCommand(new Commands(mod, s, false));
            // Counts only the aliases actually registered, so skipped names are left out of the
            // logged total.
            n++;
        }
        mod.log(registerMessage(L.t("p.e4f4e792"), n, L.t("p.3a23cfa0")));
    }

    /** Aliases route into the same core as /crux: the alias name + the typed args. */
    private String[] full(String[] args) {
        if (root) return args;
        // Example: alias "tp" typed with args ["a", "b"] becomes ["tp", "a", "b"].
        String[] all = new String[args.length + 1];
        all[0] = name;
        System.arraycopy(args, 0, all, 1, args.length);
        return all;
    }

    @Override public String func_71517_b() { return name; }
    @Override public String func_71518_a(ICommandSender sender) { return usage(name); }
    /** Level 0: permission checks are left to Crux. */
    @Override public int func_82362_a() { return 0; }
    @Override public boolean func_184882_a(MinecraftServer server, ICommandSender sender) { return true; }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) {
        // The server reference is set from the first command run when the mod does not have one
        // yet.
        if (mod.server == null) mod.server = server;
        mod.crux.command(mod.sender(sender), full(args));
    }

    @Override
    public List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args,
                                      BlockPos pos) {
        // An empty argument array becomes [""] so the core always gets a current word to complete.
        // Other arrays are copied, so the root command, whose full() returns its input unchanged,
        // never hands the caller's array to the core.
        return mod.crux.complete(mod.sender(sender),
                full(args.length == 0 ? new String[]{""} : Arrays.copyOf(args, args.length)));
    }

    private static String registerMessage(String before, int count, String after) { return before + count + after; }
    private static String usage(String s) { return "/" + s; }
}
