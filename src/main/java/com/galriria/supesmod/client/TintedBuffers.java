/*
 * Wraps a buffer source so that every consumer it hands out multiplies the colours written to it
 * by a fixed tint and alpha. All other vertex data passes through unchanged, so the result can
 * stand in for the real buffers in an ordinary model renderer.
 */
package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;

/**
 * Buffers that multiply every vertex colour by a tint, so ordinary block models can be drawn in
 * a lantern's colour. Below full alpha the geometry goes to the translucent block sheet, since
 * the solid and cutout layers ignore alpha.
 */
public final class TintedBuffers {
    private TintedBuffers() {}

    public static MultiBufferSource of(MultiBufferSource buffers, int rgb, float alpha) {
        // The tint is split into per-channel factors in 0..1.
        float r = ((rgb >> 16) & 0xFF) / 255f;
        float g = ((rgb >> 8) & 0xFF) / 255f;
        float b = (rgb & 0xFF) / 255f;
        // Alpha is clamped to 0..1, so a scaled channel never exceeds 255.
        float a = Math.max(0f, Math.min(1f, alpha));
        // Each request gets a fresh wrapper. When a is below 1 the requested type is ignored, and
        // all the geometry lands on the one translucent sheet.
        return type -> new Tinted(buffers.getBuffer(a < 1f ? Sheets.translucentCullBlockSheet() : type), r, g, b, a);
    }

    /** Passes every call on, scaling the colour channels on the way. */
    private record Tinted(VertexConsumer inner, float r, float g, float b, float a) implements VertexConsumer {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // Every method returns the wrapper rather than inner, so chained calls keep passing
            // through the tint.
            inner.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            // White 255 under the tint 0x2FAE34 gives 47, 174, 52.
            inner.setColor(Math.round(red * r), Math.round(green * g), Math.round(blue * b), Math.round(alpha * a));
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            inner.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            inner.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            inner.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            inner.setNormal(x, y, z);
            return this;
        }
    }
}
