// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

/** Literal text. */
public record PlainTextContents(String text) implements ComponentContents {
    @Override
    public String resolve() {
        return text;
    }
}
