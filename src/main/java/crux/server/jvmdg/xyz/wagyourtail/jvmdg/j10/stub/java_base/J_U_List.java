/*
 * Forwards to List.copyOf, which gives an unmodifiable list and throws on a null element.
 */
package crux.server.jvmdg.xyz.wagyourtail.jvmdg.j10.stub.java_base;

import java.util.Collection;
import java.util.List;

public class J_U_List {
    public static <E> List<E> copyOf(Collection<? extends E> coll) {
        return List.copyOf(coll);
    }
}
