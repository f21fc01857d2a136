// Stand-in for the loader's server launch and the server console: starts the game and the mod, then runs console lines and client actions.
package crux.example;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import crux.server.forge.CruxForgeServer;
import crux.server.neoforge.CruxNeoForgeServer;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.BrandPayload;
import net.minecraft.network.protocol.common.custom.DiscardedPayload;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class Console implements Consumer<String>, AutoCloseable {
    private static final Identifier API = Identifier.fromNamespaceAndPath("crux", "api");
    private final MinecraftServer server = new MinecraftServer(Path.of("world"), 0L);
    /** each client's connection by player name; what the server sends it waits in its channel */
    private final Map<String, Connection> clients = new LinkedHashMap<>();
    private final Runnable stopped;
    private int sequence;

    public Console(String loader) throws Exception {
        CommandDispatcher<CommandSourceStack> d = server.getCommands().getDispatcher();
        CommandBuildContext ctx = CommandBuildContext.simple(server.registryAccess());
        Commands.CommandSelection env = Commands.CommandSelection.DEDICATED;
        Runnable commands, started;
        switch (loader) {
            case "fabric" -> {
                JsonElement mod = JsonParser.parseReader(new InputStreamReader(Console.class.getResourceAsStream("/fabric.mod.json"), UTF_8));
                // Only the server entrypoints run here, whereas Fabric Loader also runs every main
                // entrypoint first, so a ModInitializer listed there is never called.
                for (JsonElement e : mod.getAsJsonObject().getAsJsonObject("entrypoints").getAsJsonArray("server"))
                    ((DedicatedServerModInitializer) Class.forName(e.getAsString()).getConstructor().newInstance()).onInitializeServer();
                commands = () -> CommandRegistrationCallback.EVENT.invoker().register(d, ctx, env);
                started = () -> ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
                stopped = () -> ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
            }
            case "forge" -> {
                // No mod-bus setup events follow here, whereas Forge posts FMLCommonSetupEvent and
                // FMLDedicatedServerSetupEvent during loading.
                new CruxForgeServer();
                commands = () -> net.minecraftforge.event.RegisterCommandsEvent.BUS.post(new net.minecraftforge.event.RegisterCommandsEvent(d, env, ctx));
                started = () -> net.minecraftforge.event.server.ServerStartedEvent.BUS.post(new net.minecraftforge.event.server.ServerStartedEvent(server));
                stopped = () -> net.minecraftforge.event.server.ServerStoppedEvent.BUS.post(new net.minecraftforge.event.server.ServerStoppedEvent(server));
            }
            case "neoforge" -> {
                IEventBus modBus = BusBuilder.builder().build();
                if (List.of(CruxNeoForgeServer.class.getAnnotation(Mod.class).dist()).contains(Dist.DEDICATED_SERVER))
                    new CruxNeoForgeServer(modBus);
                // Payload registration is the only mod-bus event posted here, whereas NeoForge
                // also posts setup events such as FMLCommonSetupEvent, which never reach the mod.
                modBus.post(new RegisterPayloadHandlersEvent());
                commands = () -> NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.RegisterCommandsEvent(d, env, ctx));
                started = () -> NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.server.ServerStartedEvent(server));
                stopped = () -> NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.server.ServerStoppedEvent(server));
            }
            default -> throw new IllegalArgumentException("--loader fabric|forge|neoforge");
        }
        commands.run();
        new Thread(server::runServer, "Server thread").start();
        // Only the started event fires at launch here, whereas the loaders also fire their
        // starting events before it.
        onServer(started);
    }

    /** A console command, or an @ line standing for a client. */
    @Override public void accept(String line) {
        onServer(() -> {
            try {
                line(line.trim());
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        });
    }

    private void line(String line) {
        String[] a = line.split(" ", 3);
        if (!line.startsWith("@")) {
            if (!line.isEmpty()) server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
            return;
        }
        if (a[0].equals("@join")) {
            Connection c = new Connection(new InetSocketAddress(InetAddress.getLoopbackAddress(), 25565));
            clients.put(a[1], c);
            new ServerLoginPacketListenerImpl(server, c).handleHello(new ServerboundHelloPacket(a[1], UUID.nameUUIDFromBytes(("OfflinePlayer:" + a[1]).getBytes(UTF_8))));
            return;
        }
        if (a[0].equals("@explode")) {
            BlockPos c = pos(line.substring(9).split(" "));
            new ServerExplosion(server.overworld(), new Vec3(c.getX(), c.getY(), c.getZ()), 4).explode();
            return;
        }
        ServerPlayer p = server.getPlayerList().getPlayerByName(a[1]);
        if (p == null) {
            System.out.println(a[1] + " is not online");
            return;
        }
        ServerLevel level = p.level();
        String[] w = a.length > 2 ? a[2].split(" ") : new String[0];
        switch (a[0]) {
            case "@quit" -> p.connection.getConnection().channel().close();
            case "@chat" -> p.connection.handleChat(new ServerboundChatPacket(a[2]));
            case "@cmd" -> server.getCommands().performPrefixedCommand(p.createCommandSourceStack(), a[2]);
            case "@break" -> p.gameMode.handleBlockBreakAction(pos(w), ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK,
                    Direction.UP, level.getMinY() + level.getHeight(), ++sequence);
            // The stack is made from the named item rather than taken from the hand, unlike a real
            // client, whose use-item-on packet acts on the item the player holds.
            case "@place" -> p.gameMode.useItemOn(p, level, new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(w[3]))),
                    w.length > 4 && w[4].equals("off") ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND, new BlockHitResult(pos(w), Direction.UP));
            case "@brand" -> p.connection.handleCustomPayload(new ServerboundCustomPayloadPacket(new BrandPayload(a[2])));
            // Damage here is a fixed 20 from a plain source, whereas a real attack takes it from
            // the attacker's weapon and attributes.
            case "@attack" -> server.getPlayerList().getPlayerByName(w[0]).hurtServer(level, new DamageSource("player", p), 20);
            case "@click" -> p.containerMenu.clicked(Integer.parseInt(w[0]), 0, ClickType.PICKUP, p);
            case "@close" -> p.closeContainer();
            case "@advance" -> p.getAdvancements().award(new AdvancementHolder(
                    new Advancement(Optional.of(new DisplayInfo(Component.literal(a[2]))), Set.of("done"))), "done");
            case "@api" -> { // a Crux client: registers crux:api once, then sends the text on it
                if (!p.connection.getConnection().channels.contains(API))
                    p.connection.handleCustomPayload(new ServerboundCustomPayloadPacket(new DiscardedPayload(Identifier.withDefaultNamespace("register"), API.toString().getBytes(UTF_8))));
                p.connection.handleCustomPayload(new ServerboundCustomPayloadPacket(new DiscardedPayload(API, a[2].getBytes(UTF_8))));
            }
            default -> System.out.println("@join|@quit|@chat|@cmd|@break|@place|@brand|@attack|@click|@close|@api|@explode|@advance");
        }
    }

    private static BlockPos pos(String[] w) {
        return new BlockPos(Integer.parseInt(w[0]), Integer.parseInt(w[1]), Integer.parseInt(w[2]));
    }

    /** Runs the task on the server thread, then prints what the clients were sent. */
    private void onServer(Runnable task) {
        CompletableFuture.runAsync(() -> {
            task.run();
            received();
        }, server).join();
    }

    private void received() {
        clients.forEach((name, c) -> {
            EmbeddedChannel ch = (EmbeddedChannel) c.channel();
            ch.runPendingTasks();
            for (Object m; (m = ch.readOutbound()) != null; ) {
                if (m instanceof ClientboundSystemChatPacket s) System.out.println(name + ": " + s.content().getString());
                else if (m instanceof ClientboundDisconnectPacket q) System.out.println(name + ": disconnected: " + q.reason().getString());
                else if (m instanceof ByteBuf b) {
                    // a custom payload's wire bytes: its packet id, its channel, then its data
                    FriendlyByteBuf f = new FriendlyByteBuf(b);
                    f.readVarInt();
                    if (f.readUtf().equals(API.toString()))
                        System.out.println(name + ": " + (f.isReadable() && f.getByte(f.readerIndex()) == '{' ? f.toString(UTF_8) : f.readableBytes() + " bytes"));
                    b.release();
                }
            }
        });
        clients.values().removeIf(c -> !c.isConnected());
    }

    /** End of input: the server stops (stopServer on its thread), then the stopped event. */
    @Override public void close() {
        server.halt(true);
        // The stopped event runs here on the calling thread after halt returns, whereas the
        // loaders post it from the server thread as it shuts down.
        stopped.run();
        received();
    }
}
