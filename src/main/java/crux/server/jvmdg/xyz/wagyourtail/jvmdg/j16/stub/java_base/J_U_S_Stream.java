/*
 * Terminal call to Stream.toList: consumes the stream and returns an unmodifiable list.
 */
package crux.server.jvmdg.xyz.wagyourtail.jvmdg.j16.stub.java_base;

import java.util.List;
import java.util.stream.Stream;

public class J_U_S_Stream {
    public static <T> List<T> toList(Stream<T> stream) {
        return stream.toList();
    }
}
