// Part of the stand-in host for galriria: where everything a player would see is printed.
package standin;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * One line for each thing a player would see ("[chat] ...", "[actionbar] ...", another player's
 * "[chat name] ...", "[actionbar name] ...", "[screen] ...",
 * "[c2s] id", "[s2c] id", "[sound] id", "[spawn] ..."). The stand-in game and the host print
 * through here, so a test can listen to the same lines.
 */
public final class Out {

    private Out() {}

    private static PrintStream stream = System.out;
    private static final List<Consumer<String>> LISTENERS = new ArrayList<>();

    public static synchronized void line(String text) {
        stream.println(text);
        for (Consumer<String> l : LISTENERS) l.accept(text);
    }

    public static synchronized void listen(Consumer<String> listener) {
        LISTENERS.add(listener);
    }

    public static synchronized void unlisten(Consumer<String> listener) {
        LISTENERS.remove(listener);
    }

    public static synchronized void to(PrintStream out) {
        stream = out;
    }
}
