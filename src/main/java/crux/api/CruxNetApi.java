package crux.api;

import java.util.UUID;

/**
 * Application-facing handle to the Crux proxy plugin's network bridge.
 *
 * <pre>
 * if (CruxNetApi.get().apiVersion() &gt;= CruxNetApi.API_VERSION) {
 *     // optional integration
 * }
 * </pre>
 */
public interface CruxNetApi {

    /** Contract revision. */
    int API_VERSION = 1;

    /** Convenience accessor; throws {@link IllegalStateException} when Crux is absent. */
    static CruxNetApi get() {
        // get() never returns null. A null from the provider becomes an IllegalStateException
        // instead, so code that treats Crux as optional must catch it rather than test the result
        // for null.
        CruxNetApi api = CruxApiProvider.net();
        if (api == null) {
            throw new IllegalStateException("Crux proxy plugin is not loaded");
        }
        // Only a non-null handle reaches here.
        return api;
    }

    /** Contract revision, for optional-dependency version checks. */
    int apiVersion();

    /** @return whether {@code player} uses a Crux client. */
    boolean isCruxPlayer(UUID player);

    /**
     * Shows a toast to {@code player}.
     *
     * @return whether the toast was sent
     */
    boolean toast(UUID player, String title, String text);

    /**
     * Shows {@code player} a notification.
     *
     * @return whether the notification was sent
     */
    boolean notify(UUID player, String message);

    /**
     * Sends the toast to every Crux player.
     *
     * @return the number of players reached
     */
    int toastAll(String title, String text);

    /**
     * Sends a notification to every Crux player.
     *
     * @return the number of players reached
     */
    int notifyAll(String message);
}
