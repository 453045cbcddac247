// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** How text looks: colour, bold, italic (null = not set). Every change gives a new style. */
public record Style(TextColor color, Boolean bold, Boolean italic) {
    public static final Style EMPTY = new Style(null, null, null);

    public Style withColor(TextColor newColor) {
        return new Style(newColor, bold, italic);
    }

    public Style withColor(int rgb) {
        return withColor(TextColor.fromRgb(rgb));
    }

    public Style withBold(Boolean newBold) {
        return new Style(color, newBold, italic);
    }

    public Style withItalic(Boolean newItalic) {
        return new Style(color, bold, newItalic);
    }

    /**
     * Only the colour is taken; the game's also applies bold, italic and the other format flags.
     */
    public Style applyFormat(ChatFormatting format) {
        return withColor(format.getColor());
    }
}
