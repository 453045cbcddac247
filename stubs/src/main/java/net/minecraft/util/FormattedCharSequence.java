// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** A line of styled text ready to draw (the stand-in keeps only its characters). */
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = () -> "";

    String text();

    static FormattedCharSequence forward(String text, Style style) {
        // The style is dropped here, while the game's sequence keeps it with each character.
        return () -> text;
    }
}
