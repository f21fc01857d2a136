// Stand-in for Minecraft's ParticleTypes.
package net.minecraft.core.particles;

public final class ParticleTypes {
    /**
     * Only END_ROD exists here, unlike Minecraft's ParticleTypes, which holds every particle type.
     */
    public static final ParticleOptions END_ROD = new ParticleOptions() {
        @Override public String toString() { return "minecraft:end_rod"; }
    };

    private ParticleTypes() {}
}
