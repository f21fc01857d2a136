/*
 * Static forwarders to Files.readString and Files.writeString. readString without a charset
 * decodes UTF-8. Both read forms throw on malformed input rather than replace it. writeString
 * passes the open options on unchanged.
 */
package crux.server.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_base;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;

public class J_N_F_Files {
    public static String readString(Path path) throws IOException {
        return Files.readString(path);
    }

    public static String readString(Path path, Charset charset) throws IOException {
        return Files.readString(path, charset);
    }

    public static Path writeString(Path path, CharSequence text, Charset charset, OpenOption... options) throws IOException {
        return Files.writeString(path, text, charset, options);
    }
}
