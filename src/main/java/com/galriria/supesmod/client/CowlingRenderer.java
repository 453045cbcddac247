/*
 * Draws lightning-style arcs over player bodies after translucent blocks. onRenderLevel filters
 * players; draw places nine body anchors around each player relative to the camera, turned by body
 * yaw, and picks random bolts along anchor pairs; arc splits each bolt into bowed steps with
 * optional recursive spurs; segment and quad emit crossed quads into one shared lightning buffer.
 * The random source is reseeded from the player id and a 2-tick window, so a player's arcs repeat
 * exactly on every frame within that window. The batch is flushed once per frame, and only if at
 * least one player was drawn.
 */
package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galriria.supesmod.power.OneForAllWielder;
import com.galriria.supesmod.power.Power;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * One for All cowling arcs: lightning-type quads crawling over the wielder's body, every
 * drawn player packed into one lightning RenderType batch after translucent blocks.
 * Deterministic per entity over 2-tick windows of game time.
 */
public final class CowlingRenderer {
    /**
     * FLICKER_TICKS is how long one random layout holds, STEPS is the segment count per arc, BOW
     * scales the sideways jitter of inner points, and the two widths are half-widths multiplied by
     * each bolt's width and taper.
     */
    private static final int FLICKER_TICKS = 2;
    private static final int CRAWLING_BOLTS = 11;
    private static final int LOOSE_BOLTS = 6;
    private static final int STEPS = 4;
    private static final float BOW = 0.18F;
    private static final float GLOW_WIDTH = 0.055F;
    private static final float CORE_WIDTH = 0.02F;
    private static final int GLOW = 0x2BFF6E, CORE = 0xDFFFE4;

    /**
     * Offsets from the player's feet. draw rotates them by yaw but does not multiply them by the
     * player's scale.
     */
    private static final Vec3[] ANCHORS = {
            new Vec3(0, 1.62, 0),       // head
            new Vec3(0.32, 1.38, 0),    // right shoulder
            new Vec3(-0.32, 1.38, 0),   // left shoulder
            new Vec3(0.44, 1.00, 0.02), // right hand
            new Vec3(-0.44, 1.00, 0.02),// left hand
            new Vec3(0, 1.20, 0.14),    // chest
            new Vec3(0, 0.92, 0),       // waist
            new Vec3(0.16, 0.16, 0),    // right foot
            new Vec3(-0.16, 0.16, 0),   // left foot
    };
    /** Anchor pairs the arcs crawl along. */
    private static final int[][] RUNS = {
            {1, 3}, {2, 4},   // shoulders → hands
            {5, 1}, {5, 2},   // chest → shoulders
            {0, 5},           // head ↔ chest
            {6, 7}, {6, 8},   // waist → feet
            {5, 6},           // chest → waist
            {1, 0}, {2, 0},   // shoulders → head
            {3, 6}, {4, 6},   // hands → waist
    };

