package com.galriria.supesmod.client.fx;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Stateless singleton beam drawn in three passes, one per render type from passes(). The pass
 * index picks the branch in draw().
 */
public final class OpticBarBeamStyle implements BeamStyle {
    public static final OpticBarBeamStyle INSTANCE = new OpticBarBeamStyle();

    private OpticBarBeamStyle() {}

    private static final ResourceLocation BAR = ResourceLocation.fromNamespaceAndPath("galriria", "textures/effect/optic_bar.png");
    private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath("galriria", "textures/effect/white.png");
    private static final ResourceLocation SOFT = ResourceLocation.fromNamespaceAndPath("galriria", "textures/effect/glow_soft.png");
    // Base half-extents of the bar's cross-section; every layer scales from these.
    private static final double HALF_W = 0.21;
    private static final double HALF_H = 0.035;

    @Override public RenderType[] passes() {
        // One render type per draw pass: bar texture, plain white, soft glow.
        return new RenderType[]{GalririaRenderTypes.glow(BAR), GalririaRenderTypes.glow(WHITE), GalririaRenderTypes.glow(SOFT)};
    }

    @Override public void draw(int pass, Draw d) {
        // Side axis of the bar: beam direction crossed with world up.
        Vec3 right = d.dir().cross(new Vec3(0,1,0));
        // A vertical beam makes the cross product near zero, so fall back to the X axis instead of
        // normalising a zero vector.
        right = right.lengthSqr() < 1.0e-6 ? new Vec3(1,0,0) : right.normalize();
        // Unit vector perpendicular to both the beam and the side axis. Together they span the
        // cross-section.
        Vec3 up = right.cross(d.dir()).normalize();
        // Scale is floored at 0.4, so small scales never shrink the bar below 40% of its base
        // size.
        float s = Math.max(0.4F, d.scale());
        float t = d.time();
        // Irregular flicker from the product of a fast and a slow sine.
        float flicker = 0.9F + 0.1F * Mth.sin(t * 2.7F) * Mth.sin(t * 1.3F);
        // Only the RGB bits are kept. Each layer supplies its own alpha through argb.
        int ruby = d.rgb() & 0xFFFFFF;
        switch (pass) {
            case 0 -> {
                // Wide faint outer haze and the tinted bar body, scrolling at different speeds.
                box(d, right, up, HALF_W * 1.5 * s, HALF_H * 4.5 * s, FxGeometry.argb(0.22F * flicker, ruby), FxGeometry.argb(0.10F * flicker, ruby), t * 0.6F);
                box(d, right, up, HALF_W * s, HALF_H * 1.6 * s, FxGeometry.argb(0.85F * flicker, ruby), FxGeometry.argb(0.65F * flicker, ruby), t * 1.4F);
            }
            case 1 -> {
                // Static pale core.
                box(d, right, up, HALF_W * 0.82 * s, HALF_H * 0.55 * s, FxGeometry.argb(0.95F, 0xFFF2EC), FxGeometry.argb(0.75F, 0xFFD8D0), 0.0F);
                // Rectangular rings travelling down the beam, growing and fading with distance.
                double gap = 1.6;
                // Offset of the first ring. It advances with time and repeats every 1.6 blocks of
                // beam.
                double phase = t * 0.9 % gap;
                // Rings sit at phase, phase + gap, and so on. A zero-length beam runs no
                // iterations, so the division below never sees zero.
                for (double at = phase; at < d.length(); at += gap) {
                    // Goes from 1 at the emitter to 0 at the far end.
                    float fade = (float) (1.0 - at / d.length());
                    // Every ring sits at phase plus a whole number of gaps, so all rings share
                    // this factor. They grow together from 1.0 toward 1.6, then restart.
                    double grow = 1.0 + 0.6 * (at % gap) / gap;
                    frame(d, d.origin().add(d.dir().scale(at)), right, up, HALF_W * 1.15 * s * grow,
                            HALF_H * 2.6 * s * grow, 0.03 * s, FxGeometry.argb(0.55F * fade, 0xFFB8A8));
                }
            }
            default -> {
                // Flat glow cards just in front of the emitter.
                flat(d, d.origin().add(d.dir().scale(0.02)), right, up, HALF_W * 1.9 * s, HALF_H * 6.0 * s, FxGeometry.argb(0.75F * flicker, ruby));
                flat(d, d.origin().add(d.dir().scale(0.02)), right, up, HALF_W * 1.2 * s, HALF_H * 2.5 * s, FxGeometry.argb(0.8F, 0xFFF0E8));
                // Pulsing flare and a hot point at the far end.
                FxGeometry.billboard(d.vc(), d.pose(), d.cam(), d.camera(), d.end(), (float) (0.55 * s * (0.85 + 0.15 * Mth.sin(t * 3.1F))), FxGeometry.argb(0.85F, ruby));
                FxGeometry.billboard(d.vc(), d.pose(), d.cam(), d.camera(), d.end(), (float) (0.25 * s), FxGeometry.argb(0.9F, 0xFFF0E8));
            }
        }
    }

