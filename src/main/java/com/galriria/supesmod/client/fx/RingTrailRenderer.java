/*
 * Keeps a per-player deque of recent body-centre positions and draws each one as a smoothed
 * ribbon. tick() runs once per game tick: it pushes a new sample while flying() returns a colour
 * and pops one from the tail otherwise. onRenderLevel reads the same shared map at the
 * AFTER_TRANSLUCENT_BLOCKS stage and swaps the newest sample for the partial-tick interpolated
 * centre. It then sends the chain through smooth() and bar(), which turn it into camera-relative
 * ribbon quads. clear() drops every trail at once.
 */
package com.galriria.supesmod.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galriria.supesmod.client.ClientFormStates;
import com.galriria.supesmod.client.FlightPose;
import com.galriria.supesmod.power.LanternColor;
import com.galriria.supesmod.power.Power;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Tapered ribbon trail behind flying, sprinting Lantern players: a smoothed
 * chain of recent body-centre samples, fading and narrowing from head to tail,
 * built in camera-relative space and tinted with the player's lantern colour.
 */
public final class RingTrailRenderer {
    private static final ResourceLocation WHITE =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/effect/white.png");

    /**
     * Samples kept per player; at one sample per tick a chain spans at most 14 ticks. WIDTH and
     * TAPER are full widths that bar() halves into half-widths, and ALPHA is the alpha at the
     * head.
     */
    private static final int LENGTH = 14;
    private static final float WIDTH = 0.55F;
    private static final float TAPER = 0.12F;
    private static final float ALPHA = 0.45F;

    /**
     * Keyed by entity id. An entry is removed when its deque empties or its entity leaves the
     * level, so a missing key means the player has no trail.
     */
    private static final Map<Integer, Deque<Vec3>> TRAILS = new ConcurrentHashMap<>();

    /**
     * Returns a colour only when every filter passes: an active Lantern form, a flying pose,
     * squared speed above 0.02 (about 0.14 blocks per tick) and sprinting. A variant with no
     * matching colour falls back to WILL. Because map returns null when not sprinting, the
     * Optional is empty and the method returns null.
     */
    private static LanternColor flying(Player player) {
        return ClientFormStates.get(player.getId())
                .filter(f -> f.power() == Power.LANTERN && f.active())
                .filter(f -> FlightPose.isFlying(player))
                .filter(f -> player.getDeltaMovement().lengthSqr() > 0.02)
                .map(f -> {
                    Minecraft mc = Minecraft.getInstance();
                    // For the local player, sprinting means the sprint key is held; other players
                    // use their isSprinting flag.
                    boolean sprinting = player == mc.player
                            ? mc.options.keySprint.isDown() : player.isSprinting();
                    return sprinting
                            ? LanternColor.byId(f.variant()).orElse(LanternColor.WILL)
                            : null;
                })
                .orElse(null);
    }

