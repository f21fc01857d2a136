// Stand-in for Minecraft's ServerOpList.
package net.minecraft.server.players;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServerOpList {
    private final List<ServerOpListEntry> entries = new CopyOnWriteArrayList<>();

    public Collection<ServerOpListEntry> getEntries() { return entries; }

    /**
     * Minecraft's op list also saves its file after each add or remove; this one stays in memory.
     */
    public void add(ServerOpListEntry entry) {
        remove(entry.getUser());
        entries.add(entry);
    }

    public void remove(NameAndId user) { entries.removeIf(e -> e.getUser().id().equals(user.id())); }

    public boolean contains(NameAndId user) { return entries.stream().anyMatch(e -> e.getUser().id().equals(user.id())); }
}
