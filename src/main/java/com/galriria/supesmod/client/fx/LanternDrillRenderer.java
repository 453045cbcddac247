package com.galriria.supesmod.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galriria.supesmod.client.ClientLanternDrill;
import com.galriria.supesmod.client.FlightPose;
import com.galriria.supesmod.power.LanternDrill;

import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * <p>Draws the lantern drill construct in front of every player that has one active:
 * the tapered bit, the gear, the housing, the wheels and the tether to the hand.</p>
 */
public final class LanternDrillRenderer {

    private static ResourceLocation rl(String path) { return ResourceLocation.fromNamespaceAndPath("galriria", path); }

    private static final ResourceLocation SHAFT = rl("textures/effect/beam_lantern.png");
    private static final ResourceLocation SPARK = rl("textures/effect/glow_soft.png");

    private static final float SPIN = 23f;          // degrees per tick at full rate
    private static final int SIDES = 12;
    private static final double BODY_FROM = 0.0, BODY_TO = 2.15;
    private static final double BODY_H = 0.98, BODY_W = 0.82;
    private static final double GEAR_AT = 2.35;
    private static final double GEAR_THICK = 0.22;
    private static final int TEETH = 18;
    private static final double BIT = 2.52;
    private static final int DRUMS = 8;
    private static final double BIT_BASE = 1.22;

    @SubscribeEvent
    public void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once per render stage, so this filter draws the drill exactly once per
        // frame, after translucent blocks.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        // Return before fetching any buffer when no drill is active anywhere.
        if (ClientLanternDrill.all().isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Camera cam = event.getCamera();
        Vec3 camPos = cam.getPosition();
        PoseStack.Pose last = event.getPoseStack().last();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        for (Map.Entry<Integer, ClientLanternDrill.Drill> entry : ClientLanternDrill.all().entrySet()) {
            // Drills are keyed by entity id. An id whose entity is not loaded, or is not a player,
            // is skipped rather than drawn.
            Entity e = mc.level.getEntity(entry.getKey());
            if (!(e instanceof Player p)) continue;
            ClientLanternDrill.Drill d = entry.getValue();

            // Build a frame from aim, side and up. Every part below is placed with it, so the
            // construct follows the view direction and pitch.
            Vec3 aim = p.getViewVector(pt).normalize();
            Vec3 side = LanternDrill.sideways(aim);
            Vec3 up = side.cross(aim).normalize();

            /* the heel of the drill: ahead of the eye, a little below it */
            Vec3 body = p.getEyePosition(pt)
                    .add(aim.scale(1.20))
                    .subtract(up.scale(0.441));
            // Roll is in radians. The stored angle advances by SPIN times rate per tick and is
            // interpolated within the tick. For example, rate 1 at pt 0.5 adds 11.5 degrees.
            float roll = (float) Math.toRadians(d.angle() + SPIN * d.rate() * pt);
            int tint = d.rgb();

            // All shaft geometry shares one glow render type, so every part writes into this one
            // consumer.
            VertexConsumer g = buffers.getBuffer(GalririaRenderTypes.glow(SHAFT));
            bit(g, last, camPos, body, aim, side, up, tint, roll);
            gear(g, last, camPos, body, aim, side, up, tint, roll);
            housing(g, last, camPos, body, aim, side, up, tint);
            wheels(g, last, camPos, body, aim, side, up, tint, roll);
            tether(g, last, camPos, p, pt, body, up, tint);

            /* the bite at the head of the bit */
            VertexConsumer s = buffers.getBuffer(GalririaRenderTypes.glow(SPARK));
            // 5.0 along aim is the bit's far end ("to" in bit), so the spark sits on its point.
            Vec3 tip = body.add(aim.scale(5.0));
            // Bite grows from 0.45 at rate 0 to 1.0 at rate 1, scaling both the size and the alpha
            // of the spark.
            float bite = 0.45f + 0.55f * d.rate();
            FxGeometry.billboard(s, last, camPos, cam, tip, 1.8f * bite, FxGeometry.argb(0.36f * bite, tint));
            FxGeometry.billboard(s, last, camPos, cam, tip, 0.62f * bite, FxGeometry.argb(0.85f * bite, FxGeometry.toWhite(tint, 0.85f)));
        }
        // Flush once after all players, so both render types are drawn in a single batch.
        buffers.endBatch();
    }

