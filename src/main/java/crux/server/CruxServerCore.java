package crux.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import crux.server.core.L;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The client policy of a server: which players run a Crux client (by brand), the switches and
 * blocked client features from config/crux.properties, and publishing them to clients.
 */
public final class CruxServerCore {

    public interface Platform {
        void log(String message);

        void later(int seconds, Runnable task);

        void setTeam(String team, String json);

        default boolean fillGenSupported() {
            return false;
        }

        default crux.server.core.Fingerprint fingerprint() {
            return null;
        }
    }

    private static final String MARK = "+crux/";
    private static final String DEFAULTS = "chunk-cache=true\nseed-terrain=false\nblock=\nwelcome=\nname=\n";

    private final Platform p;
    private final Path file;
    /** Brand by player name; written from network threads. */
    private final Map<String, String> brands = new ConcurrentHashMap<>();
    private volatile boolean chunkCache, seedTerrain;
    private volatile List<String> block = List.of();
    private volatile String welcome = "", name = "", notice = "";

    /** Both hosts pass true for the last argument; nothing here depends on it. */
    public CruxServerCore(Platform p, Path file, boolean mod) {
        this.p = p;
        this.file = file;
    }

    /** A missing file is written with the defaults; a broken one leaves the defaults in force. */
    public void load() {
        Properties pr = new Properties();
        try {
            pr.load(new StringReader(DEFAULTS));
            if (!Files.exists(file)) {
                Files.createDirectories(file.toAbsolutePath().getParent());
                Files.writeString(file, DEFAULTS);
            }
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) { pr.load(r); }
        } catch (IOException | RuntimeException e) {
            p.log(file + ": " + e);
        }
        chunkCache = Boolean.parseBoolean(pr.getProperty("chunk-cache").trim());
        seedTerrain = Boolean.parseBoolean(pr.getProperty("seed-terrain").trim());
        List<String> b = new ArrayList<>();
        for (String f : pr.getProperty("block").split(","))
            if (!f.isBlank()) b.add(f.trim().toLowerCase(Locale.ROOT));
        block = List.copyOf(b);
        welcome = pr.getProperty("welcome").trim();
        name = pr.getProperty("name").trim();
    }

    /** Hands the policy to clients as the display name of the crux_policy team. */
    public void publish() {
        JsonObject o = new JsonObject();
        JsonArray b = new JsonArray();
        block.forEach(b::add);
        o.add("block", b);
        o.addProperty("from", name);
        if (!notice.isEmpty()) o.addProperty("notice", notice);
        p.setTeam("crux_policy", o.toString());
    }

    /** Records a client brand; true the first time a player shows a Crux brand. */
    public boolean brand(String player, String brand) {
        String was = brands.put(player, brand);
        return brand.contains(MARK) && !brand.equals(was);
    }

    public String brandOf(String player) {
        return brands.get(player);
    }

    public boolean isCruxPlayer(String player) {
        String b = brands.get(player);
        return b != null && b.contains(MARK);
    }

    public String welcome() {
        return welcome;
    }

    public void quit(String player) {
        brands.remove(player);
    }

    /** Sets the notice carried in the published policy ("" clears it); publishes on the server thread. */
    public void notice(String text) {
        notice = text;
        p.later(0, this::publish);
    }

    public List<String> command(String[] a, List<String> online) {
        List<String> out = new ArrayList<>();
        switch (a[0].toLowerCase(Locale.ROOT)) {
            case "users" -> {
                for (String n : online) if (isCruxPlayer(n)) out.add(" \u00a7f" + n + " \u00a77" + brandOf(n));
                out.add(0, "\u00a7c[Crux] \u00a7f" + out.size() + "/" + online.size());
            }
            case "features" -> {
                out.add("\u00a7c[Crux] \u00a7fblock: " + String.join(", ", block));
                out.add(" \u00a7fchunk-cache: " + chunkCache);
                out.add(" \u00a7fseed-terrain: " + seedTerrain);
            }
            case "notice" -> {
                notice(String.join(" ", Arrays.copyOfRange(a, 1, a.length)).trim());
                out.add(L.t("p.link_notice_sent"));
            }
        }
        return out;
    }

    public boolean chunkCache() {
        return chunkCache;
    }

    public boolean seedTerrain() {
        return seedTerrain;
    }

    /** A Minecraft string: VarInt length, then that many bytes of UTF-8. */
    public static String readBrand(byte[] data) {
        int len = 0, i = 0, shift = 0;
        byte b;
        do {
            b = data[i++];
            len |= (b & 0x7F) << shift;
            shift += 7;
        } while (b < 0);
        return new String(data, i, len, StandardCharsets.UTF_8);
    }

    /** A JSON string literal, quotes included. */
    public static String quote(String s) {
        return new JsonPrimitive(s).toString();
    }
}
