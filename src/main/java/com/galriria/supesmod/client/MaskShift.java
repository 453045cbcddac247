/*
 * Makes copies of a suit texture with one band of pixels moved up or down, registers each copy as
 * a dynamic texture, and caches its location by suit and shift.
 */
package com.galriria.supesmod.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Derived variants of a suit texture with the mask rows shifted vertically, cached per suit and shift.
 */
public final class MaskShift {
  public static final int LIMIT = 4;

  private MaskShift() {}

  private static final Map<String, ResourceLocation> BUILT = new HashMap<>();

  public static ResourceLocation of(ResourceLocation suit, int shift) {
    // A request of 7 becomes 4 and −9 becomes −4.
    int by = Math.max(-LIMIT, Math.min(LIMIT, shift));
    if (by == 0) return suit;
    String key = suit + "#" + by;
    // A failed build returns the suit location, and the map stores it, so that key is not rebuilt.
    return BUILT.computeIfAbsent(key, k -> build(suit, by));
  }

  private static ResourceLocation build(ResourceLocation suit, int by) {
    Minecraft mc = Minecraft.getInstance();
    ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
        suit.getNamespace(),
        suit.getPath().replace(".png", "") + "_mask" + (by < 0 ? "up" : "down") + Math.abs(by));
    try (InputStream in = mc.getResourceManager().open(suit)) {
      NativeImage src = NativeImage.read(in);
      NativeImage out = new NativeImage(src.getWidth(), src.getHeight(), true);
      for (int y = 0; y < src.getHeight(); y++)
        for (int x = 0; x < src.getWidth(); x++) out.setPixelRGBA(x, y, src.getPixelRGBA(x, y));
      // u scales the band for wider images: at 128 pixels wide, u is 2, so rows 16 to 31 and
      // columns 64 to 127 move by 2 × by pixels.
      int u = Math.max(1, src.getWidth() / 64);
      int shift = by * u;
      int y0 = 8 * u, y1 = 16 * u;
      for (int y = y0; y < y1; y++)
        for (int x = (32) * u; x < (64) * u; x++) {
          int ss = y - shift;
          // Each pixel takes the one shift rows above it; a source outside the band gives 0,
          // leaving a transparent strip on the edge it moved away from.
          int c = (ss >= y0 && ss < y1) ? src.getPixelRGBA(x, ss) : 0;
          out.setPixelRGBA(x, y, c);
        }
      src.close();
      mc.getTextureManager().register(id, new DynamicTexture(out));
      return id;
    } catch (IOException | RuntimeException e) {
      return suit;
    }
  }
}
