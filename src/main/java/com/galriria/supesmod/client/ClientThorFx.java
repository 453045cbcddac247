/*
 * Builds camera-facing lightning geometry for Thor's effects. arc, aura and quake each choose
 * endpoints and a seed, then pass them to bolt, which lays out a jittered polyline and draws it
 * through strip as quads in one glow render type. Seeds come from time divided by two, and hash
 * maps a seed and an index to a fixed value, so each shape holds for two ticks and then re-jags.
 * onFog separately dims the fog colour while a matching action effect is near the camera.
 */
package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galriria.supesmod.client.fx.FxGeometry;
import com.galriria.supesmod.client.fx.GalririaRenderTypes;
import com.galriria.supesmod.power.ActionFx;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/** Thor lightning world FX: arcs, aura and the Thunder Clap ring. */
public final class ClientThorFx {
    private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath("galriria", "textures/effect/white.png");
    private static final ResourceLocation GLOW = ResourceLocation.fromNamespaceAndPath("galriria", "textures/effect/soft_glow.png");
    private static final int CORE = 0xF4FAFF;
    private static final int SHEATH = 0x6FB4FF;

    /** Lightning arc from the hand (or from a) to b, fading as p goes to 1. */
    public static void arc(Entity who, Vec3 a, Vec3 b, boolean fromHand, float p, float time,
                           PoseStack ps, MultiBufferSource buffers, Vec3 cam, Camera camera, float partial) {
        // With fromHand set, the start follows the entity's hand at this partial tick; a still
        // feeds the seed below.
        Vec3 from = fromHand && who != null ? ClientGhostChain.hand(who, partial) : a;
        float fade = 1f - p;
        // Re-jag every other tick so the bolt FLICKERS rather than
        // freezing identical every frame.
        int seed = (int) (time / 2f) * 31 + (int) (a.x * 7 + b.z * 13);
        // Width shrinks with progress, from 0.09 × 1.6 = 0.144 at p=0 to 0.09 × 0.6 = 0.054 at
        // p=1, while alpha falls to zero.
        bolt(buffers, ps, cam, from, b, seed, 0.09f * (0.6f + fade), fade, 1.0);
    }

    /** Jagged electric bolt between two points: a wide blue sheath, a bright
     *  core down the line and two short branch forks. */
    static void bolt(MultiBufferSource buffers, PoseStack ps, Vec3 cam,
                              Vec3 from, Vec3 to, int seed, float width, float alpha, double jag) {
        Vec3 span = to.subtract(from);
        double len = span.length();
        // Skipping near-zero spans also keeps the normalize() calls below off a zero vector.
        if (len < 0.05) return;
        // About one segment per 0.6 blocks with a floor of three: len 6 gives 10 segments, len 1
        // gives 3.
        int segs = Math.max(3, (int) (len / 0.6));
        Vec3[] pts = new Vec3[segs + 1];
        Vec3 side = span.cross(new Vec3(0, 1, 0));
        // A vertical span is parallel to world up, so the cross product vanishes and the x axis is
        // used instead.
        side = side.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : side.normalize();
        // side and up are both perpendicular to the span, giving two directions to jitter each
        // point in.
        Vec3 up = side.cross(span.normalize()).normalize();
        for (int i = 0; i <= segs; i++) {
            double t = i / (double) segs;
            // Endpoints get no offset so the bolt still meets from and to; inner points move up to
            // jag × min(1, len × 0.08) × 0.5, e.g. 0.2 blocks for len 5 and jag 1, capped from len
            // 12.5.
            double off = (i == 0 || i == segs) ? 0 : jag * Math.min(1, len * 0.08) * 0.5; // wilder, fatter bend so it reads as a BOLT
            pts[i] = from.add(span.scale(t))
                    .add(side.scale((hash(seed, i * 2) - 0.5) * 2 * off))
                    .add(up.scale((hash(seed, i * 2 + 1) - 0.5) * 2 * off));
        }
        VertexConsumer vc = buffers.getBuffer(GalririaRenderTypes.glow(WHITE));
        // Wide sheath, then the bright core.
        strip(vc, ps.last(), cam, pts, width * 3f, FxGeometry.argb(0.35f * alpha, SHEATH));
        strip(vc, ps.last(), cam, pts, width, FxGeometry.argb(0.95f * alpha, CORE));
        // Two short branch forks from random points along the bolt.
        for (int f = 0; f < 2; f++) {
            // hash is in 0..1, so a fork starts between point 1 and point segs.
            int at = 1 + (int) (hash(seed, 90 + f) * (segs - 1));
            Vec3 base = pts[Math.min(at, segs)];
            Vec3 dir = span.normalize().scale(0.6)
                    .add(side.scale(hash(seed, 70 + f) - 0.5))
                    .add(up.scale(hash(seed, 80 + f) - 0.5));
            // Each fork reaches 12% and 22% of the bolt length, with a 0.2 sideways kink at its
            // tip.
            Vec3[] fork = { base,
                    base.add(dir.scale(len * 0.12)),
                    base.add(dir.scale(len * 0.22)).add(side.scale(0.2)) };
            strip(vc, ps.last(), cam, fork, width * 0.5f, FxGeometry.argb(0.8f * alpha, CORE));
        }
    }

