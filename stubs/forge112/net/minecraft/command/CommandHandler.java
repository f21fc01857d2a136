// Stand-in for Minecraft 1.12.2's CommandHandler (SRG names): commands by name; runs a command line for a sender.
package net.minecraft.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.TextComponentString;

public class CommandHandler implements ICommandManager {
    private final MinecraftServer server;
    private final Map<String, ICommand> commandMap = new HashMap<>();

    public CommandHandler(MinecraftServer server) { this.server = server; }

    /**
     * Registers a command under its name alone, where the game registers each alias as well.
     */
    public ICommand func_71560_a(ICommand command) { commandMap.put(command.func_71517_b(), command); return command; }

    @Override public Map<String, ICommand> func_71555_a() { return commandMap; }

    @Override public int func_71556_a(ICommandSender sender, String rawCommand) {
        String line = rawCommand.trim();
        if (line.startsWith("/")) line = line.substring(1);
        String[] words = line.split(" ");
        ICommand c = commandMap.get(words[0]);
        // Replies with the bare translation key as plain text, where the game sends a translated
        // red message.
        if (c == null) { sender.func_145747_a(new TextComponentString("commands.generic.notFound")); return 0; }
        if (!c.func_184882_a(server, sender)) { sender.func_145747_a(new TextComponentString("commands.generic.permission")); return 0; }
        try {
            c.func_184881_a(server, sender, Arrays.copyOfRange(words, 1, words.length));
            return 1;
        } catch (CommandException e) {
            sender.func_145747_a(new TextComponentString(e.getMessage()));
            return 0;
        }
    }
}