    @SubscribeEvent
    public void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once for each render stage, so without this check the arcs would be
        // emitted several times per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        Vec3 cam = event.getCamera().getPosition();
        PoseStack.Pose pose = event.getPoseStack().last();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // One lightning consumer is shared by every drawn player so they all land in one batch.
        VertexConsumer vc = buffers.getBuffer(RenderType.lightning());
        long gameTime = mc.level.getGameTime();
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        boolean firstPerson = mc.options.getCameraType().isFirstPerson();
        boolean drew = false;
        for (Player p : mc.level.players()) {
            // In first person your own body isn't drawn.
            if (firstPerson && p == mc.player) {
                continue;
            }
            if (p.isInvisible() || !cowled(p)) {
                continue;
            }
            draw(vc, pose, cam, p, gameTime, pt);
            drew = true;
        }
        // endBatch flushes the lightning batch at this stage, so the arcs are drawn in this same
        // pass.
        if (drew) {
            buffers.endBatch(RenderType.lightning());
        }
    }

    private boolean cowled(Player p) {
        // Gate is closed: no player draws the cowling yet.
        return false;
    }

    /** Normalised output of a Ninth-variant One for All form, 0 otherwise. */
    private float output(Player p) {
        Optional<ClientFormStates.Form> f = ClientFormStates.get(p.getId());
        if (f.isEmpty() || f.get().power() != Power.ONE_FOR_ALL || !f.get().active()
                || !OneForAllWielder.isNinth(f.get().variant())) {
            return 0f;
        }
        // Zero unless the player's form is One for All, active and a variant that isNinth accepts.
        // Output is read on a 0 to 100 scale and clamped to 0..1: 40 gives 0.4, 150 gives 1 and a
        // negative value gives 0.
        return Math.max(0f, Math.min(1f, f.get().output() / 100f));
    }

    private void draw(VertexConsumer vc, PoseStack.Pose pose, Vec3 cam, Player p,
                      long gameTime, float pt) {
        float power = output(p);
        // Position interpolated by partial tick and taken relative to the camera; every vertex
        // below is camera-relative.
        double px = Mth.lerp(pt, p.xo, p.getX()) - cam.x;
        double py = Mth.lerp(pt, p.yo, p.getY()) - cam.y;
        double pz = Mth.lerp(pt, p.zo, p.getZ()) - cam.z;
        // Rotate the model anchors by the body yaw so the body's facing carries them.
        float yaw = (float) Math.toRadians(-Mth.rotLerp(pt, p.yBodyRotO, p.yBodyRot));
        float cos = Mth.cos(yaw), sin = Mth.sin(yaw);
        Vec3[] at = new Vec3[ANCHORS.length];
        for (int i = 0; i < ANCHORS.length; i++) {
            Vec3 a = ANCHORS[i];
            at[i] = new Vec3(px + a.x * cos - a.z * sin, py + a.y, pz + a.x * sin + a.z * cos);
        }

        long window = gameTime / FLICKER_TICKS;
        // Reseeded per flicker window so the arcs hold still within it.
        RandomSource rng = RandomSource.create(p.getId() * 8191L + window * 131L);
        float scale = p.getScale();
        // Bolt attempts, width and brightness grow linearly with output: at power 0 there are 3
        // attempts, width 0.30 and brightness 0.45; at power 1 there are 19, width 0.75 and
        // brightness 1.0.
        int bolts = 3 + Math.round(16 * power);
        float width = 0.30f + 0.45f * power;
        float bright = 0.45f + 0.55f * power;

        for (int i = 0; i < bolts; i++) {
            // Intermittency: some bolts stay dark, fewer at higher output.
            if (rng.nextFloat() > 0.55f + 0.35f * power) {
                rng.nextInt(); // keep the stream's consumption shape-stable across frames of a window
                continue;
            }
            int[] run = RUNS[rng.nextInt(RUNS.length)];
            // A bolt starts at a random point along one anchor pair, is pushed out 0.12 × scale,
            // then runs a random length in another random direction; at power 1 that length is
            // 0.15 to 0.70 times scale.
            Vec3 on = at[run[0]].lerp(at[run[1]], rng.nextDouble());
            Vec3 out = new Vec3(rng.nextDouble() - 0.5, rng.nextDouble() - 0.5, rng.nextDouble() - 0.5).normalize();
            Vec3 from = on.add(out.scale(0.12 * scale));
            double len = (0.15 + rng.nextDouble() * (0.2 + 0.35 * power)) * scale;
            Vec3 dir = new Vec3(rng.nextDouble() - 0.5, rng.nextDouble() - 0.5, rng.nextDouble() - 0.5).normalize();
            // Spurs are allowed only above half output, and then only one level deep, because the
            // spur arcs get depth 0.
            arc(vc, pose, from, from.add(dir.scale(len)), rng,
                    power > 0.5f ? 1 : 0, width, bright, power);
        }
    }

    /** One forked lightning path: bowed segments of two layered quads, recursive spurs. */
    private void arc(VertexConsumer vc, PoseStack.Pose pose, Vec3 from, Vec3 to, RandomSource rng,
                     int depth, float width, float bright, float power) {
        // Inner points jitter by up to half of bow on each axis, and bow peaks mid-arc through
        // sin(t·π). At power 1 and t = 0.5 the jitter is ±0.09. The final step is pinned exactly
        // to the end point.
        Vec3 prev = from;
        for (int i = 1; i <= STEPS; i++) {
            double t = (double) i / STEPS;
            Vec3 next;
            if (i == STEPS) {
                next = to;
            } else {
                double bow = Math.sin(t * Math.PI) * BOW * power;
                next = from.lerp(to, t).add((rng.nextDouble() - 0.5) * bow,
                        (rng.nextDouble() - 0.5) * bow, (rng.nextDouble() - 0.5) * bow);
            }
            // Width narrows along the arc, and the last segment is 65% as wide. A wide glow at 75%
            // brightness sits under a narrow core at full brightness.
            float taper = (1f - 0.35f * (float) t) * width;
            segment(vc, pose, prev, next, GLOW_WIDTH * taper, GLOW, 0.75f * bright);
            segment(vc, pose, prev, next, CORE_WIDTH * taper, CORE, bright);
            // Each step spawns a spur with chance 0.30 × power. The y term subtracts 0.25 rather
            // than 0.5, so spurs lean upward, from -0.25 to +0.75 times 0.45 × power.
            if (depth > 0 && rng.nextFloat() < 0.30f * power) {
                Vec3 spur = next.add((rng.nextDouble() - 0.5) * 0.55 * power,
                        (rng.nextDouble() - 0.25) * 0.45 * power,
                        (rng.nextDouble() - 0.5) * 0.55 * power);
                arc(vc, pose, next, spur, rng, depth - 1, width, bright, power);
            }
            prev = next;
        }
    }

    /** One camera-independent lightning-type segment: two crossed quads. */
    private void segment(VertexConsumer vc, PoseStack.Pose pose, Vec3 a, Vec3 b, float half,
                         int rgb, float alpha) {
        Vec3 along = b.subtract(a);
        // Segments of near-zero length emit no quads.
        if (along.lengthSqr() < 1.0e-8) return;
        Vec3 dir = along.normalize();
        // Near-vertical segments use x as the reference axis, because crossing with a nearly
        // parallel y axis would give a near-zero side vector.
        Vec3 side = Math.abs(dir.y) > 0.95 ? new Vec3(1, 0, 0).cross(dir).normalize()
                : new Vec3(0, 1, 0).cross(dir).normalize();
        Vec3 up = dir.cross(side).normalize();
        // Two perpendicular quads form a cross, so the strand shows width from most angles without
        // being turned toward the camera.
        quad(vc, pose, a, b, side.scale(half), rgb, alpha);
        quad(vc, pose, a, b, up.scale(half), rgb, alpha);
    }

    private void quad(VertexConsumer vc, PoseStack.Pose pose, Vec3 a, Vec3 b, Vec3 offset,
                      int rgb, float alpha) {
        // Splits 0xRRGGBB into 0..1 channels; alpha is passed separately.
        float r = ((rgb >> 16) & 255) / 255f, g = ((rgb >> 8) & 255) / 255f, bl = (rgb & 255) / 255f;
        vert(vc, pose, a.subtract(offset), r, g, bl, alpha);
        vert(vc, pose, b.subtract(offset), r, g, bl, alpha);
        vert(vc, pose, b.add(offset), r, g, bl, alpha);
        vert(vc, pose, a.add(offset), r, g, bl, alpha);
    }

    private void vert(VertexConsumer vc, PoseStack.Pose pose, Vec3 p, float r, float g, float b, float a) {
        // Only position and colour are written, because the lightning render type takes only those
        // two attributes.
        vc.addVertex(pose, (float) p.x, (float) p.y, (float) p.z).setColor(r, g, b, a);
    }
}
