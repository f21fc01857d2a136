/*
 * Static form of Buffer.position(int) that calls the instance method and returns its Buffer
 * result.
 */
package crux.server.jvmdg.xyz.wagyourtail.jvmdg.j9.stub.java_base;

import java.nio.Buffer;

import xyz.wagyourtail.jvmdg.version.Stub;

public class J_N_Buffer {
    @Stub
    public static Buffer position(Buffer buffer, int newPosition) {
        return buffer.position(newPosition);
    }
}
