package crux.server.core;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Identifies the world generator: the contents of the worldgen registries plus the keys of the built-in ones. */
public final class Fingerprint {
    // Sorted, so the digest does not depend on the order the host adds entries in.
    private final Set<String> lines = new TreeSet<>();

    /** Whether a registry's contents shape world generation. */
    public static boolean genRegistry(String key) {
        return key.startsWith("minecraft:worldgen/") || key.equals("minecraft:dimension") || key.equals("minecraft:dimension_type");
    }

    /** A registry's entries, id → encoded value. */
    public void add(String registry, Map<String, String> entries) {
        entries.forEach((id, value) -> lines.add(registry + ' ' + id + ' ' + value));
    }

    /** A built-in entry: its identifier stands for its content. */
    public void code(String id) { lines.add(id); }

    /** SHA-256 of everything added, as hex. */
    public String digest() {
        StringBuilder b = new StringBuilder();
        for (String l : lines) b.append(l).append('\n');
        return ApiImpl.sha256(b.toString().getBytes(StandardCharsets.UTF_8));
    }
}