    private static void strip(VertexConsumer vc, PoseStack.Pose pose, Vec3 cam,
                              Vec3[] pts, float width, int argb) {
        for (int i = 0; i < pts.length - 1; i++) {
            Vec3 a = pts[i], b = pts[i + 1];
            // Crossing the segment with the camera-to-midpoint vector gives a side vector
            // perpendicular to both, so each quad faces the viewer.
            Vec3 view = a.add(b).scale(0.5).subtract(cam);
            Vec3 side = b.subtract(a).cross(view);
            // A segment pointing straight at the camera has no usable side vector and is dropped.
            if (side.lengthSqr() < 1e-8) continue;
            // width is a half-width: the quad extends that far on each side of the line.
            side = side.normalize().scale(width);
            FxGeometry.vertex(vc, pose, a.add(side).subtract(cam), 0, 0, argb);
            FxGeometry.vertex(vc, pose, a.subtract(side).subtract(cam), 1, 0, argb);
            FxGeometry.vertex(vc, pose, b.subtract(side).subtract(cam), 1, 1, argb);
            FxGeometry.vertex(vc, pose, b.add(side).subtract(cam), 0, 1, argb);
        }
    }

    /** Thor's resting thunder aura — five busy little bolts crackling around him. */
    public static void aura(Entity who, float time, PoseStack ps, MultiBufferSource buffers,
                            Vec3 cam, Camera camera, float partial) {
        Vec3 base = who.getPosition(partial);
        double h = who.getBbHeight();
        int seed = (int) (time / 2f) * 17 + who.getId();
        for (int i = 0; i < 5; i++) {
            // Starts lie within ±0.4 and ends within ±0.55 horizontally, each at a random height
            // up to the bounding-box height; six hash slots per bolt keep the values distinct.
            Vec3 a = base.add((hash(seed, i * 6) - 0.5) * 0.8, hash(seed, i * 6 + 1) * h,
                    (hash(seed, i * 6 + 2) - 0.5) * 0.8);
            Vec3 b = base.add((hash(seed, i * 6 + 3) - 0.5) * 1.1, hash(seed, i * 6 + 4) * h,
                    (hash(seed, i * 6 + 5) - 0.5) * 1.1);
            bolt(buffers, ps, cam, a, b, seed + i, 0.035f, 0.9f, 2.5);
        }
        // Faint sky-blue electric haze hugging his body.
        VertexConsumer glow = buffers.getBuffer(GalririaRenderTypes.glow(GLOW));
        // flick swings between 0.6 and 1.0, pulsing the haze size.
        float flick = 0.8f + 0.2f * Mth.sin(time * 1.9f);
        FxGeometry.billboard(glow, ps.last(), cam, camera, base.add(0, h * 0.55, 0),
                (float) (h * 0.9 * flick), FxGeometry.argb(0.35f, SHEATH));
    }

    /** Thunder Clap: a ring of ground bolts that widens as p grows. */
    public static void quake(Vec3 centre, float p, float time,
                             PoseStack ps, MultiBufferSource buffers, Vec3 cam) {
        // The square root spreads the ring fast and then slowly: p=0 gives 0.5, p=0.25 gives 4.5,
        // p=1 gives 8.5 blocks.
        double r = 0.5 + 8.0 * Math.sqrt(p);
        int n = 18;
        int seed = (int) (time / 2f);
        Vec3 prev = null, first = null;
        // Looping to n inclusive makes n bolts; the last joins the stored first point instead of a
        // newly jittered one at the same angle, so the ring closes.
        for (int i = 0; i <= n; i++) {
            double a = i * Math.PI * 2 / n;
            // Radius is jittered to 90–110% of r, and height to 0.15–0.35 above centre on the next
            // line.
            double rr = r * (0.9 + 0.2 * hash(seed, i));
            Vec3 pt = centre.add(Math.cos(a) * rr, 0.15 + 0.2 * hash(seed, i + 40), Math.sin(a) * rr);
            if (prev != null) bolt(buffers, ps, cam, prev, i == n ? first : pt,
                    seed + i, (float) (0.07), 1f - p, 1.5);
            else first = pt;
            prev = pt;
        }
    }

    private static float hash(int seed, int i) {
        // Multiplications wrap on int overflow, the shifts and xors mix the bits, and the low 16
        // bits become a value in 0..1; equal inputs always give equal results.
        int h = seed * 374761393 + i * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        return ((h ^ (h >>> 16)) & 0xFFFF) / 65535f;
    }

    /** Darkens the fog colour while a Thunder Clap is active within 80 blocks of the camera. */
    @SubscribeEvent
    public void onFog(ViewportEvent.ComputeFogColor event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Vec3 cam = event.getCamera().getPosition();
        for (ClientActionFx.Fx fx : ClientActionFx.all()) {
            if (fx.kind() != ActionFx.TH_RAISE || fx.other() != 1) continue;
            Entity who = mc.level.getEntity(fx.entityId());
            // Effects whose entity is not loaded on the client, or is 80 or more blocks from the
            // camera, are ignored.
            if (who == null || who.position().distanceTo(cam) >= 80) continue;
            // The first qualifying effect darkens the fog and returns, so several nearby effects
            // do not stack; blue keeps a little more, tinting the result blue.
            event.setRed(event.getRed() * 0.08f);
            event.setGreen(event.getGreen() * 0.08f);
            event.setBlue(event.getBlue() * 0.12f);
            return;
        }
    }
}
