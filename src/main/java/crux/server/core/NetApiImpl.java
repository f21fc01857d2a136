/*
 * Implements the public network API on top of a proxy handle. A toast or notify becomes a small
 * JSON payload, which send wraps as the single argument of a translate component keyed crux.api
 * and hands to the proxy as raw JSON. Only players the proxy marks as Crux clients receive it. The
 * broadcast methods walk every online player, count the successful deliveries and send a
 * colour-coded chat line to each player that was not reached.
 */
package crux.server.core;

import crux.api.CruxNetApi;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.UUID;

/** The {@link CruxNetApi} over the proxy: messages reach Crux clients as a {@code crux.api} translated component;
 *  the broadcast methods fall back to plain chat for everyone else. */
final class NetApiImpl implements CruxNetApi {
    private final Network.Proxy proxy;

    NetApiImpl(Network.Proxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public int apiVersion() {
        // Reports version 1 of the API contract to callers.
        return 1;
    }

    @Override
    public boolean isCruxPlayer(UUID player) {
        // A null id is answered false here instead of being passed to the proxy.
        return player != null && proxy.isCrux(player);
    }

    @Override
    public boolean toast(UUID player, String title, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("t", "toast");
        // Titles are limited to 64 characters and texts to 200, the same limits the chat fallback
        // uses.
        o.addProperty("title", cut(title, 64));
        o.addProperty("text", cut(text, 200));
        return send(player, o);
    }

    @Override
    public boolean notify(UUID player, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("t", "notify");
        o.addProperty("text", cut(text, 200));
        return send(player, o);
    }

    @Override
    public int toastAll(String title, String text) {
        int n = 0;
        for (Network.Proxy.Online p : proxy.online()) {
            // A false result covers non-Crux players and failed raw sends alike, and both get the
            // chat fallback, so the returned count is only the players who got the toast.
            if (toast(p.id(), title, text)) {
                n++;
            } else {
                // The fallback line shows the title in gold and the text in white using
                // section-sign colour codes.
                proxy.message(p.id(), "\u00A76" + cut(title, 64) + " \u00A7f" + cut(text, 200));
            }
        }
        return n;
    }

    @Override
    public int notifyAll(String text) {
        int n = 0;
        for (Network.Proxy.Online p : proxy.online()) {
            if (notify(p.id(), text)) {
                n++;
            } else {
                proxy.message(p.id(), "\u00A7f" + cut(text, 200));
            }
        }
        return n;
    }

    private boolean send(UUID player, JsonObject o) {
        if (!isCruxPlayer(player)) {
            return false;
        }
        JsonObject text = new JsonObject();
        // The whole payload is serialized to a string and carried as the text of the component's
        // single with argument.
        text.addProperty("text", o.toString());
        JsonArray with = new JsonArray();
        with.add(text);
        JsonObject c = new JsonObject();
        c.addProperty("translate", "crux.api");
        c.add("with", with);
        // The result is whatever the proxy reports for the raw send.
        return proxy.raw(player, c.toString());
    }

    private static String cut(String s, int n) {
        if (s == null) {
            return "";
        }
        // Control characters, including line breaks, become spaces before truncating, so a
        // 70-character title keeps its first 64 characters.
        s = s.replaceAll("[\\p{Cntrl}]", " ");
        return s.length() <= n ? s : s.substring(0, n);
    }
}
