// Stand-in for Minecraft's BlockState: one shared instance per block and property combination.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) { this.owner = owner; this.values = values; }

    public Block getBlock() { return owner; }
    public Collection<Property<?>> getProperties() { return values.keySet(); }
    public boolean is(Block block) { return owner == block; }
    public boolean is(TagKey<Block> tag) { return Blocks.TAGS.getOrDefault(tag, Set.of()).contains(owner); }
    public boolean isAir() { return owner == Blocks.AIR; }
    /**
     * Only air here; in Minecraft water, short grass and other replaceable blocks count too.
     */
    public boolean canBeReplaced() { return isAir(); }

    public <T extends Comparable<T>> T getValue(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p.getName() + " as it does not exist in " + owner);
        @SuppressWarnings("unchecked") T t = (T) v;
        return t;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V value) {
        getValue(p);
        for (BlockState s : owner.getPossibleStates()) {
            boolean same = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : s.values.entrySet())
                same &= Objects.equals(e.getValue(), e.getKey() == p ? value : values.get(e.getKey()));
            if (same) return s;
        }
        throw new IllegalArgumentException("Cannot set property " + p.getName() + " to " + value + " on " + owner);
    }

    @Override public String toString() {
        if (values.isEmpty()) return owner.toString();
        return owner + values.entrySet().stream().map(e -> e.getKey().getName() + "=" + e.getValue()).collect(Collectors.joining(",", "[", "]"));
    }
}
