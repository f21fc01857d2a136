// Stand-in for Forge's FMLEnvironment; the stand-in game is a dedicated server.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    /**
     * Fixed to DEDICATED_SERVER here, while in Forge it is the side the game was launched on.
     */
    public static final Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {}
}
