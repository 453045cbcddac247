package com.galriria.supesmod.client.fx;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * The elemental beam looks. Every kind shares the same two passes: the shaft,
 * which differs per kind, and the glowing end points.
 */
public final class ElementalBeamStyle implements BeamStyle
{
    /**
     * Kind picks the shaft shape. The end glows also vary by kind.
     */
    public enum Kind
    {
        BOLT, FLAME, FROST, ARC, VOID
    }

    public static final ElementalBeamStyle BOLT = new ElementalBeamStyle(Kind.BOLT);
    public static final ElementalBeamStyle FLAME = new ElementalBeamStyle(Kind.FLAME);
    public static final ElementalBeamStyle FROST = new ElementalBeamStyle(Kind.FROST);
    public static final ElementalBeamStyle ARC = new ElementalBeamStyle(Kind.ARC);
    public static final ElementalBeamStyle VOID = new ElementalBeamStyle(Kind.VOID);

    private final Kind kind;

    private ElementalBeamStyle(Kind kind)
    {
        this.kind = kind;
    }

    private static ResourceLocation rl(String path)
    {
        return ResourceLocation.fromNamespaceAndPath("galriria", path);
    }

    private static final ResourceLocation SHAFT = rl("textures/effect/beam_lantern.png");
    /** Soft glow used for the end points. */
    private static final ResourceLocation SPARK = rl("textures/effect/glow_soft.png");

    /**
     * Every ring array in this class has this size.
     */
    private static final int SIDES = 8;

    @Override
    public RenderType[] passes()
    {
        // Index 0 is the shaft and index 1 the end glows. draw depends on this order.
        return new RenderType[] { GalririaRenderTypes.glow(SHAFT), GalririaRenderTypes.glow(SPARK) };
    }

    @Override
    public void draw(int pass, Draw d)
    {
        // Any pass other than 0 draws the ends.
        if (pass == 0) shaft(d);
        else ends(d);
    }

    /** The colour this beam actually burns with: override, else its own. */
    private static int colour(Draw d)
    {
        return d.rgb() != 0 ? d.rgb() : d.type().glowColor() & 0xFFFFFF;
    }

    private float width(Draw d)
    {
        // A beam is 2.4 times the type's glow width, times scale.
        return d.type().glowWidth() * d.scale() * 2.4f;
    }

    // Shaft

    private void shaft(Draw d)
    {
        switch (kind)
        {
            case FLAME -> flame(d);
            case FROST -> frost(d);
            case ARC -> arc(d);
            case VOID -> hollow(d);
            default -> bolt(d);
        }
    }

    /** The plasma/laser family: a bright line inside a soft energy sheath, with
     *  pulses racing along it. Also serves as the base for any unlisted element. */
    private void bolt(Draw d)
    {
        int rgb = colour(d);
        float w = width(d);
        tube(d, w, 0.34f, rgb, 0, 1);
        tube(d, w * 0.45f, 0.7f, FxGeometry.toWhite(rgb, 0.45f), 0, 1);
        tube(d, w * 0.16f, 1.0f, FxGeometry.toWhite(rgb, 0.88f), 0, 1);
        pulses(d, w, rgb, 4, 0.055f);
    }

    /** A jet of fire that widens and fades along its length, with layered
     *  tongues that flicker at different rates so the stream boils instead of
     *  pulsing as one blob. */
    private void flame(Draw d)
    {
        int rgb = colour(d);
        float w = width(d);
        // One segment per third of a block, clamped to 10..48. A length of 8 gives 24 segments,
        // and a length of 2 gives 10.
        int steps = Math.max(10, Math.min(48, (int) (d.length() * 3.0)));
        Vec3 p1 = FxGeometry.perpendicular(d.dir());
        Vec3 p2 = d.dir().cross(p1).normalize();
        Vec3[] near = new Vec3[SIDES];
        Vec3[] far = new Vec3[SIDES];

        for (int layer = 0; layer < 3; layer++)
        {
            // Layer scales are 1, 0.68 and 0.36: inner layers are narrower, whiter and more
            // opaque.
            float scale = 1 - layer * 0.32f;
            int col = layer == 0 ? rgb : FxGeometry.toWhite(rgb, 0.35f + 0.4f * layer);
            float alpha = layer == 0 ? 0.30f : layer == 1 ? 0.45f : 0.85f;
            // Re-seed the near ring for each layer so layers can spread differently.
            boolean seeded = false;

            for (int i = 0; i < steps; i++)
            {
                double t0 = (double) i / steps;
                double t1 = (double) (i + 1) / steps;
                float r0 = w * scale * spread(t0, d.time(), layer);
                float r1 = w * scale * spread(t1, d.time(), layer);

                // The near ring is built only for a layer's first segment. After that, the swap
                // hands over the previous far ring, so neighbouring segments share an edge and
                // leave no gaps.
                if (!seeded)
                {
                    FxGeometry.ring(at(d, t0), p1, p2, r0, d.time() * 0.1f, near);
                    seeded = true;
                }
                FxGeometry.ring(at(d, t1), p1, p2, r1, d.time() * 0.1f, far);
                // Alpha falls linearly to 45% of its start value at the far end.
                FxGeometry.band(d.vc(), d.pose(), d.cam(), near, far,
                        FxGeometry.argb(alpha * (1 - (float) t0 * 0.55f), col),
                        FxGeometry.argb(alpha * (1 - (float) t1 * 0.55f), col),
                        (float) (-d.time() * 0.14 + t0 * 2), (float) (-d.time() * 0.14 + t1 * 2));

                // Swapping reuses the two arrays instead of allocating new ones per segment.
                Vec3[] swap = near;
                near = far;
                far = swap;
            }
        }
    }

