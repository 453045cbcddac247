// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client;

/** One setting and its value. */
public class OptionInstance<T> {

    private final T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    /**
     * Fixed once made; the game's option can also be set.
     */
    public T get() {
        return value;
    }
}
