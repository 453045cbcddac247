package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galriria.supesmod.client.fx.FxGeometry;
import com.galriria.supesmod.client.fx.GalririaRenderTypes;
import com.galriria.supesmod.power.ActionFx;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Suit beams — Repulsor (one hand), Dual (both hands) and Unibeam (chest) —
 * plus the beams of action effects 63 and 66, drawn as tube geometry.
 *
 * <p>A beam is built square to its axis so it stays round whatever the
 * shooter faces, and each tube is drawn in two passes: a coloured shell and
 * a thinner, whiter core. Everything goes through the glow render type at
 * full brightness.
 */
public class SuitBeamRenderer {

    /** A repulsor runs long; a unibeam carries farther. */
    private static final double REPULSOR_LENGTH = 28.0;

    private static final double UNIBEAM_LENGTH = 34.0;

    /** Repulsor beam radius in blocks. */
    private static final float REPULSOR_R = 0.11f;

    /** Unibeam radius. */
    private static final float UNIBEAM_R = 0.34f;

    /** Sides of the tube's cross-section. */
    private static final int SIDES = 10;
    /** While set, quads keep full alpha at their far end instead of fading. */
    private boolean flat;

    /**
     * Power widens a beam by 45% per level. For example, REPULSOR_R at power 2 is 0.11 × 1.9 =
     * 0.209 blocks, and power 0 leaves the base radius unchanged.
     */
    private static float width(float base, int power) {
        return base * (1f + power * 0.45f);
    }

    @SubscribeEvent
    public void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once per render stage, so this filter draws the beams once a frame,
        // after translucent blocks.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        long time = mc.level.getGameTime();
        float ticks = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Every vertex is written relative to this camera position; see vert.
        Vec3 cam = event.getCamera().getPosition();
        PoseStack.Pose pose = event.getPoseStack().last();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // One glow buffer is shared by every beam drawn this frame.
        VertexConsumer vc = buffers.getBuffer(GalririaRenderTypes.glow(
                ResourceLocation.fromNamespaceAndPath("galriria", "textures/effect/beam_lantern.png")));
        // Set whenever anything is queued, so the batch is only flushed when there is geometry.
        boolean any = false;

        for (Entity e : mc.level.entitiesForRendering()) {
            if (!(e instanceof Player p)) continue;
            ClientSuitFx.Fired shot = ClientSuitFx.drawing(p.getId(), time);
            if (shot == null) continue;
            // Adding the partial tick makes the age advance between ticks, so the fade is smooth
            // rather than stepped.
            float age = time - shot.at() + ticks;
            float strength = ClientSuitFx.strength(shot, age);
            if (strength <= 0f) continue;
            any = true;

            Vec3 look = p.getViewVector(ticks);
            float radius = width(REPULSOR_R, shot.power());
            switch (shot.shot()) {
                case REPULSOR -> shot(vc, pose, cam, p, look, ticks, true, REPULSOR_LENGTH, radius, shot.colour(), strength);
                case DUAL -> {
                    shot(vc, pose, cam, p, look, ticks, true, REPULSOR_LENGTH, radius, shot.colour(), strength);
                    // Dual is the same repulsor twice, right hand first and then left, with
                    // identical radius, colour and strength.
                    shot(vc, pose, cam, p, look, ticks, false, REPULSOR_LENGTH, radius, shot.colour(), strength);
                }
                case UNIBEAM -> chest(vc, pose, cam, p, look, ticks, width(UNIBEAM_R, shot.power()),
                        shot.colour(), strength);
            }
        }