    /**
     * The long boring bit. Tapers towards the tip, turns with the roll, and a
     * spiral flute winds along its surface.
     */
    private void bit(VertexConsumer g, PoseStack.Pose last, Vec3 cam, Vec3 base,
                     Vec3 aim, Vec3 side, Vec3 up, int tint, float roll) {
        // The bit spans 2.48 to 5.0 from the heel, just beyond the gear at GEAR_AT.
        double to = 5.0, from = to - BIT;

        /* the tapered body, built as drums: a short bright lip, then the taper to the next drum */
        Vec3[] inner = new Vec3[SIDES], outer = new Vec3[SIDES];
        // Each drum is a lip band and then a taper band. The two arrays are refilled in place, so
        // each band must be emitted before its rings are overwritten.
        for (int i = 0; i < DRUMS; i++) {
            double t0 = i / (double) DRUMS, t1 = (i + 1) / (double) DRUMS;
            double d0 = from + t0 * BIT, d1 = from + t1 * BIT;
            // The radius falls as (1 - t)^0.8. It is 1.22 at t = 0, about 0.70 at t = 0.5, and 0
            // at t = 1, so the last drum closes to a point.
            float r0 = (float) (BIT_BASE * Math.pow(1 - t0, 0.8));
            float r1 = (float) (BIT_BASE * Math.pow(1 - t1, 0.8));
            FxGeometry.ring(base.add(aim.scale(d0)), side, up, r0, roll, inner);
            // The lip steps 0.04 forward and in to 93 % of the radius.
            FxGeometry.ring(base.add(aim.scale(d0 + 0.04)), side, up, r0 * 0.93f, roll, outer);
            FxGeometry.band(g, last, cam, inner, outer, FxGeometry.argb(0.7f, FxGeometry.toWhite(tint, 0.6f)), FxGeometry.argb(0.34f, tint), 0, 0.1f);
            FxGeometry.ring(base.add(aim.scale(d0 + 0.04)), side, up, r0 * 0.93f, roll, inner);
            FxGeometry.ring(base.add(aim.scale(d1)), side, up, r1, roll, outer);
            // V runs with distance along the bit, so the texture does not stretch as the drums
            // shorten.
            FxGeometry.band(g, last, cam, inner, outer, FxGeometry.argb(0.34f, tint), FxGeometry.argb(0.4f, tint), (float) d0, (float) d1);
        }

        /* the flute: a helical strip on the surface, a dim face and a bright outer edge */
        int seg = 54;
        Vec3 prevTop = null, prevBot = null;
        int face = FxGeometry.argb(0.30f, tint), edge = FxGeometry.argb(0.95f, FxGeometry.toWhite(tint, 0.8f));
        // seg + 1 samples give seg quads. The first pass only records the starting edge.
        for (int i = 0; i <= seg; i++) {
            double t = i / (double) seg;
            double along = from + t * BIT;
            // The winding is added to roll so the flute turns with the bit. The constant is the
            // flute's total turn in radians from base to tip.
            double winding = roll + t * 16.336281798666924;
            double cos0 = Math.cos(winding), sin = Math.sin(winding);
            // Same taper as the drums, so the flute's inner edge lies on the bit's surface.
            double r = BIT_BASE * Math.pow(1 - t, 0.8);
            /* outer edge of the flute, narrowing towards the tip */
            double depth = r + 0.14 * (1 - t * 0.5);
            Vec3 c = base.add(aim.scale(along));
            Vec3 top = c.add(side.x * cos0 * r + up.x * sin * r, side.y * cos0 * r + up.y * sin * r, side.z * cos0 * r + up.z * sin * r);
            // "bot" is the outer edge at depth and is drawn with the bright edge colour.
            Vec3 bot = c.add(side.x * cos0 * depth + up.x * sin * depth, side.y * cos0 * depth + up.y * sin * depth, side.z * cos0 * depth + up.z * sin * depth);

            if (prevTop != null) {
                FxGeometry.vertex(g, last, prevTop.subtract(cam), 0, (float) t * 3f, face);
                FxGeometry.vertex(g, last, prevBot.subtract(cam), 1, (float) t * 3f, edge);
                FxGeometry.vertex(g, last, bot.subtract(cam), 1, (float) t * 3f + 0.06f, edge);
                FxGeometry.vertex(g, last, top.subtract(cam), 0, (float) t * 3f + 0.06f, face);
            }
            prevTop = top;
            prevBot = bot;
        }
    }

    /** The toothed gear and the two plain discs behind it. */
    private void gear(VertexConsumer g, PoseStack.Pose last, Vec3 cam, Vec3 base,
                      Vec3 aim, Vec3 side, Vec3 up, int tint, float roll) {
        // Only the front disc has teeth. The two plain discs sit 0.28 and 0.46 behind it, each
        // smaller and thinner.
        disc(g, last, cam, base.add(aim.scale(GEAR_AT)), aim, side, up, 1.5616f, GEAR_THICK, tint, roll, TEETH, 0.30f);
        disc(g, last, cam, base.add(aim.scale(GEAR_AT - 0.28)), aim, side, up, 1.1224f, 0.12, tint, roll, 0, 0);
        disc(g, last, cam, base.add(aim.scale(GEAR_AT - 0.46)), aim, side, up, 0.9028f, 0.10, tint, roll, 0, 0);
    }

