package com.galriria.supesmod.client.screen;

import net.minecraft.client.gui.GuiGraphics;

/**
 * A small library of HAND-CODED pixel animations - no sprite files. Every routine
 * <em>draws</em> a procedural effect from geometry and {@link #time()}, so a
 * machine face can run, spin, fill, or swell instead of sitting static. Everything
 * here is pure drawing logic; the {@link GuiGraphics} calls do the actual work.
 *
 * <p>Most routines take a 24-bit {@code 0xRRGGBB} colour and build their own alpha
 * so pulses can fade.
 */
public final class Anim {
    private Anim() {
    }

    // ----- clock and colour helpers -----

    /** A clock in seconds that rolls over every 1000 s,
     *  purely so it lives happily inside a {@code float}. */
    public static float time() {
        // 10^12 ns is 1000 s, so the value stays below 1000, where a float still resolves about
        // 0.06 ms. Every animation jumps once when the clock wraps.
        return (System.nanoTime() % 1_000_000_000_000L) / 1_000_000_000f;
    }

    /** Wrap a 24-bit {@code 0xRRGGBB} colour into {@code 0xAARRGGBB} at the given alpha. */
    private static int argb(int rgb, float alpha) {
        // Clamped so an alpha outside 0..1 never spills into the colour bits; 0.5 gives 128.
        int a = Math.max(0, Math.min(255, Math.round(alpha * 255f)));
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    /** Linear interpolation between two 24-bit colours. */
    private static int mix(int a, int b, float t) {
        // Clamped so each channel stays in 0..255 and the shifts below cannot overlap. Channels
        // truncate: red 150 mixed 0.35 toward black gives 97.
        t = Math.max(0f, Math.min(1f, t));
        int r = (int) (((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = (int) (((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bl = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return (r << 16) | (g << 8) | bl;
    }

    // ----- fill gauges -----

    /** A left-to-right liquid bar: a solid tint at the fill position with a lighter
     *  top edge and a gently pulsing leading edge. */
    public static void bar(GuiGraphics g, int x, int y, int w, int h, float frac, int rgb) {
        frac = Math.max(0f, Math.min(1f, frac));
        // One pixel of frame is left on each side: w 26 at half fill gives 12 columns.
        int fill = Math.round((w - 2) * frac);
        if (fill <= 0) {
            return;
        }
        g.fill(x + 1, y + 1, x + 1 + fill, y + h - 1, argb(mix(rgb, 0x000000, 0.35f), 1f));
        g.fill(x + 1, y + 1, x + 1 + fill, y + 2, argb(mix(rgb, 0xFFFFFF, 0.25f), 1f));
        float pulse = 0.55f + 0.45f * (float) Math.sin(time() * 5.0);
        // x + fill is the last filled column, so the pulsing edge overlays the body's leading
        // column.
        g.fill(x + fill, y + 1, x + 1 + fill, y + h - 1, argb(mix(rgb, 0xFFFFFF, 0.6f), pulse));
    }

    /** A bottom-up fill column: rises from the bottom; its top surface pulses. */
    public static void column(GuiGraphics g, int x, int y, int w, int h, float frac, int rgb) {
        frac = Math.max(0f, Math.min(1f, frac));
        int fill = Math.round((h - 2) * frac);
        if (fill <= 0) {
            return;
        }
        // A full column of height 22 fills 20 rows, and its top lands at y + 1, inside the frame.
        int top = y + h - 1 - fill;
        g.fill(x + 1, top, x + w - 1, y + h - 1, argb(mix(rgb, 0x000000, 0.35f), 1f));
        float pulse = 0.55f + 0.45f * (float) Math.sin(time() * 4.0);
        g.fill(x + 1, top, x + w - 1, top + 1, argb(mix(rgb, 0xFFFFFF, 0.6f), pulse));
    }

    // ----- motion -----

    /** A spinning centrifuge/rotor: four arms whose phase advances with time. */
    public static void rotor(GuiGraphics g, int cx, int cy, int r, float speed, int rgb) {
        double a0 = time() * speed;
        for (int arm = 0; arm < 4; arm++) {
            double a = a0 + arm * (Math.PI / 2);
            // Starting at 2 keeps the arms off the hub. With r below 2 only the hub is drawn, so k
            // / r below never divides by zero.
            for (int k = 2; k <= r; k++) {
                // Each pixel outward lags 0.14 rad, which bends the arms into a spiral.
                double sweep = a + k * 0.14;
                int px = cx + (int) Math.round(Math.cos(sweep) * k);
                int py = cy + (int) Math.round(Math.sin(sweep) * k);
                float fade = 1f - ((float) k / r) * 0.55f;
                g.fill(px, py, px + 1, py + 1, argb(rgb, fade));
            }
        }
        g.fill(cx - 1, cy - 1, cx + 1, cy + 1, argb(mix(rgb, 0xFFFFFF, 0.5f), 1f));
    }

    // ----- fluid -----

    /** A liquid surface filling a tank/column from the bottom, with a travelling
     *  wave sinusoid on its top edge and a few rising bubbles. */
    public static void liquid(GuiGraphics g, int x, int y, int w, int h, float level, int rgb) {
        level = Math.max(0f, Math.min(1f, level));
        if (level <= 0.001f) {
            return;
        }
        int depth = Math.round((h - 2) * level);
        int top = y + h - depth;
        float t = time();
        for (int i = 0; i < w; i++) {
            // An amplitude of 1.2 rounds to at most one row up or down.
            int surf = top + (int) Math.round(Math.sin(t * 2.2 + i * 0.45) * 1.2);
            g.fill(x + i, surf, x + i + 1, y + h, argb(mix(rgb, 0x000000, 0.30f), 1f));
            g.fill(x + i, surf, x + i + 1, surf + 1, argb(mix(rgb, 0xFFFFFF, 0.45f), 1f));
        }
        for (int b = 0; b < 4; b++) {
            float phase = (t * 0.6f + b * 0.27f) % 1f;
            // Bubbles sit 7 px apart, wrapped to the tank width; Math.max keeps the modulo valid
            // when w is 4 or less.
            int bx = x + 2 + ((b * 7) % Math.max(1, w - 4));
            int by = y + h - 2 - Math.round(phase * (depth - 2));
            if (by > top) {
                g.fill(bx, by, bx + 1, by + 1, argb(mix(rgb, 0xFFFFFF, 0.7f), 1f - phase));
            }
        }
    }

    // ----- press / cutter -----

    /** A vertical rod from yTop to yBottom, with a blade near its foot swinging
     *  side to side about cx. reach is the blade's maximum half-span. */
    public static void paddle(GuiGraphics g, int cx, int yTop, int yBottom, int reach, int rgb) {
        double a = time() * 2.4;
        int half = (int) Math.round(Math.cos(a) * reach);
        g.fill(cx, yTop, cx + 1, yBottom, argb(mix(rgb, 0xFFFFFF, 0.55f), 1f));
        int by = yBottom - 2;
        // Orders the ends for either swing direction; at half 0 the blade is still one pixel wide.
        int x0 = Math.min(cx, cx + half);
        int x1 = Math.max(cx + 1, cx + half + 1);
        g.fill(x0, by, x1, by + 1, argb(mix(rgb, 0xFFFFFF, 0.4f), 0.9f));
    }

    // ----- procedural decoration -----

    /** A twin-strand DNA helix rotating down a column, drawn in two tones so it reads
     *  as 3D as the strands swing toward and away from you. */
    public static void helix(GuiGraphics g, int x, int y, int w, int h, int rgb) {
        float t = time();
        for (int i = 0; i < h; i++) {
            double a = (i + t * 9.0) * 0.46;
            int x1 = x + w / 2 + (int) Math.round(Math.sin(a) * (w / 2.0 - 1.5));
            int x2 = x + w / 2 - (int) Math.round(Math.sin(a) * (w / 2.0 - 1.5));
            int yy = y + i;
            // A rung every fourth row, skipped where the strands cross.
            if (i % 4 == 2 && Math.abs(x1 - x2) > 2) {
                g.fill(Math.min(x1, x2), yy, Math.max(x1, x2), yy + 1, argb(mix(rgb, 0x000000, 0.5f), 0.85f));
            }
            // The strand in front is lightened and the other darkened, and they swap as cos
            // changes sign.
            boolean near = Math.cos(a) >= 0.0;
            g.fill(x1, yy, x1 + 1, yy + 1, argb(near ? mix(rgb, 0xFFFFFF, 0.35f) : mix(rgb, 0x000000, 0.35f), 1f));
            g.fill(x2, yy, x2 + 1, yy + 1, argb(near ? mix(rgb, 0x000000, 0.35f) : mix(rgb, 0xFFFFFF, 0.35f), 1f));
        }
    }

    /** A flame licking upward: an orange-red body with a pale yellow crest on the
     *  top third of each flickering column. Textured, not a flat block. */
    public static void fire(GuiGraphics g, int x, int y, int w, int h, float strength, int rgb) {
        if (strength <= 0.001f) {
            return;
        }
        float t = time();
        for (int i = 0; i < w; i++) {
            float n = 0.5f + 0.5f * (float) Math.sin(t * 7.0 + i * 1.1)
                    * (float) Math.cos(t * 4.3 + i * 0.6);
            // n lies in 0..1, so each column is 60 to 100 percent of (h - 1) * strength tall.
            int tall = Math.round((h - 1) * strength * (0.6f + 0.4f * n));
            if (tall <= 0) {
                continue;
            }
            int top = y + h - tall;
            g.fill(x + i, top, x + i + 1, y + h, argb(mix(rgb, 0xFF3000, 0.35f), 1f));
            g.fill(x + i, top, x + i + 1, top + Math.max(1, tall / 3),
                    argb(mix(rgb, 0xFFF0A0, 0.55f), 1f));
        }
    }

    /** Two concentric ring ripples expanding and fading outward - radar, signal,
     *  a pylon's field. */
    public static void pulse(GuiGraphics g, int cx, int cy, int maxR, int rgb, float speed) {
        float t = (time() * speed) % 1f;
        for (int k = 0; k < 2; k++) {
            float phase = (t + k * 0.5f) % 1f;
            int r = Math.round(phase * maxR);
            if (r < 2) {
                continue;
            }
            float alpha = (1f - phase) * 0.8f;
            ring(g, cx, cy, r, argb(rgb, alpha));
        }
    }

    private static void ring(GuiGraphics g, int cx, int cy, int r, int colour) {
        for (int a = 0; a < 360; a += 12) {
            double rad = Math.toRadians(a);
            int px = cx + (int) Math.round(Math.cos(rad) * r);
            int py = cy + (int) Math.round(Math.sin(rad) * r);
            g.fill(px, py, px + 1, py + 1, colour);
        }
    }

    /** A light dot travelling a bus bar (charger transfer, conduit flow). */
    public static void trace(GuiGraphics g, int x0, int y, int x1, int rgb, float speed) {
        int span = x1 - x0;
        if (span <= 0) {
            return;
        }
        // speed is in sweeps per second; at 0 the dot sits still at x0.
        float t = (time() * speed) % 1f;
        int head = x0 + Math.round(t * span);
        for (int i = 0; i < 6; i++) {
            int px = head - i;
            // Clips the six-pixel tail, fading from 0.9 to 0.2, to the bus.
            if (px < x0 || px > x1) {
                continue;
            }
            g.fill(px, y, px + 1, y + 1, argb(rgb, 0.9f - i * 0.14f));
        }
    }

    /** A status lamp's glow, pulsing while {@code busy}. */
    public static void lamp(GuiGraphics g, int x, int y, boolean busy, int rgb) {
        // Busy alpha swings from 0.45 to 1.0; the absolute sine repeats every pi/3 s, about 1.05
        // s.
        float a = busy ? 0.45f + 0.55f * (float) Math.abs(Math.sin(time() * 3.0)) : 0.18f;
        g.fill(x, y, x + 3, y + 3, argb(rgb, a));
    }
}
