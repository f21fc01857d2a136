/*
 * Static form of String.isBlank: true for an empty or all-whitespace s; a null s throws.
 */
package crux.server.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_base;

public class J_L_String {
    public static boolean isBlank(String s) {
        return s.isBlank();
    }
}
