// Stand-in for Minecraft 1.12.2's CommandBase (SRG names): permission level 4 unless a command says otherwise.
package net.minecraft.command;

import java.util.Collections;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;

public abstract class CommandBase implements ICommand {
    public int func_82362_a() { return 4; }

    /**
     * Only the server itself or a level-0 command passes, where the game asks the sender's
     * canUseCommand, which lets operators through.
     */
    @Override public boolean func_184882_a(MinecraftServer server, ICommandSender sender) { return server == sender || func_82362_a() == 0; }
    @Override public List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args, BlockPos targetPos) { return Collections.emptyList(); }
    @Override public int compareTo(ICommand o) { return func_71517_b().compareTo(o.func_71517_b()); }
}
