// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level;

/** The vertical extent of a world: -64 up to (not including) 320. */
public interface LevelHeightAccessor {
    /**
     * Fixed here, unlike the game's per-dimension value.
     */
    default int getMinBuildHeight() {
        return -64;
    }

    default int getMaxBuildHeight() {
        return 320;
    }

    default int getHeight() {
        return getMaxBuildHeight() - getMinBuildHeight();
    }
}
