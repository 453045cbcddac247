// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.network.codec;

/** Reads a value from a buffer. */
@FunctionalInterface
public interface StreamDecoder<B, V> {
    V decode(B buf);
}
