// Stand-in for Minecraft's PackRepository: the vanilla pack plus each datapack in the world's datapacks folder.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

public class PackRepository {
    private final Path datapacks;

    public PackRepository(Path datapacks) { this.datapacks = datapacks; }

    /**
     * Every folder entry counts as selected, unlike Minecraft, which keeps an enabled list.
     */
    public Collection<String> getSelectedIds() {
        List<String> ids = new ArrayList<>(List.of("vanilla"));
        if (!Files.isDirectory(datapacks)) return ids;
        try (Stream<Path> s = Files.list(datapacks)) {
            s.map(p -> "file/" + p.getFileName()).sorted().forEach(ids::add);
        } catch (IOException e) { }
        return ids;
    }
}
