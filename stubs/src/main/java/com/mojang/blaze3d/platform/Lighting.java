// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package com.mojang.blaze3d.platform;

/** Sets the light directions for GUI models; nothing is lit in the stand-in. */
public class Lighting {

    public static void setupForEntityInInventory() {
    }

    public static void setupFor3DItems() {
    }
}
