// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.network.chat;

/** What a component says before its siblings: plain text or a translation. */
public interface ComponentContents {
    /** The text as a player reads it. */
    String resolve();
}