    /**
     * A short cylinder along {@code aim}, with both faces closed towards a small
     * hub ring and optional teeth around the rim.
     */
    private void disc(VertexConsumer g, PoseStack.Pose last, Vec3 cam, Vec3 at,
                      Vec3 aim, Vec3 side, Vec3 up, float r, double thick, int tint, float roll,
                      int teeth, float depth) {
        // Half the thickness. The two faces sit at at - f and at + f.
        Vec3 f = aim.scale(thick * 0.5);
        Vec3[] front = new Vec3[SIDES], back = new Vec3[SIDES];
        FxGeometry.ring(at.subtract(f), side, up, r, roll, front);
        FxGeometry.ring(at.add(f), side, up, r, roll, back);
        FxGeometry.band(g, last, cam, front, back, FxGeometry.argb(0.46f, tint), FxGeometry.argb(0.46f, tint), 0, 1);

        /* the two faces, shading from the rim to a brighter hub */
        Vec3[] hole = new Vec3[SIDES];
        // The hub ring lies in the face plane at 22 % of the radius. The face band therefore forms
        // an annulus, and the centre is left open.
        FxGeometry.ring(at.subtract(f), side, up, r * 0.22f, roll, hole);
        FxGeometry.band(g, last, cam, front, hole, FxGeometry.argb(0.30f, tint), FxGeometry.argb(0.6f, FxGeometry.toWhite(tint, 0.5f)), 0, 1);
        FxGeometry.ring(at.add(f), side, up, r * 0.22f, roll, hole);
        FxGeometry.band(g, last, cam, back, hole, FxGeometry.argb(0.30f, tint), FxGeometry.argb(0.6f, FxGeometry.toWhite(tint, 0.5f)), 0, 1);

        // Zero teeth gives a plain disc.
        if (teeth <= 0) return;
        int tip = FxGeometry.argb(0.9f, FxGeometry.toWhite(tint, 0.75f));
        int root = FxGeometry.argb(0.28f, tint);
        for (int i = 0; i < teeth; i++) {
            // Teeth are spaced evenly and offset by roll, so they turn with the body.
            double w = roll + Math.PI * 2 * i / teeth;
            double cos = Math.cos(w), sin = Math.sin(w);
            double ri = r, ro = r + depth;
            Vec3 inner = at.add(side.x * cos * ri + up.x * sin * ri, side.y * cos * ri + up.y * sin * ri, side.z * cos * ri + up.z * sin * ri);
            Vec3 outerP = at.add(side.x * cos * ro + up.x * sin * ro, side.y * cos * ro + up.y * sin * ro, side.z * cos * ro + up.z * sin * ro);
            // Each tooth is one flat radial quad spanning the disc's thickness, from rim (dim) to
            // tip (bright).
            FxGeometry.vertex(g, last, inner.subtract(f).subtract(cam), 0, 0, root);
            FxGeometry.vertex(g, last, outerP.subtract(f).subtract(cam), 1, 0, tip);
            FxGeometry.vertex(g, last, outerP.add(f).subtract(cam), 1, 1, tip);
            FxGeometry.vertex(g, last, inner.add(f).subtract(cam), 0, 1, root);
        }
    }

    /**
     * The housing: an outer shell along the shaft, a smaller raised box on top,
     * and four corner rails.
     */
    private void housing(VertexConsumer g, PoseStack.Pose last, Vec3 cam, Vec3 base,
                         Vec3 aim, Vec3 side, Vec3 up, int tint) {
        /* the shell */
        box(g, last, cam, base, aim, side, up, BODY_FROM, BODY_TO, BODY_W, BODY_H, FxGeometry.argb(0.26f, tint), 0);
        /* the raised box on top of the shell */
        box(g, last, cam, base, aim, side, up, BODY_FROM + 0.3, BODY_TO - 0.45, BODY_W * 0.55, BODY_H * 0.46, FxGeometry.argb(0.36f, tint), BODY_H * 0.95);
        /* four corner rails */
        int rail = FxGeometry.argb(0.80f, FxGeometry.toWhite(tint, 0.65f));
        // The rails follow the shell's four long edges at plus or minus BODY_W and plus or minus
        // BODY_H.
        for (int sx = -1; sx <= 1; sx += 2) for (int sy = -1; sy <= 1; sy += 2) {
            Vec3 off = side.scale(sx * BODY_W).add(up.scale(sy * BODY_H));
            Vec3 at0 = base.add(aim.scale(BODY_FROM)).add(off), at1 = base.add(aim.scale(BODY_TO)).add(off);
            strut(g, last, cam, at0, at1, side, up, 0.05f, rail);
        }
    }

