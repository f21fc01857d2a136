// Stand-in for Minecraft's LevelHeightAccessor.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getMinY();
    int getHeight();

    default int getMinSectionY() { return getMinY() >> 4; }
    default int getSectionsCount() { return getHeight() >> 4; }
    default boolean isOutsideBuildHeight(int y) { return y < getMinY() || y >= getMinY() + getHeight(); }
}
