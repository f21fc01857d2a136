/*
 * Adapts a vanilla ServerPlayer to the CPlayer interface, mostly by forwarding to the player, its
 * connection or CruxVanilla. World names map to levels through CruxVanilla. The remote address is
 * read reflectively through ChunkCacheNetty.remote. Permission nodes go to an optional permissions
 * API that is looked up by class name at call time.
 */
package crux.server.vanilla;

import crux.server.core.CPlayer;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** A {@link CPlayer} over a server-side {@link ServerPlayer}. */
final class ModPlayer implements CPlayer {
    final ServerPlayer p;
    ModPlayer(ServerPlayer player) { this.p = player; }

    public UUID id() { return p.getUUID(); }
    public String name() { return p.getGameProfile().name(); }
    public void send(String message) { p.sendSystemMessage(Component.literal(message)); }
    public boolean op() { return p.level().getServer().getPlayerList().isOp(p.nameAndId()); }
    public void kick(String reason) { p.connection.disconnect(Component.literal(reason)); }
    public String world() { return CruxVanilla.worldName(p.level()); }
    public int x() { return p.getBlockX(); }
    public int y() { return p.getBlockY(); }
    public int z() { return p.getBlockZ(); }
    public void teleport(String world, double x, double y, double z) {
        net.minecraft.server.level.ServerLevel level = CruxVanilla.INSTANCE.level(world);
        // An unknown world name makes this a no-op. The empty set marks no coordinate as relative,
        // and the current yaw and pitch are kept.
        if (level != null) p.teleportTo(level, x, y, z, java.util.Set.of(), p.getYRot(), p.getXRot(), true);
    }
    /**
     * Mode names that GameType does not recognise fall back to SURVIVAL.
     */
    public void gamemode(String mode) { p.setGameMode(net.minecraft.world.level.GameType.byName(mode, net.minecraft.world.level.GameType.SURVIVAL)); }
    public int ping() { return p.connection.latency(); }
    public String ip() {
        java.net.SocketAddress a = ChunkCacheNetty.remote(p.connection);
        // Returns null when the address cannot be read, is not an InetSocketAddress, or has no
        // resolved InetAddress.
        return a instanceof java.net.InetSocketAddress s && s.getAddress() != null ? s.getAddress().getHostAddress() : null;
    }
    public boolean external(String node) {
        try {
            // If the permissions API is absent or has an incompatible signature, the check reports
            // false, which matches the default passed to check.
            Class<?> c = Class.forName("me.lucko.fabric.api.permissions.v0.Permissions");
            return (boolean) c.getMethod("check", net.minecraft.world.entity.Entity.class, String.class, boolean.class).invoke(null, p, node, false);
        } catch (ReflectiveOperationException | LinkageError e) { return false; }
    }
    public void closePanel() { p.closeContainer(); }
    /**
     * Turning flight off also clears the current flying state; onUpdateAbilities pushes the change
     * to the client. It always reports true.
     */
    public boolean fly(boolean on) { p.getAbilities().mayfly = on; if (!on) p.getAbilities().flying = false; p.onUpdateAbilities(); return true; }
    public boolean heal() { p.setHealth(p.getMaxHealth()); p.clearFire(); return true; }
    /**
     * Sets the food level to 20 and saturation to 10.
     */
    public boolean feed() { p.getFoodData().setFoodLevel(20); p.getFoodData().setSaturation(10); return true; }
    public boolean god(boolean on) { p.getAbilities().invulnerable = on; p.onUpdateAbilities(); return true; }
    public boolean nick(String display) { CruxVanilla.INSTANCE.nick(p, display); return true; }
    public void reducedDebug(boolean on) { p.connection.send(new ClientboundEntityEventPacket(p, (byte) (on ? 22 : 23))); } // entity event 22/23: reduced debug info on/off
    public int entityId() { return p.getId(); }

    /** Run a command (with its {@code /} prefix) as this player, through the server's dispatcher with the player's source stack. */
    public boolean run(String command) {
        MinecraftServer server = p.level().getServer();
        if (server == null) return false;
        // Returns true once the command is dispatched, whatever the command itself does; false
        // only when there is no server.
        server.getCommands().performPrefixedCommand(p.createCommandSourceStack(), command);
        return true;
    }
}
