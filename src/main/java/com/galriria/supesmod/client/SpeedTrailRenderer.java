package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BeaconRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Keeps a short trail of recent positions for every running speedster and draws it
 * as jagged, lightning-like strands from the oldest sample up to the current chest
 * position. Each straight leg is replaced by a chain of deterministically jagged
 * sub-segments, so the shape stays stable between re-rolls instead of boiling every frame.
 */
public final class SpeedTrailRenderer {

    /** Positions kept per trail, one per tick. */
    private static final int LENGTH = 10;
    /** Sub-segments per gap between samples. */
    private static final int SUBDIVISIONS = 4;
    /** Base sideways offset of the jag, in blocks. */
    private static final float KINK = 0.55F;
    /** Most parallel strands per trail. */
    private static final int STRANDS = 4;
    /** Ticks between re-rolls of the jag pattern. */
    private static final int FLICKER = 2;
    private static final int FULL_LIGHT = 0xF000F0;

    private static final Map<Integer, Deque<Vec3>> TRAILS = new ConcurrentHashMap<>();

    /** Samples every running entity's position and drops trails of those that stopped or are gone. */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // With no level there is nothing to sample, so leaving a world drops every trail.
        if (level == null) { TRAILS.clear(); return; }

        // Stopped or unloaded runners lose their trail at once, before this tick's samples are
        // added.
        TRAILS.keySet().removeIf(id -> {
            if (!ClientSpeed.running(id)) return true;
            return level.getEntity(id) == null;
        });

