// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.server.level;

/** The server's tracker of one entity for the clients that see it (the stand-in has no tracking). */
public class ServerEntity {
}
