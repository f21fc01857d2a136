/*
 * Wraps HexFormat.of(): formatHex writes each byte as two lowercase digits with no delimiter, so
 * three bytes give six characters.
 */
package crux.server.jvmdg.xyz.wagyourtail.jvmdg.j17.stub.java_base;

import java.util.HexFormat;

public class J_U_HexFormat {
    private final HexFormat format;

    private J_U_HexFormat(HexFormat format) {
        this.format = format;
    }

    public static J_U_HexFormat of() {
        return new J_U_HexFormat(HexFormat.of());
    }

    public String formatHex(byte[] bytes) {
        return format.formatHex(bytes);
    }
}
