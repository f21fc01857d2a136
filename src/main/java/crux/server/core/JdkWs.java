/*
 * Adapts a JDK WebSocket to Ws. open() obtains a shared HttpClient through reflection and builds
 * the connection with a connect timeout. Its listener reassembles partial text frames and passes
 * each complete message to the Handler. Every callback wraps the same socket in a new JdkWs.
 */
package crux.server.core;

import java.net.URI;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/** java.net.http.WebSocket 기반 Ws. HttpClient는 리플렉션으로 얻는다. */
final class JdkWs extends Ws {
    private final WebSocket w;

    JdkWs(WebSocket w) {
        this.w = w;
    }

    /**
     * Created lazily on the first open and reused afterwards; open being static synchronized keeps
     * two callers from both creating it.
     */
    private static Object http; // HttpClient — 재사용

    static synchronized CompletableFuture<Ws> open(String url, int timeoutSec, Handler h) {
        WebSocket.Builder b;
        long sec;
        try {
            Class<?> hc = Class.forName("java.net.http.HttpClient");
            if (http == null) http = hc.getMethod("newHttpClient").invoke(null);
            b = (WebSocket.Builder) hc.getMethod("newWebSocketBuilder").invoke(http);
            // A timeout of zero or less falls back to 10 seconds.
            sec = timeoutSec > 0 ? timeoutSec : 10;
        } catch (ReflectiveOperationException e) { // 연결 불가로 취급
            var f = new CompletableFuture<Ws>();
            f.completeExceptionally(e);
            return f;
        }
        b = b.connectTimeout(Duration.ofSeconds(sec));
        return b.buildAsync(URI.create(url), new WebSocket.Listener() {
            private final StringBuilder frame = new StringBuilder();

            @Override
            public void onOpen(WebSocket s) {
                h.open(new JdkWs(s));
                // The JDK listener only receives further messages after request(); omitting this
                // would stall the connection after opening.
                s.request(1L);
            }

            @Override
            public CompletionStage<?> onText(WebSocket s, CharSequence data, boolean last) {
                // frame belongs to this listener, so fragments accumulate until the part marked
                // last and are then cleared for the next message.
                frame.append(data);
                if (last) {
                    String msg = frame.toString();
                    frame.setLength(0);
                    h.text(new JdkWs(s), msg);
                }
                s.request(1L);
                return null;
            }

            @Override
            public CompletionStage<?> onClose(WebSocket s, int code, String reason) {
                h.closed(code, reason);
                return null;
            }

            @Override
            public void onError(WebSocket s, Throwable e) {
                // Errors reach the handler as a close with code -1 and the exception message,
                // which becomes the text "null" when absent.
                h.closed(-1, String.valueOf(e.getMessage()));
            }
        }).thenApply(JdkWs::new);
    }

    @Override
    void send(String text) {
        // true marks this as the final part, so each call sends one whole message.
        w.sendText(text, true);
    }

    @Override
    void close(int code, String reason) {
        w.sendClose(code, reason);
    }
}
