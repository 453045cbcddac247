// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.sounds;

/** The volume channel a sound plays on. */
public enum SoundSource {
    /**
     * The game's enum has more constants in another order, so ordinals differ.
     */
    AMBIENT,
    BLOCKS,
    HOSTILE,
    NEUTRAL,
    PLAYERS,
    WEATHER;
}