        for (int id : ClientSpeed.everyone()) {
            Entity entity = level.getEntity(id);
            if (entity == null) continue;
            Deque<Vec3> trail = TRAILS.computeIfAbsent(id, k -> new ArrayDeque<>());
            // Samples are taken at chest height, half the bounding box up.
            trail.addLast(entity.position().add(0, entity.getBbHeight() * 0.5, 0));
            while (trail.size() > LENGTH) trail.removeFirst();
        }
    }

    /** Drops all trails. */
    public static void clear() {
        TRAILS.clear();
    }

    @SubscribeEvent
    public void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (TRAILS.isEmpty()) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        Vec3 cam = event.getCamera().getPosition();
        PoseStack.Pose pose = event.getPoseStack().last();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer vc = buffers.getBuffer(RenderType.beaconBeam(BeaconRenderer.BEAM_LOCATION, true));
        // The jag pattern re-rolls every two game ticks, ten times a second at 20 ticks per
        // second.
        int clock = (int) (level.getGameTime() / (long) FLICKER);
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        boolean firstPerson = mc.options.getCameraType().isFirstPerson();

        for (var entry : TRAILS.entrySet()) {
            int id = entry.getKey();
            Entity entity = level.getEntity(id);
            // Only players, and never your own trail while looking through your own eyes.
            if (!(entity instanceof Player) || firstPerson && entity == mc.player) continue;
            draw(vc, pose, cam, entry.getValue(), ClientSpeed.colour(id), ClientSpeed.level(id),
                    clock, id, tip(entity, pt));
        }
        // Flushes the beam buffer now, so the trails are drawn during this stage.
        buffers.endBatch();
    }

    private static Vec3 tip(Entity entity, float partialTick) {
        return new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()),
                Mth.lerp(partialTick, entity.yOld, entity.getY()) + entity.getBbHeight() * 0.5,
                Mth.lerp(partialTick, entity.zOld, entity.getZ()));
    }

    /** One trail: up to {@link #STRANDS} strands from the oldest sample to the
     * <em>interpolated</em> head. The leading strand keeps its ends in place and
     * jags less; the others jag along their whole length and draw fainter and thinner. */
    private static void draw(VertexConsumer vc, PoseStack.Pose pose, Vec3 cam,
                             Deque<Vec3> trail, int colour, int flow, int clock, int seed, Vec3 head) {
        if (trail.size() < 2) return;
        Vec3[] raw = trail.toArray(new Vec3[0]);
        // Only the copied array changes. Its last sample is swapped for the interpolated position,
        // so the trail meets the body instead of lagging up to a tick.
        raw[raw.length - 1] = head;
        // Higher levels get more strands and a wider core.
        int strands = Math.max(1, Math.min(STRANDS, 1 + flow / 2));
        float coreWidth = 0.03F + 0.006F * flow;
        for (int s = 0; s < strands; s++) {
            boolean leader = s == 0;
            // The same trail, strand and clock always give the same jags, so the shape changes
            // only when the clock ticks over.
            int k = seed * 91 + s * 7 + clock * 31;
            Vec3 prev = null;
            // A full 10-sample trail has 9 gaps, giving 36 sub-segments.
            int n = (raw.length - 1) * SUBDIVISIONS;
            for (int i = 0; i <= n; i++) {
                float along = (float) i / n;
                Vec3 p = sample(raw, along);
                // The leader's end points stay put, so it starts exactly at the oldest sample and
                // ends on the body.
                if (!leader || (i != 0 && i != n)) {
                    // Reach grows from 0.25 times KINK at the tail to 1.25 times at the head. That
                    // is up to about 0.31 blocks for the leader and 0.69 for the others.
                    float reach = KINK * (leader ? 0.45F : 1.0F) * (0.25F + along);
                    p = p.add(jag(k, i, 0) * reach, jag(k, i, 1) * reach * 0.8F, jag(k, i, 2) * reach);
                }
                if (prev != null) {
                    // Fades from nothing at the tail to bright at the head, cubed so the
                    // rear thins out quickly.
                    float fade = along * along * along;
                    int a = Math.round(255 * fade * (leader ? 1.0F : 0.5F));
                    // Skips nearly invisible pieces. For the leader that is roughly the rear 30%
                    // of the trail; for the half-bright strands it is the rear 37%.
                    if (a > 6) {
                        float w = coreWidth * (leader ? 1.0F : 0.55F);
                        // A wide faint glow in the colour itself, then a narrow near-white core.
                        segment(vc, pose, cam, prev, p, w * 3.2F, (a / 3 << 24) | (colour & 0xFFFFFF));
                        segment(vc, pose, cam, prev, p, w, (a << 24) | whiten(colour));
                    }
                }
                prev = p;
            }
        }
    }

    /** Position at fraction {@code t} (0 = oldest sample, 1 = head). */
    private static Vec3 sample(Vec3[] raw, float t) {
        float f = t * (raw.length - 1);
        // Clamped so t = 1 uses the last pair at fraction 1 rather than indexing past the end.
        int i = Math.min(raw.length - 2, (int) f);
        return raw[i].lerp(raw[i + 1], f - i);
    }

    /** Two-thirds of the way to white, for the bright core. */
    private static int whiten(int colour) {
        // For example, a red channel of 32 becomes (32 + 510) / 3 = 180, and 255 stays 255.
        int r = Math.min(255, ((colour >> 16 & 0xFF) + 510) / 3);
        int g = Math.min(255, ((colour >> 8 & 0xFF) + 510) / 3);
        int b = Math.min(255, ((colour & 0xFF) + 510) / 3);
        return (r << 16) | (g << 8) | b;
    }

    /** A camera-facing quad between two points, lit at full. */
    private static void segment(VertexConsumer vc, PoseStack.Pose pose, Vec3 cam,
                                Vec3 a, Vec3 b, float width, int argb) {
        Vec3 dir = b.subtract(a);
        if (dir.lengthSqr() < 1.0E-8) return;
        // This vector is perpendicular to both the segment and the line of sight, so the quad
        // faces the camera.
        Vec3 side = dir.cross(a.subtract(cam));
        // Looking straight down the beam leaves nothing to face – drop the piece.
        if (side.lengthSqr() < 1.0E-8) return;
        side = side.normalize().scale(width);

        // Vertices are given relative to the camera position.
        vertex(vc, pose, a.subtract(cam).add(side), argb, 0, 0);
        vertex(vc, pose, a.subtract(cam).subtract(side), argb, 0, 1);
        vertex(vc, pose, b.subtract(cam).subtract(side), argb, 1, 1);
        vertex(vc, pose, b.subtract(cam).add(side), argb, 1, 0);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, Vec3 at, int argb, float u, float v) {
        vc.addVertex(pose.pose(), (float) at.x, (float) at.y, (float) at.z)
                .setColor(argb)
                .setUv(u, v)
                .setLight(FULL_LIGHT)
                .setNormal(pose, 0, 1, 0);
    }

    /** Stable pseudo-random offset in {@code [-1, 1]} from an integer hash of the
     * trail key, slot and axis. */
    private static float jag(int trail, int slot, int axis) {
        // Integer overflow wraps, and the mixing relies on that.
        int h = trail * 374761393 + slot * 668265263 + axis * 1013904223;
        h = (h ^ (h >>> 13)) * 1274126177;
        // The low 16 bits map 0 to -1 and 65535 to 1.
        return ((h ^ (h >>> 16)) & 0xFFFF) / 32767.5F - 1F;
    }
}
