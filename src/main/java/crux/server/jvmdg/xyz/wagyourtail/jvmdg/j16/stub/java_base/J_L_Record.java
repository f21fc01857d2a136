package crux.server.jvmdg.xyz.wagyourtail.jvmdg.j16.stub.java_base;

import xyz.wagyourtail.jvmdg.version.Adapter;
import xyz.wagyourtail.jvmdg.version.JEP;

/**
 * JDK 16 introduces the Record class, which this stub polyfills.
 */
@JEP(395)
@Adapter("Ljava/lang/Record;")
public abstract class J_L_Record {
    /**
     * Abstract so every adapted record must supply its own equals, hashCode and toString.
     */
    public abstract boolean equals(Object other);

    public abstract int hashCode();

    public abstract String toString();
}
