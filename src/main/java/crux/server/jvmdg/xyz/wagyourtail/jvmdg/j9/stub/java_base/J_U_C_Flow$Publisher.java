/*
 * Publisher interface mapped to java/util/concurrent/Flow$Publisher. Its single method, subscribe,
 * takes a J_U_C_Flow subscriber.
 */
package crux.server.jvmdg.xyz.wagyourtail.jvmdg.j9.stub.java_base;

import xyz.wagyourtail.jvmdg.j9.stub.java_base.J_U_C_Flow;
import xyz.wagyourtail.jvmdg.version.Adapter;

@Adapter("java/util/concurrent/Flow$Publisher")
@FunctionalInterface
interface Publisher<T> {
    void subscribe(J_U_C_Flow.Subscriber<? super T> subscriber);
}
