// Stand-in for Minecraft 1.12.2's EnumParticleTypes (only the particle Crux draws).
package net.minecraft.util;

public enum EnumParticleTypes { END_ROD }
