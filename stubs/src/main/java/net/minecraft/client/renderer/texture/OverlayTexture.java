// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.renderer.texture;

/** Packed overlay coordinates (the red hurt flash and the white flash); NO_OVERLAY shows neither. */
public class OverlayTexture {

    public static final int NO_OVERLAY = 10 << 16;
}
