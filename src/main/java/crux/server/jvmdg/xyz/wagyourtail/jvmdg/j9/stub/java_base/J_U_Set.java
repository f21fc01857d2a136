/*
 * Set.of over the array: throws on a null or a duplicate element.
 */
package crux.server.jvmdg.xyz.wagyourtail.jvmdg.j9.stub.java_base;

import java.util.Set;

public class J_U_Set {
    @SafeVarargs
    public static <E> Set<E> of(E... elements) {
        return Set.of(elements);
    }
}