    /** Four side quads along the beam with a right*w by up*h cross-section; V scrolls by {@code scroll}. */
    private static void box(Draw d, Vec3 right, Vec3 up, double w, double h, int near, int far, float scroll) {
        Vec3 a = d.origin(); Vec3 b = d.end();
        Vec3[] corners = {right.scale(w).add(up.scale(h)), right.scale(-w).add(up.scale(h)),
                right.scale(-w).add(up.scale(-h)), right.scale(w).add(up.scale(-h))};
        // V spans half the beam length, so the texture repeats every 2 blocks. For example, a
        // 10-block beam gives v1 = 5 - scroll.
        float v1 = (float) (d.length() * 0.5) - scroll;
        for (int k = 0; k < 4; k++) {
            Vec3 c0 = corners[k];
            // Wraps from the last corner back to the first so the four sides close the box.
            Vec3 c1 = corners[(k + 1) % 4];
            FxGeometry.vertex(d.vc(), d.pose(), a.add(c0).subtract(d.cam()), 0, -scroll, near);
            FxGeometry.vertex(d.vc(), d.pose(), b.add(c0).subtract(d.cam()), 0, v1, far);
            FxGeometry.vertex(d.vc(), d.pose(), b.add(c1).subtract(d.cam()), 1, v1, far);
            FxGeometry.vertex(d.vc(), d.pose(), a.add(c1).subtract(d.cam()), 1, -scroll, near);
        }
    }

    /** A hollow rectangular frame of four bars around {@code at}; {@code w}/{@code h}
     *  are its half-extents and {@code t} its bar thickness. */
    private static void frame(Draw d, Vec3 at, Vec3 right, Vec3 up, double w, double h, double t, int argb) {
        // The top and bottom bars span the full width. The side bars span the full height, so the
        // corners are covered twice.
        edge(d, at.add(up.scale(h)), right.scale(w), up.scale(t), argb);
        edge(d, at.add(up.scale(-h)), right.scale(w), up.scale(t), argb);
        edge(d, at.add(right.scale(w)), up.scale(h), right.scale(t), argb);
        edge(d, at.add(right.scale(-w)), up.scale(h), right.scale(t), argb);
    }

    /** One quad centred on {@code c}, spanning {@code along} and {@code across} either way. */
    private static void edge(Draw d, Vec3 c, Vec3 along, Vec3 across, int argb) {
        Vec3 o = c.subtract(d.cam());
        FxGeometry.vertex(d.vc(), d.pose(), o.subtract(along).subtract(across), 0, 0, argb);
        FxGeometry.vertex(d.vc(), d.pose(), o.subtract(along).add(across), 0, 1, argb);
        FxGeometry.vertex(d.vc(), d.pose(), o.add(along).add(across), 1, 1, argb);
        FxGeometry.vertex(d.vc(), d.pose(), o.add(along).subtract(across), 1, 0, argb);
    }

    /** A flat rectangle at {@code at} in the right/up plane with half-extents w and h. */
    private static void flat(Draw d, Vec3 at, Vec3 right, Vec3 up, double w, double h, int argb) {
        Vec3 o = at.subtract(d.cam());
        Vec3 r = right.scale(w); Vec3 u = up.scale(h);
        FxGeometry.vertex(d.vc(), d.pose(), o.subtract(r).subtract(u), 0, 0, argb);
        FxGeometry.vertex(d.vc(), d.pose(), o.subtract(r).add(u), 0, 1, argb);
        FxGeometry.vertex(d.vc(), d.pose(), o.add(r).add(u), 1, 1, argb);
        FxGeometry.vertex(d.vc(), d.pose(), o.add(r).subtract(u), 1, 0, argb);
    }
}
