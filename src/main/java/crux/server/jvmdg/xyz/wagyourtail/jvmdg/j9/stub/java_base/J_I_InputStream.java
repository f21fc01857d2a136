/*
 * Reads the stream to its end; the caller still closes it.
 */
package crux.server.jvmdg.xyz.wagyourtail.jvmdg.j9.stub.java_base;

import java.io.IOException;
import java.io.InputStream;

public class J_I_InputStream {
    public static byte[] readAllBytes(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
