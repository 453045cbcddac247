// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.material;

/**
 * Lacks the game's IGNORE and PUSH_ONLY values.
 */
public enum PushReaction {
    NORMAL,
    DESTROY,
    BLOCK
}