    /** A four-sided open box from its four corners at each end. */
    private void box(VertexConsumer g, PoseStack.Pose last, Vec3 cam, Vec3 base,
                     Vec3 aim, Vec3 side, Vec3 up, double from, double to,
                     double w, double h, int argb, double lift) {
        Vec3 origin = base.add(aim.scale(from)).add(up.scale(lift));
        Vec3 far = base.add(aim.scale(to)).add(up.scale(lift));
        // W and h are half-extents. The corners go round in order, so corner i and corner (i + 1)
        // % 4 share a long face. The ends are not capped.
        int[][] signs = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
        Vec3[] c0 = new Vec3[4], c1 = new Vec3[4];
        for (int i = 0; i < 4; i++) {
            Vec3 o = side.scale(signs[i][0] * w).add(up.scale(signs[i][1] * h));
            c0[i] = origin.add(o); c1[i] = far.add(o);
        }
        /* four long faces */
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            FxGeometry.vertex(g, last, c0[i].subtract(cam), 0, 0, argb);
            FxGeometry.vertex(g, last, c1[i].subtract(cam), 0, 1, argb);
            FxGeometry.vertex(g, last, c1[j].subtract(cam), 1, 1, argb);
            FxGeometry.vertex(g, last, c0[j].subtract(cam), 1, 0, argb);
        }
    }

    /** A slim strut between two ring points — the corner rails. */
    private void strut(VertexConsumer g, PoseStack.Pose last, Vec3 cam,
                       Vec3 a, Vec3 b, Vec3 side, Vec3 up, float r, int argb) {
        Vec3[] ra = new Vec3[4], rb = new Vec3[4];
        // A four-point ring gives the rail a square cross-section. Roll 0 keeps it aligned to side
        // and up.
        FxGeometry.ring(a, side, up, r, 0, ra);
        FxGeometry.ring(b, side, up, r, 0, rb);
        FxGeometry.band(g, last, cam, ra, rb, argb, argb, 0, 1);
    }

    /**
     * Three pairs of toothed wheels below the housing, one on each side,
     * turning with the roll.
     */
    private void wheels(VertexConsumer g, PoseStack.Pose last, Vec3 cam, Vec3 base,
                        Vec3 aim, Vec3 side, Vec3 up, int tint, float roll) {
        double drop = 0.833;
        double[] at = {0.28, 1.15, 2.17};          // along the shaft
        float[] rad = {0.62f, 0.54f, 0.5f};
        for (int i = 0; i < at.length; i++) {
            Vec3 c = base.add(aim.scale(at[i])).subtract(up.scale(drop));
            for (int s = -1; s <= 1; s += 2) {
                // Set just outside the shell's sides, at 1.05 times BODY_W.
                Vec3 centre = c.add(side.scale(s * BODY_W * 1.05));
                // Side is passed as the disc's axis and aim as its side vector, so each wheel's
                // axle runs across the drill and its face lies in the aim-up plane.
                disc(g, last, cam, centre, side, aim, up, rad[i], 0.16, tint, roll, 10, 0.14f);
            }
        }
    }

    /** A tapering cord from the player's hand to the heel of the drill. */
    private void tether(VertexConsumer g, PoseStack.Pose last, Vec3 cam, Player p,
                        float pt, Vec3 base, Vec3 up, int tint) {
        Vec3 aim = p.getViewVector(pt);
        // This is the horizontal perpendicular to the view. Looking straight up or down it has
        // near-zero length, so fall back to +X rather than dividing by it.
        Vec3 right = new Vec3(-aim.z, 0, aim.x);
        double rightLen = right.length();
        right = rightLen > 1e-4 ? right.scale(1 / rightLen) : new Vec3(1, 0, 0);
        /* the hand: slightly forward of the eye, lower down and to the right */
        Vec3 hand = FlightPose.apply(p, p.getEyePosition(pt).add(aim.scale(0.45)).add(0, -0.30, 0).add(right.scale(0.30)), pt);
        /* meet the drill just ahead of its heel */
        Vec3 meet = base.add(aim.scale(0.15));
        Vec3 axis = meet.subtract(hand);
        double len = axis.length();
        // A cord shorter than 0.05 is skipped. This also keeps the division below away from zero
        // length.
        if (len < 0.05) return;
        Vec3 dir = axis.scale(1 / len);
        Vec3 side = FxGeometry.perpendicular(dir);
        Vec3 ringUp = dir.cross(side).normalize();
        Vec3[] a = new Vec3[8], b = new Vec3[8];
        // Eight-sided, widening from 0.055 at the hand to 0.26 at the drill.
        FxGeometry.ring(hand, side, ringUp, 0.055f, 0, a);
        FxGeometry.ring(meet, side, ringUp, 0.26f, 0, b);
        FxGeometry.band(g, last, cam, a, b, FxGeometry.argb(0.9f, FxGeometry.toWhite(tint, 0.75f)), FxGeometry.argb(0.36f, tint), 0, 1);
    }
}
