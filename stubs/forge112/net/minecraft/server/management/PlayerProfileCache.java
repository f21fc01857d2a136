// Stand-in for Minecraft 1.12.2's PlayerProfileCache (SRG names): known profiles by name and by id.
package net.minecraft.server.management;

import com.mojang.authlib.GameProfile;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PlayerProfileCache {
    private final Map<String, GameProfile> byName = new ConcurrentHashMap<>();
    private final Map<UUID, GameProfile> byId = new ConcurrentHashMap<>();

    /**
     * Both maps stay empty, so lookups give null; the game asks the profile service for names it
     * lacks.
     */
    public GameProfile func_152655_a(String name) { return byName.get(name.toLowerCase(Locale.ROOT)); }
    public GameProfile func_152652_a(UUID id) { return byId.get(id); }
}