    /** Radius factor along the flame: grows with distance, with two sine waves
     *  making the surface boil. */
    private static float spread(double t, float time, int layer)
    {
        // Growth runs from 0.55 at the muzzle to 1.6 at the end. Boil stays within 0.66..1.34.
        float grow = 0.55f + 1.05f * (float) t;
        float boil = 1 + 0.22f * (float) Math.sin(t * 11 - time * 0.9 + layer)
                + 0.12f * (float) Math.sin(t * 23 + time * 1.7 - layer);
        return grow * boil;
    }

    /** A pale core inside a faint sheath, with shards fanning out along the
     *  beam and fading toward their tips. */
    private void frost(Draw d)
    {
        int rgb = colour(d);
        float w = width(d);
        // A bright inner core, then a faint outer sheath.
        tube(d, w * 0.3f, 0.8f, FxGeometry.toWhite(rgb, 0.7f), 0, 1);
        tube(d, w * 0.62f, 0.22f, rgb, 0, 1);

        Vec3 p1 = FxGeometry.perpendicular(d.dir());
        Vec3 p2 = d.dir().cross(p1).normalize();
        // About one shard per 0.45 block, clamped to 6..34. A length of 10 gives 22.
        int shards = Math.max(6, Math.min(34, (int) (d.length() * 2.2)));
        int pale = FxGeometry.toWhite(rgb, 0.55f);

        for (int i = 0; i < shards; i++)
        {
            // The half-step offset centres each shard in its slice, so none sits exactly on an
            // end.
            float t = (i + 0.5f) / shards;
            // The 0.137 offset per shard staggers their growth cycles.
            float age = FxGeometry.frac(d.time() * 0.02f + i * 0.137f);
            float out = w * (0.55f + 1.25f * t) * (0.45f + 0.55f * age);
            double a = i * 2.39996 + d.time() * 0.01; // golden-angle spread
            double c = Math.cos(a), s = Math.sin(a);
            Vec3 root = at(d, t);
            Vec3 outward = new Vec3(p1.x * c + p2.x * s, p1.y * c + p2.y * s, p1.z * c + p2.z * s);
            Vec3 alongBit = d.dir().scale(w * 0.9);
            Vec3 a0 = root.subtract(alongBit.scale(0.5));
            Vec3 a1 = root.add(alongBit.scale(0.5));
            Vec3 tip = root.add(outward.scale(out)).add(d.dir().scale(w * 0.35));
            int lit = FxGeometry.argb(0.55f * (1 - age * 0.5f), pale);
            // Tips fade to zero alpha.
            int faint = FxGeometry.argb(0.0f, rgb);
            // Both tip vertices coincide, so each quad renders as a triangle.
            FxGeometry.vertex(d.vc(), d.pose(), a0.subtract(d.cam()), 0, 0, lit);
            FxGeometry.vertex(d.vc(), d.pose(), a1.subtract(d.cam()), 1, 0, lit);
            FxGeometry.vertex(d.vc(), d.pose(), tip.subtract(d.cam()), 1, 1, faint);
            FxGeometry.vertex(d.vc(), d.pose(), tip.subtract(d.cam()), 0, 1, faint);
        }
    }

