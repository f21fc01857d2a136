// Stand-in for Minecraft's MinecraftServer: levels, players, commands and a 20-tick-per-second loop (runServer)
// that runs the tasks handed to execute() between ticks.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.WorldGenSettings;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelResource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MinecraftServer implements CommandSource, Executor {
    private static final Logger LOGGER = LogManager.getLogger();
    private final Path worldDir;
    private final RegistryAccess.Frozen registries;
    private final WorldGenSettings worldGenSettings;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final ServerScoreboard scoreboard = new ServerScoreboard();
    private final Commands commands = new Commands();
    private final PackRepository packRepository;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final long[] tickTimesNanos = new long[100];
    private volatile Thread serverThread;
    private volatile boolean running = true;
    private int tickCount;
    private String motd = "A Minecraft Server";

    public MinecraftServer(Path worldDir, long seed) {
        this.worldDir = worldDir;
        this.packRepository = new PackRepository(getWorldPath(LevelResource.DATAPACK_DIR));
        this.worldGenSettings = new WorldGenSettings(new WorldOptions(seed, true));
        Map<ResourceKey<?>, Registry<?>> all = new LinkedHashMap<>();
        for (Registry<?> r : BuiltInRegistries.REGISTRY) all.put(r.key(), r);
        Registry<JsonElement> noise = new Registry<>(Registries.NOISE_SETTINGS, null), stems = new Registry<>(Registries.LEVEL_STEM, null);
        all.put(Registries.NOISE_SETTINGS, noise);
        all.put(Registries.LEVEL_STEM, stems);
        this.registries = new RegistryAccess.Frozen(all);
        // Only the overworld and nether are built, each from fixed block layers, while Minecraft
        // also creates the end.
        addLevel(Level.OVERWORLD, "overworld", noise, stems, new Block[] {Blocks.BEDROCK, Blocks.DEEPSLATE, Blocks.STONE, Blocks.DIRT, Blocks.GRASS_BLOCK},
            new int[] {-64, -1, 59, 62, 63});
        addLevel(Level.NETHER, "nether", noise, stems, new Block[] {Blocks.BEDROCK, Blocks.NETHERRACK}, new int[] {-64, 63});
        // view-distance from server.properties in the working folder, 2 without one
        Properties props = new Properties();
        try (Reader r = Files.newBufferedReader(Path.of("server.properties"))) { props.load(r); } catch (IOException e) { }
        this.playerList = new PlayerList(this, 20, Integer.parseInt(props.getProperty("view-distance", "2").trim()));
    }

    private void addLevel(ResourceKey<Level> key, String settings, Registry<JsonElement> noise, Registry<JsonElement> stems, Block[] layers, int[] tops) {
        Identifier s = Identifier.withDefaultNamespace(settings);
        noise.register(s, JsonParser.parseString("{\"sea_level\":63,\"layers\":" + tops.length + "}"));
        stems.register(key.identifier(), JsonParser.parseString("{\"generator\":{\"type\":\"minecraft:noise\",\"settings\":\"" + s + "\"}}"));
        levels.put(key, new ServerLevel(this, key, worldGenSettings.options().seed(),
            new NoiseBasedChunkGenerator(new Holder<>(ResourceKey.create(Registries.NOISE_SETTINGS, s), noise.getValue(s)), layers, tops)));
    }

    /** Ticks until halted, then stops; runs on the calling thread, which becomes the server thread. */
    public void runServer() {
        serverThread = Thread.currentThread();
        long next = System.nanoTime();
        while (running) {
            long t0 = System.nanoTime();
            tickServer();
            tickTimesNanos[tickCount++ % tickTimesNanos.length] = System.nanoTime() - t0;
            // After a slow tick, next stays behind the clock, so ticks run back to back until it
            // catches up, while Minecraft's loop warns and skips ticks once it falls far behind.
            next += 50_000_000L;
            while (running && System.nanoTime() < next) {
                Runnable r = tasks.poll();
                if (r != null) r.run();
                else LockSupport.parkNanos(1_000_000L);
            }
        }
        stopServer();
    }

    private void tickServer() {
        for (ServerLevel l : levels.values()) l.tick();
        for (ServerPlayer p : playerList.getPlayers()) p.connection.tick();
    }

    public void stopServer() {
        // The key goes out as literal text, where Minecraft sends it as a translatable component
        // that the client translates.
        for (ServerPlayer p : playerList.getPlayers()) p.connection.disconnect(Component.literal("multiplayer.disconnect.server_shutdown"));
        saveEverything(true, true, true);
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
    }

    /** Runs the task now on the server thread (or once stopped), else queues it for the server thread. */
    @Override public void execute(Runnable task) {
        if (isSameThread() || !running) task.run();
        else tasks.add(task);
    }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }
    public boolean isRunning() { return running; }

    public void halt(boolean waitForShutdown) {
        running = false;
        Thread t = serverThread;
        if (waitForShutdown && t != null && t != Thread.currentThread()) try { t.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /** The stand-in world lives in memory, so there is nothing to write. */
    public boolean saveEverything(boolean suppressLogs, boolean flush, boolean force) { return true; }

    public long getAverageTickTimeNanos() {
        int n = Math.min(tickCount, tickTimesNanos.length);
        long sum = 0;
        for (int i = 0; i < n; i++) sum += tickTimesNanos[i];
        return n == 0 ? 0 : sum / n;
    }

    @Override public void sendSystemMessage(Component message) { LOGGER.info(message.getString()); }
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, "Server", this, null); }
    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.id()); }
    public RegistryAccess.Frozen registryAccess() { return registries; }
    public WorldGenSettings getWorldGenSettings() { return worldGenSettings; }
    public PackRepository getPackRepository() { return packRepository; }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public PlayerList getPlayerList() { return playerList; }
    public ServerScoreboard getScoreboard() { return scoreboard; }
    public Commands getCommands() { return commands; }
    public String getMotd() { return motd; }
    public void setMotd(String motd) { this.motd = motd; }
}
