// Stand-in for Minecraft's Block: builds every state of its properties and numbers them globally.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class Block {
    private static final List<BlockState> BY_ID = new ArrayList<>();
    private static final Map<BlockState, Integer> IDS = new IdentityHashMap<>();

    private final List<BlockState> states = new ArrayList<>();

    public Block(Property<?>... properties) {
        List<Map<Property<?>, Comparable<?>>> all = List.of(new LinkedHashMap<>());
        for (Property<?> p : properties) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> m : all)
                for (Comparable<?> v : p.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> c = new LinkedHashMap<>(m);
                    c.put(p, v);
                    next.add(c);
                }
            all = next;
        }
        synchronized (BY_ID) {
            for (Map<Property<?>, Comparable<?>> m : all) {
                BlockState s = new BlockState(this, m);
                states.add(s);
                IDS.put(s, BY_ID.size());
                BY_ID.add(s);
            }
        }
    }

    public static int getId(BlockState state) { return state == null ? 0 : IDS.getOrDefault(state, 0); }
    public static BlockState stateById(int id) { return id >= 0 && id < BY_ID.size() ? BY_ID.get(id) : Blocks.AIR.defaultBlockState(); }

    /**
     * The last built state; Minecraft's Block defaults to the first unless the block registers
     * another.
     */
    public BlockState defaultBlockState() { return states.get(states.size() - 1); }
    public List<BlockState> getPossibleStates() { return states; }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
