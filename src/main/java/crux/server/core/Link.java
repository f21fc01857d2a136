/*
 * Links the server to a remote control panel over HTTP and keeps that link running from the server
 * tick. The credentials live in link.json: the constructor loads them, command() gets new ones by
 * posting a pairing code, and reloadIfChanged() reloads them when the file's modification time
 * changes. When the server is linked and no poll is running, tick() calls poll(). poll() posts the
 * player list, performance figures, resource-pack data and queued command results, then applies
 * what the reply carries: next delay, watch flag, schedules, plan, policy token, MOTD code and
 * commands. Commands run through run() on the main thread, and their results wait in a shared
 * queue until the next poll sends them.
 */
package crux.server.core;

import crux.server.CruxServerCore;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_base.J_N_F_Files;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_base.J_N_F_Path;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_net_http.J_N_H_HttpClient;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_net_http.J_N_H_HttpRequest;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_net_http.J_N_H_HttpResponse;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

/* Link — связь с кабинетом. Плагин сам исходящим опросом публикует онлайн/TPS, забирает
 * из очереди команды, исполняет их и отчитывается. Без связки (id/secret в link.json)
 * плагин не стучит совсем — до /crux link ноль исходящих. */
public final class Link {

    /**
     * Base URL, which the crux.api system property can override. load() falls back to it when
     * link.json has no api entry, and command() only writes api into the file when it differs from
     * this default.
     */
    private static final String API = System.getProperty("crux.api", "https://api.service.example");
    /**
     * One client is shared by all requests and has an 8-second connect timeout. post() adds a
     * 15-second timeout for each request.
     */
    private static final J_N_H_HttpClient HTTP =
            J_N_H_HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();

    private final Crux core;
    private final Path file;
    private final Path policyFile;
    /**
     * Pairing sets id and secret on a CompletableFuture worker thread while tick() reads them.
     * Readers copy both fields into locals before the null check, so the check and the use see the
     * same values.
     */
    private volatile String id;
    private volatile String secret;
    private volatile String api = API;
    /**
     * Epoch milliseconds before which tick() will not poll. 0 means poll on the next tick.
     */
    private volatile long nextPoll;
    /**
     * Set around poll() so that a tick arriving while a poll is still running skips it instead of
     * starting another.
     */
    private volatile boolean busy;
    /**
     * The last JSON string handed to the crux_cosmetics team. publishPolicy() uses it to skip
     * repeats and republish() uses it to resend. Empty means nothing has been published yet.
     */
    private volatile String lastPolicy = "";
    /**
     * Time of the last reply that carried a policy key. poll() asks again 6 hours after that.
     * load() resets it to 0, so the first poll after a (re)link asks at once.
     */
    private volatile long policyAt;

    /**
     * Keeps the "online" log line to the first successful poll only.
     */
    private volatile boolean announced;
    /**
     * motdCode is the code currently appended to the MOTD. baseMotd is the MOTD captured before
     * any code was appended, so clearing the code restores the original text.
     */
    private volatile String motdCode;
    private volatile String baseMotd;
    /**
     * -1 means the plan is unknown; planLine() only accepts 0 to 3.
     */
    private volatile int ownerPlan = -1;   // тариф владельца
    /**
     * Message of the last poll failure, so a failure that repeats is logged only once.
     */
    private volatile String lastError = "";
    final Remote remote;
    /**
     * Set from the reply's "watch" flag on each poll. While true, every poll sends samples and
     * console output.
     */
    private volatile boolean watched;
    /**
     * Filled by main-thread runSync tasks in poll() and drained by the next poll(), so it must
     * tolerate access from different threads.
     */
    private final ConcurrentLinkedQueue<JsonObject> results = new ConcurrentLinkedQueue<>();

