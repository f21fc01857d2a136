/*
 * Forwards nextDouble(bound) to the wrapped Random: a value in [0, bound), throwing unless bound
 * is positive and finite.
 */
package crux.server.jvmdg.xyz.wagyourtail.jvmdg.j17.impl.random;

import java.util.Random;

public class BasicRandomGeneratorImpl {
    private final Random random;

    public BasicRandomGeneratorImpl(Random random) {
        this.random = random;
    }

    public double nextDouble(double bound) {
        return random.nextDouble(bound);
    }
}
