// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level;

/**
 * The game also has ADVENTURE.
 */
public enum GameType {
    SURVIVAL,
    CREATIVE,
    SPECTATOR
}