    /**
     * Loads link.json straight away, so linked() is already correct before the first tick.
     */
    Link(Crux core, Path dataDir) {
        this.core = core;
        this.file = dataDir.resolve("link.json");
        this.policyFile = dataDir.resolve("cosmetics-policy.txt");
        this.remote = new Remote(core);
        load(Store.read(file));
    }
    private void load(JsonObject j) {
        this.id = Store.str(j, "id", null);
        this.secret = Store.str(j, "secret", null);
        this.api = Store.str(j, "api", API);
        this.policyAt = 0;  // форс повторного запроса policy при следующем poll
    }

    /**
     * -1 means the file has not been checked yet.
     */
    private long fileStamp = -1;   // последний прочитанный mtime link.json
    /* авто-подхват link.json: новый/изменённый link.json = (ре)линк; пропал = unlink.
     * Проверка раз в 10с из tick(). */
    private void reloadIfChanged() {
        try {
            // A missing file is recorded as 0, so deleting the file counts as a change and leads
            // to unlinking.
            long ms = Files.exists(file) ? Files.getLastModifiedTime(file).toMillis() : 0;
            if (fileStamp == -1) { fileStamp = ms; return; }   // холодный прогрев: только запоминаем штамп
            if (ms == fileStamp) return;
            fileStamp = ms;
            if (ms != 0) {
                load(Store.read(file));
                // A new or changed file polls on the next tick. Clearing lastError makes a failure
                // with the new credentials get logged again.
                nextPoll = 0;
                lastError = "";
            } else {
                // With the file gone, linked() turns false and tick() stops all outgoing requests.
                secret = null; id = null;
            }
        } catch (Exception e) { /* файл мог исчезнуть посреди чтения — след тик вернёт */ }
    }

    /* живые креды — обновляются при (ре)линке без перезапуска. null — сервер не связан. */
    String[] credentials() {
        String i = id, s = secret;
        // The array holds {id, secret, api}.
        return i == null || s == null ? null : new String[]{i, s, api};
    }

    String api() { return api; }

    /** заголовок Authorization для запросов к кабинету. null — сервер не связан. */
    public String auth() {
        String i = id, s = secret;
        // Same "CruxServer id:secret" format that poll() and call() build.
        return (i == null || s == null) ? null : "CruxServer " + i + ":" + s;
    }

    public String linkId() { return id; }

    public String apiBase() { return api; }

    /** привязан к кабинету (есть id+secret). */
    public boolean linked() { return id != null && secret != null; }
    /** следующий опрос — не позже чем через 2с (если сервер связан). */
    void wake() {
        long soon = System.currentTimeMillis() + 2_000L;
        // Only ever brings the poll forward. If nextPoll is 30 s away it becomes now+2000; if it
        // is already within 2 s (or 0), it stays as it is.
        if (linked() && nextPoll > soon) nextPoll = soon;
    }

    void tick() {
        long now = System.currentTimeMillis();
        // Each check runs on any tick whose time falls in the first 1000 ms of a 60 s or 10 s
        // window. For example, now = 7_260_400 gives 7_260_400 % 60_000 = 400 and % 10_000 = 400,
        // so both run.
        if (now % 60_000 < 1000) readPolicyFile();   // policy-файл — раз в минуту
        if (now % 10_000 < 1000) reloadIfChanged();  // relink/unlink через link.json — раз в 10с
        if (linked()) remote.tick();

        /* не связан — ноль исходящих (до /crux link плагин не стучит вообще) */
        if (!linked() || busy || now < nextPoll) return;
        busy = true;
        try { poll(); }
        catch (Exception e) {
            // String.valueOf turns a null message into "null", so the comparison never throws. The
            // same message is logged again only after a successful poll clears lastError.
            if (!String.valueOf(e.getMessage()).equals(lastError))
                core.host.log("[Crux] " + L.t("p.link_poll_fail") + e.getMessage());
            lastError = String.valueOf(e.getMessage());
            nextPoll = System.currentTimeMillis() + 60_000;   // повтор через минуту
        } finally { busy = false; }
    }

    /* тариф — одной строкой в /crux link. null — не линкован или тариф неизвестен. */
    String planLine() {
        int p = ownerPlan;
        // The range 0 to 3 matches the four colour codes. -1 or any other value gives null.
        if (!linked() || p < 0 || p > 3) return null;
        String[] c = {"§f", "§d", "§9", "§5"};
        return L.t("p.plan_line").replace("{0}", c[p] + L.t("p.plan_" + p));
    }

