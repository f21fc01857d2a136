package crux.server.forgemcp;

import crux.server.core.Panel;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.ContainerChest;
import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.InventoryBasic;

/** A chest view driven by a panel: a click on a registered slot runs its
 *  Panel.Item; any other slot is inert; clicks and shift-moves never move
 *  items. */
final class PanelContainer extends ContainerChest {
    private final int rows;
    private final java.util.Map<Integer, Panel.Item> items;
    private final java.util.function.Consumer<net.minecraft.inventory.IInventory> onClose;
    private boolean closed;

    private PanelContainer(EntityPlayerMP player, IInventory inv, int rows,
            java.util.Map<Integer, Panel.Item> items,
            java.util.function.Consumer<net.minecraft.inventory.IInventory> onClose) {
        // The chest base builds the chest and player-inventory slots over inv.
        super(player.field_71071_by, inv, player);
        this.rows = rows;
        this.items = items;
        this.onClose = onClose;
    }

    /** Opens the chest for the player, then replaces the open container with
     *  this view under the same window id and pushes its slots. */
    static void open(EntityPlayerMP player, InventoryBasic inv, int rows,
            java.util.Map<Integer, Panel.Item> items,
            java.util.function.Consumer<net.minecraft.inventory.IInventory> onClose) {
        player.func_71007_a(inv);
        PanelContainer c = new PanelContainer(player, inv, rows, items, onClose);
        // Reusing the window id of the chest just opened keeps the client's later clicks addressed
        // to this view.
        c.field_75152_c = player.field_71070_bA.field_75152_c;
        player.field_71070_bA = c;
        // Adding the player as a listener sends the full slot contents.
        c.func_75132_a(player);
    }

    @Override
    public net.minecraft.item.ItemStack func_184996_a(int slot, int button,
            net.minecraft.inventory.ClickType type, EntityPlayer player) {
        // With no item map, this behaves as a plain chest.
        if (items == null) return super.func_184996_a(slot, button, type, player);
        // Only chest slots count: with rows 3, slots 0 to 26; player-inventory slots and the
        // outside-click slot -999 get no item.
        Panel.Item it = (slot >= 0 && slot < rows * 9) ? items.get(slot) : null;
        // Resync the container and the cursor so the client drops its
        // predicted change, then run the slot's action.
        if (player instanceof EntityPlayerMP) {
            EntityPlayerMP mp = (EntityPlayerMP) player;
            mp.func_71120_a(this);
            mp.func_71113_k();
        }
        // Button 1 is a right click, passed as true.
        if (it != null) it.click().accept(button == 1);
        return net.minecraft.item.ItemStack.field_190927_a;
    }

    /** Shift-move is inert for the same reason. */
    @Override
    public net.minecraft.item.ItemStack func_82846_b(EntityPlayer player, int index) {
        return items == null ? super.func_82846_b(player, index) : net.minecraft.item.ItemStack.field_190927_a;
    }

    /**
     * The view stays open regardless of distance or other checks.
     */
    @Override public boolean func_75145_c(EntityPlayer player) { return true; }

    @Override
    public void func_75134_a(EntityPlayer player) {
        // The base close runs first; the closed flag keeps a second close from calling the
        // callback again.
        super.func_75134_a(player);
        // The close callback runs once, with the chest inventory still readable.
        if (onClose != null && !closed) { closed = true; onClose.accept(this.func_85151_d()); }
    }
}
