// Stand-in for Minecraft 1.12.2's ItemStack (SRG names): an item, a count and an NBT tag.
package net.minecraft.item;

import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagByte;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagString;

public final class ItemStack {
    public static final ItemStack field_190927_a = new ItemStack((Item) null);
    private final Item item;
    private int count;
    private NBTTagCompound tag;

    public ItemStack(Item item) { this.item = item; count = item == null ? 0 : 1; }

    public ItemStack(NBTTagCompound nbt) {
        NBTBase id = nbt.func_74781_a("id"), c = nbt.func_74781_a("Count");
        item = id == null ? null : Item.func_111206_d(((NBTTagString) id).func_150285_a_());
        count = item == null || c == null ? 0 : ((NBTTagByte) c).func_150290_f();
        tag = (NBTTagCompound) nbt.func_74781_a("tag");
    }

    /**
     * An air item is not empty here, unlike the game.
     */
    public boolean func_190926_b() { return item == null || count <= 0; }
    public Item func_77973_b() { return item; }
    public int func_190916_E() { return count; }

    public ItemStack func_151001_c(String name) {
        func_190925_c("display").func_74782_a("Name", new NBTTagString(name));
        return this;
    }

    public NBTTagCompound func_190925_c(String key) {
        if (tag == null) tag = new NBTTagCompound();
        NBTBase t = tag.func_74781_a(key);
        if (!(t instanceof NBTTagCompound)) tag.func_74782_a(key, t = new NBTTagCompound());
        return (NBTTagCompound) t;
    }

    public NBTTagCompound func_77955_b(NBTTagCompound nbt) {
        nbt.func_74782_a("id", new NBTTagString(String.valueOf(Item.field_150901_e.func_177774_c(item))));
        // No Damage tag is written, unlike the game.
        nbt.func_74782_a("Count", new NBTTagByte((byte) count));
        if (tag != null) nbt.func_74782_a("tag", tag);
        return nbt;
    }

    /**
     * The copy shares this stack's tag compound; the game copies the tag.
     */
    public ItemStack func_77946_l() { return func_190926_b() ? field_190927_a : new ItemStack(func_77955_b(new NBTTagCompound())); }
}
