// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package com.mojang.blaze3d.platform;

/** The game window: the stand-in's is 854 by 480 pixels at a GUI scale of 2. */
public class Window {

    /**
     * Size and scale are fixed here, while the game's follow the real window and its settings.
     */
    private final int width = 854;
    private final int height = 480;
    private final int guiScale = 2;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScaledWidth() {
        return width / guiScale;
    }

    public int getGuiScaledHeight() {
        return height / guiScale;
    }
}
