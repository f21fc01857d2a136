package crux.server.forgemcp;

import crux.server.core.CPlayer;

import java.util.UUID;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.GameType;
import net.minecraft.world.Teleporter;

/**
 * A 1.12.2 player as the core sees it, forwarding every verb to Forge's
 * EntityPlayerMP.
 */
final class OldPlayer implements CPlayer {
    private final CruxOldForge mod;
    final EntityPlayerMP p;

    OldPlayer(CruxOldForge mod, EntityPlayerMP player) {
        this.mod = mod;
        this.p = player;
    }

    @Override public UUID id() { return p.func_110124_au(); }
    @Override public String name() { return p.func_70005_c_(); }
    @Override public void send(String message) { p.func_145747_a(new TextComponentString(message)); }

    /** Whether the server's player list counts this player as an operator. */
    @Override public boolean op() {
        // The operator check is by the player's GameProfile.
        return p.field_71133_b.func_184103_al()
                .func_152596_g(p.func_146103_bH());
    }

    @Override public void kick(String reason) { p.field_71135_a.func_194028_b(new TextComponentString(reason)); }

    @Override public String world() { return CruxOldForge.worldName(p.field_71093_bK); }
    /**
     * floor rounds negative positions down: x = -0.5 gives -1, where a plain cast would give 0.
     */
    @Override public int x() { return (int) Math.floor(p.field_70165_t); }
    @Override public int y() { return (int) Math.floor(p.field_70163_u); }
    @Override public int z() { return (int) Math.floor(p.field_70161_v); }

    /** Cross-dimension moves go through the player list's dimension transfer
     *  with a teleporter that places the player at the target; the position is
     *  then set on the connection. */
    @Override
    public void teleport(String world, double x, double y, double z) {
        net.minecraft.world.WorldServer w = mod.level(world);
        if (w == null) return;
        int dim = w.field_73011_w.func_186058_p().func_186068_a();
        // In the same dimension, only the position is set on the connection.
        if (dim != p.field_71093_bK) {
            // The teleporter places the entity at the target, keeping its current yaw and pitch.
            Teleporter t = new Teleporter(w) {
                @Override public void func_180266_a(Entity e, float yaw) {
                    e.func_70012_b(x, y, z, e.field_70177_z, e.field_70125_A);
                }
            };
            try {
                // The method is looked up by name at runtime; if it cannot be found or invoked,
                // the player is not moved at all.
                p.field_71133_b.func_184103_al()
                        .getClass().getMethod("transferPlayerToDimension",
                                EntityPlayerMP.class, int.class, Teleporter.class)
                        .invoke(p.field_71133_b.func_184103_al(), p, dim, t);
            } catch (ReflectiveOperationException e) {
                return;
            }
        }
        // Sets the final position on the connection after any dimension change.
        p.field_71135_a.func_147364_a(x, y, z, p.field_70177_z, p.field_70125_A);
    }

    @Override
    public void gamemode(String mode) {
        // An unknown mode name falls back to SURVIVAL.
        p.func_71033_a(GameType.func_185328_a(mode, GameType.SURVIVAL));
    }

    @Override public int ping() { return p.field_71138_i; }

    @Override public void closePanel() { p.func_71053_j(); }

    @Override public boolean fly(boolean on) {
        p.field_71075_bZ.field_75101_c = on; // allow flying
        if (!on) {
            // Turning flight off also ends any flight in progress.
            p.field_71075_bZ.field_75100_b = false; // is flying
        }
        p.func_71016_p(); // pushes the capabilities to this player
        return true;
    }

    /** Full health, and puts out fire. */
    @Override public boolean heal() {
        p.func_70606_j(p.func_110138_aP());
        p.func_70066_B();
        return true;
    }

    /** Full food level, and the first float field of FoodStats found by type
     *  (saturation) set to 10. Best-effort on the float. */
    @Override public boolean feed() {
        // 20 is the full food level.
        p.func_71024_bL().func_75114_a(20);
        try {
            for (java.lang.reflect.Field f :
                    net.minecraft.util.FoodStats.class.getDeclaredFields()) {
                if (f.getType() == float.class) {
                    f.setAccessible(true);
                    f.setFloat(p.func_71024_bL(), 10.0F);
                    // Only the first float field found is set.
                    return true;
                }
            }
        } catch (ReflectiveOperationException ignored) { }
        // Returns true even when the float field could not be set.
        return true;
    }

    @Override public boolean god(boolean on) {
        p.field_71075_bZ.field_75102_a = on; // invulnerable
        p.func_71016_p();
        return true;
    }

    @Override public boolean nick(String display) { mod.nick(p, display); return true; }

    /** Entity status 22 turns reduced debug info on, 23 turns it off. */
    @Override public void reducedDebug(boolean on) {
        p.field_71135_a.func_147359_a(new net.minecraft.network.play.server.SPacketEntityStatus(
                p, (byte) (on ? 22 : 23)));
    }

    @Override public int entityId() { return p.func_145782_y(); }

    @Override
    public boolean run(String command) {
        p.field_71133_b.func_71187_D().func_71556_a(p, command);
        return true;
    }
}
