// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft;

/** The named chat colours, each with its RGB value. */
public enum ChatFormatting {
    /**
     * Only some of the game's colours, and none of its styles, such as BOLD.
     */
    DARK_AQUA(0x00AAAA),
    DARK_RED(0xAA0000),
    DARK_GRAY(0x555555),
    GRAY(0xAAAAAA),
    GREEN(0x55FF55),
    AQUA(0x55FFFF),
    RED(0xFF5555),
    LIGHT_PURPLE(0xFF55FF),
    GOLD(0xFFAA00),
    WHITE(0xFFFFFF);

    private final int color;

    ChatFormatting(int color) {
        this.color = color;
    }

    public Integer getColor() {
        return color;
    }
}
