package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * A burning trail from both hands of an airborne player in firestorm.
 *
 * Each tick a short history of hand positions is kept per player; older
 * points sink and drift away from the hand, and the trail is drawn as a
 * camera-facing ribbon textured with fire, its tip pinned to the palm.
 *
 * The wearer's own first-person view draws nothing.
 */
public final class FireTrailRenderer {
    /** History behind each hand, in ticks. */
    private static final int LENGTH = 12;

    /** Half-width at the palm, in blocks. */
    private static final float WIDTH = 0.22f;
    /** Full bright: the flame carries its own light. */
    private static final int FULL_BRIGHT = 0x00F000F0;
    /** How far each older point sinks per tick. */
    private static final double FALL = 0.075;

    /** Per-player, per-hand histories, newest last. Dropped once the player
        lands or leaves firestorm. */
    private record Hands(List<Vec3> left, List<Vec3> right) {}

    /**
     * Keyed by entity id, so an entry outlives the entity object and is resolved again each tick.
     */
    private static final Map<Integer, Hands> TRAILS = new java.util.concurrent.ConcurrentHashMap<>();

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // Leaving the level drops every trail so none carries into the next world.
            TRAILS.clear();
            return;
        }
        TRAILS.keySet().removeIf(id -> {
            Entity e = mc.level.getEntity(id);
            // This drops ids whose entity is gone, is no longer a player, has left firestorm, or
            // has landed.
            return !(e instanceof Player p) || !ClientFirestorm.fused(id) || p.onGround();
        });
        for (Player p : mc.level.players()) {
            if (!ClientFirestorm.fused(p.getId()) || p.onGround()) continue;
            Hands hands =
                    TRAILS.computeIfAbsent(p.getId(), k -> new Hands(new ArrayList<>(), new ArrayList<>()));
            // Partial 1 samples the hand at this tick's position, not an in-between frame.
            push(hands.left(), hand(p, 1, true));
            push(hands.right(), hand(p, 1, false));
        }
    }

    /**
     * Advance a history one tick. Every existing point sinks and drifts away
     * from the hand, and the new tip is appended at exactly where the hand is,
     * so the plume always launches from the palm.
     */
    private static void push(List<Vec3> plume, Vec3 at) {
        for (int i = 0; i < plume.size(); i++) {
            Vec3 mote = plume.get(i);
            // Each older point drifts 6% farther from the hand horizontally and sinks FALL every
            // tick. A point 1 block east becomes 1.06 east and 0.075 lower. The oldest of 12
            // points has sunk 11 × 0.075 = 0.825.
            plume.set(i, mote.add((mote.x - at.x) * 0.06, -FALL, (mote.z - at.z) * 0.06));
        }
        // New points are appended last, and the oldest are dropped until at most LENGTH remain.
        plume.add(at);
        while (plume.size() > LENGTH) plume.remove(0);
    }

    /**
     * A hand's current world position: beside the body at shoulder turn, then
     * moved by the flight pose so the fire follows the arms.
     */
    private static Vec3 hand(Player p, float partial, boolean left) {
        // Body yaw and position are interpolated by partial. side is perpendicular to the body's
        // facing, and the left hand sits at +0.34 along it, 0.72 above the feet.
        float yaw = Mth.rotLerp(partial, p.yBodyRotO, p.yBodyRot);
        double rad = Math.toRadians(yaw);
        Vec3 side = new Vec3(Math.cos(rad), 0, Math.sin(rad));
        Vec3 at = new Vec3(
                        Mth.lerp(partial, p.xo, p.getX()),
                        Mth.lerp(partial, p.yo, p.getY()) + 0.72,
                        Mth.lerp(partial, p.zo, p.getZ()))
                .add(side.scale(left ? 0.34 : -0.34));
        return FlightPose.apply(p, at, partial);
    }

    public static void clear() {
        TRAILS.clear();
    }

    @SubscribeEvent
    public void onRenderLevel(RenderLevelStageEvent event) {
        // Trails draw only at this stage, and nothing is drawn when no player has a trail.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                || TRAILS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        // UVs come from the fire sprite's sub-rectangle, which is why the render type binds the
        // whole block atlas.
        TextureAtlasSprite sprite = mc.getModelManager()
                .getAtlas(InventoryMenu.BLOCK_ATLAS)
                .getSprite(ResourceLocation.withDefaultNamespace("block/fire_0"));
        Vec3 cam = event.getCamera().getPosition();
        PoseStack.Pose pose = event.getPoseStack().last();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer vc =
                buffers.getBuffer(RenderType.entityTranslucentEmissive(InventoryMenu.BLOCK_ATLAS));

        boolean firstPerson = mc.options.getCameraType().isFirstPerson();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        for (var entry : TRAILS.entrySet()) {
            Entity e = mc.level.getEntity(entry.getKey());
            // Never in your own first-person view; everyone else's, always.
            if (!(e instanceof Player p) || (firstPerson && e == mc.player)) continue;
            ribbon(vc, pose, cam, entry.getValue().left(), sprite, hand(p, partial, true));
            ribbon(vc, pose, cam, entry.getValue().right(), sprite, hand(p, partial, false));
        }
        // This draws everything buffered in the shared source now, so the ribbons land at this
        // stage.
        buffers.endBatch();
    }

    /**
     * Draw one plume as ribbon segments along the trail, with the newest point
     * replaced by the interpolated hand position. Width and alpha grow toward
     * the hand.
     */
    private static void ribbon(
            VertexConsumer vc, PoseStack.Pose pose, Vec3 cam, List<Vec3> trail, TextureAtlasSprite sprite, Vec3 head) {
        // A single point cannot form a segment.
        if (trail.size() < 2) return;
        Vec3[] path = trail.toArray(new Vec3[0]);
        // Replacing the tip in the copied array leaves the stored history untouched.
        path[path.length - 1] = head;
        float u0 = sprite.getU0(), u1 = sprite.getU1();
        float v0 = sprite.getV0(), v1 = sprite.getV1();
        for (int i = 1; i < path.length; i++) {
            // With 12 points, the oldest end has width 0 and alpha 0. The newest end reaches full
            // WIDTH 0.22 and alpha 1, and vertex caps that alpha at 0.9.
            float here = (float) i / (path.length - 1);
            float there = (float) (i - 1) / (path.length - 1);
            quad(vc, pose, cam, path[i - 1], path[i],
                    WIDTH * there, WIDTH * here, there, here, u0, u1, v0, v1);
        }
    }

    /**
     * One trail segment as a camera-facing strip: the across direction is
     * perpendicular to both the segment and the view ray.
     */
    private static void quad(
            VertexConsumer vc,
            PoseStack.Pose pose,
            Vec3 cam,
            Vec3 from,
            Vec3 to,
            float wFrom,
            float wTo,
            float aFrom,
            float aTo,
            float u0,
            float u1,
            float v0,
            float v1) {
        Vec3 along = to.subtract(from);
        // Zero-length segments are skipped because they have no direction to build a strip from.
        if (along.lengthSqr() < 1.0E-8) return;
        Vec3 side = along.cross(from.subtract(cam));
        // A segment lying along the view ray is seen edge-on and is skipped.
        if (side.lengthSqr() < 1.0E-8) return;
        side = side.normalize();
        Vec3 a = side.scale(wFrom);
        Vec3 b = side.scale(wTo);
        // Vertices are camera-relative because the event's pose stack is camera-relative.
        vertex(vc, pose, from.subtract(cam).add(a), aFrom, u0, v1);
        vertex(vc, pose, from.subtract(cam).subtract(a), aFrom, u1, v1);
        vertex(vc, pose, to.subtract(cam).subtract(b), aTo, u1, v0);
        vertex(vc, pose, to.subtract(cam).add(b), aTo, u0, v0);
    }

    private static void vertex(
            VertexConsumer vc, PoseStack.Pose pose, Vec3 at, float alpha, float u, float v) {
        // Alpha is scaled by 0.9, so even the palm end stays slightly see-through. The normal is
        // fixed to point up.
        vc.addVertex(pose.pose(), (float) at.x, (float) at.y, (float) at.z)
                .setColor(1f, 1f, 1f, Math.min(1f, alpha * 0.9f))
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT)
                .setNormal(pose, 0, 1, 0);
    }
}
