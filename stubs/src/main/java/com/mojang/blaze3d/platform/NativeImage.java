// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** An image as a grid of 32-bit pixels. PNG files are read with the JDK's image reader. */
public class NativeImage implements AutoCloseable {

    private final int width;
    private final int height;
    private final int[] pixels;

    /**
     * The clear flag is ignored, because a Java array starts zeroed anyway. The game only zeroes
     * its native memory when clear is true.
     */
    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        try (in) {
            BufferedImage image = ImageIO.read(in);
            if (image == null) throw new IOException("not an image");
            NativeImage out = new NativeImage(image.getWidth(), image.getHeight(), false);
            for (int y = 0; y < out.height; y++)
                for (int x = 0; x < out.width; x++) {
                    // ARGB in the file's reader, ABGR in a NativeImage.
                    int argb = image.getRGB(x, y);
                    out.pixels[y * out.width + x] = (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
                }
            return out;
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixelRGBA(int x, int y) {
        return pixels[y * width + x];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        pixels[y * width + x] = abgr;
    }

    @Override
    public void close() {
    }
}
