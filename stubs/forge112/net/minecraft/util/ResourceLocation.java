// Stand-in for Minecraft 1.12.2's ResourceLocation (SRG names): a "namespace:path" id.
package net.minecraft.util;

public class ResourceLocation {
    private final String namespace, path;

    public ResourceLocation(String id) {
        int i = id.indexOf(':');
        namespace = i < 0 ? "minecraft" : id.substring(0, i);
        // Case is kept as given; the game lowercases both parts.
        path = id.substring(i + 1);
    }

    public String func_110623_a() { return path; }
    @Override public String toString() { return namespace + ":" + path; }
    @Override public boolean equals(Object o) { return o instanceof ResourceLocation && o.toString().equals(toString()); }
    @Override public int hashCode() { return toString().hashCode(); }
}
