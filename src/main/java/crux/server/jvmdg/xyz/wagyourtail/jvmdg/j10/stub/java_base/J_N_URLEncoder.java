/*
 * Static call to URLEncoder.encode with a Charset, which needs a runtime of Java 10 or later.
 */
package crux.server.jvmdg.xyz.wagyourtail.jvmdg.j10.stub.java_base;

import java.net.URLEncoder;
import java.nio.charset.Charset;

public class J_N_URLEncoder {
    public static String encode(String s, Charset charset) {
        return URLEncoder.encode(s, charset);
    }
}