    /**
     * A branching discharge. Several forks leave the muzzle with
     * independently-jittered paths; each is a ribbon rather than an amorphous
     * tube so the silhouette stays jagged.
     */
    private void arc(Draw d)
    {
        int rgb = colour(d);
        float w = width(d);
        Vec3 p1 = FxGeometry.perpendicular(d.dir());
        Vec3 p2 = d.dir().cross(p1).normalize();
        int steps = Math.max(8, Math.min(40, (int) (d.length() * 2.0)));

        // Quantise time so the fork shape holds for a while, then jumps to a new one.
        int seed = (int) (d.time() * 0.33f);

        for (int fork = 0; fork < 3; fork++)
        {
            // Fork 0 is the bright main stem, held close to the line. The other two swing wider
            // and fainter.
            float spread = fork == 0 ? 0.35f : 1.0f;
            float alpha = fork == 0 ? 0.95f : 0.45f;
            int col = fork == 0 ? FxGeometry.toWhite(rgb, 0.85f) : rgb;
            float thick = w * (fork == 0 ? 0.22f : 0.13f);

            Vec3 prev = null;
            // steps + 1 points make steps segments. The first point only seeds prev.
            for (int i = 0; i <= steps; i++)
            {
                float t = (float) i / steps;
                // Zig-zag sideways off the dominant axis. The envelope pinches to
                // zero at both ends so the bolt always starts and ends on the beam line.
                float j = jitter(seed, fork, i);
                // fork + 7 (7..9) gives the second axis its own jitter stream, distinct from forks
                // 0..2.
                float k = jitter(seed, fork + 7, i);
                // sin(pi t) is 0 at both ends and peaks mid-beam at 2.2 w times spread.
                float swing = w * 2.2f * spread * (float) Math.sin(Math.PI * t);
                Vec3 point = at(d, t).add(p1.scale(j * swing)).add(p2.scale(k * swing));
                if (prev != null) ribbon(d, prev, point, p1, p2, thick, FxGeometry.argb(alpha, col));
                prev = point;
            }
        }
    }

    /** Stable [-1,1] jitter from integers, so arc shapes are reproducible
     *  without carrying RNG state on the style. */
    private static float jitter(int seed, int fork, int i)
    {
        // int overflow wraps in Java, which the mixing relies on.
        int h = seed * 73856093 ^ fork * 19349663 ^ i * 83492791;
        h ^= h >>> 13;
        h *= 1274126177;
        h ^= h >>> 16;
        // The low 16 bits (0..65535) divided by 32767.5 give 0..2, and subtracting 1 maps that to
        // -1..1.
        return ((h & 0xFFFF) / 32767.5f) - 1;
    }

    /** A segment of the bolt path expanded across both perpendicular axes. */
    private void ribbon(Draw d, Vec3 from, Vec3 to, Vec3 p1, Vec3 p2, float half, int argb)
    {
        // Two quads crossed at right angles, so the ribbon shows from any angle around its path.
        for (Vec3 across : new Vec3[] { p1, p2 })
        {
            Vec3 o = across.scale(half);
            FxGeometry.vertex(d.vc(), d.pose(), from.subtract(o).subtract(d.cam()), 0, 0, argb);
            FxGeometry.vertex(d.vc(), d.pose(), to.subtract(o).subtract(d.cam()), 0, 1, argb);
            FxGeometry.vertex(d.vc(), d.pose(), to.add(o).subtract(d.cam()), 1, 1, argb);
            FxGeometry.vertex(d.vc(), d.pose(), from.add(o).subtract(d.cam()), 1, 0, argb);
        }
    }

    /** A pale rim around a near-black core, with slow pulses along it. */
    private void hollow(Draw d)
    {
        int rgb = colour(d);
        float w = width(d);
        // Pale rim, then a faint near-black core inside it.
        tube(d, w * 0.95f, 0.55f, FxGeometry.toWhite(rgb, 0.55f), 0, 1);
        // The near-black core has only 0.1 alpha.
        tube(d, w * 0.8f, 0.1f, 0x050008, 0, 1);
        // Pulses running along the beam.
        pulses(d, w, FxGeometry.toWhite(rgb, 0.4f), 3, 0.03f);
    }

    /** Point at fractional distance {@code t} along the beam from its origin. */
    private Vec3 at(Draw d, double t)
    {
        // t = 0 is the origin and t = 1 lies length along dir.
        return d.origin().add(d.dir().scale(t * d.length()));
    }

    /** A ring tube from {@code t0} to {@code t1}, narrowing slightly toward the far end. */
    private void tube(Draw d, float radius, float alpha, int rgb, float t0, float t1)
    {
        Vec3 p1 = FxGeometry.perpendicular(d.dir());
        Vec3 p2 = d.dir().cross(p1).normalize();
        Vec3[] a = new Vec3[SIDES];
        Vec3[] b = new Vec3[SIDES];
        FxGeometry.ring(at(d, t0), p1, p2, radius, d.time() * 0.06f, a);
        // The far ring is 86% of the radius, giving the slight taper.
        FxGeometry.ring(at(d, t1), p1, p2, radius * 0.86f, d.time() * 0.06f, b);
        FxGeometry.band(d.vc(), d.pose(), d.cam(), a, b, FxGeometry.argb(alpha, rgb),
                FxGeometry.argb(alpha * 0.8f, rgb), -d.time() * 0.08f, -d.time() * 0.08f + (float) d.length() * 0.5f);
    }

