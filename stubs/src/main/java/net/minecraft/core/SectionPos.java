// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.core;

/** Chunk sections are 16 blocks on a side. */
public final class SectionPos {
    private SectionPos() {
    }

    public static int blockToSectionCoord(double block) {
        return (int) Math.floor(block) >> 4;
    }
}
