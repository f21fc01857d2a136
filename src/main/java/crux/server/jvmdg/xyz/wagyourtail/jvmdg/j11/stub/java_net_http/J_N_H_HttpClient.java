/*
 * Wraps java.net.http.HttpClient so that callers work only with the J_N_H_ request and response
 * types. send and sendAsync unwrap the request and the body handler, call the real client, and
 * wrap the response it returns. Builder exposes only connectTimeout before build.
 */
package crux.server.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_net_http;

import java.io.IOException;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

public class J_N_H_HttpClient {
    private final HttpClient client;

    private J_N_H_HttpClient(HttpClient client) {
        this.client = client;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public <T> J_N_H_HttpResponse<T> send(J_N_H_HttpRequest request, J_N_H_HttpResponse.BodyHandler<T> handler)
            throws IOException, InterruptedException {
        return new J_N_H_HttpResponse<>(client.send(request.request, handler.handler));
    }

    public <T> CompletableFuture<J_N_H_HttpResponse<T>> sendAsync(J_N_H_HttpRequest request,
            J_N_H_HttpResponse.BodyHandler<T> handler) {
        // thenApply wraps the response once the future completes. A failed exchange passes its
        // exception through without wrapping.
        return client.sendAsync(request.request, handler.handler).thenApply(J_N_H_HttpResponse::new);
    }

    public static class Builder {
        private final HttpClient.Builder builder = HttpClient.newBuilder();

        public Builder connectTimeout(Duration duration) {
            builder.connectTimeout(duration);
            return this;
        }

        public J_N_H_HttpClient build() {
            return new J_N_H_HttpClient(builder.build());
        }
    }
}
