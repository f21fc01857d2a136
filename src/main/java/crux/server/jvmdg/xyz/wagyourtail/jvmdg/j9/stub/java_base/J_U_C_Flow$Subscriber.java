/*
 * Subscriber interface mapped to Flow$Subscriber. It gets its subscription through onSubscribe,
 * then items through onNext, and finishes with onError or onComplete.
 */
package crux.server.jvmdg.xyz.wagyourtail.jvmdg.j9.stub.java_base;

import xyz.wagyourtail.jvmdg.j9.stub.java_base.J_U_C_Flow;
import xyz.wagyourtail.jvmdg.version.Adapter;

@Adapter("java/util/concurrent/Flow$Subscriber")
interface Subscriber<T> {
    void onSubscribe(J_U_C_Flow.Subscription subscription);

    void onNext(T item);

    void onError(Throwable throwable);

    void onComplete();
}
