// Stand-in for Minecraft's LivingEntity: health, hands, damage and death.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    private float health = 20;
    private ItemStack mainHand = ItemStack.EMPTY, offHand = ItemStack.EMPTY;

    protected LivingEntity(EntityType<?> type, Level level) { super(type, level); }

    public float getHealth() { return health; }
    /**
     * Always 20 here, while Minecraft reads the max health attribute.
     */
    public float getMaxHealth() { return 20; }
    public boolean isDeadOrDying() { return health <= 0; }

    public void setHealth(float health) {
        this.health = Math.max(0, Math.min(getMaxHealth(), health));
        getEntityData().markDirty();
    }

    public ItemStack getMainHandItem() { return mainHand; }
    public ItemStack getItemInHand(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? mainHand : offHand; }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) mainHand = stack;
        else offHand = stack;
    }

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isDeadOrDying()) return false;
        // Damage comes straight off health, with no armour or invulnerability cooldown as in
        // Minecraft.
        setHealth(health - amount);
        if (isDeadOrDying()) die(source);
        return true;
    }

    public void die(DamageSource source) { }

    public void jumpFromGround() {
        Vec3 v = getDeltaMovement();
        setDeltaMovement(new Vec3(v.x(), 0.42, v.z()));
        needsSync = true;
    }
}
