// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.multiplayer;

/** The client's side of the game mode and of menu clicks. */
public class MultiPlayerGameMode {
}
