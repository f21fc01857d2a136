// Stand-in for Minecraft 1.12.2's Block (SRG names): a registry of a few plain blocks, one state each.
package net.minecraft.block;

import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.util.ObjectIntIdentityMap;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.registry.RegistryNamespacedDefaultedByKey;

public class Block {
    public static final RegistryNamespacedDefaultedByKey<ResourceLocation, Block> field_149771_c = new RegistryNamespacedDefaultedByKey<>();
    public static final ObjectIntIdentityMap<IBlockState> field_176229_d = new ObjectIntIdentityMap<>();
    private final BlockStateContainer blockState = new BlockStateContainer(this);

    static {
        // Registers only these four blocks, where the game registers every vanilla block.
        String[] names = {"air", "stone", "grass", "dirt"};
        for (int i = 0; i < names.length; i++) {
            Block b = new Block();
            field_149771_c.func_177775_a(i, new ResourceLocation(names[i]), b);
            field_176229_d.func_148746_a(b.func_176223_P(), i << 4);
        }
    }

    public static Block func_149684_b(String name) { return field_149771_c.func_82594_a(new ResourceLocation(name)); }
    public final IBlockState func_176223_P() { return blockState.func_177621_b(); }
    public IBlockState func_176203_a(int meta) { return func_176223_P(); }
    public BlockStateContainer func_176194_O() { return blockState; }
}
