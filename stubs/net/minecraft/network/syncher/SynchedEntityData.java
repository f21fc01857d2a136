// Stand-in for Minecraft's SynchedEntityData: only whether something changed since the last sync.
package net.minecraft.network.syncher;

public class SynchedEntityData {
    private boolean dirty;

    public void markDirty() { dirty = true; }
    public boolean isDirty() { return dirty; }
    /**
     * Only clears the flag, while Minecraft's packDirty returns the changed values, or null when
     * there are none.
     */
    public void packDirty() { dirty = false; }
}
