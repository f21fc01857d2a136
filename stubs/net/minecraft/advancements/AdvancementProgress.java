// Stand-in for Minecraft's AdvancementProgress: the criteria a player still lacks for an advancement.
package net.minecraft.advancements;

import java.util.HashSet;
import java.util.Set;

public class AdvancementProgress {
    private final Set<String> left;

    public AdvancementProgress(Set<String> criteria) { left = new HashSet<>(criteria); }

    public boolean grantProgress(String criterion) { return left.remove(criterion); }
    /**
     * Needs every criterion, unlike Minecraft's requirement groups.
     */
    public boolean isDone() { return left.isEmpty(); }
}
