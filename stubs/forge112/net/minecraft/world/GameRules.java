// Stand-in for Minecraft 1.12.2's GameRules (SRG names).
package net.minecraft.world;

import java.util.Map;
import java.util.TreeMap;

public class GameRules {
    private final Map<String, String> rules = new TreeMap<>();

    public void func_82764_b(String key, String value) { rules.put(key, value); }
}
