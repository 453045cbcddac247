// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.network.codec;

/** Writes a value to a buffer. */
@FunctionalInterface
public interface StreamEncoder<B, V> {
    void encode(B buf, V value);
}