        // Effect 63: one bolt from the suit entity's shoulder, scaled to its
        // height, to the effect's target point.
        for (ClientActionFx.Fx fx : new ArrayList<>(ClientActionFx.all())) {
            // Iterates over a copy of the effect list.
            if (fx.kind() != ActionFx.DRONE_BEAM) continue;
            var suitEntity = mc.level.getEntity(fx.entityId());
            if (suitEntity == null) continue;
            // Strength falls from 1 to 0 as progress runs to 1; finished effects are skipped.
            float strength = 1f - fx.progress(ticks);
            if (strength <= 0f) continue;
            Vec3 aim = fx.a().subtract(suitEntity.getPosition(ticks).add(0, 1.3, 0));
            // A target within 0.01 blocks of the aim origin gives no usable direction, so
            // normalizing it is avoided.
            if (aim.lengthSqr() < 1.0e-4) continue;
            aim = aim.normalize();
            // The aim turned 90° in the horizontal plane. When aiming straight up or down this is
            // near zero, so +X is used instead.
            Vec3 side = new Vec3(-aim.z, 0, aim.x);
            side = side.lengthSqr() > 1.0e-4 ? side.normalize() : new Vec3(1, 0, 0);
            // Offsets scale with entity height against a 1.8-block player. A 3.6-tall entity
            // doubles them, putting the shoulder 2.68 above its feet.
            double tall = suitEntity.getBbHeight() / 1.8;
            Vec3 from = suitEntity.getPosition(ticks).add(0, 1.34 * tall, 0)
                    .add(side.scale(0.31 * tall)).add(aim.scale(0.7 * tall));
            // A fixed power of 2 gives a radius of 0.209, and the colour comes from the effect's
            // other value.
            bolt(vc, pose, cam, from, fx.a(), width(REPULSOR_R, 2), fx.other(), strength);
            any = true;
        }
        // Effect 66: a beam from each hand of the player to where the gaze
        // meets a block, with a flickering burst at that end.
        for (ClientActionFx.Fx fx : new ArrayList<>(ClientActionFx.all())) {
            if (fx.kind() != ActionFx.SUIT_LASER) continue;
            if (!(mc.level.getEntity(fx.entityId()) instanceof Player p)) continue;
            Vec3 look = p.getViewVector(ticks);
            Vec3 eye = p.getEyePosition(ticks);
            // The end point is where the gaze first meets a block, or 32 blocks out.
            Vec3 end = stopAt(p, eye, look, 32.0);
            Vec3 side = new Vec3(-look.z, 0, look.x);
            side = side.lengthSqr() > 1.0e-4 ? side.normalize() : new Vec3(1, 0, 0);
            // Wrapping game time at 1000 keeps the sine argument small. flick swings between 0.70
            // and 1.00.
            float flick = 0.85f + 0.15f * Mth.sin((time % 1000L + ticks) * 2.3f);
            // flat is an instance field read by quad. It must be reset after this loop, or later
            // tubes would stop fading.
            flat = true;
            // s is -1 for the left hand and then +1 for the right.
            for (int s = -1; s <= 1; s += 2) {
                // In first person the beam leaves the drawn hand; otherwise the
                // shoulder, following the flight pose.
                Vec3 palm = FirstPersonHands.own(p)
                        ? FirstPersonHands.hand(p, look, ticks, s)
                        : FlightPose.apply(p, p.getPosition(ticks).add(0, 1.34, 0)
                                            .add(side.scale(0.31 * s)), ticks)
                                .add(look.scale(0.62));
                // Three nested tubes run from wide and dim red to thin and near white. Only the
                // outermost flickers.
                tube(vc, pose, cam, palm, end, 0.085f * flick, 0xFF1A0C, 0.40f);
                tube(vc, pose, cam, palm, end, 0.040f, 0xFF4A28, 0.85f);
                tube(vc, pose, cam, palm, end, 0.016f, 0xFFE8D8, 1f);
            }
            // The impact burst at the struck point.
            tube(vc, pose, cam, end.subtract(look.scale(0.22)), end.add(look.scale(0.04)),
                    0.20f * flick, 0xFF3A18, 0.75f);
            // Both burst tubes reach a little back along the gaze and slightly past the struck
            // point.
            tube(vc, pose, cam, end.subtract(look.scale(0.10)), end.add(look.scale(0.02)),
                    0.09f * flick, 0xFFF0E0, 1f);
            flat = false;
            any = true;
        }
        // Flushes everything queued at this stage so it draws now.
        if (any) buffers.endBatch();
    }

    /**
     * One repulsor, from the right or left hand, stopped where it strikes a block.
     */
    private void shot(VertexConsumer vc, PoseStack.Pose pose, Vec3 cam, Player p, Vec3 look, float ticks,
                      boolean right, double length, float radius, int colour, float strength) {
        // The horizontal side vector used for the shoulder offset. Looking straight up or down
        // falls back to +X.
        Vec3 side = new Vec3(-look.z, 0, look.x);
        double sl = side.length();
        side = sl > 1.0e-4 ? side.scale(1 / sl) : new Vec3(1, 0, 0);
        Vec3 from;
        if (FirstPersonHands.own(p)) {
            // +1 selects the right hand and -1 the left.
            from = FirstPersonHands.hand(p, look, ticks, right ? 1.0 : -1.0);
        } else {
            Vec3 shoulder = p.getPosition(ticks).add(0, 1.34, 0).add(side.scale(right ? 0.31 : -0.31));
            // The shoulder follows the flight pose, so the beam stays on the drawn arm.
            from = FlightPose.apply(p, shoulder, ticks).add(look.scale(0.7));
        }
        // The beam stops at the first block within its length.
        bolt(vc, pose, cam, from, stopAt(p, from, look, length), radius, colour, strength);
    }

    /** Where a beam meets the first block, or its full length if none. */
    private Vec3 stopAt(Player p, Vec3 from, Vec3 look, double length) {
        Vec3 end = from.add(look.scale(length));
        // COLLIDER shapes stop the beam; fluids are ignored, so beams pass through water.
        BlockHitResult hit = p.level().clip(new ClipContext(from, end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p));
        return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : end;
    }

    /**
     * The Unibeam, leaving the chest and following the flight pose.
     */
    private void chest(VertexConsumer vc, PoseStack.Pose pose, Vec3 cam, Player p, Vec3 look, float ticks,
                       float radius, int colour, float strength) {
        // The unibeam starts 1.18 above the feet and 0.26 forward along the look, after the flight
        // pose is applied.
        Vec3 chestAt = p.getPosition(ticks).add(0, 1.18, 0);
        Vec3 from = FlightPose.apply(p, chestAt, ticks).add(look.scale(0.26));
        bolt(vc, pose, cam, from, stopAt(p, from, look, UNIBEAM_LENGTH), radius, colour, strength);
    }

    /** A straight bolt with travelling pulses down its length. */
    private void bolt(VertexConsumer vc, PoseStack.Pose pose, Vec3 cam,
                      Vec3 from, Vec3 to, float radius, int colour, float strength) {
        // The alpha byte is dropped; transparency comes only from strength.
        int tint = colour & 0xFFFFFF;
        // Three layers, each narrower, whiter and more opaque than the last: 2.1×, 1.05× and 0.38×
        // the radius.
        tube(vc, pose, cam, from, to, radius * 2.1f, tint, strength * 0.34f);
        tube(vc, pose, cam, from, to, radius * 1.05f, FxGeometry.toWhite(tint, 0.45f), strength * 0.70f);
        tube(vc, pose, cam, from, to, radius * 0.38f, FxGeometry.toWhite(tint, 0.90f), strength);
        Vec3 axis = to.subtract(from);
        double len = axis.length();
        // Beams shorter than 0.2 blocks get no pulses.
        if (len < 0.2) return;
        Vec3 dir = axis.scale(1 / len);
        ClientLevel lvl = Minecraft.getInstance().level;
        // The clock is in seconds and wraps every 2000 ticks (100 s). At the wrap, 100 × 0.90 = 90
        // is whole, so the pulse phase does not jump.
        float clock = lvl == null ? 0f : (lvl.getGameTime() % 2000L) / 20f;
        // Three pulses, a third of the beam apart.
        for (int k = 0; k < 3; k++) {
            float f = FxGeometry.frac(clock * 0.90f + k / 3f);
            double c = f * len;
            // Half a pulse's length is 9% of the beam, capped at 0.45. A 3-block beam gives 0.27;
            // a 10-block beam gives 0.45.
            double half = Math.min(0.45, len * 0.09);
            // A pulse that would overhang either end is skipped rather than clipped.
            if (c - half < 0 || c + half > len) continue;
            Vec3 a = from.add(dir.scale(c - half));
            Vec3 b = from.add(dir.scale(c + half));
            // Pulses fade as they travel, reaching zero at the far end.
            tube(vc, pose, cam, a, b, radius * 2.7f, FxGeometry.toWhite(tint, 0.55f), strength * 0.55f * (1 - f));
        }
    }

    /**
     * A tube with a brighter, thinner core running down its axis.
     */
    private void tube(VertexConsumer vc, PoseStack.Pose pose, Vec3 cam, Vec3 from, Vec3 to,
                      float radius, int colour, float strength) {
        Vec3 axis = to.subtract(from);
        double length = axis.length();
        // A zero-length tube has no direction and is not drawn.
        if (length < 1.0e-4) return;
        Vec3 dir = axis.scale(1 / length);

        // The reference vector must not be parallel to dir, so near-vertical beams use +X.
        Vec3 up = Math.abs(dir.y) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        // p1 and p2 form a unit basis square to the axis, which keeps the cross-section round.
        Vec3 p1 = dir.cross(up).normalize();
        Vec3 p2 = dir.cross(p1).normalize();

        // colour is read as 0xRRGGBB.
        float r = ((colour >> 16) & 0xFF) / 255f;
        float g = ((colour >> 8) & 0xFF) / 255f;
        float b = (colour & 0xFF) / 255f;
        // The core is the colour washed 60% toward white.
        float cfr = r + (1f - r) * 0.6f;
        float cfg = g + (1f - g) * 0.6f;
        float cfb = b + (1f - b) * 0.6f;

        // Pass 0 is the shell at half strength; pass 1 is the core at 42% radius and 95% strength.
        for (int pass = 0; pass < 2; pass++) {
            boolean core = pass == 1;
            float rad = core ? radius * 0.42f : radius;
            float alpha = strength * (core ? 0.95f : 0.50f);
            // Ten segments of 36° each.
            for (int i = 0; i < SIDES; i++) {
                double a0 = (double) i / SIDES * Math.PI * 2;
                double a1 = (double) (i + 1) / SIDES * Math.PI * 2;
                Vec3 o0 = p1.scale(Math.cos(a0) * rad).add(p2.scale(Math.sin(a0) * rad));
                Vec3 o1 = p1.scale(Math.cos(a1) * rad).add(p2.scale(Math.sin(a1) * rad));
                quad(vc, pose, cam, from.add(o0), from.add(o1), to.add(o1), to.add(o0),
                        core ? cfr : r, core ? cfg : g, core ? cfb : b, alpha);
                // Each face is also emitted with the opposite winding, so it shows from inside and
                // outside.
                quad(vc, pose, cam, from.add(o1), from.add(o0), to.add(o0), to.add(o1),
                        core ? cfr : r, core ? cfg : g, core ? cfb : b, alpha);
            }
        }

    }

    /**
     * a and b lie at the from end (v = 0); c and d lie at the to end (v = 1).
     */
    private void quad(VertexConsumer vc, PoseStack.Pose pose, Vec3 cam,
                      Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                      float r, float g, float bl, float alpha) {
        vert(vc, pose, cam, a, 0, 0, r, g, bl, alpha);
        vert(vc, pose, cam, b, 1, 0, r, g, bl, alpha);
        // The far end fades to a quarter unless drawing flat.
        float far = flat ? alpha : alpha * 0.25f;
        vert(vc, pose, cam, c, 1, 1, r, g, bl, far);
        vert(vc, pose, cam, d, 0, 1, r, g, bl, far);
    }

    private void vert(VertexConsumer vc, PoseStack.Pose pose, Vec3 cam, Vec3 at, float u, float v,
                      float r, float g, float b, float a) {
        // Camera-relative coordinates keep the float cast precise far from the origin.
        vc.addVertex(pose, (float) (at.x - cam.x), (float) (at.y - cam.y), (float) (at.z - cam.z))
                .setColor(r, g, b, a).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                // A fixed up normal: the beam is drawn at full brightness.
                .setNormal(pose, 0, 1, 0);
    }
}
