// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.levelgen;

/** The noise state of world generation; the flat stand-in world needs none. */
public final class RandomState {
}
