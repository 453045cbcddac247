package com.galriria.supesmod.client.fx;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Lantern blast: a spinning six-sided double-cone hull with a bright inner core and a fading wake
 * behind it, plus a pulsing spinning ring and camera-facing glow at its head.
 */
public final class LanternBlastStyle implements BlastStyle {

    /**
     * Single shared instance; the private constructor prevents other instances.
     */
    public static final LanternBlastStyle INSTANCE = new LanternBlastStyle();

    private LanternBlastStyle() {
    }

    private static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath("galriria", path);
    }

    private static final ResourceLocation SHAFT = rl("textures/effect/beam_lantern.png");
    private static final ResourceLocation SPARK = rl("textures/effect/glow_soft.png");

    private static final int SIDES = 6;
    private static final float LENGTH = 2.6f;
    private static final float WAIST = 0.42f;
    private static final float SPIN = 16f;
    private static final int WAKE = 4;
    private static final float WAKE_REACH = 1.9f;

    @Override
    public RenderType[] passes() {
        // The order matters: draw() sends pass 0 (shaft texture) to the hull and wake, and every
        // other pass (spark texture) to the halo.
        return new RenderType[] { GalririaRenderTypes.glow(SHAFT), GalririaRenderTypes.glow(SPARK) };
    }

    @Override
    public void draw(int pass, Draw d) {
        switch (pass) {
            case 0 -> {
                hull(d);
                wake(d);
            }
            default -> halo(d);
        }
    }

    /** The hull: an outer shell and a brighter inner core shell, rolling in opposite directions. */
    private void hull(Draw d) {
        Vec3 forward = d.forward();
        Vec3 side = FxGeometry.perpendicular(forward);
        Vec3 up = forward.cross(side).normalize();
        float s = d.size();
        // Roll grows 16 degrees per unit of age, so age 10 gives 160 degrees.
        float spin = (float) Math.toRadians(d.age() * SPIN);
        int c = d.colour();
        shell(d, forward, side, up, s, spin,
                FxGeometry.argb(0.40f, c), FxGeometry.argb(0.14f, c));
        // The core is 46% of the shell's size and rolls the other way, 1.6 times as fast.
        shell(d, forward, side, up, s * 0.46f, -spin * 1.6f,
                FxGeometry.argb(0.95f, FxGeometry.toWhite(c, 0.8f)), FxGeometry.argb(0.30f, FxGeometry.toWhite(c, 0.5f)));
    }

    private void shell(Draw d, Vec3 forward, Vec3 side, Vec3 up,
                       float radius, float roll, int waistArgb, int tipArgb) {
        // The waist splits the length. For radius 1, the length is 2.6, the nose sits 1.508 ahead
        // and the tail 1.092 behind, which sums to 2.6.
        float length = radius * LENGTH;
        Vec3 nose = forward.scale(length * (1f - WAIST));
        Vec3 tail = forward.scale(-length * 0.42f);

        Vec3[] loop = new Vec3[SIDES];
        Vec3[] cap = new Vec3[SIDES];
        FxGeometry.ring(Vec3.ZERO, side, up, radius, roll, loop);
        // Front: waist to a near-point ring at the nose.
        FxGeometry.ring(nose, side, up, radius * 0.02f, roll, cap);
        FxGeometry.band(d.vc(), d.pose(), Vec3.ZERO, loop, cap, waistArgb, tipArgb, 0f, 1f);
        // Tail: a small closing rim so the hull has a backside.
        FxGeometry.ring(tail, side, up, radius * 0.22f, roll, cap);
        FxGeometry.band(d.vc(), d.pose(), Vec3.ZERO, loop, cap, waistArgb, tipArgb, 0f, 1f);
    }

    /** A short thinning smear behind the hull. */
    private void wake(Draw d) {
        Vec3 forward = d.forward();
        Vec3 side = FxGeometry.perpendicular(forward);
        Vec3 up = forward.cross(side).normalize();
        int c = d.colour();
        Vec3[] a = new Vec3[SIDES];
        Vec3[] b = new Vec3[SIDES];
        // Segments run u = 0.25 to 1. At size 1 the radii are 0.65, 0.5, 0.35 and 0.2, and each
        // ring sits further back and lags 26 degrees more in roll.
        for (int i = 1; i <= WAKE; i++) {
            float u = i / (float) WAKE;
            float r = d.size() * (0.80f - 0.60f * u);
            // This only triggers for tiny sizes, for example below 0.1 on the last segment.
            if (r < 0.02f) {
                continue;
            }
            float back = -WAKE_REACH * d.size() * u;
            float roll = (float) Math.toRadians(d.age() * SPIN - 26.0 * i);
            // Alpha falls from 0.255 to 0, so the final segment fades out completely.
            float cool = 0.34f * (1f - u);
            FxGeometry.ring(forward.scale(back), side, up, r, roll, a);
            // The closing ring sits 0.18 × size further back at 45% radius, so each segment
            // tapers.
            FxGeometry.ring(forward.scale(back - 0.18 * d.size()), side, up, r * 0.45f, roll, b);
            FxGeometry.band(d.vc(), d.pose(), Vec3.ZERO, a, b,
                    FxGeometry.argb(cool, c), FxGeometry.argb(0f, c), 0f, 1f);
        }
    }

    /** Head glow: a pulsing spinning ring with a wide bloom and a bright heart. */
    private void halo(Draw d) {
        Vec3 forward = d.forward();
        Vec3 side = FxGeometry.perpendicular(forward);
        Vec3 up = forward.cross(side).normalize();
        float s = d.size();
        // Flare oscillates between 0.70 and 1.00.
        float flare = 0.85f + 0.15f * (float) Math.sin(d.age() * 0.7);
        int c = d.colour();

        // The ring pulses in size with age and spins against the hull.
        float inner = s * 1.25f * flare;
        // 18 segments, spinning at -16 degrees per age unit, opposite to the hull's +16.
        FxGeometry.annulus(d.vc(), d.pose(), Vec3.ZERO, Vec3.ZERO, side, up,
                inner, inner + s * 0.34f, 18, (float) Math.toRadians(d.age() * -16f),
                FxGeometry.argb(0.70f, FxGeometry.toWhite(c, 0.55f)), FxGeometry.argb(0f, c));

        // Without a camera only the billboards are skipped; the ring above is still drawn.
        if (d.camera() != null) {
            FxGeometry.billboard(d.vc(), d.pose(), Vec3.ZERO, d.camera(), Vec3.ZERO, s * 2.3f * flare, FxGeometry.argb(0.28f, c));
            FxGeometry.billboard(d.vc(), d.pose(), Vec3.ZERO, d.camera(), Vec3.ZERO, s * 0.9f * flare, FxGeometry.argb(0.55f, FxGeometry.toWhite(c, 0.8f)));
        }
    }
}
