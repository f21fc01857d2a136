// Stand-in for Minecraft 1.12.2's EntityTracker: tracker entries by entity id, in a private IntHashMap as in the game.
package net.minecraft.entity;

import net.minecraft.util.IntHashMap;

public class EntityTracker {
    private final IntHashMap<EntityTrackerEntry> trackedEntityHashTable = new IntHashMap<>();
}
