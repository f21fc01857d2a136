/*
 * Creates, lists and requests restores of zip backups kept in crux-backups under the server root.
 * The world name comes from server.properties, and make zips that world with its nether and end
 * folders, then prunes to the ten newest by the list order. A restore request only validates the
 * name and writes it to crux-restore.txt.
 */
package crux.server.core;

import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j16.stub.java_base.J_U_S_Stream;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Backups and restore. */
public final class Backup {
    /**
     * Static methods only.
     */
    private Backup() {}

    /**
     * The level-name from server.properties, or "world" when it can't be read.
     */
    static String world(Path root) {
        try (java.io.BufferedReader r = Files.newBufferedReader(root.resolve("server.properties"),
                StandardCharsets.UTF_8)) {
            java.util.Properties p = new java.util.Properties();
            p.load(r);
            return p.getProperty("level-name", "world");
        } catch (IOException e) {
            return "world";
        }
    }

    public static List<String> list(Path root) {
        List<String> l = new ArrayList<>();
        // A missing backup folder gives an empty list instead of an exception.
        try (var s = Files.isDirectory(root.resolve("crux-backups"))
                ? Files.list(root.resolve("crux-backups")) : java.util.stream.Stream.<Path>empty()) {
            // Names follow yyyy-MM-dd_HH-mm, so reverse lexical order puts the newest first.
            s.filter(f -> f.toString().endsWith(".zip")).sorted(java.util.Collections.reverseOrder())
                    .forEach(f -> l.add(f.getFileName().toString().replace(".zip", "")));
        } catch (IOException ignored) {}
        return l;
    }

    /** Zips the world folders into crux-backups and keeps the ten newest backups. */
    public static String make(Path root) {
        // A second backup in the same minute gets the same name, and opening the output stream
        // replaces the earlier file.
        String name = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm"));
        Path dir = root.resolve("crux-backups");
        List<Path> worlds = new ArrayList<>();
        String w = world(root);
        for (String n : new String[] {w, w + "_nether", w + "_the_end"})
            if (Files.isDirectory(root.resolve(n))) worlds.add(root.resolve(n));
        // A leading "!" marks an error message, and success returns the backup name.
        if (worlds.isEmpty()) return "!" + L.t("p.06e211f6");
        try {
            Files.createDirectories(dir);
            try (OutputStream o = Files.newOutputStream(dir.resolve(name + ".zip"));
                    ZipOutputStream z = new ZipOutputStream(o)) {
                for (Path wd : worlds)
                    try (var s = Files.walk(wd)) {
                        for (Path f : J_U_S_Stream.toList(s.filter(Files::isRegularFile))) {
                            if (f.getFileName().toString().equals("session.lock")) continue;
                            // Entry names are relative to the root with forward slashes, so a
                            // world's region file lands under its folder name inside the zip.
                            z.putNextEntry(new ZipEntry(root.relativize(f).toString().replace('\\', '/')));
                            try {
                                // A file that cannot be read still leaves its entry in the zip.
                                Files.copy(f, z);
                            } catch (IOException ignored) {}
                            z.closeEntry();
                        }
                    }
            }
            // The list is read after the zip is closed, so it includes the new backup. With 12
            // backups, indices 10 and 11, the two oldest, are deleted.
            List<String> all = list(root);
            for (int i = 10; i < all.size(); i++)
                Files.deleteIfExists(dir.resolve(all.get(i) + ".zip"));
            return name;
        } catch (IOException e) {
            return "!" + L.t("p.9978162b") + e.getMessage();
        }
    }

    /**
     * Only leaves a note in crux-restore.txt naming the backup to restore. Returns null on
     * success, otherwise an error message.
     */
    public static String requestRestore(Path root, String name) {
        // The pattern accepts only digits, underscores and hyphens, the characters of generated
        // names, so the resolved path stays inside crux-backups.
        if (!name.matches("[0-9_\\-]+") || !Files.exists(root.resolve("crux-backups").resolve(name + ".zip")))
            return L.t("p.050c38db");
        try {
            // Default write options create or truncate the file, so a later request replaces an
            // earlier one.
            Files.write(root.resolve("crux-restore.txt"), name.getBytes(StandardCharsets.UTF_8));
            return null;
        } catch (IOException e) {
            return L.t("p.04068992") + e.getMessage();
        }
    }
}
