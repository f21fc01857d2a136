package crux.server.core;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** JSON files, typed reads with defaults, and colour codes. */
final class Store {
    private Store() {}

    /** Never null: a missing or unreadable file, or one that holds no object, reads as {}. */
    static JsonObject read(Path file) {
        try {
            if (Files.exists(file)) {
                JsonElement e = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
                if (e.isJsonObject()) return e.getAsJsonObject();
            }
        } catch (Exception ignored) {
        }
        return new JsonObject();
    }

    /** Writes through a temp file, so a reader never sees half a file. */
    static void write(Path file, JsonElement json) {
        try {
            Path dir = file.toAbsolutePath().getParent();
            Files.createDirectories(dir);
            Path tmp = Files.createTempFile(dir, file.getFileName().toString(), ".tmp");
            Files.writeString(tmp, new GsonBuilder().setPrettyPrinting().create().toJson(json), StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            System.err.println("[Crux] " + file + ": " + e);
        }
    }

    static JsonObject obj(JsonObject o, String k) {
        if (!o.has(k) || !o.get(k).isJsonObject()) o.add(k, new JsonObject());
        return o.getAsJsonObject(k);
    }

    static JsonArray arr(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    static String str(JsonObject o, String k, String def) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : def;
    }

    static long num(JsonObject o, String k, long def) {
        try {
            JsonElement e = o.get(k);
            return e != null && e.isJsonPrimitive() ? e.getAsLong() : def;
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    static boolean bool(JsonObject o, String k, boolean def) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : def;
    }

    /** Adds what target lacks, nested objects included; values already there stay. */
    static void defaults(JsonObject target, JsonObject defaults) {
        for (var en : defaults.entrySet()) {
            JsonElement have = target.get(en.getKey());
            if (have == null) target.add(en.getKey(), en.getValue().deepCopy());
            else if (have.isJsonObject() && en.getValue().isJsonObject())
                defaults(have.getAsJsonObject(), en.getValue().getAsJsonObject());
        }
    }

    /** &amp;-codes to section-sign codes. */
    static String color(String s) {
        return s == null ? null : s.replaceAll("&([0-9a-fk-orA-FK-OR])", "\u00a7$1");
    }

    /** Drops every section-sign code. */
    static String strip(String s) {
        return s == null ? null : s.replaceAll("\u00a7.", "");
    }
}
