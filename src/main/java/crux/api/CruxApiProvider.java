/*
 * Volatile static slots let a registration made on one thread be seen by readers on any other.
 */
package crux.api;

/** Holds the registered API instances. */
public final class CruxApiProvider {

    private static volatile CruxApi current;

    private static volatile CruxNetApi net;

    static CruxNetApi net() {
        return net;
    }

    public static void registerNet(CruxNetApi api) {
        net = api;
    }

    private CruxApiProvider() {
    }

    static CruxApi current() {
        return current;
    }

    /**
     * Overwrites any earlier instance; registering null makes CruxApi.get throw again.
     */
    public static void register(CruxApi api) {
        current = api;
    }
}
