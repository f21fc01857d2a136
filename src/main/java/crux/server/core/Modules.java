package crux.server.core;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

/** Every feature module, in the fixed order Crux pairs them with its instances. */
final class Modules {
    private Modules() {}

    /** feature is the Host feature the module needs (null: none); overlaps are plugins that cover it. */
    record Entry(String id, Function<Path, ? extends Module> make, String feature, List<String> overlaps,
                 List<String> commands, Supplier<JsonObject> defaults) {}

    private static Entry e(String id, Function<Path, ? extends Module> make, Supplier<JsonObject> defaults, String... commands) {
        return new Entry(id, make, null, List.of(), List.of(commands), defaults);
    }

    static final List<Entry> ALL = List.of(
            e("admin", d -> new Admin(), Admin::defaults, "fly", "heal", "feed", "god"),
            e("afk", d -> new Afk(), Afk::defaults, "afk"),
            e("analytics", Analytics::new, Analytics::defaults),
            e("api", ApiFeatures::new, ApiFeatures::defaults),
            e("back", d -> new Back(), Back::defaults, "back"),
            e("backpack", Backpack::new, Backpack::defaults, "backpack", "bk"),
            e("daily", Daily::new, Daily::defaults, "daily"),
            e("holo", Holo::new, Holo::defaults),
            e("lag", d -> new Lag(), Lag::defaults),
            e("mail", Mail::new, Mail::defaults, "mail"),
            e("menu", d -> new Menu(), Menu::defaults, "menu"),
            e("motd", d -> new Motd(), Motd::defaults),
            e("nick", Nick::new, Nick::defaults, "nick"),
            e("rank", Ranking::new, Ranking::defaults, "rank", "top"),
            e("rpg", d -> new Rpg(), Rpg::defaults, "stats"),
            new Entry("rtp", d -> new Rtp(), Host.F_RTP, List.of(), List.of("rtp"), Rtp::defaults),
            e("title", Titles::new, Titles::defaults, "titles", "title"),
            e("ui", d -> new Ui(), Ui::defaults),
            e("vanish", d -> new Vanish(), Vanish::defaults, "vanish", "v"));

    /** Adds each module's own section to the default config tree. */
    static void defaults(JsonObject root) {
        for (Entry e : ALL) root.add(e.id(), e.defaults().get());
    }

    /** The command words the modules handle. */
    static Collection<String> commands() {
        return ALL.stream().flatMap(e -> e.commands().stream()).distinct().toList();
    }
}
