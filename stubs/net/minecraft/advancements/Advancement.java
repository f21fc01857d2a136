// Stand-in for Minecraft's Advancement: how it shows (none for a recipe) and the criteria that complete it.
package net.minecraft.advancements;

import java.util.Optional;
import java.util.Set;

public record Advancement(Optional<DisplayInfo> display, Set<String> criteria) {
}
