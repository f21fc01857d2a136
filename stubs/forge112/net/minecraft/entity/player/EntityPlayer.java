// Stand-in for Minecraft 1.12.2's EntityPlayer (SRG names): profile, inventory, open container, abilities and food.
package net.minecraft.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.util.FoodStats;
import net.minecraft.world.GameType;
import net.minecraft.world.World;

public abstract class EntityPlayer extends EntityLivingBase {
    public InventoryPlayer field_71071_by = new InventoryPlayer();
    public Container field_71070_bA;
    public PlayerCapabilities field_71075_bZ = new PlayerCapabilities();
    protected FoodStats field_71100_bB = new FoodStats();
    protected GameType gameType = GameType.SURVIVAL;
    private final GameProfile gameProfile;

    public EntityPlayer(World world, GameProfile profile) {
        super(world);
        gameProfile = profile;
        field_96093_i = profile.getId();
    }

    public GameProfile func_146103_bH() { return gameProfile; }
    @Override public String func_70005_c_() { return gameProfile.getName(); }
    public FoodStats func_71024_bL() { return field_71100_bB; }
    public void func_71016_p() { }
    public void func_71007_a(IInventory inventory) { }
    public void func_71033_a(GameType type) { gameType = type; }

    public void func_71053_j() {
        if (field_71070_bA != null) field_71070_bA.func_75134_a(this);
        // The game falls back to the player's inventory container, not null.
        field_71070_bA = null;
    }

    public EntityItem func_71019_a(ItemStack stack, boolean traceItem) {
        // Spawns even empty stacks; the game returns null for them.
        EntityItem e = new EntityItem(field_70170_p, field_70165_t, field_70163_u, field_70161_v, stack);
        field_70170_p.func_72838_d(e);
        return e;
    }
}
