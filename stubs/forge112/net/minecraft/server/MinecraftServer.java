// Stand-in for Minecraft 1.12.2's MinecraftServer (SRG names): three worlds, players, commands, and a 20-tick-per-second
// loop (run) that runs the tasks handed to func_152344_a; until it runs, its builder's thread is the server thread.
package net.minecraft.server;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.command.CommandHandler;
import net.minecraft.command.ICommandManager;
import net.minecraft.command.ICommandSender;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.server.management.PlayerList;
import net.minecraft.server.management.PlayerProfileCache;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.WorldServer;

public class MinecraftServer implements ICommandSender, Runnable {
    public WorldServer[] field_71305_c;
    public final long[] field_71311_j = new long[100];
    private volatile Thread serverThread = Thread.currentThread();
    private final Queue<ListenableFutureTask<?>> futureTaskQueue = new ConcurrentLinkedQueue<>();
    private final PlayerList playerList = new PlayerList(this);
    private final PlayerProfileCache profileCache = new PlayerProfileCache();
    private final CommandHandler commandManager = new CommandHandler(this);
    private String motd = "A Minecraft Server";
    private volatile boolean serverRunning = true;
    private int tickCounter;

    public MinecraftServer(long seed) {
        Scoreboard sb = new Scoreboard();
        field_71305_c = new WorldServer[]{new WorldServer(this, 0, seed, sb), new WorldServer(this, -1, seed, sb), new WorldServer(this, 1, seed, sb)};
    }

    public PlayerList func_184103_al() { return playerList; }
    public PlayerProfileCache func_152358_ax() { return profileCache; }
    public ICommandManager func_71187_D() { return commandManager; }
    public boolean func_152345_ab() { return Thread.currentThread() == serverThread; }
    public void func_71263_m() { serverRunning = false; }
    public void func_71205_p(String m) { motd = m; }
    @Override public String func_70005_c_() { return "Server"; }
    @Override public void func_145747_a(ITextComponent component) { System.out.println(component.func_150260_c()); }

    public WorldServer func_71218_a(int dimension) {
        for (WorldServer w : field_71305_c) if (w.field_73011_w.func_186058_p().func_186068_a() == dimension) return w;
        // Unknown dimensions give the overworld; Forge would load or create that dimension
        // instead.
        return field_71305_c[0];
    }

    /** Ticks until stopped, on the calling thread, which becomes the server thread; each tick runs the queued tasks. */
    @Override public void run() {
        serverThread = Thread.currentThread();
        for (long next = System.nanoTime(); serverRunning; next += 50_000_000L) {
            long t0 = System.nanoTime();
            for (Runnable t; (t = futureTaskQueue.poll()) != null; ) t.run();
            field_71311_j[tickCounter++ % field_71311_j.length] = System.nanoTime() - t0;
            long wait = next + 50_000_000L - System.nanoTime();
            if (wait > 0) try { Thread.sleep(wait / 1_000_000L); } catch (InterruptedException e) { return; }
        }
    }

    public ListenableFuture<Object> func_152344_a(Runnable task) {
        // A throwing task propagates to the caller; the game returns a failed future instead.
        if (func_152345_ab()) { task.run(); return Futures.immediateFuture(null); }
        ListenableFutureTask<Object> t = ListenableFutureTask.create(task, null);
        // Once run has returned, queued tasks never run; the game runs them inline after it stops.
        futureTaskQueue.add(t);
        return t;
    }
}
