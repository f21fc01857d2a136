// Stand-in for Minecraft 1.12.2's ContainerChest (SRG names).
package net.minecraft.inventory;

import net.minecraft.entity.player.EntityPlayer;

public class ContainerChest extends Container {
    private final IInventory lowerChestInventory;

    public ContainerChest(IInventory playerInventory, IInventory chestInventory, EntityPlayer player) { lowerChestInventory = chestInventory; }

    public IInventory func_85151_d() { return lowerChestInventory; }
    /**
     * Always true; the game asks the chest inventory.
     */
    @Override public boolean func_75145_c(EntityPlayer player) { return true; }
}
