/*
 * Supplies Random.nextDouble(bound) by wrapping the given Random in BasicRandomGeneratorImpl and
 * delegating to its bounded nextDouble.
 */
package crux.server.jvmdg.xyz.wagyourtail.jvmdg.j17.stub.java_base;

import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j17.impl.random.BasicRandomGeneratorImpl;

import java.util.Random;

import xyz.wagyourtail.jvmdg.version.JEP;
import xyz.wagyourtail.jvmdg.version.Stub;

@JEP(356)
public class J_U_Random {

    @Stub
    public static double nextDouble(Random random, double bound) {
        // A fresh wrapper is built on every call.
        return new BasicRandomGeneratorImpl(random).nextDouble(bound);
    }

}
