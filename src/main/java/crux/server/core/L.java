/*
 * Resolves translation keys for the language named in the data directory's config.json. init
 * records the directory, clears cached tables, reads the language code and copies bundled files
 * into data/lang when they are absent. t looks up a key through a fallback chain. Each table is
 * loaded at most once per init into CACHE by merging the jar resource with the data-folder file
 * through a small flat JSON reader.
 */
package crux.server.core;

import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j9.stub.java_base.J_I_InputStream;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * I18n — 로컬라이즈. config.json "language"(xx_xx 형식)로 언어를 선택한다.
 * 해석 순서: jar 내장 파일 위에 data/lang/{code}.json을 덮어씀 → en_us(ko 계열이 아니면) → ko_kr → 키 문자열.
 */
public final class L {
    /**
     * Matches only lowercase codes such as "en_us"; a value like "en_US" does not match and leaves
     * the current language in place.
     */
    private static final Pattern LANG = Pattern.compile("\"language\"\\s*:\\s*\"([a-z]{2}_[a-z]{2})\"");
    private static final String[] BUNDLED = {"ko_kr", "en_us", "de_de", "fr_fr", "ja_jp"};
    private static final Map<String, Map<String, String>> CACHE = new ConcurrentHashMap<>();
    private static volatile String lang = "ko_kr";
    private static volatile Path dir;

    private L() {}

    /** 데이터 디렉터리 설정 + config 언어 판독 + 내장 언어 파일 추출(없는 것만). */
    public static void init(Path dataDir) {
        dir = dataDir;
        // Clearing forces tables to reload from the new directory; lang itself is not reset, so a
        // config without a matching language keeps the previous value.
        CACHE.clear();
        try {
            Path cfg = dataDir.resolve("config.json");
            if (Files.exists(cfg)) {
                var m = LANG.matcher(Files.readString(cfg));
                if (m.find()) lang = m.group(1);
            }
            Path ld = dataDir.resolve("lang");
            Files.createDirectories(ld);
            for (String code : BUNDLED) {
                Path f = ld.resolve(fileName(code));
                // Existing files are never overwritten, so edits in the data folder survive
                // restarts.
                if (Files.exists(f)) continue;
                try (InputStream in = L.class.getResourceAsStream(resourcePath(code))) {
                    if (in != null) Files.copy(in, f);
                }
            }
        } catch (Exception ignored) {
            /* 실패해도 폴백 체인으로 동작 */
        }
    }

    /** 현재 언어 코드. */
    public static String lang() {
        return lang;
    }

    /** 키 조회 — 없으면 키 문자열 그대로. */
    public static String t(String key) {
        String v = file(lang).get(key);
        // Languages starting with "ko" skip English and go straight to the Korean fallback.
        if (v == null && !lang.startsWith("ko")) v = file("en_us").get(key);
        if (v == null) v = file("ko_kr").get(key); // 최종 폴백은 한국어
        return v == null ? key : v;
    }

    private static Map<String, String> file(String code) {
        // An empty map is cached as well, so a language with no files is not retried until the
        // next init.
        return CACHE.computeIfAbsent(code, L::load);
    }

    private static Map<String, String> load(String code) {
        Map<String, String> out = new ConcurrentHashMap<>();
        try (InputStream b = L.class.getResourceAsStream(resourcePath(code))) {
            if (b != null) parse(new String(J_I_InputStream.readAllBytes(b), StandardCharsets.UTF_8), out);
        } catch (Exception ignored) {
        }
        Path d = dir; // init 전이면 null
        // Before init only the jar resource contributes; afterwards the folder file is parsed
        // second, so its keys replace bundled ones.
        if (d != null) try {
            Path f = d.resolve("lang").resolve(fileName(code));
            if (Files.exists(f)) parse(Files.readString(f), out); // 데이터 폴더 파일이 내장값을 덮는다
        } catch (Exception ignored) {
        }
        return out;
    }

    /** 플랫 {"k":"v"} 파서 — 값 이스케이프는 \b \f \n \r \t \\uXXXX 를 해석하고 나머지는 그 문자 그대로.
     *  문자열이 아닌 값은 건너뛴다. */
    private static void parse(String s, Map<String, String> out) {
        int i = 0, n = s.length();
        while (i < n) {
            int k0 = s.indexOf('"', i);
            if (k0 < 0) break;
            StringBuilder key = new StringBuilder();
            // readJsonString returns the index just past the closing quote, which is where the
            // colon search starts.
            i = readJsonString(s, k0 + 1, key);
            int colon = s.indexOf(':', i);
            if (colon < 0) break;
            int p = colon + 1;
            while (p < n && Character.isWhitespace(s.charAt(p))) p++;
            if (p < n && s.charAt(p) == '"') {
                StringBuilder val = new StringBuilder();
                i = readJsonString(s, p + 1, val);
                out.put(key.toString(), val.toString());
            } else {
                i = p + 1; // 비문자열 값 스킵
            }
        }
    }

    private static int readJsonString(String s, int i, StringBuilder sb) {
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i++);
            if (c == '"') break;
            if (c == '\\' && i < n) {
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> sb.append('\n');
                    case 't' -> sb.append('\t');
                    case 'r' -> sb.append('\r');
                    case 'b' -> sb.append('\b');
                    case 'f' -> sb.append('\f');
                    case 'u' -> { sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> sb.append(e); // \" \\ 는 리터럴 따라옴
                }
            } else {
                sb.append(c);
            }
        }
        return i;
    }

    private static String fileName(String code) {
        return code + ".json";
    }

    private static String resourcePath(String code) {
        return "/crux-lang/" + code + ".json";
    }
}
