// Stand-in for Minecraft's block state Property.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    protected Property(String name, List<T> values) { this.name = name; this.values = values; }

    public String getName() { return name; }
    public List<T> getPossibleValues() { return values; }
    public String getName(T value) { return String.valueOf(value); }

    public Optional<T> getValue(String s) {
        for (T v : values) if (getName(v).equals(s)) return Optional.of(v);
        return Optional.empty();
    }
}
