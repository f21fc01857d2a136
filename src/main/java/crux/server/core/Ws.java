/*
 * Abstract WebSocket whose open() delegates to JdkWs only when SUPPORTED holds. Otherwise it
 * returns a future that has already failed with UnsupportedOperationException, so callers see the
 * failure through the future rather than as a thrown exception. SUPPORTED is computed once, when
 * the class loads.
 */
package crux.server.core;

import java.util.concurrent.CompletableFuture;

import xyz.wagyourtail.jvmdg.j11.NestHost;
import xyz.wagyourtail.jvmdg.j11.NestMembers;

// WebSocket 추상 — Java 11+ 에선 JDK 구현 사용, 그 이하는 미지원.
@NestMembers(Ws.Handler.class)
abstract class Ws {
    static final boolean SUPPORTED = java() >= 11 && has("java.net.http.WebSocket");

    @NestHost(Ws.class)
    interface Handler { default void open(Ws w) {} void text(Ws w, String m); void closed(int code, String reason); }

    abstract void send(String text);
    abstract void close(int code, String reason);

    static CompletableFuture<Ws> open(String url, int timeoutSec, Handler h) {
        if (!SUPPORTED) {
            CompletableFuture<Ws> f = new CompletableFuture<>();
            f.completeExceptionally(new UnsupportedOperationException("java.net.http.WebSocket (Java 11+)"));
            return f;
        }
        return JdkWs.open(url, timeoutSec, h);
    }

    private static int java() {
        String v = System.getProperty("java.specification.version", "8");
        // Example: 1.8 maps to 8 and 11 stays 11. Any value that cannot be parsed falls back to 8.
        try { return Integer.parseInt(v.startsWith("1.") ? v.substring(2) : v); } catch (NumberFormatException e) { return 8; }
    }

    private static boolean has(String cls) {
        // Passing false skips class initialization, and any Throwable counts as the class being
        // absent.
        try { Class.forName(cls, false, ClassLoader.getSystemClassLoader()); return true; } catch (Throwable e) { return false; }
    }
}
