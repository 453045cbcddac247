// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.biome;

/** Climate parameters of biome placement; the stand-in places no biomes by climate. */
public final class Climate {
    private Climate() {}

    /** A point in climate space where a biome is placed. */
    public static final class ParameterPoint {
    }
}
