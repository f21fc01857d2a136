/*
 * Forwards to Map.of and Map.entry; both results are immutable and reject a null key or value.
 */
package crux.server.jvmdg.xyz.wagyourtail.jvmdg.j9.stub.java_base;

import java.util.Map;

public class J_U_Map {
    public static <K, V> Map<K, V> of() {
        return Map.of();
    }

    public static <K, V> Map.Entry<K, V> entry(K key, V value) {
        return Map.entry(key, value);
    }
}
