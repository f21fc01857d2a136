// Stand-in for Minecraft's SharedConstants.
package net.minecraft;

public final class SharedConstants {
    private static final WorldVersion VERSION = new WorldVersion("1.21.11");

    private SharedConstants() {}

    /**
     * A fixed name here, unlike Minecraft's build-read version.
     */
    public static WorldVersion getCurrentVersion() { return VERSION; }
}
