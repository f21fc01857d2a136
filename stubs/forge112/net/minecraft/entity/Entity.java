// Stand-in for Minecraft 1.12.2's Entity (SRG names): id, position, dimension and world.
package net.minecraft.entity;

import java.util.UUID;

import net.minecraft.command.ICommandSender;
import net.minecraft.world.World;

public abstract class Entity implements ICommandSender {
    private static int nextEntityID;
    public World field_70170_p;
    public double field_70165_t, field_70163_u, field_70161_v;
    public float field_70177_z, field_70125_A;
    public int field_71093_bK;
    public boolean field_70128_L;
    private int fire;
    private final int entityId = nextEntityID++;
    protected UUID field_96093_i = UUID.randomUUID();

    public Entity(World world) {
        field_70170_p = world;
        field_71093_bK = world.field_73011_w.func_186058_p().func_186068_a();
    }

    /**
     * Leaves the world's list at once, where the game only sets the flag and removes the entity on
     * a later tick.
     */
    public void func_70106_y() { field_70128_L = true; field_70170_p.field_72996_f.remove(this); }
    public int func_145782_y() { return entityId; }
    public UUID func_110124_au() { return field_96093_i; }
    @Override public String func_70005_c_() { return getClass().getSimpleName(); }
    public void func_70066_B() { fire = 0; }

    public void func_70012_b(double x, double y, double z, float yaw, float pitch) {
        field_70165_t = x; field_70163_u = y; field_70161_v = z;
        field_70177_z = yaw; field_70125_A = pitch;
    }
}
