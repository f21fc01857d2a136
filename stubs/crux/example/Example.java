// Stand-in for the loader: weaves the mod's mixins, starts the game and the mod in the woven classes, and feeds them stdin.
package crux.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.function.Consumer;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class Example {
    /** {@code --loader fabric|forge|neoforge}, fabric by default. */
    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        String loader = args.length > 1 && args[0].equals("--loader") ? args[1] : "fabric";
        // Only this one config is woven here, whereas a loader applies the mixin configs of every
        // installed mod.
        ClassLoader woven = MixinHost.weave("crux_server.mixins.json");
        // Only JDK types cross into the woven classes: this class's loader has unwoven copies of the game.
        Object console = woven.loadClass("crux.example.Console").getConstructor(String.class).newInstance(loader);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String l; (l = in.readLine()) != null; ) ((Consumer<String>) console).accept(l);
        ((AutoCloseable) console).close();
    }
}
