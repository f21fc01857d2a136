/*
 * Forwards to Path.of, which resolves the parts on the default file system.
 */
package crux.server.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_base;

import java.nio.file.Path;

public class J_N_F_Path {
    public static Path of(String first, String... more) {
        return Path.of(first, more);
    }
}
