/*
 * Subscription interface mapped to Flow$Subscription: request asks for n more items, and cancel
 * stops delivery.
 */
package crux.server.jvmdg.xyz.wagyourtail.jvmdg.j9.stub.java_base;

import xyz.wagyourtail.jvmdg.version.Adapter;

@Adapter("java/util/concurrent/Flow$Subscription")
interface Subscription {
    void request(long n);

    void cancel();
}
