/*
 * Wraps HttpRequest and its builder. Each builder call forwards to the real builder and returns
 * this for chaining, and build wraps the finished request. BodyPublisher holds a real publisher
 * and is made only through BodyPublishers. The package-private fields let J_N_H_HttpClient and the
 * builder reach the inner objects.
 */
package crux.server.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_net_http;

import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.Charset;
import java.time.Duration;

public class J_N_H_HttpRequest {
    /**
     * Package-private so that J_N_H_HttpClient.send and sendAsync can hand it to the real client.
     */
    final HttpRequest request;

    private J_N_H_HttpRequest(HttpRequest request) {
        this.request = request;
    }

    public static Builder newBuilder(URI uri) {
        return new Builder(HttpRequest.newBuilder(uri));
    }

    public static class Builder {
        private final HttpRequest.Builder builder;

        private Builder(HttpRequest.Builder builder) {
            this.builder = builder;
        }

        public Builder timeout(Duration duration) {
            builder.timeout(duration);
            return this;
        }

        public Builder header(String name, String value) {
            builder.header(name, value);
            return this;
        }

        public Builder GET() {
            builder.GET();
            return this;
        }

        /**
         * POST and PUT take the wrapped publisher and pass its inner publisher to the real
         * builder.
         */
        public Builder POST(BodyPublisher body) {
            builder.POST(body.publisher);
            return this;
        }

        public Builder PUT(BodyPublisher body) {
            builder.PUT(body.publisher);
            return this;
        }

        public J_N_H_HttpRequest build() {
            return new J_N_H_HttpRequest(builder.build());
        }
    }

    public static class BodyPublisher {
        final HttpRequest.BodyPublisher publisher;

        BodyPublisher(HttpRequest.BodyPublisher publisher) {
            this.publisher = publisher;
        }
    }

    public static class BodyPublishers {
        /**
         * Without a charset, the string is encoded as UTF-8.
         */
        public static BodyPublisher ofString(String s) {
            return new BodyPublisher(HttpRequest.BodyPublishers.ofString(s));
        }

        public static BodyPublisher ofString(String s, Charset charset) {
            return new BodyPublisher(HttpRequest.BodyPublishers.ofString(s, charset));
        }

        public static BodyPublisher ofByteArray(byte[] bytes) {
            return new BodyPublisher(HttpRequest.BodyPublishers.ofByteArray(bytes));
        }
    }
}
