// Stand-in for Minecraft 1.12.2's EntityLivingBase (SRG names): health and held items.
package net.minecraft.entity;

import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumHand;
import net.minecraft.world.World;

public abstract class EntityLivingBase extends Entity {
    private float health = 20.0F;
    private final ItemStack[] hands = {ItemStack.field_190927_a, ItemStack.field_190927_a};

    public EntityLivingBase(World world) { super(world); }

    public void func_70606_j(float h) { health = Math.max(0.0F, Math.min(h, func_110138_aP())); }
    public float func_110143_aJ() { return health; }
    /**
     * Fixed at 20, where the game reads the max-health attribute.
     */
    public final float func_110138_aP() { return 20.0F; }
    public ItemStack func_184614_ca() { return hands[0]; }
    public void func_184611_a(EnumHand hand, ItemStack stack) { hands[hand.ordinal()] = stack; }
}
