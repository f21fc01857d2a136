package crux.server.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 욕설 필터 — 검사 대상 텍스트를 여러 정규화 뷰로 전개해 단어장 항목과 대조한다.
 *
 * <h2>정규화 파이프라인</h2>
 * <p>텍스트를 NFKC 정규화·제로폭 문자 제거·악센트 접기·소문자화를 거친 뒤 아래 뷰로 전개하고,
 * 단어장 항목이 뷰 중 하나에라도 걸리면 막는다.</p>
 * <ol>
 *   <li>{@code joined} — 글자·숫자만 남겨 붙인 문자열 → "씨 발" 같은 띄어쓰기 우회를 한 덩어리로 붙여서 커버.</li>
 *   <li>{@code lat} — 라틴 문자만 추출하되 시각 유사 글자·leet 표기를 치환("а"(키릴)→"a", "ω"→"w", "4"→"a" 등).
 *       {@code latShort}는 연속 중복 글자를 합친 lat.</li>
 *   <li>{@code tokens} — 단어 단위(원형+시각치환) → word-only 항목은 토큰 일치로 판정.</li>
 *   <li>{@code ko} — joined 안의 한글(완성형+자모)만.</li>
 *   <li>{@code jamo} — ko를 음절마다 초·중·종성으로 분해하고 복합모음·겹받침을 갈라(ㅘ→ㅗㅏ, ㄳ→ㄱㅅ)
 *       ㅔ→ㅐ, ㅖ→ㅒ로 접은 자모열. 음절 경계는 {@code bounds}에 기록해 경계에 맞는 일치만 인정한다.</li>
 *   <li>{@code typed} — 원문의 라틴 글자를 QWERTY 2벌식 자판으로 한글로 번역한 결과를 jamo와 같은 방식으로 분해·대조.</li>
 * </ol>
 * <h2>온라인 갱신 (/v1/filter)</h2>
 * <p>{@link #refresh}가 {@value #REFRESH_MS}ms마다 {@code /v1/filter}를 GET하되,
 * {@code ?v=현재버전}을 붙여 보내고 변화가 없으면 {@code same} 플래그 응답만 받는다. 받은 단어장은 데이터 디렉터리에
 * 캐시돼 재기동 시 네트워크 없이 복원된다. 갱신 실패 시 직전 단어장(디스크 캐시→내장 최소 세트)을 그대로 쓴다.</p>
 * <h2>유틸</h2>
 * <p>{@link #find}는 맞은 단어의 category를 돌려준다(예: "abuse").</p>
 */
public final class CruxFilter {

    /** 갱신 주기(6시간). 못 받아도 직전 단어장이 남는다. */
    static final long REFRESH_MS = 6L * 60L * 60L * 1000L;
    /** 갱신 실패 시 이 시간 뒤에 다시 시도한다. */
    private static final long MIN_AGE_MS = 30L * 60L * 1000L;
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();

    /** 단어장 한 항목. category 예: abuse·hate·sexual·fake. wordOnly면 라틴 단어는 토큰 단위로만 대조. */
    record Word(String w, String category, boolean wordOnly) {}
    /** 단어장 묶음 — 항목들 + 면책(allow) + 원격 버전. */
    record Lists(List<Word> words, List<String> allow, String version) {}

    /** 내장 최소 세트 — 캐시도 원격도 없을 때의 폴백. */
    private static final Lists BUILTIN = new Lists(List.of(
            new Word("씨발", "abuse", false), new Word("시발", "abuse", false), new Word("병신", "abuse", false),
            new Word("좆", "abuse", false), new Word("ㅅㅂ", "abuse", false), new Word("ㅂㅅ", "abuse", false),
            new Word("개새끼", "abuse", false), new Word("니애미", "abuse", false),
            new Word("섹스", "sexual", false), new Word("fuck", "abuse", false), new Word("nigger", "hate", false),
            new Word("cunt", "abuse", false)), List.of("시발점", "시발역", "essex", "sussex"), "builtin");

    private final Path cacheFile;
    private volatile Lists lists = BUILTIN;
    private volatile long fetchedAt;

    /** dataDir/filter-cache.json 에서 지난번 받은 단어장을 복원한다(있으면). */
    CruxFilter(Path dataDir) {
        this.cacheFile = dataDir.resolve("filter-cache.json");
        // A missing, unreadable or wordless cache leaves BUILTIN in place.
        try { if (Files.exists(cacheFile)) { Lists l = parse(JsonParser.parseString(Files.readString(cacheFile, StandardCharsets.UTF_8))); if (l != null) lists = l; } }
        catch (Exception ignored) {}
    }

    /** ?v= 로 변화 확인. 변화 없으면 캐시 그대로, 변화 있으면 새 단어장을 받아 캐시에 쓴다. 실패는 조용히 넘긴다. */
    void refresh(String remote) {
        long now = System.currentTimeMillis();
        // fetchedAt starts at 0, so the first call always fetches, even when the constructor
        // restored a cache.
        if (now - fetchedAt < REFRESH_MS) return;
        // Stamped before the request, so a "same" reply or an empty list also waits the full
        // REFRESH_MS before the next try.
        fetchedAt = now;
        try {
            String v = lists.version();
            // The builtin set sends no ?v, so the server always answers with a full list.
            HttpRequest req = HttpRequest.newBuilder(URI.create(remote + "/v1/filter" + ("builtin".equals(v) ? "" : "?v=" + v)))
                    .timeout(Duration.ofSeconds(15)).header("user-agent", "CruxServer/" + Link.version()).GET().build();
            HttpResponse<String> res = HTTP.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (res.statusCode() != 200) throw new IllegalStateException("HTTP " + res.statusCode());
            JsonElement j = JsonParser.parseString(res.body());
            // {same:true} — 변화 없음. 현재 단어장을 그대로 쓴다.
            if (j.isJsonObject() && Store.bool(j.getAsJsonObject(), "same", false)) return;
            Lists l = parse(j);
            // A reply without usable words keeps the current list and is not written to the cache.
            if (l == null) return;
            // The in-memory list is swapped before the cache write. If the write throws, the new
            // list stays active but a retry is scheduled after MIN_AGE_MS.
            lists = l;
            Files.createDirectories(cacheFile.getParent());
            Files.writeString(cacheFile, res.body(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            // Backdates fetchedAt so that now - fetchedAt equals REFRESH_MS - MIN_AGE_MS (5h30m).
            // The check above then passes again after 30 minutes instead of 6 hours.
            fetchedAt = now - REFRESH_MS + MIN_AGE_MS;    // MIN_AGE_MS 뒤에 다시 시도
        }
    }

    /** JSON을 Lists로. words가 없거나 비면 null(현 단어장을 유지). */
    static Lists parse(JsonElement j) {
        if (j == null || !j.isJsonObject()) return null;
        JsonObject o = j.getAsJsonObject();
        if (!o.has("words") || !o.get("words").isJsonArray()) return null;
        List<Word> words = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("words")) {
            // Entries are arrays of [word, category?, "w"?]. Empty arrays, non-arrays and empty
            // words are skipped, and category defaults to "abuse".
            if (e.isJsonArray() && !e.getAsJsonArray().isEmpty()) {
                JsonArray a = e.getAsJsonArray();
                String w = a.get(0).getAsString();
                if (w.isEmpty()) continue;
                words.add(new Word(w, a.size() > 1 ? a.get(1).getAsString() : "abuse", a.size() > 2 && "w".equals(a.get(2).getAsString())));
            }
        }
        List<String> allow = new ArrayList<>();
        for (JsonElement e : Store.arr(o, "allow")) if (e.isJsonPrimitive() && !e.getAsString().isEmpty()) allow.add(e.getAsString());
        // Longest first, so a shorter allow entry cannot cut into a longer one before the longer
        // one is removed.
        allow.sort((a, b) -> b.length() - a.length());    // 긴 것 먼저
        return words.isEmpty() ? null : new Lists(words, allow, Store.str(o, "version", ""));
    }

    /** 금지 단어를 찾아 그 category를 돌려준다("abuse" 같은). 없으면 null. */
    public String find(String text) {
        if (text == null || text.isBlank()) return null;
        Lists l = lists;
        // Reads the volatile field once, so words and allow come from the same Lists even if
        // refresh swaps it meanwhile.
        Views v = views(text, l.allow());
        for (Word w : l.words()) {
            // fake 카테고리는 건너뛴다.
            if ("fake".equals(w.category())) continue;
            // Words are tried in list order, and the first hit's category is returned.
            if (hit(v, w.w(), w.wordOnly())) return w.category();
        }
        return null;
    }

    /* ── 정규화 뷰 ─────────────────────────── */

    private static final Map<Character, Character> LEET = Map.ofEntries(
            Map.entry('0', 'o'), Map.entry('1', 'i'), Map.entry('3', 'e'), Map.entry('4', 'a'),
            Map.entry('5', 's'), Map.entry('7', 't'), Map.entry('8', 'b'), Map.entry('9', 'g'),
            Map.entry('@', 'a'), Map.entry('$', 's'), Map.entry('!', 'i'), Map.entry('|', 'l'),
            Map.entry('€', 'e'), Map.entry('¥', 'y'));
    /** 시각 유사 글자(키릴·그리스 등)→라틴. */
    private static final Map<Character, String> LOOK = new HashMap<>();
    static {
        String[] p = { "\u0444","f", "\u0430","a", "\u0432","b", "\u0435","e", "\u0451","e", "\u043a","k",
                       "\u043c","m", "\u043d","h", "\u043e","o", "\u0440","p", "\u0441","c", "\u0442","t",
                       "\u0443","y", "\u0445","x", "\u0456","i", "\u0458","j", "\u0455","s", "\u0501","d",
                       "\u0261","g", "\u00df","ss", "\u03b1","a", "\u03b2","b", "\u03b5","e", "\u03b7","n",
                       "\u03b9","i", "\u03ba","k", "\u03bd","v", "\u03bf","o", "\u03c1","p", "\u03c4","t",
                       "\u03c5","u", "\u03c7","x", "\u03c9","w" };
        for (int i = 0; i < p.length; i += 2) LOOK.put(p[i].charAt(0), p[i + 1]);
    }
    private static final Pattern ZERO_WIDTH = Pattern.compile("[\\u200B-\\u200F\\u2060-\\u2064\\uFEFF\\u00AD\\u034F\\u180E]");
    private static final Pattern NON_WORD = Pattern.compile("[^\\p{L}\\p{N}]+");

    // 두벌식 자모 — 초성 19, 중성 21, 종성 28(없음+27)
    private static final String CHO = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";
    private static final String JUNG = "ㅏㅐㅑㅒㅓㅔㅕㅖㅗㅘㅙㅚㅛㅜㅝㅞㅟㅠㅡㅢㅣ";
    private static final String[] JONG = { "", "ㄱ","ㄲ","ㄳ","ㄴ","ㄵ","ㄶ","ㄷ","ㄹ","ㄺ","ㄻ","ㄼ","ㄽ","ㄾ","ㄿ","ㅀ","ㅁ","ㅂ","ㅄ","ㅅ","ㅆ","ㅇ","ㅈ","ㅊ","ㅋ","ㅌ","ㅍ","ㅎ" };

    /** 복합모음·겹받침 → 낱자모 분해. */
    private static final Map<Character, String> SPLIT = new HashMap<>();
    /** 두 모음 시퀀스 → 결합 모음. */
    private static final Map<String, Character> VOWEL_PAIR = new HashMap<>();
    /** 겹받침 시퀀스(2문자) → 결합 종성. */
    private static final Map<String, Character> JONG_PAIR = new HashMap<>();
    static {
        String[] sp = { "ㄳ","ㄱㅅ", "ㄵ","ㄴㅈ", "ㄶ","ㄴㅎ", "ㄺ","ㄹㄱ", "ㄻ","ㄹㅁ", "ㄼ","ㄹㅂ",
                        "ㄽ","ㄹㅅ", "ㄾ","ㄹㅌ", "ㄿ","ㄹㅍ", "ㅀ","ㄹㅎ", "ㅄ","ㅂㅅ",
                        "ㅘ","ㅗㅏ", "ㅙ","ㅗㅐ", "ㅚ","ㅗㅣ", "ㅝ","ㅜㅓ", "ㅞ","ㅜㅔ", "ㅟ","ㅜㅣ", "ㅢ","ㅡㅣ" };
        for (int i = 0; i < sp.length; i += 2) SPLIT.put(sp[i].charAt(0), sp[i + 1]);
        String[] vp = { "ㅗㅏ","ㅘ", "ㅗㅐ","ㅙ", "ㅗㅣ","ㅚ", "ㅜㅓ","ㅝ", "ㅜㅔ","ㅞ", "ㅜㅣ","ㅟ", "ㅡㅣ","ㅢ" };
        for (int i = 0; i < vp.length; i += 2) VOWEL_PAIR.put(vp[i], vp[i + 1].charAt(0));
        String[] jp = { "ㄱㅅ","ㄳ", "ㄴㅈ","ㄵ", "ㄴㅎ","ㄶ", "ㄹㄱ","ㄺ", "ㄹㅁ","ㄻ", "ㄹㅂ","ㄼ", "ㄹㅅ","ㄽ",
                        "ㄹㅌ","ㄾ", "ㄹㅍ","ㄿ", "ㄹㅎ","ㅀ", "ㅂㅅ","ㅄ" };
        for (int i = 0; i < jp.length; i += 2) JONG_PAIR.put(jp[i], jp[i + 1].charAt(0));
    }

    private static boolean isSyl(char c) { return c >= 0xAC00 && c <= 0xD7A3; }
    /**
     * Covers compatibility jamo (U+3131–U+3163) and conjoining jamo (U+1100–U+11FF).
     */
    private static boolean isJamo(char c) { return (c >= 0x3131 && c <= 0x3163) || (c >= 0x1100 && c <= 0x11FF); }
    private static boolean isKo(char c) { return isSyl(c) || isJamo(c); }
    /**
     * Lowercase only, since views lowercases its input first.
     */
    private static boolean isLatin(char c) { return (c >= 'a' && c <= 'z'); }
    private static boolean isVowel(char c) { return JUNG.indexOf(c) >= 0; }

    /** 복합모음·겹받침을 낱자모로 가르고 ㅔ→ㅐ, ㅖ→ㅒ로 접는다. */
    private static String fuzz(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            String sp = SPLIT.get(c);
            // ㅔ/ㅖ are folded after splitting, so ㅞ becomes ㅜㅔ and then ㅜㅐ.
            for (char j : (sp != null ? sp : String.valueOf(c)).toCharArray()) b.append(j == 'ㅔ' ? 'ㅐ' : j == 'ㅖ' ? 'ㅒ' : j);
        }
        return b.toString();
    }

    /** 한글 텍스트를 단위 목록으로 분해한다 — 음절마다 [초][중][종], 낱자모는 그 자체. 각 단위는 fuzz를 거친다.
     *  한글이 아닌 글자는 건너뛴다. */
    private static List<String> jamoUnits(String text) {
        List<String> out = new ArrayList<>();
        for (int k = 0; k < text.length(); k++) {
            char c = text.charAt(k);
            if (isSyl(c)) {
                int i = c - 0xAC00;
                // Splits a syllable offset into its jamo indexes. For example "씨" = 0xC528 gives i
                // = 6440, cho 6440/588 = 10 (ㅆ), jung (6440%588)/28 = 20 (ㅣ), jong 0 (none).
                out.add(fuzz("" + CHO.charAt(i / 588) + JUNG.charAt((i % 588) / 28) + JONG[i % 28]));
            } else if (isJamo(c)) out.add(fuzz(String.valueOf(c)));
        }
        return out;
    }

    /* ── 키보드배열 오타 추측 (QWERTY→한글, 2벌식만) ─────────────
       영문 자판으로 친 라틴 글자열을 2벌식 자모로 옮긴다. 매핑이 없는 글자는 공백이 된다. */
    private static final Map<Character, Character> KEYMAP = new HashMap<>();
    static {
        String keys = "qwertyuiopasdfghjklzxcvbnm", jamo = "ㅂㅈㄷㄱㅅㅛㅕㅑㅐㅔㅁㄴㅇㄹㅎㅗㅓㅏㅣㅋㅌㅊㅍㅠㅜㅡ";
        for (int i = 0; i < keys.length(); i++) KEYMAP.put(keys.charAt(i), jamo.charAt(i));
        // 시프트 키 — 쌍자음·ㅒ·ㅖ는 대문자로 따로 매핑한다(소문자 매핑은 건드리지 않음).
        keys = "QWEROTP";
        jamo = "ㅃㅉㄸㄲㅒㅆㅖ";
        for (int i = 0; i < keys.length(); i++) KEYMAP.put(keys.charAt(i), jamo.charAt(i));
    }

    // ── 뷰 ──────────────────────

    /** 정규화 뷰(joined, lat/latShort, tokens, ko·jamo+음절 경계, typed+경계). */
    record Views(String raw, String joined, String lat, String latShort, List<String> tokens,
                 String ko, String jamo, Set<Integer> bounds,
                 String typed, Set<Integer> tBounds) {}

    /**
     * Collapses runs of one character, e.g. "aabbba" becomes "aba". Empty input returns empty.
     */
    private static String squeeze(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) if (b.length() == 0 || b.charAt(b.length() - 1) != s.charAt(i)) b.append(s.charAt(i));
        return b.toString();
    }

    private static String removeAll(String s, List<String> allow) {
        for (String a : allow) s = s.replace(a, "");
        return s;
    }

    static Views views(String text, List<String> allow) {
        // NFKC turns compatibility jamo such as ㄱ (U+3131) into conjoining jamo (U+1100). toCompat
        // maps them back so the CHO/JUNG/JONG lookups and the ㅅㅂ-style entries still apply.
        String s = toCompat(Normalizer.normalize(text, Normalizer.Form.NFKC));
        s = ZERO_WIDTH.matcher(s).replaceAll("");

        StringBuilder acc = new StringBuilder();    // raw
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // This covers Latin-1 Supplement and Latin Extended-A/B. Characters with no combining
            // mark, such as ß, pass through unchanged and are handled by LOOK later.
            if (c >= 0xC0 && c <= 0x24F) {
                // 악센트 접기 — NFD로 갈라 결합부호(U+0300–U+036F)만 뺀다("é"→"e").
                acc.append(Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD).replaceAll("[\\u0300-\\u036F]", ""));
            } else acc.append(c);
        }
        // Locale.ROOT keeps lowercasing independent of the server's default locale. acc keeps its
        // case for typed, where shifted keys give doubled consonants and ㅒ/ㅖ.
        String raw = acc.toString().toLowerCase(Locale.ROOT);
        StringBuilder jb = new StringBuilder();
        raw.codePoints().filter(Character::isLetterOrDigit).forEach(jb::appendCodePoint);
        // Allow entries are removed here, and ko/jamo are derived from joined. So "시발점" stops "시발"
        // from hitting those views, while typed is built from acc and is not affected.
        String joined = removeAll(jb.toString(), allow);

        StringBuilder lb = new StringBuilder();     // lat
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // LOOK is consulted before LEET. Anything that does not end up as a-z, including
            // Hangul and punctuation, is dropped, so "f.u.c.k" becomes "fuck".
            String m = LOOK.containsKey(c) ? LOOK.get(c) : (LEET.containsKey(c) ? String.valueOf(LEET.get(c)) : String.valueOf(c));
            for (char ch : m.toCharArray()) if (isLatin(ch)) lb.append(ch);
        }
        String lat = removeAll(lb.toString(), allow);

        List<String> tokens = new ArrayList<>();
        for (String t : NON_WORD.split(raw)) if (!t.isEmpty()) tokens.add(t);
        int n = tokens.size();
        // n is fixed before the loop, so the mapped variants appended to tokens are not processed
        // again. The list ends up holding the originals followed by their mapped forms.
        for (int k = 0; k < n; k++) {
            StringBuilder tb = new StringBuilder();
            for (char c : tokens.get(k).toCharArray())
                tb.append(LOOK.containsKey(c) ? LOOK.get(c) : (LEET.containsKey(c) ? String.valueOf(LEET.get(c)) : String.valueOf(c)));
            tokens.add(tb.toString());
        }

        StringBuilder kb = new StringBuilder();     // ko = joined 안의 한글(완성형+자모)
        for (int i = 0; i < joined.length(); i++) if (isKo(joined.charAt(i))) kb.append(joined.charAt(i));
        String ko = kb.toString();
        List<String> units = CruxFilter.jamoUnits(ko);    // ko의 자모 단위 + 그 경계.
        Set<Integer> bounds = new HashSet<>();
        bounds.add(0);
        int p = 0;
        // bounds holds 0 and the running end offset of each unit. For example "씨발" gives units
        // "ㅆㅣ","ㅂㅏㄹ", so bounds is {0,2,5}.
        for (String u : units) bounds.add(p += u.length());
        StringBuilder eb = new StringBuilder();     // 키보드배열 오타 번역 입력: 원문의 라틴 글자만
        for (int i = 0; i < acc.length(); i++) {
            char c = acc.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) eb.append(c);
        }
        String jamo = String.join("", units);
        List<String> tUnits = CruxFilter.jamoUnits(qwertyToHangul(eb.toString()).replaceAll("\\s", ""));
        Set<Integer> tBounds = new HashSet<>();
        tBounds.add(0);
        p = 0;
        for (String u : tUnits) tBounds.add(p += u.length());
        // latShort — 연속 중복 글자를 합친 lat(예: "jjajang"→"jajang").
        return new Views(raw, joined, lat, squeeze(lat), tokens, ko, jamo, bounds, String.join("", tUnits), tBounds);
    }

    /** NFKC가 만든 첫가끝 자모(U+1100대)를 호환 자모로 되돌린다. */
    private static String toCompat(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 0x1100 && c <= 0x1112) b.append(CHO.charAt(c - 0x1100));
            else if (c >= 0x1161 && c <= 0x1175) b.append(JUNG.charAt(c - 0x1161));
            else if (c >= 0x11A8 && c <= 0x11C2) b.append(JONG[c - 0x11A8 + 1]);
            else b.append(c);
        }
        return b.toString();
    }

    /** w가 j 안에서 시작·끝이 모두 단위 경계에 놓인 자리에 있는가. */
    private static boolean inJamo(String j, Set<Integer> bounds, String w) {
        int i = j.indexOf(w);
        while (i >= 0) {
            // Both ends must sit on unit boundaries. For example, "발" (ㅂㅏㄹ) does not match inside
            // "바로" (ㅂㅏ|ㄹㅗ, bounds {0,2,4}), because offset 3 is not a boundary.
            if (bounds.contains(i) && bounds.contains(i + w.length())) return true;
            // Restarts one past the last hit so overlapping occurrences are also tested.
            i = j.indexOf(w, i + 1);
        }
        return false;
    }

    /** 영문 자판 입력열을 2벌식 한글 음절로 조립한다. 겹모음·겹받침도 합친다.
     *  자판 매핑이 없는 글자는 공백으로, 음절이 되지 못한 자모는 그대로 둔다. */
    static String qwertyToHangul(String s) {
        Character[] js = new Character[s.length()];
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            Character m = KEYMAP.get(c);
            // Exact lookup first, so shifted keys get their doubled consonant or ㅒ/ㅖ. Other
            // capitals fall back to the lowercase key.
            js[i] = m != null ? m : KEYMAP.get(Character.toLowerCase(c));
        }
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < js.length) {
            Character c = js[i];
            // A key with no mapping becomes a space, which views strips before splitting into
            // units.
            if (c == null) { out.append(' '); i++; continue; }
            if (!isVowel(c) && CHO.indexOf(c) >= 0 && i + 1 < js.length && js[i + 1] != null && isVowel(js[i + 1])) {
                char v = js[i + 1]; int k = i + 2;
                if (k < js.length && js[k] != null && VOWEL_PAIR.containsKey("" + v + js[k])) { v = VOWEL_PAIR.get("" + v + js[k]); k++; }
                String jong = "";
                // 뒤에 모음이 오는 자음은 종성이 아니라 다음 음절의 초성으로 둔다.
                if (k < js.length && js[k] != null && !isVowel(js[k]) && jongIndex(String.valueOf(js[k])) > 0
                        && (k + 1 >= js.length || js[k + 1] == null || !isVowel(js[k + 1]))) {
                    String cur = String.valueOf(js[k]); k++;
                    // A double final is merged only when the following key is not a vowel.
                    // Otherwise the second consonant starts the next syllable.
                    if (k < js.length && js[k] != null && JONG_PAIR.containsKey("" + cur + js[k])
                            && (k + 1 >= js.length || js[k + 1] == null || !isVowel(js[k + 1]))) { cur = String.valueOf(JONG_PAIR.get("" + cur + js[k])); k++; }
                    jong = cur;
                }
                // Composes the syllable as 0xAC00 + cho*588 + jung*28 + jong, with 588 = 21*28.
                // For example "tkf" gives ㅅ(9), ㅏ(0), ㄹ(8), so 0xAC00 + 9*588 + 8 = 0xC0B4, which
                // is "살". An empty jong string gives index 0.
                out.append((char) (0xAC00 + CHO.indexOf(c) * 21 * 28 + JUNG.indexOf(v) * 28 + Math.max(0, jongIndex(jong))));
                i = k;
            } else {
                out.append(c);                        // 음절이 되지 못한 자음·모음은 그 자모 그대로.
                i++;
            }
        }
        return out.toString();
    }

    private static int jongIndex(String t) {
        for (int i = 0; i < JONG.length; i++) if (JONG[i].equals(t)) return i;
        return -1;
    }

    /** 단어 적중 판정: 혼합=joined 리터럴, 한글=ko·자모 대조, 라틴=lat(+단축판/토큰), 그 외=joined·raw. */
    static boolean hit(Views v, String w, boolean wordOnly) {
        boolean hasKo = false, hasLat = false, onlyJamo = true;
        for (int i = 0; i < w.length(); i++) {
            char c = w.charAt(i);
            if (isKo(c)) hasKo = true;
            if (isLatin(c)) hasLat = true;
            if (!isJamo(c)) onlyJamo = false;
        }
        // A word that mixes Hangul and Latin is only matched literally against joined.
        if (hasKo && hasLat) return v.joined().contains(w);
        if (hasKo) {
            // Bare-jamo entries like "ㅅㅂ" are matched literally, without syllable decomposition.
            if (onlyJamo) return v.ko().contains(w) || v.joined().contains(w);
            if (v.ko().contains(w)) return true;
            // 음절 경계에 맞춘 자모 단위 대조.
            String wj = String.join("", jamoUnits(w));
            if (inJamo(v.jamo(), v.bounds(), wj)) return true;
            // QWERTY 오타 회복 — 2글자 이상인 단어만.
            return w.codePointCount(0, w.length()) >= 2 && v.typed().length() >= wj.length() && inJamo(v.typed(), v.tBounds(), wj);
        }
        if (hasLat) {
            // A token matches as is, with its runs collapsed, or with a trailing "s" added to the
            // word.
            if (wordOnly) return v.tokens().stream().anyMatch(t -> t.equals(w) || squeeze(t).equals(w) || t.equals(w + "s"));
            // Both sides are squeezed, so a word with its own doubled letter still lines up with
            // latShort.
            return v.lat().contains(w) || v.latShort().contains(squeeze(w));
        }
        // The second test keeps only the letters and digits of raw, without removing allow
        // entries.
        return v.joined().contains(w) || NON_WORD.matcher(v.raw()).replaceAll("").contains(w);
    }
}
