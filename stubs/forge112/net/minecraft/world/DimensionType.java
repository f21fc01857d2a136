// Stand-in for Minecraft 1.12.2's DimensionType (SRG names).
package net.minecraft.world;

public enum DimensionType {
    OVERWORLD(0), NETHER(-1), THE_END(1);

    private final int id;

    DimensionType(int id) { this.id = id; }

    public int func_186068_a() { return id; }

    public static DimensionType func_186069_a(int id) {
        for (DimensionType t : values()) if (t.id == id) return t;
        throw new IllegalArgumentException("Invalid dimension id " + id);
    }
}
