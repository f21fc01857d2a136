/*
 * Sets player display names through the nick subcommand and keeps them in a JSON file in the data
 * directory keyed by player UUID. command checks permissions, the optional target player, and the
 * name's length and characters. It then applies the name to the player, and only on success
 * records it and schedules a save. join reapplies the stored name through of, which returns
 * nothing while the module is off.
 */
package crux.server.core;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.UUID;

/** Player nicknames, persisted in {@code nicks.json} and applied on join; colour codes need
 *  {@code crux.nick.color}. */
final class Nick implements Module {
    private final Path file;
    private boolean on;
    /**
     * When true, any sender may nick themselves without the crux.nick permission.
     */
    private boolean everyone;
    private int maxLength;
    private JsonObject nicks = new JsonObject();

    Nick(Path dataDir) {
        this.file = dataDir.resolve("nicks.json");
    }

    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", true);
        d.addProperty("everyone", false);
        d.addProperty("maxLength", 16);
        return d;
    }

    @Override
    public String id() {
        return "nick";
    }

    @Override
    public void load(JsonObject s, boolean enabled) {
        on = enabled;
        everyone = Store.bool(s, "everyone", false);
        // The length limit is clamped to 3..32, so 40 becomes 32 and 1 becomes 3.
        maxLength = (int) Math.max(3, Math.min(32, Store.num(s, "maxLength", 16)));
        // Stored names are reloaded from disk on each load, replacing the in-memory object.
        nicks = Store.read(file);
    }

    @Override
    public boolean on() {
        return on;
    }

    @Override
    public boolean command(Crux c, Sender s, String sub, String[] args) {
        if (!sub.equals("nick")) {
            return false;
        }
        if (!everyone && !c.need(s, "crux.nick")) {
            return true;
        }
        // args[1] is the wanted name and args[2] an optional target player; without args[1] the
        // usage is shown, and mentioning the others form depends on that permission.
        if (args.length < 2) {
            s.send(L.t("p.aa9f7505") + (c.can(s, "crux.nick.others") ? L.t("p.9a736e2f") : ""));
            return true;
        }
        CPlayer t = s.player();
        if (args.length > 2) {
            if (!c.need(s, "crux.nick.others")) {
                return true;
            }
            t = c.host.player(args[2]);
            if (t == null) {
                s.send(L.t("p.1616c4bd") + args[2]);
                return true;
            }
        }
        // A sender that is not a player must name a target.
        if (t == null) {
            s.send(L.t("p.d25fbe5f"));
            return true;
        }
        String want = args[1];
        if (want.equalsIgnoreCase("off") || want.equalsIgnoreCase(L.t("p.991911ab"))) {
            // The stored entry is removed only when the player accepts the change.
            if (!t.nick(null)) {
                s.send(L.t("p.cefe40d8"));
                return true;
            }
            nicks.remove(t.id().toString());
            save(c);
            s.send("\u00A7c[Crux] \u00A7f" + t.name() + L.t("p.62f34181"));
            return true;
        }
        boolean color = c.can(s, "crux.nick.color");
        // plain is the name with colour codes translated and then stripped, so it differs from the
        // input exactly when the input contained colour codes.
        String plain = Store.strip(Store.color(want));
        if (!color && !plain.equals(want)) {
            s.send(L.t("p.6a77ce8f"));
            return true;
        }
        // Length is measured on the visible text, so colour codes do not count toward maxLength.
        if (plain.isBlank() || plain.length() > maxLength) {
            s.send(L.t("p.8210b314") + maxLength + L.t("p.0b0fed93"));
            return true;
        }
        // Visible names may contain only letters, digits, underscore, space, dot and hyphen.
        if (!plain.matches("[\\p{L}\\p{N}_ .\\-]+")) {
            s.send(L.t("p.9aa4cfe9"));
            return true;
        }
        // The appended reset code stops a coloured nickname's formatting from spilling into text
        // that follows it.
        String display = color ? Store.color(want) + "\u00A7r" : plain;
        if (!t.nick(display)) {
            s.send(L.t("p.cefe40d8"));
            return true;
        }
        nicks.addProperty(t.id().toString(), display);
        save(c);
        s.send("\u00A7c[Crux] \u00A7f" + t.name() + L.t("p.8a9d81f9") + display);
        return true;
    }

    private void save(Crux c) {
        // The supplier hands the saver a deep copy, so later edits to nicks do not change a
        // snapshot already queued for writing.
        c.saveSoon(file, () -> nicks.deepCopy());
    }

    String of(UUID id) {
        // Returns null while the module is off, so stored names are not applied then.
        return on && nicks.has(id.toString()) ? nicks.get(id.toString()).getAsString() : null;
    }

    @Override
    public void join(Crux c, CPlayer p) {
        String n = of(p.id());
        if (n != null) {
            p.nick(n);
        }
    }
}
