// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/** A texture made from an image in memory; upload has nothing to send in the stand-in. */
public class DynamicTexture extends AbstractTexture {

    /**
     * The game's close also frees this image, but here closing leaves it open.
     */
    private final NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    public DynamicTexture(int width, int height, boolean clear) {
        this(new NativeImage(width, height, clear));
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public void upload() {
    }
}
