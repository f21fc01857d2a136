// Stand-in for Minecraft 1.12.2's PlayerChunkMapEntry (SRG names).
package net.minecraft.server.management;

public class PlayerChunkMapEntry {
    private boolean sentToPlayers;

    /**
     * Always false here, since nothing sets the flag; in the game it turns true once the chunk is
     * sent.
     */
    public boolean func_187274_e() { return sentToPlayers; }
}
