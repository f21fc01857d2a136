// Stand-in for the Crux web service (-Dcrux.api): pairing, polls, word list, badges, friends, terrain uploads; loopback only.
package crux.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class CruxService {
    public static volatile String botUrl;
    public static volatile Consumer<String> botConsole;

    private final HttpServer http;
    private final SecureRandom rnd = new SecureRandom();
    private final Map<String, String> codes = new HashMap<>();          // pairing code -> server name
    private final Map<String, Server> servers = new LinkedHashMap<>();
    private final Map<String, Upload> tickets = new HashMap<>();        // presign token -> upload to come
    private final Map<String, Upload> uploads = new LinkedHashMap<>();  // "<id>/<name>"
    private final List<String> results = new ArrayList<>();
    private final Map<String, JsonArray> badges = new HashMap<>();
    private final Set<String> friends = new HashSet<>();
    private final JsonArray words = new JsonArray(), allow = new JsonArray();
    private int wordVer, lastServer, lastCmd;

    private static final class Server {
        final String id, secret, name;
        final JsonArray queue = new JsonArray();
        final JsonObject reply = new JsonObject();
        JsonArray schedules = new JsonArray();
        int schedVer;
        JsonElement status;
        Server(String id, String secret, String name) { this.id = id; this.secret = secret; this.name = name; }
    }

    private record Upload(String server, String name, String dim, int rx, int rz, long len, byte[] data) {}

    private CruxService(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static CruxService start(int port) throws IOException { return new CruxService(port); }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        CruxService s = start(Integer.parseInt(args[0]));
        BotHost.start(0, h -> s.auth(h) != null);
        System.out.println("-Dcrux.api=http://127.0.0.1:" + s.port());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String l; (l = in.readLine()) != null; ) {
            try { if (!l.isBlank()) System.out.println(s.panel(l.trim())); }
            catch (RuntimeException e) { System.out.println("? " + e); }
        }
    }

    /** One line of the web panel; returns what the panel shows. */
    public synchronized String panel(String line) {
        String[] a = line.split("\\s+", 3);
        Server s = a.length > 1 ? servers.get(a[1]) : null;
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
        switch (a[0]) {
            case "code" -> {
                String c = token(3).toUpperCase();
                codes.put(c, rest.isEmpty() ? c : rest);
                return c;
            }
            case "servers" -> {
                StringBuilder b = new StringBuilder();
                servers.values().forEach(v -> b.append(v.id).append(' ').append(v.name).append(' ').append(v.status).append('\n'));
                return b.toString().trim();
            }
            case "unpair" -> { return servers.remove(a[1]) == null ? "?" : "OK"; }
            case "results" -> { return String.join("\n", results); }
            case "uploads" -> {
                StringBuilder b = new StringBuilder();
                uploads.forEach((k, u) -> b.append(k).append(' ').append(u.dim).append(' ').append(u.rx).append(',').append(u.rz)
                        .append(' ').append(u.data.length).append('\n'));
                return b.toString().trim();
            }
            case "badge" -> { badges.computeIfAbsent(a[1].replace("-", ""), k -> new JsonArray()).add(a[2]); return "OK"; }
            case "friends" -> { friends.add(pair(a[1].replace("-", ""), a[2].replace("-", ""))); return "OK"; }
            case "word", "allow" -> {
                JsonArray w = new JsonArray();
                w.add(a[1]);
                if (a.length > 2) w.add(a[2]);
                if (a[0].equals("word")) words.add(w); else allow.add(a[1]);
                wordVer++;
                return "OK";
            }
            case "discord" -> {
                Consumer<String> c = botConsole;
                if (c != null) c.accept(rest);
                return c == null ? "?" : "OK";
            }
        }
        if (s == null || a.length < 3 && !a[0].equals("status")) return "?";
        JsonObject cmd = new JsonObject();
        switch (a[0]) {
            case "cmd" -> { cmd.addProperty("type", "crux"); cmd.addProperty("line", a[2]); }
            case "console" -> { cmd.addProperty("type", "console"); cmd.addProperty("line", a[2]); }
            case "notice" -> { cmd.addProperty("type", "notice"); cmd.addProperty("text", a[2]); }
            case "status" -> cmd.addProperty("type", "status");
            case "send" -> cmd = JsonParser.parseString(a[2]).getAsJsonObject();
            case "schedule" -> { s.schedules = JsonParser.parseString(a[2]).getAsJsonArray(); return "schedVer " + ++s.schedVer; }
            case "reply" -> {
                String[] kv = a[2].split("\\s+", 2);
                if (kv.length < 2) s.reply.remove(kv[0]); else s.reply.add(kv[0], JsonParser.parseString(kv[1]));
                return "OK";
            }
            default -> { return "?"; }
        }
        cmd.addProperty("id", ++lastCmd);
        s.queue.add(cmd);
        return String.valueOf(lastCmd);
    }

    private synchronized void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
            byte[] in = x.getRequestBody().readAllBytes();
            String type = x.getRequestHeaders().getFirst("content-type");
            System.out.println(method + " " + x.getRequestURI()
                    + (in.length == 0 ? "" : " " + ("application/json".equals(type) ? new String(in, UTF_8) : in.length + " bytes")));
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            if (path.equals("/v1/filter")) {
                JsonObject o = new JsonObject();
                if (String.valueOf(wordVer).equals(q.get("v"))) o.addProperty("same", true);
                else { o.add("words", words); o.add("allow", allow); o.addProperty("version", String.valueOf(wordVer)); }
                send(x, 200, o);
                return;
            }
            if (path.equals("/v1/players")) {
                JsonObject players = new JsonObject();
                for (String u : q.getOrDefault("uuids", "").split(",")) {
                    JsonObject p = new JsonObject();
                    p.add("badges", badges.getOrDefault(u, new JsonArray()));
                    if (!u.isEmpty()) players.add(u, p);
                }
                JsonObject o = new JsonObject();
                o.add("players", players);
                send(x, 200, o);
                return;
            }
            if (path.equals("/v1/server/pair")) {
                String name = codes.remove(str(json(in), "code"));
                if (name == null) { send(x, 404, error("code")); return; }
                Server s = new Server("s" + ++lastServer, token(16), name);
                servers.put(s.id, s);
                JsonObject o = new JsonObject();
                o.addProperty("id", s.id);
                o.addProperty("secret", s.secret);
                o.addProperty("name", s.name);
                send(x, 200, o);
                return;
            }
            if (path.startsWith("/v1/upload/") && method.equals("PUT")) {
                Upload t = tickets.remove(path.substring(11));
                if (t == null || t.len != in.length) { send(x, 403, error("ticket")); return; }
                uploads.put(t.server + "/" + t.name, new Upload(t.server, t.name, t.dim, t.rx, t.rz, t.len, in));
                send(x, 200, new JsonObject());
                return;
            }
            Server s = auth(x.getRequestHeaders().getFirst("authorization"));
            if (s == null) { send(x, 401, error("unauthorized")); return; }
            switch (method + " " + path) {
                case "POST /v1/server/poll" -> send(x, 200, poll(s, json(in)));
                case "POST /v1/server/friends" -> {
                    JsonObject b = json(in), o = new JsonObject();
                    o.addProperty("friends", friends.contains(pair(str(b, "a"), str(b, "b"))));
                    send(x, 200, o);
                }
                case "POST /v1/server/terrain/presign" -> {
                    JsonObject urls = new JsonObject(), o = new JsonObject();
                    for (JsonElement e : json(in).getAsJsonArray("items")) {
                        JsonObject it = e.getAsJsonObject();
                        String t = token(16);
                        tickets.put(t, new Upload(s.id, str(it, "name"), str(it, "dim"), it.get("rx").getAsInt(),
                                it.get("rz").getAsInt(), it.get("len").getAsLong(), null));
                        urls.addProperty(str(it, "name"), "http://127.0.0.1:" + port() + "/v1/upload/" + t);
                    }
                    o.add("urls", urls);
                    send(x, 200, o);
                }
                case "PUT /v1/server/terrain" -> {
                    if (q.get("name") == null) { send(x, 400, error("name")); return; }
                    uploads.put(s.id + "/" + q.get("name"), new Upload(s.id, q.get("name"), q.get("dim"),
                            Integer.parseInt(q.get("rx")), Integer.parseInt(q.get("rz")), in.length, in));
                    send(x, 200, new JsonObject());
                }
                case "POST /v1/server/terrain/keep" -> {
                    JsonArray gone = new JsonArray();
                    for (JsonElement e : json(in).getAsJsonArray("names"))
                        if (!uploads.containsKey(s.id + "/" + e.getAsString())) gone.add(e);
                    JsonObject o = new JsonObject();
                    o.add("gone", gone);
                    send(x, 200, o);
                }
                case "GET /v1/discord/gateway" -> {
                    String url = botUrl;
                    JsonObject o = new JsonObject();
                    o.addProperty("url", url);
                    send(x, url == null ? 404 : 200, url == null ? error("gateway") : o);
                }
                default -> send(x, 404, error("path"));
            }
        } catch (RuntimeException e) {
            send(x, 400, error(String.valueOf(e.getMessage())));
        } finally {
            x.close();
        }
    }

    /** Takes the server's status and results; answers with what was queued for it. */
    private JsonObject poll(Server s, JsonObject b) {
        s.status = b.get("status");
        if (b.has("results")) for (JsonElement r : b.getAsJsonArray("results")) results.add(s.id + " " + r);
        JsonObject o = s.reply.deepCopy();
        o.add("commands", s.queue.deepCopy());
        // Results of delivered commands come back on the next poll, so it is asked for soon.
        o.addProperty("next", s.queue.isEmpty() ? 10 : 2);
        while (!s.queue.isEmpty()) s.queue.remove(0);
        if (b.has("schedVer") && b.get("schedVer").getAsInt() != s.schedVer) {
            o.addProperty("schedVer", s.schedVer);
            o.add("schedules", s.schedules);
        }
        if (b.has("wantPolicy") && b.get("wantPolicy").getAsBoolean() && !o.has("policy")) o.add("policy", JsonNull.INSTANCE);
        return o;
    }

    private synchronized Server auth(String h) {
        if (h == null || !h.startsWith("CruxServer ")) return null;
        String[] p = h.substring(11).split(":", 2);
        Server s = servers.get(p[0]);
        return s != null && p.length == 2 && MessageDigest.isEqual(s.secret.getBytes(UTF_8), p[1].getBytes(UTF_8)) ? s : null;
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String pair(String a, String b) { return a.compareTo(b) < 0 ? a + ":" + b : b + ":" + a; }

    private static String str(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }

    private static JsonObject json(byte[] in) { return JsonParser.parseString(new String(in, UTF_8)).getAsJsonObject(); }

    private static JsonObject error(String e) {
        JsonObject o = new JsonObject();
        o.addProperty("error", e);
        return o;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(URLDecoder.decode(p[0], UTF_8), p.length > 1 ? URLDecoder.decode(p[1], UTF_8) : "");
        }
        return q;
    }

    private static void send(HttpExchange x, int code, JsonObject body) throws IOException {
        byte[] b = body.toString().getBytes(UTF_8);
        x.getResponseHeaders().set("content-type", "application/json");
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
    }
}
