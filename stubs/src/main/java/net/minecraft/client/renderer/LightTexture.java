// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.renderer;

/** Packed light values: block light in the low half, sky light in the high half. */
public class LightTexture {

    public static final int FULL_BRIGHT = 0xF000F0;
}
