package com.galriria.supesmod.client.fx;

import static com.galriria.supesmod.client.fx.FxGeometry.argb;
import static com.galriria.supesmod.client.fx.FxGeometry.toWhite;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Four energy bodies, each with its own geometry: {@link Kind#BOLT} a pair of
 * counter-rolling shells, {@link Kind#FLAME} a billowing plume, {@link Kind#FROST}
 * two brighter shells, {@link Kind#VOID} a bright shell around a faint dark one.
 * Bolt and void also trail a wake behind the body.
 */
public final class ElementalBlastStyle implements BlastStyle {

    public enum Kind { BOLT, FLAME, FROST, VOID }

    /**
     * Each kind has one shared instance; the only state is the final kind, so a single instance
     * can serve every blast of that kind.
     */
    public static final ElementalBlastStyle BOLT = new ElementalBlastStyle(Kind.BOLT);
    public static final ElementalBlastStyle FLAME = new ElementalBlastStyle(Kind.FLAME);
    public static final ElementalBlastStyle FROST = new ElementalBlastStyle(Kind.FROST);
    public static final ElementalBlastStyle VOID = new ElementalBlastStyle(Kind.VOID);

    private final Kind kind;

    private ElementalBlastStyle(Kind kind) {
        this.kind = kind;
    }

    private static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath("galriria", path);
    }

    private static final ResourceLocation SHAFT = rl("textures/effect/beam_lantern.png");
    private static final ResourceLocation SPARK = rl("textures/effect/glow_soft.png");
    private static final int SIDES = 8;

    @Override
    public RenderType[] passes() {
        // The array order is the pass index that draw receives: index 0 uses the shaft texture and
        // draws the body, index 1 uses the spark texture and draws the glow.
        return new RenderType[] {GalririaRenderTypes.glow(SHAFT), GalririaRenderTypes.glow(SPARK)};
    }

    @Override
    public void draw(int pass, Draw d) {
        // Any pass index other than 0 draws the glow.
        if (pass == 0) {
            body(d);
        } else {
            glow(d);
        }
    }

    private void body(Draw d) {
        switch (kind) {
            case FLAME -> flame(d);
            case FROST -> frost(d);
            case VOID -> hollow(d);
            // The default branch covers BOLT.
            default -> bolt(d);
        }
    }

    /** Bolt: an outer shell and a counter-rolling near-white core, with a wake. */
    private void bolt(Draw d) {
        int core = d.colour();
        float s = d.size();
        shell(d, s, 2.4f, (float) Math.toRadians(d.age() * 15.0),
                argb(0.42f, core), argb(0.14f, core));
        shell(d, s * 0.45f, 2.4f, (float) Math.toRadians(-d.age() * 24.0),
                argb(0.95f, toWhite(core, 0.8f)), argb(0.30f, toWhite(core, 0.5f)));
        wake(d, core, 4, 1.9f);
    }

    /** Plume: a chain of rings, whitest and most opaque at the front, fading towards the back. */
    private void flame(Draw d) {
        int core = d.colour();
        float s = d.size();
        Vec3 f = d.forward();
        Vec3 p1 = FxGeometry.perpendicular(f);
        Vec3 p2 = f.cross(p1).normalize();
        Vec3[] rootRing = new Vec3[SIDES];
        Vec3[] tipRing = new Vec3[SIDES];
        int rings = 7;
        for (int i = 0; i < rings; i++) {
            float a = (float) i / rings;
            float b = (float) (i + 1) / rings;
            // the plume tapers along its length and billows with age
            float ra = s * puff(a, d.age());
            float rb = s * puff(b, d.age());
            // Ring centres run from 0.9 body sizes ahead (a = 0) to 2.3 behind (b = 1). Every ring
            // uses the same roll, so the plume turns as one piece.
            FxGeometry.ring(f.scale(s * (0.9f - a * 3.2f)), p1, p2, ra, d.age() * 0.2f, rootRing);
            FxGeometry.ring(f.scale(s * (0.9f - b * 3.2f)), p1, p2, rb, d.age() * 0.2f, tipRing);
            // Opacity and whitening both fall from 0.55 at the front to 0 at the tip of the last
            // ring.
            int root = argb(0.55f * (1.0f - a), toWhite(core, 0.55f * (1.0f - a)));
            int edge = argb(0.55f * (1.0f - b), toWhite(core, 0.55f * (1.0f - b)));
            // Positions are already relative to the pose origin, so the camera offset is zero.
            // Texture v runs 0 to 2 over the plume, so the texture repeats twice.
            FxGeometry.band(d.vc(), d.pose(), Vec3.ZERO, rootRing, tipRing, root, edge,
                    a * 2.0f, b * 2.0f);
        }
    }

    private static float puff(float a, float age) {
        return (1.1f - a * 0.75f) * (1.0f + 0.18f * (float) Math.sin(a * 9.0 - age * 1.1));
    }

    /** Frost: two counter-rolling shells, the inner one near white. */
    private void frost(Draw d) {
        int core = d.colour();
        float s = d.size();
        shell(d, s, 1.7f, (float) Math.toRadians(d.age() * 21.0),
                argb(0.60f, toWhite(core, 0.45f)), argb(0.25f, core));
        shell(d, s * 0.55f, 1.4f, (float) Math.toRadians(-d.age() * 31.0),
                argb(0.90f, toWhite(core, 0.85f)), argb(0.40f, toWhite(core, 0.6f)));
    }

    /** Void: a bright outer shell over a faint, nearly black inner one. */
    private void hollow(Draw d) {
        int core = d.colour();
        float s = d.size();
        shell(d, s, 2.0f, (float) Math.toRadians(d.age() * 11.0),
                argb(0.70f, toWhite(core, 0.50f)), argb(0.20f, core));
        // The inner shell rolls at the same rate as the outer one, so the two layers turn
        // together.
        shell(d, s * 0.8f, 2.0f, (float) Math.toRadians(d.age() * 11.0),
                argb(0.12f, 0x050008), argb(0.05f, 0x050008));
        wake(d, toWhite(core, 0.3f), 3, 1.4f);
    }

    /**
     * A tapered shell: a waist ring joined to a near-point tip ahead of it and
     * to a narrower ring behind it, all rolled by {@code roll} about the axis.
     */
    private void shell(Draw d, float radius, float length, float roll, int waist, int tail) {
        Vec3 f = d.forward();
        Vec3 p1 = FxGeometry.perpendicular(f);
        Vec3 p2 = f.cross(p1).normalize();
        // The tip sits 0.58 of the length ahead and the tail ring 0.42 behind. For example, with
        // radius 1 and length 2.4 these are 1.39 ahead and 1.01 behind.
        float len = length * radius;
        Vec3[] belly = new Vec3[SIDES];
        Vec3[] pinch = new Vec3[SIDES];
        FxGeometry.ring(Vec3.ZERO, p1, p2, radius, roll, belly);
        FxGeometry.ring(f.scale(len * 0.58f), p1, p2, 0.02f * radius, roll, pinch);
        // This band must be emitted before the pinch array is refilled with the tail ring on the
        // next line.
        FxGeometry.band(d.vc(), d.pose(), Vec3.ZERO, belly, pinch, waist, tail, 0.0f, 1.0f);
        FxGeometry.ring(f.scale(-len * 0.42f), p1, p2, 0.22f * radius, roll, pinch);
        FxGeometry.band(d.vc(), d.pose(), Vec3.ZERO, belly, pinch, waist, tail, 0.0f, 1.0f);
    }

    /**
     * A short trail behind the body: {@code count} fading bands spread over
     * {@code reach} body sizes.
     */
    private void wake(Draw d, int colour, int count, float reach) {
        Vec3 f = d.forward();
        Vec3 p1 = FxGeometry.perpendicular(f);
        Vec3 p2 = f.cross(p1).normalize();
        Vec3[] a = new Vec3[SIDES];
        Vec3[] b = new Vec3[SIDES];
        for (int k = 1; k <= count; k++) {
            float frac = (float) k / count;
            // With count 4, the band radii are 0.65, 0.5, 0.35 and 0.2 body sizes.
            float trim = d.size() * (0.8f - frac * 0.6f);
            // Bands whose radius falls below 0.02 are skipped rather than drawn as slivers.
            if (trim < 0.02f) {
                continue;
            }
            float back = -reach * d.size() * frac;
            // Successive bands are staggered by 26 degrees, so the wake appears to twist.
            float roll = (float) Math.toRadians(d.age() * 15.0 - k * 26.0);
            // Opacity falls linearly and reaches 0 at the farthest band (frac = 1).
            float alpha = 0.34f * (1.0f - frac);
            FxGeometry.ring(f.scale(back), p1, p2, trim, roll, a);
            FxGeometry.ring(f.scale(back - 0.18 * d.size()), p1, p2, trim * 0.45f, roll, b);
            FxGeometry.band(d.vc(), d.pose(), Vec3.ZERO, a, b,
                    FxGeometry.argb(alpha, colour), FxGeometry.argb(0.0f, colour), 0.0f, 1.0f);
        }
    }

    /** Second pass: a pulsing annulus (except for flame) and two camera-facing halos. */
    private void glow(Draw d) {
        int core = d.colour();
        float s = d.size();
        // The pulse scale swings between 0.7 and 1.0.
        float pulse = 0.85f + 0.15f * (float) Math.sin(d.age() * 0.7);
        if (kind != Kind.FLAME) {
            Vec3 f = d.forward();
            Vec3 p1 = FxGeometry.perpendicular(f);
            Vec3 p2 = f.cross(p1).normalize();
            float inner = s * 1.25f * pulse;
            FxGeometry.annulus(d.vc(), d.pose(), Vec3.ZERO, Vec3.ZERO, p1, p2,
                    inner, inner + s * 0.34f, 24, (float) Math.toRadians(d.age() * -15.0),
                    argb(0.65f, toWhite(core, 0.55f)), argb(0.0f, core));
        }
        Camera cam = d.camera();
        // The halos need the camera's left and up vectors. Without a camera, only the annulus is
        // drawn.
        if (cam == null) {
            return;
        }
        FxGeometry.billboard(d.vc(), d.pose(), Vec3.ZERO, cam, Vec3.ZERO, s * 2.4f * pulse,
                argb(0.26f, core));
        FxGeometry.billboard(d.vc(), d.pose(), Vec3.ZERO, cam, Vec3.ZERO, s * 0.95f * pulse,
                argb(0.55f, toWhite(core, 0.8f)));
    }
}
