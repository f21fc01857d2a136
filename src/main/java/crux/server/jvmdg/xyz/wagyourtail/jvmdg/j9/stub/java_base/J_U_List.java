/*
 * List.of over the array: unmodifiable, and a null element throws.
 */
package crux.server.jvmdg.xyz.wagyourtail.jvmdg.j9.stub.java_base;

import java.util.List;

public class J_U_List {
    @SafeVarargs
    public static <E> List<E> of(E... elements) {
        return List.of(elements);
    }
}
