// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level;

/** The world structures and features are written into (here the server level itself). */
public interface WorldGenLevel extends ServerLevelAccessor {
    long getSeed();
}