    /**
     * Sample buffer per player, newest first. While the trail is active a new
     * body-centre sample is pushed each tick; once it stops, the chain only
     * ever pops from the tail until it is gone.
     */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded, every trail is dropped.
        if (mc.level == null) {
            TRAILS.clear();
            return;
        }
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (!(entity instanceof Player player)) {
                continue;
            }
            Deque<Vec3> trail = TRAILS.computeIfAbsent(player.getId(), k -> new ArrayDeque<>());
            if (flying(player) != null) {
                // The sample is the centre of the bounding box: the feet position raised by half
                // its height.
                trail.addFirst(player.position().add(0.0, player.getBbHeight() * 0.5, 0.0));
            } else if (!trail.isEmpty()) {
                // Once the trail stops, one sample is popped per tick, so a full 14-sample chain
                // takes 14 ticks to vanish.
                trail.pollLast();
            }
            // Trims to LENGTH after a push; in the usual case this removes a single sample.
            while (trail.size() > LENGTH) {
                trail.pollLast();
            }
            if (trail.isEmpty()) {
                // Deleting empty entries keeps the TRAILS.isEmpty() early exit in onRenderLevel
                // accurate.
                TRAILS.remove(player.getId());
            }
        }
        // The loop above only visits entities that are currently rendered, so ids of players who
        // have left the level would otherwise stay in the map.
        TRAILS.keySet().removeIf(id -> mc.level.getEntity(id) == null);
    }

    @SubscribeEvent
    public void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                || TRAILS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        PoseStack.Pose pose = event.getPoseStack().last();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer vc = buffers.getBuffer(GalririaRenderTypes.glow(WHITE));
        boolean firstPerson = mc.options.getCameraType().isFirstPerson();

        for (Map.Entry<Integer, Deque<Vec3>> entry : TRAILS.entrySet()) {
            if (!(mc.level.getEntity(entry.getKey()) instanceof Player player)) {
                continue;
            }
            // In first person the local player's own trail would start at the camera, so it is not
            // drawn.
            if (firstPerson && player == mc.player) {
                continue;
            }
            LanternColor flame = flying(player);
            // A trail that is still active uses its live colour. A fading trail uses the form's
            // variant colour, and WILL is the fallback when there is no form.
            int rgb = flame != null ? flame.rgb()
                    : ClientFormStates.get(player.getId())
                    .map(f -> LanternColor.byId(f.variant()).orElse(LanternColor.WILL).rgb())
                    .orElse(LanternColor.WILL.rgb());
            bar(vc, pose, cam, player.getPosition(pt).add(0.0, player.getBbHeight() * 0.5, 0.0),
                    entry.getValue(), rgb);
        }
        // Flushes this frame's ribbon vertices before the method returns.
        buffers.endBatch();
    }

    /**
     * Draws the smoothed chain as a camera-facing ribbon whose width narrows
     * linearly from WIDTH to TAPER and whose alpha fades to zero at the tail.
     */
    private void bar(VertexConsumer vc, PoseStack.Pose pose, Vec3 cam,
                     Vec3 head, Deque<Vec3> trail, int rgb) {
        // A ribbon segment needs at least two samples.
        if (trail.size() < 2) {
            return;
        }
        Vec3[] stored = trail.toArray(new Vec3[0]);
        Vec3[] raw = new Vec3[stored.length];
        System.arraycopy(stored, 0, raw, 0, stored.length);
        // Working on a separate array means this replacement leaves the stored deque untouched.
        raw[0] = head; // pin the chain to the interpolated live centre

        // smooth() returns points relative to the camera, so each path[i] is also the direction
        // from the eye used below.
        Vec3[] path = smooth(raw, cam);
        if (path.length < 2) {
            return;
        }
        Vec3[] side = new Vec3[path.length];
        for (int i = 0; i < path.length; i++) {
            // The tangent is a central difference for inner points and a one-sided difference at
            // either end.
            Vec3 before = i == 0 ? path[0] : path[i - 1];
            Vec3 after = i == path.length - 1 ? path[i] : path[i + 1];
            Vec3 along = after.subtract(before);
            if (along.lengthSqr() < 1.0E-8) {
                along = new Vec3(0, 0, 1);
            }
            Vec3 toEye = path[i].lengthSqr() < 1.0E-8 ? new Vec3(0, 1, 0) : path[i].normalize();
            Vec3 across = along.normalize().cross(toEye);
            // When the tangent points straight at the eye, their cross product vanishes, so world
            // up is used for the side direction instead.
            side[i] = across.lengthSqr() < 1.0E-8
                    ? along.normalize().cross(new Vec3(0, 1, 0)).normalize()
                    : across.normalize();
            // Flipping a side that turned more than 90 degrees from its predecessor stops the
            // ribbon from crossing itself into a bow-tie.
            if (i > 0 && side[i].dot(side[i - 1]) < 0) {
                side[i] = side[i].scale(-1); // keep chain orientation coherent
            }
        }

        for (int i = 0; i < path.length - 1; i++) {
            float t0 = (float) i / (path.length - 1);
            float t1 = (float) (i + 1) / (path.length - 1);
            // Worked example: at the midpoint t0 = 0.5, w0 = (0.55·0.5 + 0.12·0.5)·0.5 = 0.1675
            // and the alpha is 0.45·0.5 = 0.225.
            float w0 = (WIDTH * (1.0F - t0) + TAPER * t0) * 0.5F;
            float w1 = (WIDTH * (1.0F - t1) + TAPER * t1) * 0.5F;
            int c0 = FxGeometry.argb(ALPHA * (1.0F - t0), rgb);
            int c1 = FxGeometry.argb(ALPHA * (1.0F - t1), rgb);
            FxGeometry.vertex(vc, pose, path[i].add(side[i].scale(w0)), 0, t0, c0);
            FxGeometry.vertex(vc, pose, path[i].subtract(side[i].scale(w0)), 1, t0, c0);
            FxGeometry.vertex(vc, pose, path[i + 1].subtract(side[i + 1].scale(w1)), 1, t1, c1);
            FxGeometry.vertex(vc, pose, path[i + 1].add(side[i + 1].scale(w1)), 0, t1, c1);
        }
    }

    /**
     * Catmull-Rom smoothing of the raw chain positions, returned relative to
     * the camera.
     */
    private static final int SUBDIVISIONS = 5;

    private static Vec3[] smooth(Vec3[] raw, Vec3 cam) {
        // Uniform t knots, SUBDIVISIONS points per segment plus the final sample.
        int count = (raw.length - 1) * SUBDIVISIONS + 1;
        Vec3[] out = new Vec3[count];
        for (int i = 0; i < raw.length - 1; i++) {
            // The neighbours are clamped at both ends, so the first and last segments repeat an
            // endpoint as their outer control point.
            Vec3 p0 = raw[Math.max(0, i - 1)];
            Vec3 p1 = raw[i];
            Vec3 p2 = raw[i + 1];
            Vec3 p3 = raw[Math.min(raw.length - 1, i + 2)];
            for (int s = 0; s < SUBDIVISIONS; s++) {
                out[i * SUBDIVISIONS + s] = spline(p0, p1, p2, p3, s / (float) SUBDIVISIONS)
                        .subtract(cam);
            }
        }
        // At t = 1 the last segment reaches raw's final point, so that point is written directly.
        out[count - 1] = raw[raw.length - 1].subtract(cam);
        return out;
    }

    private static Vec3 spline(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, float t) {
        double t2 = t * t;
        double t3 = t2 * t;
        // These are the uniform Catmull-Rom weights. They sum to 1 for any t and equal (0,1,0,0)
        // at t = 0 and (0,0,1,0) at t = 1, so the curve passes through p1 and p2.
        double a = -0.5 * t3 + t2 - 0.5 * t;
        double b = 1.5 * t3 - 2.5 * t2 + 1.0;
        double c = -1.5 * t3 + 2.0 * t2 + 0.5 * t;
        double d = 0.5 * t3 - 0.5 * t2;
        return new Vec3(p0.x * a + p1.x * b + p2.x * c + p3.x * d,
                p0.y * a + p1.y * b + p2.y * c + p3.y * d,
                p0.z * a + p1.z * b + p2.z * c + p3.z * d);
    }

    public static void clear() {
        TRAILS.clear();
    }
}
