// Stand-in for jvmdowngrader's Flow holder (xyz.wagyourtail.jvmdg), which no registry serves: the nested types the Flow stubs name.
package xyz.wagyourtail.jvmdg.j9.stub.java_base;

public class J_U_C_Flow {
    public interface Subscriber<T> {
        void onSubscribe(Subscription subscription);

        void onNext(T item);

        void onError(Throwable throwable);

        void onComplete();
    }

    public interface Subscription {
        void request(long n);

        void cancel();
    }
}