    /* /crux link [код|off] — привязать / отвязать. Админу (crux.link). */
    void command(Sender sender, String[] args) {
        // Console senders have no player and skip the permission check; players need crux.link.
        if (sender.player() != null && !core.need(sender, "crux.link")) return;
        if (args.length < 2) {
            sender.send("§c[Crux] §f" + (linked() ? L.t("p.link_linked") + id : L.t("p.link_none")));
            if (linked() && planLine() != null) sender.send(planLine());
            sender.send(L.t("p.link_usage"));
            return;
        }
        if (args[1].equalsIgnoreCase("off")) {
            // Clears the credentials in memory and deletes link.json. The next reloadIfChanged()
            // then sees mtime 0 and keeps the server unlinked. publishPolicy(null) clears the team
            // value.
            secret = null; id = null;
            try { Files.deleteIfExists(file); } catch (Exception ignored) {}
            publishPolicy(null);
            sender.send("§c[Crux] §f" + L.t("p.link_off"));
            return;
        }
        // Uppercases the code and strips everything except A-Z and 0-9, e.g. "ab-12.c" becomes
        // "AB12C".
        String code = args[1].toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        sender.send("§c[Crux] §f" + L.t("p.link_trying"));
        // Pairing runs off the calling thread; every reply to the sender goes back through
        // runSync.
        CompletableFuture.runAsync(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("code", code);
                body.addProperty("loader", core.host.kind());
                body.addProperty("plugin", version());
                // Sent without an authorization header. A successful reply must contain id and
                // secret.
                JsonObject res = post("/v1/server/pair", body, null);
                if (!res.has("id")) {
                    core.host.runSync(() -> sender.send("§c[Crux] §f§c" + Store.str(res, "error", L.t("p.link_fail"))));
                    return;
                }
                id = res.get("id").getAsString();
                secret = res.get("secret").getAsString();
                JsonObject save = new JsonObject();
                save.addProperty("id", id);
                save.addProperty("secret", secret);
                if (!API.equals(api)) save.addProperty("api", api);
                // Writing the file changes its mtime, so reloadIfChanged() later reloads the same
                // values, which also resets policyAt to 0.
                Store.write(file, save);
                nextPoll = 0;   // следующий тик сразу
                core.host.runSync(() ->
                        sender.send("§c[Crux] §f§a" + L.t("p.link_ok") + Store.str(res, "name", "")));
            } catch (Exception ex) {
                core.host.runSync(() ->
                        sender.send("§c[Crux] §f§c" + L.t("p.link_fail") + " (" + ex.getMessage() + ")"));
            }
        });
    }

    /** Активный resource pack из server.properties.
     *  null — пака нет или он некорректен (нет http(s)-URL или sha1). */
    private static JsonObject resourcePack() {
        // A relative path, resolved against the process working directory rather than
        // core.host.root() as serverMotd() does.
        Path f = J_N_F_Path.of("server.properties");
        if (!Files.exists(f)) return null;
        Properties p = new Properties();
        try (BufferedReader in = Files.newBufferedReader(f, StandardCharsets.ISO_8859_1)) {
            p.load(in);
        } catch (IOException e) { return null; }
        String url = p.getProperty("resource-pack", "").trim();
        String sha1 = p.getProperty("resource-pack-sha1", "").trim().toLowerCase(Locale.ROOT);
        // Needs an http or https URL and exactly 40 hex characters. The sha1 is lowercased first,
        // so uppercase hex is accepted.
        if (!(url.startsWith("https://") || url.startsWith("http://")) || !sha1.matches("[0-9a-f]{40}")) return null;
        JsonObject o = new JsonObject();
        o.addProperty("url", url);
        o.addProperty("sha1", sha1);
        String id = p.getProperty("resource-pack-id", "").trim();  // если нет, отдаём без него
        if (!id.isEmpty()) o.addProperty("id", id);
        return o;
    }

    /* один poll: публикуем состояние, забираем команды, исполняем (в главном потоке) */
    private void poll() throws Exception {
        JsonObject body = new JsonObject();
        JsonObject st = new JsonObject();
        // The player list is built on the main thread. This thread waits up to 5 s for it, and a
        // timeout throws into tick(), which retries in a minute.
        CompletableFuture<JsonArray> pl = new CompletableFuture<>();
        core.host.runSync(() -> {     // список онлайна читаем в главном потоке
            JsonArray c = new JsonArray();
            for (CPlayer p : core.host.players()) {
                JsonObject o = new JsonObject();
                o.addProperty("name", p.name());
                o.addProperty("uuid", p.id().toString());
                c.add(o);
            }
            pl.complete(c);
        });
        st.add("players", pl.get(5, TimeUnit.SECONDS));
        st.addProperty("max", core.host.maxPlayers());
        // A negative tps or mspt means no value and the field is left out. TPS is capped at 20.
        if (core.host.tps() >= 0) st.addProperty("tps", Math.min(20.0, core.host.tps()));
        if (core.host.mspt() >= 0) st.addProperty("mspt", core.host.mspt());
        st.addProperty("loader", core.host.kind());
        st.addProperty("plugin", version());
        String motd = serverMotd();
        if (motd != null) st.addProperty("motd", motd);
        /* RP — каждый poll; null, когда server.properties есть, а пака в нём нет (пак снят) */
        JsonObject rp = resourcePack();
        // A valid pack sends an object. A present server.properties without a valid pack sends
        // JSON null so the panel can clear it. With no file, "rp" is left out.
        if (rp != null || Files.exists(J_N_F_Path.of("server.properties"))) st.add("rp", rp == null ? JsonNull.INSTANCE : rp);
        body.add("status", st);

        // While watched, samples go with every poll; otherwise only once at least 5 have built up.
        if (watched || remote.sampleCount() >= 5) body.add("samples", remote.takeSamples());
        if (watched) body.add("console", remote.takeConsole());
        body.addProperty("schedVer", remote.schedVer());

        /* результаты прошлых команд */
        JsonArray res = new JsonArray();
        JsonObject r;
        while ((r = results.poll()) != null) res.add(r);
        body.add("results", res);
        /* раз в 6ч просим свежую подпись cosmetics-policy */
        boolean wantPolicy = System.currentTimeMillis() - policyAt > 21_600_000L;
        body.addProperty("wantPolicy", wantPolicy);

        JsonObject out = post("/v1/server/poll", body, "CruxServer " + id + ":" + secret);
        /* ошибка от сервера без команд — лог и долгий бэкофф (10 мин) */
        if (out.has("error") && !out.has("commands")) {
            core.host.log("[Crux] " + Store.str(out, "error", ""));
            // 600_000 ms is a 10-minute wait.
            nextPoll = System.currentTimeMillis() + 600_000;
            return;
        }
        if (!announced) {
            announced = true;
            core.host.log("[Crux] " + L.t("p.link_online"));
        }
        lastError = "";
        // The server's "next" is in seconds and is clamped to 2 to 120, with 30 by default. next=1
        // gives 2000 ms; next=500 gives 120000 ms.
        nextPoll = System.currentTimeMillis() + Math.max(2, Math.min(120, Store.num(out, "next", 30))) * 1000;
        boolean was = watched;
        // An absent flag counts as false. remote.recent(60) is called only when the flag turns
        // from false to true.
        watched = out.has("watch") && out.get("watch").getAsBoolean();
        if (watched && !was) remote.recent(60);
        /* расписание команд */
        if (out.has("schedules") && out.get("schedules").isJsonArray())
            remote.schedules((int) Store.num(out, "schedVer", 0), out.getAsJsonArray("schedules"));
        /* тариф владельца */
        if (out.has("plan")) ownerPlan = (int) Store.num(out, "plan", -1);
        /* подпись пака: примитив — новая подпись; иначе сброс, если нет локального policy-файла */
        if (out.has("policy")) {
            // Refreshed whenever the key is present, even with a non-string value, so the 6-hour
            // wait restarts either way.
            policyAt = System.currentTimeMillis();
            JsonElement pol = out.get("policy");
            // A non-primitive value such as JSON null gives no token. The team is then cleared
            // only if no local policy file exists, since readPolicyFile() does nothing while
            // linked.
            String tok = pol != null && pol.isJsonPrimitive() ? pol.getAsString() : null;
            if (tok != null) publishPolicy(tok);
            else if (!Files.exists(policyFile)) publishPolicy(null);
        }
        /* код в MOTD от кабинета (null — исходный MOTD) */
        motd(Store.str(out, "motdCode", null));
        for (JsonElement e : Store.arr(out, "commands")) {
            JsonObject cmd = e.getAsJsonObject();
            /* команды исполняются в главном потоке; результаты уйдут со следующим poll */
            core.host.runSync(() -> results.add(run(cmd)));
        }
    }

    /* исполнение одной команды. type=crux — тот же разбор, что у /crux в консоли;
     * остальное — отдельные операции. */
    private JsonObject run(JsonObject cmd) {
        JsonObject r = new JsonObject();
        // Echoes the command's id (0 if missing) so each result can be matched to its command.
        r.addProperty("id", Store.num(cmd, "id", 0));
        List<String> out = new ArrayList<>();
        boolean ok = true;
        try {
            switch (Store.str(cmd, "type", "")) {
                case "crux" -> {
                    String line = Store.str(cmd, "line", "").trim();
                    // Accepts lines with or without a leading "crux ", in any case: "CRUX reload"
                    // becomes "reload".
                    if (line.toLowerCase(Locale.ROOT).startsWith("crux ")) line = line.substring(5);
                    // Output is collected through a console sender writing into out. An empty line
                    // passes no arguments.
                    core.command(Sender.console(out::add), line.isEmpty() ? new String[0] : line.split("\\s+"));
                }
                case "console" -> {
                    core.host.console(Store.str(cmd, "line", ""));
                    out.add(L.t("p.link_console_ran"));
                }
                case "notice" -> {
                    String text = Store.str(cmd, "text", "");
                    core.policy.notice(text);
                    core.host.broadcast("§c[Crux] §f" + Store.color(text));
                    out.add(L.t("p.link_notice_sent"));
                }
                // Returns the raw file text unparsed.
                case "config_get" -> out.add(J_N_F_Files.readString(core.host.dataDir().resolve("config.json"), StandardCharsets.UTF_8));
                case "config_set" -> {
                    JsonElement j = JsonParser.parseString(Store.str(cmd, "json", "{}"));
                    // Anything other than a JSON object throws, so the catch below reports
                    // ok=false with the message.
                    if (!j.isJsonObject()) throw new IllegalArgumentException("JSON");
                    Store.write(core.host.dataDir().resolve("config.json"), j);
                    core.reload();
                    out.add(L.t("p.link_config_saved"));
                }
                case "action" -> out.add(remote.action(cmd));
                case "status" -> out.add(core.host.kind() + " · " + core.host.players().size() + "/" + core.host.maxPlayers()
                        + (core.host.tps() >= 0 ? String.format(Locale.ROOT, " · TPS %.1f", Math.min(20.0, core.host.tps())) : ""));
                // An unknown type gives ok=false with the text "?".
                default -> { ok = false; out.add("?"); }
            }
        } catch (Exception e) {
            ok = false;
            out.add(L.t("p.link_cmd_error") + e.getMessage());
        }
        r.addProperty("ok", ok);
        // All output lines are joined with newlines into a single text field.
        r.addProperty("text", String.join("\n", out));
        return r;
    }

    /* без связки подпись берётся из локального cosmetics-policy.txt */
    void readPolicyFile() {
        // While linked, the policy comes only from poll replies.
        if (linked()) return;
        try {
            // A missing or blank file gives no token, and publishPolicy() then publishes "{}".
            publishPolicy(Files.exists(policyFile) ? J_N_F_Files.readString(policyFile, StandardCharsets.UTF_8).trim() : null);
        } catch (Exception e) {}
    }

    /* публикует подпись в команду crux_cosmetics; повтор того же значения пропускается */
    private void publishPolicy(String token) {
        // A null or empty token becomes "{}". Otherwise the token is wrapped as the "t" field.
        String json = token != null && !token.isEmpty() ? "{\"t\":" + CruxServerCore.quote(token) + "}" : "{}";
        if (json.equals(lastPolicy)) return;
        lastPolicy = json;
        // The team update is deferred to the main thread.
        core.host.runSync(() -> core.host.setTeam("crux_cosmetics", json));
    }

    /* повторная публикация последней подписи (или чтение файла, если публикаций не было) */
    void republish() {
        String j = lastPolicy;
        // Clearing lastPolicy first gets past publishPolicy()'s repeat check, so the same value is
        // sent again.
        lastPolicy = "";
        if (!j.isEmpty()) {
            // Reads the token back out of the stored JSON; "{}" stands for no token.
            String t = j.equals("{}") ? null : JsonParser.parseString(j).getAsJsonObject().get("t").getAsString();
            publishPolicy(t);
        } else {
            readPolicyFile();
        }
    }

    private void motd(String code) {
        // Does nothing when the code is unchanged, with null equal to null.
        if (code == null ? motdCode == null : code.equals(motdCode)) return;
        // Captured once, before any code is appended, so later codes replace each other instead of
        // stacking. A fixed text is used when no motd can be read.
        if (baseMotd == null) baseMotd = serverMotd() == null ? "A Minecraft Server" : serverMotd();
        motdCode = code;
        // For example, base "Hello" with code "X7" gives "Hello §8X7".
        String m = code == null ? baseMotd : baseMotd + " §8" + code;
        core.host.runSync(() -> core.host.motd(m));
    }

    /* motd из server.properties; null — файла нет или он не читается */
    private String serverMotd() {
        try {
            Path p = core.host.root().resolve("server.properties");
            if (!Files.exists(p)) return null;
            Properties pr = new Properties();
            try (BufferedReader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
                pr.load(r);
            }
            return pr.getProperty("motd");
        } catch (Exception e) {
            return null;
        }
    }

    /* POST к кабинету от имени сервера. null — не связан, ошибка или ответ с error. */
    JsonObject call(String path, JsonObject body) {
        // Returns null on any failure instead of throwing, so callers only need a null check.
        String i = id, s = secret;
        if (i == null || s == null) return null;
        try {
            JsonObject r = post(path, body, "CruxServer " + i + ":" + s);
            return r.has("error") ? null : r;
        } catch (Exception ex) { return null; }
    }

    private JsonObject post(String path, JsonObject body, String auth) throws Exception {
        // The URL is api + path, where api may come from link.json instead of the default.
        J_N_H_HttpRequest.Builder b = J_N_H_HttpRequest.newBuilder(URI.create(api + path))
                .timeout(Duration.ofSeconds(15))
                .header("content-type", "application/json")
                .header("user-agent", "CruxServer/" + version())
                .header("x-crux-lang", L.lang())
                .POST(J_N_H_HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
        // Pairing passes null, so that request carries no authorization header.
        if (auth != null) b.header("authorization", auth);
        // The HTTP status is not checked. Errors are recognised only by an "error" key in the
        // parsed body.
        J_N_H_HttpResponse<String> resp = HTTP.send(b.build(), J_N_H_HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // An empty body becomes {}. Text that is not valid JSON throws to the caller.
        JsonElement parsed = JsonParser.parseString(resp.body().isEmpty() ? "{}" : resp.body());
        return parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();  // не-объект в ответе → пустой объект
    }

    static String version() {
        // Reads Implementation-Version from the package's manifest and falls back to "dev" when it
        // is absent.
        String v = Link.class.getPackage().getImplementationVersion();
        return v == null ? "dev" : v;
    }
}