    /** Bulges that travel along the beam and fade as they go. */
    private void pulses(Draw d, float w, int rgb, int count, float speed)
    {
        Vec3 p1 = FxGeometry.perpendicular(d.dir());
        Vec3 p2 = d.dir().cross(p1).normalize();
        Vec3[] a = new Vec3[SIDES];
        Vec3[] b = new Vec3[SIDES];
        Vec3[] c = new Vec3[SIDES];
        // The bulge half-length is 8% of the beam, capped at 0.5. A length of 4 gives 0.32, and a
        // length of 10 gives 0.5.
        double half = Math.min(0.5, d.length() * 0.08);

        for (int k = 0; k < count; k++)
        {
            // Adding k / count spaces the bulges evenly through one cycle.
            float f = FxGeometry.frac(d.time() * speed + (float) k / count);
            double centre = f * d.length();
            // Skip bulges that would poke past either end of the beam.
            if (centre - half < 0 || centre + half > d.length()) continue;

            // A bulge fades out as it nears the far end.
            float alpha = 0.7f * (1 - f);
            FxGeometry.ring(d.origin().add(d.dir().scale(centre - half)), p1, p2, w * 0.7f, 0, a);
            FxGeometry.ring(d.origin().add(d.dir().scale(centre)), p1, p2, w * 1.3f, 0, b);
            FxGeometry.ring(d.origin().add(d.dir().scale(centre + half)), p1, p2, w * 0.7f, 0, c);
            // The first band rises from transparent to the peak ring, and the second falls back to
            // transparent.
            FxGeometry.band(d.vc(), d.pose(), d.cam(), a, b, FxGeometry.argb(0.0f, rgb),
                    FxGeometry.argb(alpha, rgb), 0, 0.5f);
            FxGeometry.band(d.vc(), d.pose(), d.cam(), b, c, FxGeometry.argb(alpha, rgb),
                    FxGeometry.argb(0.0f, rgb), 0.5f, 1);
        }
    }

    // End corona

    /** Glows at the muzzle and the impact point, plus an expanding ring at the
     *  impact for bolt, frost and void. */
    private void ends(Draw d)
    {
        int rgb = colour(d);
        float w = width(d);
        // ARC flickers faster than the other kinds.
        float pulse = 0.85f + 0.15f * (float) Math.sin(d.time() * (kind == Kind.ARC ? 2.2 : 0.6));

        FxGeometry.billboard(d.vc(), d.pose(), d.cam(), d.camera(), d.origin(), w * 3.4f * pulse,
                FxGeometry.argb(0.42f, rgb));
        FxGeometry.billboard(d.vc(), d.pose(), d.cam(), d.camera(), d.origin(), w * 1.3f * pulse,
                FxGeometry.argb(0.9f, FxGeometry.toWhite(rgb, 0.85f)));

        // Pulled back slightly so the glow is not buried in the surface it hits.
        Vec3 hit = d.end().subtract(d.dir().scale(0.04));
        FxGeometry.billboard(d.vc(), d.pose(), d.cam(), d.camera(), hit, w * 3.8f * pulse,
                FxGeometry.argb(0.45f, rgb));
        FxGeometry.billboard(d.vc(), d.pose(), d.cam(), d.camera(), hit, w * 1.2f * pulse,
                FxGeometry.argb(0.85f, FxGeometry.toWhite(rgb, 0.85f)));

        // FLAME and ARC get no impact ring.
        if (kind == Kind.BOLT || kind == Kind.FROST || kind == Kind.VOID)
        {
            Vec3 p1 = FxGeometry.perpendicular(d.dir());
            Vec3 p2 = d.dir().cross(p1).normalize();
            // g cycles 0..1 about every 14.3 time units. The ring grows from 1.4w to 5.4w while
            // fading out.
            float g = FxGeometry.frac(d.time() * 0.07f);
            float inner = w * (1.4f + 4.0f * g);
            FxGeometry.annulus(d.vc(), d.pose(), d.cam(), hit, p1, p2, inner, inner + w * 0.8f, 16, d.time() * 0.05f,
                    FxGeometry.argb(0.55f * (1 - g), FxGeometry.toWhite(rgb, 0.5f)), FxGeometry.argb(0.0f, rgb));
        }
    }
}
