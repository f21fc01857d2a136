/*
 * Wraps an HttpResponse and the body handlers that produce one. Only J_N_H_HttpClient builds
 * responses, through the package-private constructor, and it reads each handler's inner field.
 * ofString without a charset decodes by the response's Content-Type and falls back to UTF-8.
 * discarding gives a null body.
 */
package crux.server.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_net_http;

import java.net.http.HttpResponse;
import java.nio.charset.Charset;

public class J_N_H_HttpResponse<T> {
    private final HttpResponse<T> response;

    J_N_H_HttpResponse(HttpResponse<T> response) {
        this.response = response;
    }

    public int statusCode() {
        return response.statusCode();
    }

    public T body() {
        return response.body();
    }

    public static class BodyHandler<T> {
        final HttpResponse.BodyHandler<T> handler;

        BodyHandler(HttpResponse.BodyHandler<T> handler) {
            this.handler = handler;
        }
    }

    public static class BodyHandlers {
        public static BodyHandler<String> ofString() {
            return new BodyHandler<>(HttpResponse.BodyHandlers.ofString());
        }

        public static BodyHandler<String> ofString(Charset charset) {
            return new BodyHandler<>(HttpResponse.BodyHandlers.ofString(charset));
        }

        public static BodyHandler<Void> discarding() {
            return new BodyHandler<>(HttpResponse.BodyHandlers.discarding());
        }
    }
}
