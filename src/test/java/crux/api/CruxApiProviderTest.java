/*
 * Checks the registration cycle of CruxApiProvider. With nothing registered, available is false
 * and get throws IllegalStateException. A registered api comes back as the same instance. The
 * registration is cleared at both ends, so other tests start empty.
 */
package crux.api;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import org.junit.jupiter.api.Test;

class CruxApiProviderTest {
    @Test
    void getFailsBeforeRegisterAndReturnsTheRegisteredApiAfter() {
        CruxApiProvider.register(null);
        assertFalse(CruxApi.available());
        assertThrows(IllegalStateException.class, CruxApi::get);

        CruxApi api = (CruxApi) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CruxApi.class}, (p, m, a) -> m.getName().equals("apiVersion") ? 11 : null);
        CruxApiProvider.register(api);
        assertTrue(CruxApi.available());
        assertSame(api, CruxApi.get());
        CruxApiProvider.register(null);
    }
}
