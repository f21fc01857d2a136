// Stand-in for Minecraft's Entity: id, uuid, level, position, rotation and motion.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.ScoreHolder;

public abstract class Entity implements ScoreHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private final int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    public int tickCount;
    /** the motion changed and is to be sent */
    public boolean needsSync;
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround = true, removed;
    private int remainingFireTicks;
    private Entity vehicle;
    private final SynchedEntityData entityData = new SynchedEntityData();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    protected void setLevel(Level level) { this.level = level; }
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    @Override public String getScoreboardName() { return uuid.toString(); }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public BlockPos blockPosition() { return new BlockPos(getBlockX(), getBlockY(), getBlockZ()); }
    public ChunkPos chunkPosition() { return new ChunkPos(getBlockX() >> 4, getBlockZ() >> 4); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public boolean onGround() { return onGround; }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public SynchedEntityData getEntityData() { return entityData; }
    public boolean isRemoved() { return removed; }
    public Entity getVehicle() { return vehicle; }
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int ticks) { remainingFireTicks = ticks; }
    public void clearFire() { setRemainingFireTicks(0); }

    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void setRot(float yRot, float xRot) { this.yRot = yRot; this.xRot = xRot; }

    public void setDeltaMovement(Vec3 v) {
        deltaMovement = v;
        // Here a nonzero y clears onGround, while Minecraft's setter only stores the vector.
        onGround = v.y() == 0 && onGround;
    }

    public boolean startRiding(Entity vehicle) {
        // Only riding oneself is refused, and no passenger list is updated, unlike Minecraft.
        if (vehicle == this) return false;
        this.vehicle = vehicle;
        return true;
    }

    public Entity getRootVehicle() {
        Entity e = this;
        while (e.vehicle != null) e = e.vehicle;
        return e;
    }

    public PlayerTeam getTeam() { return level.getScoreboard().getPlayersTeam(getScoreboardName()); }

    public void discard() {
        removed = true;
        if (level instanceof ServerLevel s) s.removeEntity(this);
    }

    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        if (stack.isEmpty()) return null;
        ItemEntity e = new ItemEntity(level, x, y, z, stack);
        level.addFreshEntity(e);
        return e;
    }

    /** Whether the entity is shown to this player at all. */
    public boolean broadcastToPlayer(ServerPlayer player) { return true; }

    /** Whether the entity is in a fluid; the stand-in world has none. */
    public boolean updateFluidInteraction() { return false; }

    public void push(Entity other) {
        double dx = other.x - x, dz = other.z - z, d = Math.max(Math.sqrt(dx * dx + dz * dz), 0.01);
        push(-dx / d * 0.05, 0, -dz / d * 0.05);
        other.push(dx / d * 0.05, 0, dz / d * 0.05);
    }

    public void push(double dx, double dy, double dz) {
        setDeltaMovement(deltaMovement.add(dx, dy, dz));
        needsSync = true;
    }

    public void tick() {
        tickCount++;
        if (deltaMovement.equals(Vec3.ZERO)) return;
        // Unlike Minecraft, the move has no collision or gravity: vertical motion is dropped,
        // horizontal motion halves, and the entity lands each tick.
        setPos(x + deltaMovement.x(), y + deltaMovement.y(), z + deltaMovement.z());
        deltaMovement = new Vec3(deltaMovement.x() * 0.5, 0, deltaMovement.z() * 0.5);
        onGround = true;
        if (Math.abs(deltaMovement.x()) + Math.abs(deltaMovement.z()) < 0.003) deltaMovement = Vec3.ZERO;
    }
}
