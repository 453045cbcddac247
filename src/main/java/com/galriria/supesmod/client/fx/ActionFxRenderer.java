/*
 * Draws short-lived power effects in the world and adjusts player rendering, the HUD, the hands
 * and input while certain actions are active. onRenderLevel walks a snapshot of the effects in
 * ClientActionFx once per frame after translucent blocks. It resolves each effect's entity and
 * optional partner, turns its age into progress, and dispatches on its kind. Targets are glow
 * shells, rays, stretched-arm tubes, black spheres, block models, or helpers in other client FX
 * classes, and the shared buffer source is flushed once at the end. Arm tubes read static
 * overrides (tubeTexture, tubeColour, capped) that callers set around one draw and must restore.
 * Player-render Pre handlers push a pose and set an instance flag that the matching Post handler
 * uses to pop it, and cloak fades are tracked per entity id against game time.
 */
package com.galriria.supesmod.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galriria.supesmod.client.ActionAnim;
import com.galriria.supesmod.client.ClientActionFx;
import com.galriria.supesmod.client.ClientAfoFx;
import com.galriria.supesmod.client.ClientExplosionFx;
import com.galriria.supesmod.client.ClientFormStates;
import com.galriria.supesmod.client.ClientGambit;
import com.galriria.supesmod.client.ClientGhostChain;
import com.galriria.supesmod.client.ClientMind;
import com.galriria.supesmod.client.ClientOfaFx;
import com.galriria.supesmod.client.ClientSymbioteFx;
import com.galriria.supesmod.client.ClientThorFx;
import com.galriria.supesmod.client.ClientWebFx;
import com.galriria.supesmod.client.FlightPose;
import com.galriria.supesmod.client.PowerSkinLayer;
import com.galriria.supesmod.client.SentryLook;
import com.galriria.supesmod.compat.CuriosCompat;
import com.galriria.supesmod.item.LanternRingItem;
import com.galriria.supesmod.item.SkinSuit;
import com.galriria.supesmod.network.FantasticUseC2S;
import com.galriria.supesmod.power.ActionFx;
import com.galriria.supesmod.power.BeamType;
import com.galriria.supesmod.power.Cyclops;
import com.galriria.supesmod.power.LanternColor;
import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.SpaceTravel;
import com.galriria.supesmod.power.SpectrumManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side rendering for the short-lived action effects tracked by {@link ClientActionFx},
 * plus the player-model adjustments some actions need (tilts, lifts, cloaking, hidden hands).
 */
public final class ActionFxRenderer {
    /**
     * Glow texture handed to GalririaRenderTypes.glow by shell, bolt, disc, egg, crest and ray, so
     * all of those share one buffer.
     */
    private static final ResourceLocation LIGHT = ResourceLocation.fromNamespaceAndPath("galriria",
            "textures/effect/beam_lantern.png");
    /**
     * Colour used by every force-field effect: bolt trails, disc, bubble, lift, crush and repulse
     * shells.
     */
    private static final int FORCE = 0x9CCBFF;
    /**
     * Latitude bands for shell and egg; with SEGMENTS this gives 9 x 14 = 126 cells per sphere.
     */
    private static final int RINGS = 9;
    /**
     * Longitude strips per latitude band in shell and egg.
     */
    private static final int SEGMENTS = 14;
    /**
     * Gold shared by the K_ effects (charge, dash, bolts, boom, wave).
     */
    private static final int KREE_GOLD = 0xFFC83C;

    /**
     * Runs every frame at the after-translucent stage, but only while the client level is the
     * space dimension. It prepares the camera, pose stack, buffer source and animation time, then
     * filters the level's players down to those with an active lantern form.
     */
    @SubscribeEvent
    public void onLanternAura(RenderLevelStageEvent ev) {
        if (ev.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !mc.level.dimension().equals(SpaceTravel.SPACE)) return;
        Vec3 cam = ev.getCamera().getPosition();
        PoseStack ps = ev.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        float partial = ev.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Game time is wrapped at 100000 before it becomes a float, so partial ticks stay
        // resolvable: near 100000 a float step is about 0.008, while raw times in the millions
        // would lose the fraction. Animated phases jump once each time the wrap is crossed.
        float time = mc.level.getGameTime() % 100000 + partial;
        // Each visible lantern's colour is resolved, but the aura itself is not drawn here.
        boolean drew = false;
        for (Player p : mc.level.players()) {
            Optional<ClientFormStates.Form> form = ClientFormStates.get(p.getId());
            // Skips players with no form, a form of another power, or an inactive lantern form.
            if (form.isEmpty() || form.get().power() != Power.LANTERN || !form.get().active()) continue;
            if (p.isSpectator()) continue;
            // The camera entity in first person is skipped so its own glow does not cover the
            // view.
            if (p == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()) continue;
            // A variant id that LanternColor does not recognise falls back to the fixed colour
            // 0x2FAE34.
            int rgb = LanternColor.byId(form.get().variant()).map(LanternColor::rgb).orElse(0x2FAE34);
        }
        // The buffer is only flushed when something was queued during this pass.
        if (drew) buffers.endBatch();
    }

    /**
     * The glowing field around a lantern: rising flame tongues that brighten
     * toward their tips, looping ribbons travelling around the body, motes
     * drifting upward, and a soft beating heart of light at the chest.
     */
    private static void lanternAura(MultiBufferSource buffers, PoseStack ps,
                                    RenderLevelStageEvent ev, Player who, float partial,
                                    Vec3 cam, float time, int rgb) {
        // Every part of the aura is queued into the one soft-glow buffer, so nothing is drawn
        // until the caller ends the batch.
        VertexConsumer vc = buffers.getBuffer(GalririaRenderTypes.glow(SOFT));
        PoseStack.Pose pose = ps.last();
        Camera camera = ev.getCamera();
        // Scale factor relative to a 1.8-tall body: a 0.9-tall entity gets k = 0.5, which halves
        // every height, radius and width below.
        float k = who.getBbHeight() / 1.8F;
        Vec3 base = who.getPosition(partial);
        // rotLerp interpolates the body yaw along the shorter way round, so a turn across ±180
        // degrees does not spin the aura the long way.
        float br = Mth.rotLerp(partial, who.yBodyRotO, who.yBodyRot) * Mth.DEG_TO_RAD;
        // Horizontal forward unit vector from the body yaw; side is the same vector turned 90
        // degrees in the horizontal plane.
        Vec3 fwd = new Vec3(-Mth.sin(br), 0, Mth.cos(br));
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
        // The entity id offsets the flicker and mote phases, so two lanterns side by side do not
        // pulse in step.
        int seed = who.getId() * 31;
        // Hot colour is the lantern colour pushed 55% toward white, used for tongue tips, ribbon
        // heads and motes.
        int hot = FxGeometry.toWhite(rgb, 0.55F);

        // Flame tongues: each rises from around the body, curves outward and
        // fades toward its tip.
        int tongues = 34;
        // Tongues are spaced evenly in height, and each one gets a fixed angle that slowly turns
        // with time (0.02 rad per tick).
        for (int i = 0; i < tongues; i++) {
            // For example, i = 0 gives h ≈ 0.015 and i = 33 gives h ≈ 0.985, so tongues never sit
            // exactly at the feet or the crown.
            float h = (i + 0.5F) / tongues;                 // 0 at ground, 1 at crown
            float ang = i * 2.399F + time * 0.02F;          // stable distribution around
            double len = 0.20 + 0.10 * h;                   // wider toward the top
            // Radius by band: below h = 0.45 it grows as 0.20 + 0.10h (h = 0.3 gives 0.23), from
            // 0.45 up to 0.78 it is fixed at 0.36, and above that it is 0.22.
            if (h >= 0.45F && h < 0.78F) len = 0.36;        // the chest sits fullest
            else if (h >= 0.78F) len = 0.22;                // crown tapers
            len *= k;
            // The front-to-back radius is 55% of the side-to-side one, so the ring of roots is an
            // ellipse matching a body that is wider than it is deep.
            double lateral = len * 0.55;
            // Each root sits at height h of a 1.85k column, offset around the body on that
            // ellipse.
            Vec3 root = base.add(0, h * 1.85 * k, 0)
                    .add(side.scale(Math.cos(ang) * len))
                    .add(fwd.scale(Math.sin(ang) * lateral));
            // flick stays in 0..1. Its speed cycles through five rates by i % 5 and its phase
            // depends on i and the seed, so neighbouring tongues flicker out of step.
            float flick = 0.5F + 0.5F * Mth.sin(time * (0.35F + 0.07F * (i % 5)) + i * 1.7F + seed);
            float curl = (0.25F + 0.35F * flick) * k;
            // The outward direction is taken from the body axis at the root's own height. A root
            // on the axis gets no outward lean, so its tongue points straight up.
            Vec3 tip = root.subtract(base.add(0, h * 1.85 * k, 0));
            tip = tip.lengthSqr() < 1.0e-6 ? Vec3.ZERO : tip.normalize().scale(0.35);
            // Outward 0.35 plus up 1.0, normalised, tilts each tongue about 19 degrees off
            // vertical; its length curl runs from 0.25k to 0.6k with the flicker.
            tip = root.add(tip.add(0, 1.0, 0).normalize().scale(curl));
            // Both ends are passed through FlightPose.apply with the player and partial tick
            // before drawing, so the aura follows the rendered pose rather than a standing body.
            Vec3 a = FlightPose.apply(who, root, partial), b = FlightPose.apply(who, tip, partial);
            float w = (0.11F * k) * (0.7F + 0.5F * flick);
            // Roots are drawn at alpha 0.3 to 0.6 in the lantern colour, and tips fade to fully
            // transparent hot white.
            int c0 = FxGeometry.argb(0.30F + 0.3F * flick, rgb);
            int c1 = FxGeometry.argb(0, hot);
            ribbon(vc, pose, cam, a, b, w, c0, c1);
        }

        // Looping ribbons that travel around the body.
        for (int s = 0; s < 3; s++) {
            // Three streams at speeds 0.16, 0.20 and 0.24, phase-shifted by 2.1 each, so they
            // never overlap for long.
            float spd = 0.16F + 0.04F * s;
            float t0 = time * spd + s * 2.1F;
            Vec3 last = null;
            int pts = 18;
            // Nineteen points are sampled at times stepping back 0.09 each from the head, so the
            // trail traces the path the head has just travelled. There are 18 segments because the
            // first point only seeds last.
            for (int i = 0; i <= pts; i++) {
                float t = t0 - i * 0.09F;
                double a = t * 2.2;
                // Height swings between 2% and 98% of the 1.85k column on a slower wave than the
                // orbit, so the ribbon spirals up and down the body.
                double h = 0.5 + 0.48 * Math.sin(t * 0.55 + s);
                double len = 0.55 * k;
                Vec3 p = base.add(0, h * 1.85 * k, 0)
                        .add(side.scale(Math.cos(a) * len))
                        .add(fwd.scale(Math.sin(a) * len));
                Vec3 world = FlightPose.apply(who, p, partial);
                if (last != null) {
                    // fade runs from 1 at the head to 0 at the tail, narrowing and dimming the
                    // trail together.
                    float fade = 1.0F - (float) i / pts;
                    ribbon(vc, pose, cam, last, world, 0.07F * k * fade,
                            FxGeometry.argb(0.75F * fade, hot), FxGeometry.argb(0.75F * fade * 0.9F, rgb));
                }
                last = world;
            }
        }

        // Motes drifting up and outward.
        for (int i = 0; i < 14; i++) {
            // Each mote's life loops over 0..1. With a rate of 0.012 per tick, one cycle takes
            // about 83 ticks, and the i * 0.137 offset staggers the 14 motes through it.
            float life = FxGeometry.frac(time * 0.012F + i * 0.137F);
            float ang = i * 2.7F + seed;
            // As life grows, a mote climbs from 0.1k to 2.1k and moves out from 0.35k to 0.9k.
            double len = (0.35 + 0.55 * life) * k;
            Vec3 p = base.add(0, (0.1 + 2.0 * life) * k, 0)
                    .add(side.scale(Math.cos(ang) * len))
                    .add(fwd.scale(Math.sin(ang) * len));
            Vec3 world = FlightPose.apply(who, p, partial);
            // sin(life·π) fades each mote in and out: alpha 0 at birth, 0.8 halfway, 0 at the end
            // of its life.
            float a = 0.8F * Mth.sin(life * (float) Math.PI);
            FxGeometry.billboard(vc, pose, cam, camera, world, 0.07F * k, FxGeometry.argb(a, hot));
        }

        // Inner heart — one slow pulsing glow at the chest, pushed behind the body.
        Vec3 heart = FlightPose.apply(who, base.add(0, 0.95 * k, 0), partial);
        // Unit direction from the heart to the camera. It falls back to +z when the camera sits on
        // the heart, so normalisation never divides by zero.
        Vec3 toward = cam.subtract(heart);
        toward = toward.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : toward.normalize();
        // Pulses ±8% in size on a slow sine.
        float beat = 1.0F + 0.08F * Mth.sin(time * 0.15F);
        // Moving the glow 0.5k away from the camera places it behind the body, so it haloes the
        // body instead of washing over it.
        blob(vc, ps, ev, cam, heart.subtract(toward.scale(0.5 * k)),
                0.95F * k * beat, 1.35F * k * beat, FxGeometry.argb(0.2F, rgb));
    }

    /**
     * Lifts 18 chunks of the ground around the entity into the air, where they orbit and spin.
     * Each chunk's slot, size and spin rate come from chance() with fixed seeds, so the layout is
     * the same every frame. onRenderLevel calls it for an FL_CHARGE effect whose other() is 5.
     */
    private static void debris(Entity who, ClientActionFx.Fx fx, PoseStack ps,
                               MultiBufferSource buffers, Vec3 cam, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // The lift-off progress reaches 1 after 24 ticks of effect age.
        float rise = Math.min(1.0F, fx.age(partial) / 24.0F); // lift-off arc progress
        float age = fx.age(partial);
        Vec3 base = who.getPosition(partial);
        BlockPos origin = who.blockPosition();
        int count = 18;
        for (int i = 0; i < count; i++) {
            // Fixed slot per piece so the debris keeps its layout as it spreads.
            float r0 = 1.4F + 2.2F * chance(i * 7 + 1);
            float a0 = (float) (Math.PI * 2 * chance(i * 13 + 5));
            BlockPos col = origin.offset(
                    Math.round(Mth.cos(a0) * r0), -1, Math.round(Mth.sin(a0) * r0));
            BlockState bs = mc.level.getBlockState(col);
            // An air or non-model block there is replaced by the block below it. If that is also
            // air or not a model, the chunk is skipped, so fewer than 18 pieces can appear.
            if (bs.isAir() || bs.getRenderShape() != RenderShape.MODEL) {
                bs = mc.level.getBlockState(col.below());
                if (bs.isAir() || bs.getRenderShape() != RenderShape.MODEL) continue;
            }

            // Lift fast to a slot height, then drift inward while orbiting.
            float height = smooth(Math.min(1.0F, rise / 0.45F)) * (0.4F + 1.3F * chance(i * 3 + 2));
            // Spreading stays at 0 until rise reaches 0.35, then ramps to 1 at rise 1. For
            // example, rise 0.675 gives spread 0.5.
            float spread = Math.max(0.0F, rise - 0.35F) / 0.65F;
            // The orbit angle grows with spread² times age, so the orbit speeds up as the charge
            // goes on, while the radius closes in by up to 25%.
            float angle = a0 + spread * spread * age * 0.35F;
            float radius = r0 * (1.0F - 0.25F * spread);
            float bob = Mth.sin(age * 0.15F + i) * 0.08F;
            Vec3 p = base.add(Mth.cos(angle) * radius, height + bob + 0.1, Mth.sin(angle) * radius);

            // Cube edge runs from 0.16 to 0.28 blocks.
            float size = 0.16F + 0.12F * chance(i * 11 + 9);
            ps.pushPose();
            // Moves to the camera-relative position, spins about Y then X at per-chunk rates,
            // scales the chunk down, and the final -0.5 translate centres the unit block model on
            // the point.
            ps.translate(p.x - cam.x, p.y - cam.y, p.z - cam.z);
            ps.mulPose(Axis.YP.rotationDegrees(age * (6.0F + 5.0F * chance(i)) + i * 40));
            ps.mulPose(Axis.XP.rotationDegrees(age * (4.0F + 4.0F * chance(i + 50)) + i * 25));
            ps.scale(size, size, size);
            ps.translate(-0.5F, -0.5F, -0.5F);
            // Each chunk is lit by the light at its own floating position, not by the light at its
            // source block.
            int light = LevelRenderer.getLightColor(mc.level, BlockPos.containing(p));
            mc.getBlockRenderer().renderSingleBlock(bs, ps, buffers, light, OverlayTexture.NO_OVERLAY);
            ps.popPose();
        }
    }

    /**
     * One camera-facing ribbon quad between two points, built in camera-relative
     * space. The side axis faces the camera along the segment, so thickness stays
     * constant. Colours interpolate a→b along the ribbon for the fade.
     */
    private static void ribbon(VertexConsumer vc, PoseStack.Pose pose,
                               Vec3 cam, Vec3 a, Vec3 b, float halfWidth, int colA, int colB) {
        Vec3 axis = b.subtract(a);
        Vec3 mid = a.add(b).scale(0.5);
        Vec3 toCam = cam.subtract(mid);
        Vec3 side = axis.cross(toCam);
        // Zero length, or a segment pointing straight at the camera, has no usable width
        // direction, so no quad is emitted.
        if (side.lengthSqr() < 1.0e-8) return;
        side = side.normalize().scale(halfWidth);
        Vec3 a0 = a.subtract(cam), a1 = a0.add(side);
        // The b end uses 30% of the half width, so each ribbon tapers from a to b.
        Vec3 b0 = b.subtract(cam), b1 = b0.add(side.scale(0.3));
        // Tapered toward b.
        FxGeometry.vertex(vc, pose, a0.subtract(side), 0, 0, colA);
        FxGeometry.vertex(vc, pose, a1, 1, 0, colA);
        FxGeometry.vertex(vc, pose, b1, 1, 1, colB);
        FxGeometry.vertex(vc, pose, b0.subtract(side.scale(0.3)), 0, 1, colB);
    }

    /**
     * The optic blast: a beam from just in front of the eyes to the hit point,
     * drawn with the optic bar beam style. It extends over the first 15% of the
     * effect and narrows as it runs; its width follows the blast's power level.
     */
    private static void opticBlast(Entity who, ClientActionFx.Fx fx, float progress, float partial,
                                   float time, PoseStack ps, MultiBufferSource.BufferSource buffers,
                                   RenderLevelStageEvent ev, Vec3 cam) {
        // Only players have the view vector and eye position the beam starts from.
        if (!(who instanceof Player player)) return;
        Minecraft mc = Minecraft.getInstance();
        Vec3 look = player.getViewVector(partial);
        Vec3 eye = player.getEyePosition(partial).add(look.scale(0.3)).add(0, -0.02, 0);
        // Dropped a little further in first person so it doesn't fill the view.
        if (player == mc.player && mc.options.getCameraType().isFirstPerson()) eye = eye.add(0, -0.18, 0);
        Vec3 target = fx.a();
        double distance = eye.distanceTo(target);
        // A hit closer than 0.2 is not drawn; the check also keeps the division below away from
        // near-zero distances.
        if (distance < 0.2) return;
        Vec3 dir = target.subtract(eye).scale(1.0 / distance);
        // The beam grows out over the first 15% of progress: progress 0.075 reaches halfway, and
        // from 0.15 on it spans the full distance.
        float out = progress < 0.15F ? progress / 0.15F : 1.0F;
        Vec3 tip = eye.add(dir.scale(distance * out));
        // fx.b().x carries the blast's power level, which Cyclops.scale turns into a width factor.
        // By the end (1 - 0.7p) the width has fallen to 30%.
        float width = (float) (Cyclops.scale((int) fx.b().x) * 2.6 * (1.0F - progress * 0.7F));
        OpticBarBeamStyle style = OpticBarBeamStyle.INSTANCE;
        RenderType[] layers = style.passes();
        // The style's draw runs once for each of its render passes, each time with that pass's own
        // buffer and the same geometry.
        for (int i = 0; i < layers.length; i++)
            style.draw(i, new BeamStyle.Draw(buffers.getBuffer(layers[i]), ps.last(), cam,
                    ev.getCamera(), eye, tip, dir, distance * out, width, 0xFF2214, time, BeamType.OPTIC_VISOR));
    }

    /**
     * Per-frame entry point for all ClientActionFx effects; it returns at once unless the stage is
     * after-translucent blocks and at least one effect is active. Block renders, glow geometry and
     * arm tubes all queue into the same buffer source, which is flushed once after the loop.
     */
    @SubscribeEvent
    public void onRenderLevel(RenderLevelStageEvent ev) {
        if (ev.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || !ClientActionFx.any()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Vec3 cam = ev.getCamera().getPosition();
        PoseStack ps = ev.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        float partial = ev.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Same wrapped float time as the aura, so shells and spins turn smoothly between ticks.
        float time = (mc.level.getGameTime() % 100000) + partial;

        // Iterates a copy, so the loop is unaffected if the active effect set changes while it is
        // drawing.
        for (ClientActionFx.Fx fx : new ArrayList<>(ClientActionFx.all())) {
            // Effects whose acting entity is not loaded on this client are skipped without
            // drawing.
            Entity who = mc.level.getEntity(fx.entityId());
            if (who == null) continue;
            // other() is looked up as an entity id only when positive. Several kinds use it for
            // other data instead (block state id, colour, flags), and those branches read
            // fx.other() directly.
            Entity other = fx.other() > 0 ? mc.level.getEntity(fx.other()) : null;
            float p = fx.progress(partial);
            switch (fx.kind()) {
                // Stretching arms: out, hold, back.
                case ActionFx.STRETCH -> arm(who, true, fx.a(),
                        p < 0.35F ? smooth(p / 0.35F) : p < 0.55F ? 1 : 1 - smooth((p - 0.55F) / 0.45F),
                        ps, buffers, cam, partial, time);
                // progress in 0..1 over the effect's lifetime; most branches below shape size and
                // alpha from it.
                case ActionFx.SWEEP -> sweep(who, p, ps, buffers, cam, partial, time);
                // The sling arm reaches full extension 4 ticks into the effect and then stays at
                // its fixed point.
                case ActionFx.SLING -> arm(who, true, fx.a(), Math.min(1, fx.age(partial) / 4.0F),
                        ps, buffers, cam, partial, time);
                case ActionFx.GRAB -> {
                    // The grab arm reaches the held entity's middle over 4 ticks and keeps
                    // following it as it moves.
                    if (other != null) arm(who, true, middle(other, partial),
                            Math.min(1, fx.age(partial) / 4.0F), ps, buffers, cam, partial, time);
                }
                case ActionFx.CONSTRICT -> {
                    if (other != null) coil(who, other, ps, buffers, cam, partial, time);
                }

                // Force fields.
                case ActionFx.BOLT -> bolt(buffers, ps, ev, fx, partial, cam);
                case ActionFx.DISC -> disc(buffers, ps, fx, partial, cam, time);
                // The bubble radius scales with body height: 1.3 blocks for a 1.8-tall body.
                case ActionFx.BUBBLE -> shell(buffers, ps, middle(who, partial).subtract(cam),
                        1.3 * who.getBbHeight() / 1.8, FORCE, time, 1.0F);
                case ActionFx.LIFT -> {
                    // Shell radius is three quarters of the larger box dimension plus 0.2. For
                    // example, a 0.6 x 1.95 box gives 1.6625.
                    if (other != null) shell(buffers, ps, middle(other, partial).subtract(cam),
                            Math.max(other.getBbWidth(), other.getBbHeight()) * 0.75 + 0.2, FORCE, time, 1.0F);
                }
                case ActionFx.CRUSH -> {
                    if (other != null) {
                        // Crushing shrinks the shell from 1.5 to 0.45 times its full size as p
                        // goes 0 to 1, while its colour whitens by up to 70% and its alpha rises
                        // from 1 to 2.
                        double full = Math.max(other.getBbWidth(), other.getBbHeight()) * 0.75 + 0.2;
                        shell(buffers, ps, middle(other, partial).subtract(cam), full * (1.5 - 1.05 * p),
                                FxGeometry.toWhite(FORCE, p * 0.7F), time, 1.0F + p);
                    }
                }
                // The repulse wave expands from 0.5 to 9.5 blocks and fades out as it goes.
                case ActionFx.REPULSE -> shell(buffers, ps, middle(who, partial).subtract(cam), 0.5 + 9.0 * smooth(p),
                        FORCE, time, 1.6F * (1.0F - p));
                case ActionFx.NOVA_CHARGE -> {
                    // The colour mixes from orange to white as the charge builds. The second shell
                    // is passed negative time, so it turns the opposite way to the first.
                    int colour = FxGeometry.mix(0xFF9A2E, 0xFFFFFF, p);
                    Vec3 at = middle(who, partial).subtract(cam);
                    shell(buffers, ps, at, 1.1 + 1.6 * p, colour, time, 0.8F + 2.2F * p);
                    shell(buffers, ps, at, 0.7 + 0.9 * p, 0xFFFFFF, -time, 1.0F + 2.0F * p);
                }
                case ActionFx.NOVA_BLAST -> {
                    Vec3 at = middle(who, partial).subtract(cam);
                    // The reach comes from fx.a().x but never drops below 4 blocks.
                    double reach = Math.max(4.0, fx.a().x);
                    shell(buffers, ps, at, reach * smooth(p), 0xFFF2D0, time, 3.0F * (1.0F - p));
                    shell(buffers, ps, at, reach * 0.7 * smooth(p), 0xFF8A2A, -time, 3.0F * (1.0F - p));
                }

                // Held block and raised slab.
                case ActionFx.CARRY -> rock(who, fx.other(), false, ps, buffers, cam, partial);
                // For CARRY and SHIELD, other() is a block state id rather than an entity id.
                case ActionFx.SHIELD -> rock(who, fx.other(), true, ps, buffers, cam, partial);

                case ActionFx.S_FLASH -> {
                    Vec3 at = middle(who, partial).subtract(cam);
                    // Same layered-flash pattern as the nova: a large gold shell and a smaller
                    // white one spinning the other way, both fading with 1 - p.
                    shell(buffers, ps, at, 0.5 + 10.0 * smooth(p), GOLD, time, 2.6F * (1.0F - p));
                    shell(buffers, ps, at, 0.3 + 6.0 * smooth(p), 0xFFFFFF, -time, 2.6F * (1.0F - p));
                }
                case ActionFx.S_AURA -> {
                    Vec3 at = middle(who, partial).subtract(cam);
                    shell(buffers, ps, at, 10.0 * smooth(p), GOLD, time, 1.3F * (1.0F - p));
                    shell(buffers, ps, at, 1.2 + 0.4 * p, 0xFFF6D8, -time, 1.6F * (1.0F - p));
                }
                case ActionFx.S_ASCEND -> shell(buffers, ps, middle(who, partial).subtract(cam), 0.9 + 1.5 * smooth(p),
                        GOLD, time, 2.2F * (1.0F - p));

                // A pulsing sun above the head, and the rays it fires.
                case ActionFx.SUN -> {
                    // tap pulses the outer layers ±8%, and born grows the sun in over its first 10
                    // ticks.
                    float tap = 1.0F + 0.08F * Mth.sin(time * 0.3F);
                    float born = Math.min(1.0F, fx.age(partial) / 10.0F);
                    Vec3 hrp = sunAt(who, partial).subtract(cam);
                    // Three nested layers from a hot white core outward, spinning at different
                    // speeds and directions.
                    shell(buffers, ps, hrp, 0.42 * born, 0xFFFFFF, time * 3.0F, 3.5F);
                    shell(buffers, ps, hrp, 0.62 * born * tap, 0xFFE27A, -time * 2.0F, 2.2F);
                    shell(buffers, ps, hrp, 0.95 * born * tap, 0xFF9A1E, time, 0.7F);
                }
                // The laser runs from the sun to the hit point in fx.a() and fades linearly over
                // the effect.
                case ActionFx.SUN_LASER -> ray(buffers, ps, sunAt(who, partial).subtract(cam),
                        fx.a().subtract(cam), 0.07, 0xFFE27A, 1.0F - p);

                // Darkness: black arms, black orbs with violet shells.
                case ActionFx.TENDRIL -> shadowArm(who, fx.a(),
                        p < 0.35F ? smooth(p / 0.35F) : p < 0.55F ? 1 : 1 - smooth((p - 0.55F) / 0.45F),
                        ps, buffers, cam, partial, time);
                // Same reach-and-follow as GRAB, drawn as the unlit black arm.
                case ActionFx.TENDRIL_GRAB -> {
                    if (other != null) shadowArm(who, middle(other, partial),
                            Math.min(1, fx.age(partial) / 4.0F), ps, buffers, cam, partial, time);
                }
                case ActionFx.ORB -> {
                    // a is the launch point and b the per-tick velocity, so the orb sits at a +
                    // b·age. A 0.72 violet shell surrounds a 0.5 black core.
                    Vec3 where = fx.a().add(fx.b().scale(fx.age(partial))).subtract(cam);
                    dark(buffers, ps, where, 0.5);
                    shell(buffers, ps, where, 0.72, VIOLET, time * 2.0F, 0.9F);
                }
                case ActionFx.IMPLODE -> {
                    // The black core shrinks from 3.0 to 0.4 while a violet shell collapses from 9
                    // blocks toward zero.
                    Vec3 at = fx.a().subtract(cam);
                    dark(buffers, ps, at, 0.4 + 2.6 * (1.0 - p));
                    shell(buffers, ps, at, 9.0 * (1.0 - smooth(p)), VIOLET, time * 3.0F, 0.5F + p);
                }
                case ActionFx.DARK_SPHERE -> {
                    // Other entities appear as a solid black sphere. The local player only sees
                    // the violet shell from inside, so their view is not blacked out.
                    if (who != mc.player) dark(buffers, ps, middle(who, partial).subtract(cam),
                            Math.max(0.5, fx.a().x));
                    else shell(buffers, ps, middle(who, partial).subtract(cam),
                            Math.max(0.5, fx.a().x), VIOLET, time, 0.35F);
                }
                case ActionFx.COCOON -> {
                    // The black shell is left out only for the local player in first person; the
                    // violet shell is drawn in every view.
                    if (who != mc.player || !mc.options.getCameraType().isFirstPerson()) {
                        dark(buffers, ps, middle(who, partial).subtract(cam),
                                1.2 * who.getBbHeight() / 1.8);
                    }
                    shell(buffers, ps, middle(who, partial).subtract(cam),
                            1.3 * who.getBbHeight() / 1.8, VIOLET, time * 2.0F, 0.6F);
                }

                case ActionFx.K_AURA -> {
                    // Not drawn for the local player in first person.
                    if (who == mc.player && mc.options.getCameraType().isFirstPerson()) break;
                    // Strength ramps in from 30% charge.
                    float f = (float) fx.a().x;
                    // Strength stays at 0.05 up to 30% charge and ramps to 0.25 at full. For
                    // example, f = 0.65 gives 0.05 + 0.2·0.5 = 0.15.
                    radiance(buffers, ps, ev, who, partial, cam, time,
                            0.05F + 0.2F * Mth.clamp((f - 0.3F) / 0.7F, 0, 1), false);
                }
                case ActionFx.K_CHARGE -> {
                    // A charging star in front of the chest, growing with the wind-up.
                    float f = (float) fx.a().x;
                    // The star sits 1.25k up and 0.75k along the view direction, with both shells
                    // growing with the charge f.
                    float k = who.getBbHeight() / 1.8F;
                    Vec3 at = who.getPosition(partial).add(0, 1.25 * k, 0)
                            .add(who.getViewVector(partial).scale(0.75 * k)).subtract(cam);
                    shell(buffers, ps, at, 0.12 + 0.3 * f, 0xFFFFFF, time * 4.0F, 2.0F + 2.0F * f);
                    shell(buffers, ps, at, 0.20 + 0.45 * f, KREE_GOLD, -time * 3.0F, 1.0F + 1.5F * f);
                }
                case ActionFx.K_DASH -> {
                    // Beam from the dash start a to the end b, with an expanding shell at the end;
                    // both fade over the effect.
                    ray(buffers, ps, fx.a().subtract(cam), fx.b().subtract(cam),
                            0.45, KREE_GOLD, 1.6F * (1.0F - p));
                    shell(buffers, ps, fx.b().subtract(cam), 0.8 + 1.5 * p, KREE_GOLD,
                            time, 2.0F * (1.0F - p));
                }
                // The four bolt kinds share one look: a head at a + b·age with a ray trailing 0.6
                // ticks of velocity behind it.
                case ActionFx.K_BOLT0, ActionFx.K_BOLT0 + 1, ActionFx.K_BOLT0 + 2, ActionFx.K_BOLT0 + 3 -> {
                    Vec3 at = fx.a().add(fx.b().scale(fx.age(partial))).subtract(cam);
                    ray(buffers, ps, at.subtract(fx.b().scale(0.6)), at, 0.09, KREE_GOLD, 1.0F);
                    shell(buffers, ps, at, 0.17, 0xFFFFFF, time * 5.0F, 3.0F);
                }
                case ActionFx.K_BOOM -> {
                    Vec3 at = fx.a().subtract(cam);
                    shell(buffers, ps, at, 0.5 + 8.0 * smooth(p), 0xFFFFFF, time, 2.2F * (1.0F - p));
                    // The burst shell at the impact point also gets a fading ray back to the
                    // user's middle.
                    ray(buffers, ps, at, middle(who, partial).subtract(cam), 0.3, KREE_GOLD, 1.5F * (1.0F - p));
                }
                case ActionFx.K_WAVE -> {
                    Vec3 at = middle(who, partial).subtract(cam);
                    shell(buffers, ps, at, 0.5 + 9.0 * smooth(p), KREE_GOLD, time, 2.4F * (1.0F - p));
                    shell(buffers, ps, at, 0.3 + 5.0 * smooth(p), 0xFFFFFF, -time, 2.0F * (1.0F - p));
                }
                case ActionFx.K_MISSILE -> {
                    // Here fx.a() is a direction: the two exhaust rays run 9 and 5 times it
                    // backward from the body's middle.
                    Vec3 wc = middle(who, partial).subtract(cam);
                    shell(buffers, ps, wc, 1.5, 0xFFFFFF, time * 4.0F, 3.0F);
                    shell(buffers, ps, wc, 2.1, 0xFF8A22, -time * 3.0F, 1.6F);
                    ray(buffers, ps, wc, wc.subtract(fx.a().scale(9)), 0.8, 0xFF8A22, 1.2F);
                    ray(buffers, ps, wc, wc.subtract(fx.a().scale(5)), 0.45, 0xFFFFFF, 1.6F);
                }
                case ActionFx.SUIT_WRAP -> wrap(who, fx, p, ps, buffers, cam, partial);
                case ActionFx.FL_CHARGE -> {
                    // Debris only shows for an FL_CHARGE effect whose other() is 5.
                    if (fx.other() == 5) debris(who, fx, ps, buffers, cam, partial);
                }
                // The resolved partner and the raw other() value are both passed, along with
                // progress and age.
                case ActionFx.GR_CHAIN -> ClientGhostChain.render(who, other, fx.other(), p, fx.age(partial),
                        ps, buffers, cam, partial);
                case ActionFx.CY_BLAST -> opticBlast(who, fx, p, partial, time, ps, buffers, ev, cam);
                case ActionFx.SP_LINE -> ClientWebFx.line(who, other, p, fx.age(partial), ps, buffers, cam,
                        ev.getCamera(), partial);
                case ActionFx.SP_STREAK -> ClientWebFx.streak(fx.a(), fx.b(), p, ps, buffers, cam, ev.getCamera());
                case ActionFx.SY_LINE -> ClientSymbioteFx.line(who, other, fx.age(partial), ps, buffers, cam, partial);
                case ActionFx.SY_JAVELIN -> ClientSymbioteFx.javelin(who, fx.a(), fx.b(),
                        fx.age(partial), fx.ticks(), ps, buffers, cam, partial);
                case ActionFx.SY_SPIKES -> ClientSymbioteFx.spikes(who, fx.a(),
                        fx.age(partial), ps, buffers, cam, partial);
                // other() == 1 is handed to the arc renderer as a flag.
                case ActionFx.TH_ARC -> ClientThorFx.arc(who, fx.a(), fx.b(), fx.other() == 1, p, time, ps, buffers,
                        cam, ev.getCamera(), partial);
                case ActionFx.TH_QUAKE -> ClientThorFx.quake(fx.a(), p, time, ps, buffers, cam);
                case ActionFx.TH_AURA -> ClientThorFx.aura(who, time, ps, buffers, cam, ev.getCamera(), partial);
                case ActionFx.MAG_SHIELD -> shell(buffers, ps, middle(who, partial).subtract(cam), 4, 0xB060FF,
                        time, 0.9F);
                case ActionFx.MAG_EMP -> shell(buffers, ps, fx.a().subtract(cam), 1 + 23 * Math.sqrt(p), 0x80C8FF,
                        time, 1.4F * (1 - p));
                // fx.b().x is the wave's final radius, and sqrt(p) makes it expand fast early: p =
                // 0.25 already covers half. other() picks one of three colours: 2, 1, or anything
                // else.
                case ActionFx.PSY_WAVE -> shell(buffers, ps, fx.a().subtract(cam), 0.5 + fx.b().x * Math.sqrt(p),
                        fx.other() == 2 ? 0xFF8A20 : fx.other() == 1 ? 0xA070FF : 0xFF5FD2,
                        time, 1.3F * (1 - p));
                case ActionFx.TP_SHIELD -> shell(buffers, ps, middle(who, partial).subtract(cam), 1.6, 0xA070FF,
                        time, 0.8F);
                case ActionFx.PSY_HOLD -> ClientMind.hold(who, other, time, ps, buffers, cam, ev.getCamera(), partial);
                case ActionFx.PSY_BEAM -> ClientMind.beam(fx.a(), fx.b(), fx.other(), p, time, ps, buffers, cam);
                // The aegis alpha grows by 0.13 for each step of other(), starting from 0.35.
                case ActionFx.TK_AEGIS -> shell(buffers, ps, middle(who, partial).subtract(cam),
                        1.25, 0xFF5FD2, time, 0.35F + 0.13F * fx.other());
                case ActionFx.TK_DOME -> shell(buffers, ps, who.getPosition(partial).subtract(cam),
                        10, 0xFF5FD2, time, 0.7F);
                case ActionFx.PHX_RAPTOR -> ClientMind.raptor(fx.a(), fx.b().x, p, time, ps, buffers, cam, ev.getCamera());
                // The dash reuses the raptor shape at a fixed size of 4.0 and a fixed progress of
                // 0.3, centred on the user.
                case ActionFx.PHX_DASH -> ClientMind.raptor(middle(who, partial), 4.0, 0.3F, time, ps, buffers, cam,
                        ev.getCamera());
                case ActionFx.PHX_AURA -> ClientMind.aura(who, time, ps, buffers, cam, ev.getCamera(), partial);
                case ActionFx.GB_BOMB -> ClientGambit.bomb(fx.a(), p, time, ps, buffers, cam, ev.getCamera());
                // Shield alpha oscillates between 0.3 and 0.8.
                case ActionFx.EL_SHIELD -> shell(buffers, ps, middle(who, partial).subtract(cam), 2.0, 0x5FC4FF, time,
                        0.55F + 0.25F * (float) Math.sin(time * 1.3F));
                // Same expansion as PSY_WAVE: b().x is the final radius and sqrt(p) sets how it
                // grows.
                case ActionFx.EL_EMP -> shell(buffers, ps, fx.a().subtract(cam), 0.5 + fx.b().x * Math.sqrt(p), 0x9FE0FF,
                        time, 1.4F * (1 - p));
                case ActionFx.OFA_CRATER -> ClientOfaFx.crater(fx.a(), fx.b().x, p, ps, buffers, cam);
                case ActionFx.AFO_HAND -> ClientAfoFx.arm(who, time, ps, buffers, cam, partial);
                // other() packs the target id (shifted up one bit) and a flag in the low bit.
                case ActionFx.AFO_GRAB -> ClientAfoFx.channel(who, mc.level.getEntity(fx.other() >> 1),
                        (fx.other() & 1) == 1, time, ps, buffers, cam, partial);
                case ActionFx.EXP_BEAM -> ClientExplosionFx.beam(fx.a(), fx.b(), p, time, ps, buffers, cam, fx.other() == 1);
                // Unlike the shell effects, this streak is queued through ribbon into the
                // soft-glow buffer.
                case ActionFx.LANTERN_SHOT -> {
                    // A fading streak; other() carries the colour.
                    VertexConsumer vc = buffers.getBuffer(GalririaRenderTypes.glow(SOFT));
                    // Width shrinks from 0.21 to 0.05 and the alpha fades toward zero; the far end
                    // is whitened by half.
                    float fade = 1.0F - p;
                    ribbon(vc, ps.last(), cam, fx.a(), fx.b(), 0.16F * fade + 0.05F,
                            FxGeometry.argb(0.9F * fade, fx.other()),
                            FxGeometry.argb(0.7F * fade, FxGeometry.toWhite(fx.other(), 0.5F)));
                }
                // Effect kinds not listed draw nothing here.
                default -> {
                }
            }
        }
        // One flush submits everything queued this frame, including the block models and arm
        // tubes.
        buffers.endBatch();
    }

    /**
     * Smoothstep: clamps first, so callers can pass raw ratios such as (p - 0.55) / 0.45, which is
     * negative before the retract phase. Examples: smooth(0.25) = 0.15625, smooth(0.5) = 0.5,
     * smooth(2) = 1.
     */
    private static float smooth(float t) {
        t = Mth.clamp(t, 0, 1);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Where an outstretched arm is reaching: the fixed point of action 1 or 3,
     * or the middle of the entity held by action 4. Null when none is active.
     */
    public static Vec3 reach(Entity who, float partial) {
        // STRETCH is checked before SLING, so if both are active the stretch target wins.
        int self = who.getId();
        ClientActionFx.Fx sweep, lance;
        if ((sweep = ClientActionFx.get(self, ActionFx.STRETCH)) != null
                || (sweep = ClientActionFx.get(self, ActionFx.SLING)) != null) return sweep.a();
        // A grab resolves its target through other() each frame. If the entity is not loaded the
        // result is null, even though the grab effect exists.
        if ((lance = ClientActionFx.get(self, ActionFx.GRAB)) != null
                && Minecraft.getInstance().level != null) {
            Entity target = Minecraft.getInstance().level.getEntity(lance.other());
            return target != null ? middle(target, partial) : null;
        }
        return null;
    }

    /** The shoulder point of the rendered body. */
    public static Vec3 shoulderAt(Entity who, boolean right, float partial) {
        // Public wrapper over the private shoulder, for callers outside this class.
        return shoulder(who, right, partial);
    }

    /**
     * World point of the hand when the arm points at a target: one arm's length
     * from the shoulder toward it (scaled with the entity's height).
     */
    public static Vec3 hand(Entity who, boolean right, Vec3 toward, float partial) {
        // Reaches from the shoulder returned by shoulder, so it uses the same body yaw and scale
        // as the arm tubes.
        Vec3 shoulder = shoulder(who, right, partial);
        Vec3 away = toward.subtract(shoulder);
        // A target sitting on the shoulder has no direction, so the shoulder itself is returned.
        if (away.lengthSqr() < 1.0e-6) return shoulder;
        // Arm length is 0.62 blocks at height 1.8 and scales with the body.
        return shoulder.add(away.normalize().scale(0.62 * who.getBbHeight() / 1.8));
    }

    /** Body frame at the rendered body yaw: {forward, side}. */
    public static Vec3[] frame(Entity who, float partial) {
        // Forward is (-sin yaw, 0, cos yaw). The second entry is the body's right, the same vector
        // shoulder uses, so frame and the arms agree.
        float yaw = bodyYaw(who, partial) * Mth.DEG_TO_RAD;
        return new Vec3[]{new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw)),
                new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw))};
    }

    /**
     * A point on the canopy's hem: {@code turn} is the angle off the body's
     * facing (0 = straight ahead, pi/2 = right).
     */
    public static Vec3 hem(Entity who, double turn, float partial) {
        // Hem points sit at body height + 2k, the same height the canopy's dome reaches at its
        // bottom row.
        double k = who.getBbHeight() / 1.8;
        float yaw = bodyYaw(who, partial) * Mth.DEG_TO_RAD;
        // 1.6907963267948967 equals π/2 + 0.12, the angle the canopy uses for its bottom ring.
        // Cords therefore end on the dome's edge, apart from billow and ripple.
        double outward = 2.3 * k * Math.sin(1.6907963267948967);
        // Adding π/2 to the yaw makes turn 0 point along the body's forward, since cos(yaw+π/2) =
        // -sin yaw and sin(yaw+π/2) = cos yaw.
        double angle = yaw + Math.PI / 2 + turn;
        return who.getPosition(partial).add(Math.cos(angle) * outward, who.getBbHeight() + 2.0 * k,
                Math.sin(angle) * outward);
    }

    /** Centre of the body, for binding a beam end to a held target. */
    private static Vec3 middle(Entity e, float partial) {
        // Half the box height above the feet, at the interpolated position.
        return e.getPosition(partial).add(0, e.getBbHeight() * 0.5, 0);
    }

    /**
     * The yaw the body model is actually drawn at: living entities use their
     * smoothed body rotation, anything else its view yaw.
     */
    private static float bodyYaw(Entity e, float partial) {
        // Living entities are drawn at their body rotation, which can lag the head, so arms and
        // plates follow the body and not the view.
        if (e instanceof LivingEntity le)
            return Mth.rotLerp(partial, le.yBodyRotO, le.yBodyRot);
        return e.getViewYRot(partial);
    }

    /** A shoulder point — where the stretched arms start. */
    private static Vec3 shoulder(Entity who, boolean rightArm, float partial) {
        // The right vector is (-cos yaw, 0, -sin yaw). At yaw 0, forward is +z and right is -x.
        float yaw = bodyYaw(who, partial) * Mth.DEG_TO_RAD;
        Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
        double k = who.getBbHeight() / 1.8;
        // Shoulders sit 1.36k up and 0.36k to either side.
        return who.getPosition(partial).add(0, 1.36 * k, 0).add(right.scale((rightArm ? 0.36 : -0.36) * k));
    }

    /**
     * Horizontal unit forward at the rendered body yaw, used for slabs, plates and chest glows.
     */
    private static Vec3 forward(Entity who, float partial) {
        float yaw = bodyYaw(who, partial) * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
    }

    /**
     * Entities that are not client players fall back to the default player skin, so tubes can
     * still be textured.
     */
    private static ResourceLocation skin(Entity who) {
        return who instanceof AbstractClientPlayer ap
                ? ap.getSkin().texture()
                : DefaultPlayerSkin.getDefaultTexture();
    }

    /**
     * Packed block and sky light at the eye's block, used to light tubes, plates and held blocks.
     */
    private static int light(Entity who) {
        return LevelRenderer.getLightColor(who.level(),
                BlockPos.containing(who.getEyePosition()));
    }

    /**
     * A stretched arm: a tube in the wearer's skin from the shoulder toward the
     * target, extended by {@code progress}, with a slight travelling ripple.
     */
    private static void arm(Entity who, boolean right, Vec3 target, float progress,
                            PoseStack ps, MultiBufferSource buffers, Vec3 cam, float partial, float time) {
        arm(who, right, target, progress, ps, buffers, cam, partial, time, false);
    }

    /**
     * With fromHand, the tube starts at the hand point instead of the shoulder; the seven-argument
     * overload always passes false.
     */
    private static void arm(Entity who, boolean right, Vec3 target, float progress,
                            PoseStack ps, MultiBufferSource buffers, Vec3 cam, float partial, float time,
                            boolean fromHand) {
        Vec3 shoulder = fromHand ? hand(who, right, target, partial) : shoulder(who, right, partial);

        // progress 0 puts the fist on the shoulder and 1 on the target, so the tube extends and
        // retracts without changing its path.
        Vec3 fist = shoulder.lerp(target, progress);
        List<Vec3> pts = new ArrayList<>();
        Vec3 axis = fist.subtract(shoulder);
        double len = axis.length();
        // Very short arms, including progress near 0, produce no geometry.
        if (len < 0.05) return;
        Vec3 lateral = FxGeometry.perpendicular(axis.normalize());
        // Two segments per block with at least four. For example, a 6.5-block arm gets 13
        // segments.
        int segs = Math.max(4, (int) (len * 2.0));
        for (int i = 0; i <= segs; i++) {
            double t = (double) i / segs;
            // sin(tπ) pins both ends, so the wave only bends the middle. The second factor travels
            // along the arm over time. Amplitude is 0.06, reduced for arms under 5 blocks: a
            // 2-block arm gets 0.024.
            double wobble = Math.sin(t * Math.PI) * Math.sin(t * 9.0 - time * 0.9) * 0.06 * Math.min(1.0, len * 0.2);
            pts.add(shoulder.add(axis.scale(t)).add(lateral.scale(wobble)));
        }
        // Half-thickness 0.125k, which tube uses as the distance from the centre line to each
        // face.
        double pk = 0.125 * who.getBbHeight() / 1.8;
        tube(pts, pk, who, right, ps, buffers, cam);
    }

    /** Both arms stretch out and swing across the front in opposite directions. */
    private static void sweep(Entity who, float progress, PoseStack ps,
                              MultiBufferSource buffers, Vec3 cam, float partial, float time) {
        // Reach ramps up over the first quarter and down over the last. For example, p = 0.1 gives
        // 6.5·0.4 = 2.6 blocks; from 0.25 to 0.75 it holds 6.5.
        float reach = 6.5F * Math.min(1, Math.min(progress * 4, (1 - progress) * 4));
        float base = bodyYaw(who, partial) * Mth.DEG_TO_RAD;
        for (int side = 0; side < 2; side++) {
            // Each arm swings from 1.75 rad on its own side to 1.75 rad on the other, in opposite
            // directions. Both point straight ahead at p = 0.5.
            float angle = base + (side == 0 ? 1 : -1) * (1.75F - 3.5F * smooth(progress));
            // A slight downward component (-0.05) angles the swing below shoulder height.
            Vec3 dir = new Vec3(-Mth.sin(angle), -0.05, Mth.cos(angle));
            Vec3 shoulder = shoulder(who, side == 0, partial);
            arm(who, side == 0, shoulder.add(dir.scale(reach)), 1, ps, buffers, cam, partial, time);
        }
    }

    /** Two arms reaching out and coiling up around a held entity. */
    private static void coil(Entity who, Entity held, PoseStack ps,
                             MultiBufferSource buffers, Vec3 cam, float partial, float time) {
        Vec3 base = held.getPosition(partial);
        // The coil wraps 0.22 blocks outside the held entity's half width.
        double radius = held.getBbWidth() * 0.5 + 0.22;
        double height = held.getBbHeight();
        for (int side = 0; side < 2; side++) {
            List<Vec3> pts = new ArrayList<>();
            Vec3 shoulder = shoulder(who, side == 0, partial);
            // The coil radius squeezes in and out by 8% on a slow sine.
            double wind = radius * (1 - 0.08 * Math.sin(time * 0.35)); // squeeze
            // Straight lead-in from the shoulder to where the coil starts.
            Vec3 contact = base.add(Math.cos(side * Math.PI) * wind, 0.15, Math.sin(side * Math.PI) * wind);
            // Three lead-in points per block, at least four. The lerp stops short of contact
            // because the coil loop's first point (t = 0) lies exactly at contact.
            int lead = Math.max(4, (int) (shoulder.distanceTo(contact) * 3));
            for (int i = 0; i < lead; i++) pts.add(shoulder.lerp(contact, (double) i / lead));
            // Two and a half laps up the held entity.
            int segs = 120;
            for (int i = 0; i <= segs; i++) {
                double t = (double) i / segs;
                double a = t * Math.PI * 5 + side * Math.PI;
                pts.add(base.add(Math.cos(a) * wind, 0.15 + t * (height - 0.3), Math.sin(a) * wind));
            }
            tube(pts, 0.11 * who.getBbHeight() / 1.8, who, side == 0, ps, buffers, cam);
        }
    }

    /** An arm tube along the path, plus a worn lantern ring on untextured-override tubes. */
    private static void tube(List<Vec3> pts, double radius, Entity who, boolean right,
                             PoseStack ps, MultiBufferSource buffers, Vec3 cam) {
        // The tube is drawn first. The ring is only added when no texture override is set, so the
        // black shadow arm gets no ring.
        tubeArm(pts, radius, who, right, ps, buffers, cam);
        if (tubeTexture == null) stretchedRing(pts, who, right, ps, buffers, cam);
    }

    /**
     * A lantern ring on the stretched arm, placed near the hand end of the tube:
     * the worn power ring on the right arm, the second spectrum ring on the left.
     */
    private static void stretchedRing(List<Vec3> pts, Entity who, boolean right,
                                      PoseStack ps, MultiBufferSource buffers, Vec3 cam) {
        // Only living entities can wear the ring, and at least two points are needed to find the
        // arm's last segment.
        if (!(who instanceof LivingEntity le) || pts.size() < 2) return;
        Integer color = null;
        if (right) {
            // The right arm shows the ring in the Curios slot named power_ring, and only if it is
            // a lantern ring.
            ItemStack ring = CuriosCompat.inSlot(le, "power_ring");
            if (ring.getItem() instanceof LanternRingItem) {
                var first = SpectrumManager.first(le);
                // With both spectrum colours present, the right ring takes the first one.
                // Otherwise it takes the ring item's own colour, falling back to the fixed default
                // when unrecognised.
                color = first != null && SpectrumManager.second(le) != null
                        ? first.rgb()
                        : LanternColor.byId(LanternRingItem.colorOf(ring))
                        .map(LanternColor::rgb).orElse(0x2FAE34);
            }
        } else {
            // The left arm only gets a ring when a second spectrum colour is present.
            LanternColor second = SpectrumManager.second(le);
            if (second != null) color = second.rgb();
        }
        if (color == null) return;
        int n = pts.size() - 1;
        Vec3 tail = pts.get(n - 1), head = pts.get(n);
        // The orientation comes from the last segment, the one nearest the hand.
        Vec3 fwd = head.subtract(tail);
        if (fwd.lengthSqr() < 1.0e-8) return;
        fwd = fwd.normalize();
        // Across is perpendicular to the arm and world up. For a nearly vertical arm the cross
        // product vanishes, so the world x axis is used instead.
        Vec3 across = fwd.cross(new Vec3(0, 1, 0));
        if (across.lengthSqr() < 1.0e-4) across = new Vec3(1, 0, 0);
        across = across.normalize();
        // up = across × fwd completes a right-handed orthonormal frame, which setFromNormalized
        // requires.
        Vec3 up = across.cross(fwd).normalize();
        double k = who.getBbHeight() / 1.8;
        // On the last segment, slightly off the arm's centre line.
        Vec3 at = tail.lerp(head, 0.60).subtract(cam)
                .add(across.scale((right ? -0.055 : 0.055) * k));
        ps.pushPose();
        ps.translate(at.x, at.y, at.z);
        // Orient the ring along the arm.
        ps.mulPose(new Quaternionf().setFromNormalized(
                new Matrix3f((float) across.x, (float) across.y, (float) across.z,
                        (float) fwd.x, (float) fwd.y, (float) fwd.z,
                        (float) up.x, (float) up.y, (float) up.z)));
        // Scaled with body height, like the tube it sits on.
        ps.scale((float) k, (float) k, (float) k);
        // The last argument is true for the left arm.
        PowerSkinLayer.renderLooseRing(ps, buffers, color, !right);
        ps.popPose();
    }

    /**
     * Picks the texture(s) for an arm tube: a power skin or a skin suit is drawn
     * over a slightly thinner, uncapped bare arm; otherwise the override texture
     * or the wearer's own skin.
     */
    private static void tubeArm(List<Vec3> pts, double radius, Entity who, boolean right,
                                PoseStack ps, MultiBufferSource buffers, Vec3 cam) {
        // The power-skin and suit paths only apply without an override, so a shadow arm always
        // uses the override texture.
        if (tubeTexture == null && who instanceof LivingEntity worn) {
            ResourceLocation powerSkin = null;
            // Only symbiote and lantern forms can reskin the arm; other powers' forms are ignored.
            for (ClientFormStates.Form f : ClientFormStates.all(who.getId())) {
                if (f.power() != Power.SYMBIOTE && f.power() != Power.LANTERN) continue;
                Optional<ResourceLocation> tex = ClientFormStates.replacementSkinFor(f, worn);
                if (tex.isPresent()) {
                    powerSkin = tex.get();
                    // A symbiote skin wins over a lantern one.
                    if (f.power() == Power.SYMBIOTE) break;
                }
            }
            if (powerSkin != null) {
                // Bare arm at 80% underneath, uncapped; the power skin over it.
                capped = false;
                // Each layer calls the eight-argument tube. The underlayer is drawn with capped
                // false, so only the outer skin layer closes the ends, and capped is reset to true
                // afterward.
                tube(pts, radius * 0.8, who, right, ps, buffers, cam, skin(who));
                capped = true;
                tube(pts, radius, who, right, ps, buffers, cam, powerSkin);
                return;
            }
        }
        // Otherwise a skin suit on the chest dresses the arm the same way.
        if (tubeTexture == null && who instanceof LivingEntity le
                && le.getItemBySlot(EquipmentSlot.CHEST).getItem() instanceof SkinSuit suit) {
            ItemStack chest = le.getItemBySlot(EquipmentSlot.CHEST);
            capped = false;
            tube(pts, radius * 0.8, who, right, ps, buffers, cam, skin(who));
            capped = true;
            tube(pts, radius, who, right, ps, buffers, cam,
                    ResourceLocation.fromNamespaceAndPath("galriria",
                            "textures/entity/suit/" + suit.skinId(chest) + ".png"));
            return;
        }
        // Single pass: the override texture if one is set, otherwise the wearer's skin.
        tube(pts, radius, who, right, ps, buffers, cam,
                tubeTexture != null ? tubeTexture : skin(who));
    }

    /**
     * Box-section tube swept along the path, mapped onto the arm region of a
     * 64x64 skin: the sides stretch the arm texture, the last segment samples
     * the hand, and (when capped) both ends get the arm's top and bottom faces.
     */
    private static void tube(List<Vec3> pts, double radius, Entity who, boolean right,
                             PoseStack ps, MultiBufferSource buffers, Vec3 cam,
                             ResourceLocation skin) {
        // No-cull cutout, so the inside of the tube shows through gaps and from behind.
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(skin));
        // Override tubes get light 0; shadow arms combine this with a black colour to draw solid
        // black.
        int light = tubeTexture != null ? 0 : light(who);
        PoseStack.Pose pose = ps.last();

        // Arm UV box within the 64x64 layout (texel 1/64).
        float u0 = (right ? 40 : 32) / 64F, u1 = u0 + 4 / 64F, v0 = (right ? 20 : 52) / 64F;
        // The arm texture spans 12 texels down from v0. The first 9 stretch over the body of the
        // tube and the last 3, from the wrist on, go on the final segment as the hand.
        float vWrist = v0 + 9 / 64F, vEnd = v0 + 12 / 64F;

        int n = pts.size() - 1;
        // A path of fewer than two points has no segments to draw.
        if (n < 1) return;
        Vec3[] side = new Vec3[n + 1], up = new Vec3[n + 1], dir = new Vec3[n + 1];
        Vec3 carried = null;
        for (int i = 0; i <= n; i++) {
            // Tangent by central difference; the two end points fall back to one-sided differences
            // through the min/max clamps.
            Vec3 d = pts.get(Math.min(n, i + 1)).subtract(pts.get(Math.max(0, i - 1)));
            // A zero-length step reuses the previous tangent, or +z at the very start.
            d = d.lengthSqr() < 1.0e-8 ? (i > 0 ? dir[i - 1] : new Vec3(0, 0, 1)) : d.normalize();
            // Propagate the side axis instead of fixing it to world up, so the
            // frame doesn't flip where a loop's tangent passes the vertical.
            Vec3 s;
            // The first frame is built from world up (or world x if the tangent is vertical).
            // Every later one comes from the previous side vector.
            if (carried == null) {
                s = d.cross(new Vec3(0, 1, 0));
                if (s.lengthSqr() < 1.0e-4) s = new Vec3(1, 0, 0);
            } else {
                // Removing the side vector's component along the new tangent keeps it
                // perpendicular with minimal twist from point to point.
                s = carried.subtract(d.scale(carried.dot(d)));
                // If the carried side becomes parallel to the tangent, any perpendicular is used,
                // accepting a possible twist at that point.
                if (s.lengthSqr() < 1.0e-6) s = FxGeometry.perpendicular(d);
            }
            s = s.normalize(); carried = s; dir[i] = d;
            side[i] = s.scale(radius);
            // up = side × tangent. Both are scaled to the tube radius, so each point's
            // cross-section is a square of half-size radius.
            up[i] = s.cross(d).normalize().scale(radius);
        }

        // Cap at the start of the tube with the arm's top face.
        if (capped) {
            // The start cap uses the arm's top face: 4x4 texels at u 44 (right) or 36 (left).
            float tu = (right ? 44 : 36) / 64F, tv = (right ? 16 : 48) / 64F;
            Vec3 c = pts.get(0).subtract(cam);
            face(vc, pose, c.add(side[0]).add(up[0]), c.subtract(side[0]).add(up[0]),
                    c.subtract(side[0]).subtract(up[0]), c.add(side[0]).subtract(up[0]),
                    tu, tu + 4 / 64F, tv, tv + 4 / 64F, light, dir[0].scale(-1));
        }

        for (int i = 0; i < n; i++) {
            // The arm texture stretches over all but the last segment, which
            // samples the hand.
            boolean tipMost = i == n - 1;
            // Example with n = 4: segments 0 to 2 map v0 to vWrist over thirds, and segment 3 is
            // the hand. Math.max(1, n - 1) keeps a single-segment tube from dividing by zero; that
            // lone segment is treated as the hand.
            float frac0 = (float) i / Math.max(1, n - 1), frac1 = (float) (i + 1) / Math.max(1, n - 1);
            float ca = tipMost ? vWrist : Mth.lerp(frac0, v0, vWrist);
            float cb = tipMost ? vEnd : Mth.lerp(frac1, v0, vWrist);
            Vec3 a = pts.get(i).subtract(cam), b = pts.get(i + 1).subtract(cam);
            Vec3 ua = side[i], ua2 = up[i], ub = side[i + 1], ub2 = up[i + 1];
            // Four side faces in turn: top (+up), bottom (-up), then the +side and -side faces,
            // each with its outward normal.
            face(vc, pose, a.add(ua).add(ua2), b.add(ub).add(ub2), b.subtract(ub).add(ub2),
                    a.subtract(ua).add(ua2), u0, u1, ca, cb, light, ua2);
            face(vc, pose, a.subtract(ua).subtract(ua2), b.subtract(ub).subtract(ub2),
                    b.add(ub).subtract(ub2), a.add(ua).subtract(ua2), u0, u1, ca, cb, light, ua2.scale(-1));
            face(vc, pose, a.add(ua).subtract(ua2), b.add(ub).subtract(ub2), b.add(ub).add(ub2),
                    a.add(ua).add(ua2), u0, u1, ca, cb, light, ua);
            face(vc, pose, a.subtract(ua).add(ua2), b.subtract(ub).add(ub2), b.subtract(ub).subtract(ub2),
                    a.subtract(ua).subtract(ua2), u0, u1, ca, cb, light, ua.scale(-1));
            // Only the last segment, and only when capped, gets an end cap at the fingertip: the
            // arm's bottom face, 4 texels across from u 48 (right) or 40 (left).
            if (tipMost && capped) {
                float hu = (right ? 48 : 40) / 64F, hv = (right ? 16 : 48) / 64F;
                face(vc, pose, b.add(ub).add(ub2), b.add(ub).subtract(ub2), b.subtract(ub).subtract(ub2),
                        b.subtract(ub).add(ub2), hu, hu + 4 / 64F, hv, hv + 4 / 64F, light, dir[n]);
            }
        }
    }

    /**
     * Corner UVs run p0 (u0,v0), p1 (u0,v1), p2 (u1,v1), p3 (u1,v0). Callers order points so p0 to
     * p1 runs along the tube and v stretches with the arm.
     */
    private static void face(VertexConsumer vc, PoseStack.Pose pose,
                             Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, float u0, float u1, float v0, float v1,
                             int light, Vec3 normal) {
        lit(vc, pose, p0, u0, v0, light, normal);
        lit(vc, pose, p1, u0, v1, light, normal);
        lit(vc, pose, p2, u1, v1, light, normal);
        lit(vc, pose, p3, u1, v0, light, normal);
    }

    /**
     * Colour comes from the static tubeColour, so one setting tints every face drawn until it is
     * reset.
     */
    private static void lit(VertexConsumer vc, PoseStack.Pose pose,
                            Vec3 p, float u, float v, int light, Vec3 n) {
        vc.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(tubeColour).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(pose, (float) n.x, (float) n.y, (float) n.z);
    }

    /**
     * A translucent glow sphere: faint coloured faces plus brighter seam lines,
     * turning slowly with time. {@code alpha} scales both.
     */
    private static void shell(MultiBufferSource buffers, PoseStack ps, Vec3 c, double radius,
                              int rgb, float time, float alpha) {
        // Nearly invisible or nearly zero-radius shells emit nothing.
        if (alpha <= 0.01F || radius <= 0.01) return;
        VertexConsumer vc = buffers.getBuffer(GalririaRenderTypes.glow(LIGHT));
        PoseStack.Pose pose = ps.last();
        // Face alpha is 26% of alpha and rim alpha 60%, both capped at 1. For example, alpha 3
        // gives faces 0.78 and rims 1.0.
        float a = Math.min(1.0F, alpha * 0.26F);
        float rim = Math.min(1.0F, alpha * 0.6F);
        int rings = RINGS, segs = SEGMENTS;      // latitude x longitude strips
        for (int i = 0; i < rings; i++) {
            // The polar angle runs from 0 at the top pole to π at the bottom. y comes from cos and
            // the ring radius from sin.
            double p0 = Math.PI * i / rings, p1 = Math.PI * (i + 1) / rings;
            double y0 = Math.cos(p0) * radius, y1 = Math.cos(p1) * radius;
            double r0 = Math.sin(p0) * radius, r1 = Math.sin(p1) * radius;
            for (int j = 0; j < segs; j++) {
                // The sphere turns 0.006 rad per time unit. Callers pass negative or multiplied
                // time to make layered shells spin apart.
                double t0 = Math.PI * 2 * j / segs + time * 0.006;
                double t1 = Math.PI * 2 * (j + 1) / segs + time * 0.006;
                Vec3 p00 = c.add(Math.cos(t0) * r0, y0, Math.sin(t0) * r0);
                Vec3 p01 = c.add(Math.cos(t1) * r0, y0, Math.sin(t1) * r0);
                Vec3 p10 = c.add(Math.cos(t0) * r1, y1, Math.sin(t0) * r1);
                Vec3 p11 = c.add(Math.cos(t1) * r1, y1, Math.sin(t1) * r1);
                quad(vc, pose, p00, p01, p11, p10, FxGeometry.argb(a, rgb));
                quad(vc, pose, p00, p01, p01, p00, FxGeometry.argb(rim, FxGeometry.toWhite(rgb, 0.55F)));
            }
        }
    }

    /** A flying force bolt: a short trail of fading billboards. */
    private static void bolt(MultiBufferSource buffers, PoseStack ps, RenderLevelStageEvent ev,
                             ClientActionFx.Fx fx, float partial, Vec3 cam) {
        VertexConsumer vc = buffers.getBuffer(GalririaRenderTypes.glow(LIGHT));
        // Head position is launch point plus velocity times age, the same rule as the orb.
        Vec3 pos = fx.a().add(fx.b().scale(fx.age(partial)));
        // Four billboards trail back along the velocity in 0.22-tick steps, shrinking from 0.34 to
        // 0.16 and fading from alpha 0.20 to 0.08.
        for (int i = 0; i < 4; i++) {
            Vec3 back = pos.subtract(fx.b().scale(i * 0.22));
            FxGeometry.billboard(vc, ps.last(), cam, ev.getCamera(), back,
                    0.34F - i * 0.06F, FxGeometry.argb(0.20F - i * 0.04F, FORCE));
        }
    }

    /** A flying force disc: fast-spinning alternating spokes inside a brighter rim. */
    private static void disc(MultiBufferSource buffers, PoseStack ps, ClientActionFx.Fx fx,
                             float partial, Vec3 cam, float time) {
        VertexConsumer vc = buffers.getBuffer(GalririaRenderTypes.glow(LIGHT));
        // The disc lies flat in the horizontal plane at its flight position.
        Vec3 rel = fx.a().add(fx.b().scale(fx.age(partial))).subtract(cam);
        int spokes = 16;
        double r = 1.5;
        for (int i = 0; i < spokes; i++) {
            // At 0.9 rad per tick the disc turns fully about every 7 ticks.
            double a0 = Math.PI * 2 * i / spokes + time * 0.9;   // spinning
            double a1 = Math.PI * 2 * (i + 1) / spokes + time * 0.9;
            Vec3 e0 = new Vec3(Math.cos(a0) * r, 0, Math.sin(a0) * r);
            Vec3 e1 = new Vec3(Math.cos(a1) * r, 0, Math.sin(a1) * r);
            float a = i % 2 == 0 ? 0.34F : 0.14F;          // alternating bright spokes
            // The centre is passed twice, so each wedge is a triangle written as a four-vertex
            // quad.
            quad(vc, ps.last(), rel, rel.add(e0), rel.add(e1), rel, FxGeometry.argb(a, FORCE));
            // Whitened outer band = the rim.
            quad(vc, ps.last(), rel.add(e0.scale(0.92)), rel.add(e0), rel.add(e1),
                    rel.add(e1.scale(0.92)), FxGeometry.argb(0.75F, FxGeometry.toWhite(FORCE, 0.6F)));
        }
    }

    /**
     * UVs go to the four corners of the texture in order, so every quad samples the whole glow
     * image.
     */
    private static void quad(VertexConsumer vc, PoseStack.Pose pose,
                             Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, int argb) {
        FxGeometry.vertex(vc, pose, p0, 0, 0, argb);
        FxGeometry.vertex(vc, pose, p1, 0, 1, argb);
        FxGeometry.vertex(vc, pose, p2, 1, 1, argb);
        FxGeometry.vertex(vc, pose, p3, 1, 0, argb);
    }

    /**
     * Ellipsoid shell with half-width w and half-height h. Its single face colour is at 20% of
     * alpha, and it turns 0.01 rad per time unit.
     */
    private static void egg(MultiBufferSource buffers, PoseStack ps, Vec3 c, double w, double h,
                            int rgb, float time, float alpha) {
        if (alpha <= 0.01F) return;
        VertexConsumer vc = buffers.getBuffer(GalririaRenderTypes.glow(LIGHT));
        PoseStack.Pose pose = ps.last();
        int argb = FxGeometry.argb(Math.min(1.0F, alpha * 0.2F), rgb);
        int rings = RINGS, segs = SEGMENTS;
        for (int i = 0; i < rings; i++) {
            double p0 = Math.PI * i / rings, p1 = Math.PI * (i + 1) / rings;
            for (int j = 0; j < segs; j++) {
                double t0 = Math.PI * 2 * j / segs + time * 0.01;
                double t1 = Math.PI * 2 * (j + 1) / segs + time * 0.01;
                Vec3 a = c.add(Math.cos(t0) * Math.sin(p0) * w, Math.cos(p0) * h, Math.sin(t0) * Math.sin(p0) * w);
                Vec3 b = c.add(Math.cos(t1) * Math.sin(p0) * w, Math.cos(p0) * h, Math.sin(t1) * Math.sin(p0) * w);
                Vec3 d = c.add(Math.cos(t1) * Math.sin(p1) * w, Math.cos(p1) * h, Math.sin(t1) * Math.sin(p1) * w);
                Vec3 e = c.add(Math.cos(t0) * Math.sin(p1) * w, Math.cos(p1) * h, Math.sin(t0) * Math.sin(p1) * w);
                quad(vc, pose, a, b, d, e, argb);
            }
        }
    }

    /**
     * A flame crest along the top of the head: a row of flickering flames,
     * tallest in the middle, each an orange body with a white core.
     */
    private static void crest(MultiBufferSource buffers, PoseStack ps, RenderLevelStageEvent ev,
                              Entity who, float partial, Vec3 cam, float time) {
        VertexConsumer vc = buffers.getBuffer(GalririaRenderTypes.glow(LIGHT));
        float k = who.getBbHeight() / 1.8F;
        // View yaw instead of body yaw, so the crest turns with the head.
        float yaw = who.getViewYRot(partial) * Mth.DEG_TO_RAD;
        Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 top = who.getPosition(partial).add(0, who.getBbHeight() * 0.98, 0);
        for (int i = -4; i <= 4; i++) {
            // Flame height peaks at 0.4k in the middle (u = 0) and drops to 0.1k at both ends,
            // with a ±15% flicker per flame.
            float u = i / 4.0F;                                  // -1..1 front to back
            float flicker = 0.85F + 0.15F * Mth.sin(time * 0.9F + i * 1.7F);
            double h = (0.10 + 0.30 * (1 - u * u)) * flicker * k;
            Vec3 side = fwd.scale(-u * 0.30 * k);
            Vec3 center = top.add(side).add(0, h * 0.5, 0);
            FxGeometry.billboard(vc, ps.last(), cam, ev.getCamera(), center,
                    (float) (0.10 * k + h * 0.45), FxGeometry.argb(0.85F, 0xFF9A2A));
            FxGeometry.billboard(vc, ps.last(), cam, ev.getCamera(), center,
                    (float) (0.06 * k + h * 0.25), FxGeometry.argb(0.95F, 0xFFFFFF));
        }
    }

    /** Soft radial glow texture. */
    private static final ResourceLocation SOFT = ResourceLocation.fromNamespaceAndPath(
            "galriria", "textures/effect/soft_glow.png");

    /** A camera-facing quad centred on a world point, with separate half-width and half-height. */
    private static void blob(VertexConsumer vc, PoseStack ps,
                             RenderLevelStageEvent ev, Vec3 cam, Vec3 rel, float halfWidth,
                             float halfTall, int argb) {
        // The camera's left vector is negated to get its right, so the quad always faces the
        // viewer.
        Vector3f left = ev.getCamera().getLeftVector();
        Vector3f up = ev.getCamera().getUpVector();
        Vec3 r = new Vec3(-left.x(), -left.y(), -left.z()).scale(halfWidth);
        Vec3 u = new Vec3(up.x(), up.y(), up.z()).scale(halfTall);
        // The point is given in world space and turned camera-relative here.
        Vec3 c = rel.subtract(cam);
        PoseStack.Pose pose = ps.last();
        FxGeometry.vertex(vc, pose, c.subtract(r).subtract(u), 0, 0, argb);
        FxGeometry.vertex(vc, pose, c.subtract(r).add(u), 0, 1, argb);
        FxGeometry.vertex(vc, pose, c.add(r).add(u), 1, 1, argb);
        FxGeometry.vertex(vc, pose, c.add(r).subtract(u), 1, 0, argb);
    }

    /** Deterministic pseudo-random value in 0..1 for a seed. */
    private static float chance(int s) {
        // Integer multiply-and-xorshift mixing that wraps on overflow. The same seed always gives
        // the same value, which keeps debris layouts and wisp shapes steady between frames.
        int h = s * 73856093;
        h ^= h >>> 13;
        h *= 19349663;
        h ^= h >>> 16;
        // The low 16 bits divided by 65535 give a value in 0..1, both ends included.
        return (h & 0xFFFF) / 65535.0F;
    }

    /**
     * A warm glow around the body with bright fists and chest, scaled by
     * {@code power}. In binary mode it also draws glowing eyes, flame wisps over
     * the crown and flickering sparks around the body.
     */
    private static void radiance(MultiBufferSource buffers, PoseStack ps, RenderLevelStageEvent ev,
                                 Entity who, float partial, Vec3 cam, float time, float power,
                                 boolean binary) {
        VertexConsumer soft = buffers.getBuffer(GalririaRenderTypes.glow(SOFT));
        float k = who.getBbHeight() / 1.8F;
        Vec3 base = who.getPosition(partial);
        Vec3 mid = base.add(0, 0.95 * k, 0);
        Vec3 toward = cam.subtract(mid);
        // Same camera-direction fallback as the lantern heart.
        toward = toward.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : toward.normalize();
        // The glow breathes ±6%.
        float beat = 1.0F + 0.06F * Mth.sin(time * 0.22F);
        // Binary mode uses a paler warm tint.
        int warm = binary ? 0xFFE2A0 : 0xFFC860;
        // Body glow, pushed behind the body.
        blob(soft, ps, ev, cam, mid.subtract(toward.scale(0.5 * k)),
                1.5F * k * beat, 1.9F * k * beat, FxGeometry.argb(0.13F * power, warm));
        // Glow alphas scale with power. For example, the K_AURA strength of 0.15 gives the body
        // glow alpha 0.13·0.15 ≈ 0.02.
        Vec3 fwd = forward(who, partial);
        for (int hand = 0; hand < 2; hand++) {
            // Fists hang 0.62k below each shoulder, where a lowered hand would be.
            Vec3 fist = shoulder(who, hand == 0, partial).add(0, -0.62 * k, 0);
            float flare = (0.9F + 0.2F * Mth.sin(time * 0.5F + hand * 2.1F)) * k;
            // Pulled toward the camera, so the bright fist cores sit in front of the arm.
            blob(soft, ps, ev, cam, fist.add(toward.scale(0.2 * k)),
                    0.3F * flare, 0.3F * flare, FxGeometry.argb(0.9F * power, 0xFFFFFF));
            blob(soft, ps, ev, cam, fist.add(toward.scale(0.15 * k)),
                    0.55F * flare, 0.55F * flare, FxGeometry.argb(0.4F * power, warm));
        }
        // The chest glow is 1.2k up and 0.16k forward.
        Vec3 chest = base.add(0, 1.2 * k, 0).add(fwd.scale(0.16 * k));
        blob(soft, ps, ev, cam, chest.add(toward.scale(0.15 * k)),
                0.3F * k, 0.3F * k, FxGeometry.argb(0.4F * power, 0xFFFFFF));
        // Below this point, only binary mode draws eyes, crown wisps and sparks.
        if (!binary) return;

        // Eyes.
        float yaw = who.getViewYRot(partial) * Mth.DEG_TO_RAD;
        // View-based forward and its horizontal perpendicular, so the eyes and wisps follow the
        // head.
        Vec3 face = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 across = new Vec3(-face.z, 0, face.x);
        Vec3 head = base.add(0, who.getEyeHeight(), 0);
        for (int eye = -1; eye <= 1; eye += 2) {
            // Each eye sits 0.27k ahead of the eye height and 0.11k to either side, with a small
            // white core inside a larger tinted blob.
            Vec3 at = head.add(face.scale(0.27 * k)).add(across.scale(eye * 0.11 * k));
            blob(soft, ps, ev, cam, at, 0.085F * k, 0.06F * k, FxGeometry.argb(1.0F, 0xFFFFFF));
            blob(soft, ps, ev, cam, at, 0.17F * k, 0.11F * k, FxGeometry.argb(0.6F, 0xFFE9B0));
        }

        // Flame wisps over the crown.
        Vec3 crown = base.add(0, who.getBbHeight() * 0.96, 0);
        // Seven wisps with fixed lean, depth and height from chance(). Only the flicker varies
        // with time.
        for (int i = 0; i < 7; i++) {
            float lean = (chance(i * 7 + 1) - 0.5F) * 0.6F;
            float depth = (chance(i * 7 + 2) - 0.5F) * 0.6F;
            float tall = (0.7F + 0.6F * chance(i * 7 + 3))
                    * (0.8F + 0.2F * Mth.sin(time * (0.5F + chance(i * 7 + 4)) + i)) * k;
            Vec3 root = crown.add(across.scale(lean * 0.42 * k)).add(face.scale(depth * 0.36 * k));
            // Four blobs climb each wisp, narrowing from 0.07k to 0.035k and shifting from white
            // to orange toward the tip.
            for (int j = 0; j < 4; j++) {
                float f = j / 3.0F;
                double sway = Math.sin(time * 0.35 + i * 1.3 + f * 2.2) * 0.07 * f * k;
                Vec3 at = root.add(across.scale(lean * 0.25 * f * k + sway)).add(0, tall * f, 0);
                float wide = (0.07F - 0.035F * f) * k;
                blob(soft, ps, ev, cam, at, wide, wide * 2.6F,
                        FxGeometry.argb(0.5F - 0.3F * f, FxGeometry.mix(0xFFFFFF, 0xFFA83A, f)));
            }
        }

        // Sparks: short jagged arcs, re-rolled every two ticks.
        int moment = (int) (time / 2.0F);
        // The seed only changes when moment does, so each spark holds its shape for two time units
        // and then jumps.
        for (int i = 0; i < 6; i++) {
            int seed = moment * 31 + i * 101;
            double angle = chance(seed) * Math.PI * 2.0;
            double high = (0.25 + 1.5 * chance(seed + 1)) * k;
            // Sparks start on a 0.42k ring around the body at heights 0.25k to 1.75k.
            Vec3 at = base.add(Math.cos(angle) * 0.42 * k, high, Math.sin(angle) * 0.42 * k);
            for (int j = 0; j < 4; j++) {
                // Each jagged step has a y offset from (chance - 0.3), a range of -0.3 to 0.7, so
                // sparks mostly climb.
                Vec3 next = at.add((chance(seed + 10 + j * 3) - 0.5) * 0.45 * k,
                        (chance(seed + 11 + j * 3) - 0.3) * 0.4 * k,
                        (chance(seed + 12 + j * 3) - 0.5) * 0.45 * k);
                ray(buffers, ps, at.subtract(cam), next.subtract(cam), 0.014 * k, 0xFFFFFF, 0.9F);
                at = next;
            }
        }
    }

    /**
     * Armour plate slots: side offset, height, forward offset (all scaled with
     * the body), and the progress at which each plate starts flying in.
     */
    private static final float[][] PLATES = {
            {0.00F, 1.20F, -0.20F, 0.00F},
            {0.00F, 1.20F,  0.20F, 0.06F},
            {0.36F, 1.30F,  0.00F, 0.10F},
            {-0.36F, 1.30F, 0.00F, 0.12F},
            {0.38F, 0.95F,  0.00F, 0.18F},
            {-0.38F, 0.95F, 0.00F, 0.20F},
            {0.00F, 0.85F,  0.14F, 0.26F},
            {0.00F, 0.85F, -0.14F, 0.28F},
            {0.14F, 0.55F,  0.00F, 0.36F},
            {-0.14F, 0.55F, 0.00F, 0.38F},
            {0.14F, 0.20F,  0.00F, 0.48F},
            {-0.14F, 0.20F, 0.00F, 0.50F},
            {0.00F, 1.62F, -0.20F, 0.62F},
            {0.00F, 1.62F,  0.22F, 0.70F}};

    /**
     * GOLD colours the S_ flash, aura and ascend shells; VIOLET colours the darkness shells.
     */
    private static final int GOLD = 0xFFD45A, VIOLET = 0x7A3CC8;

    /**
     * Suiting up: armour plates textured from the suit's mark skin fly in from
     * behind the body on an arc and settle into their slots, one after another.
     */
    private static void wrap(Entity who, ClientActionFx.Fx fx, float p, PoseStack ps,
                             MultiBufferSource buffers, Vec3 cam, float partial) {
        // other() picks which numbered mark texture the plates sample.
        ResourceLocation skin = ResourceLocation.fromNamespaceAndPath("galriria",
                "textures/entity/suit/mark_" + fx.other() + ".png");
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(skin));
        int light = light(who);
        float k = who.getBbHeight() / 1.8F;
        Vec3 pos = who.getPosition(partial);
        Vec3 fwd = forward(who, partial);
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
        // Plates start from a point behind the body.
        Vec3 dock = pos.add(fwd.scale(-1.5 * k)).add(0, 1.3 * k, 0);
        for (int i = 0; i < PLATES.length; i++) {
            float[] plate = PLATES[i];
            // Each plate flies for 0.26 of progress from its start. For example, the plate
            // starting at 0.18 is halfway (t = 0.5) at p = 0.31.
            float t = (p - plate[3]) / 0.26F;
            // Outside that window nothing is drawn for the plate, including after it has reached
            // its slot.
            if (t <= 0 || t >= 1) continue;
            float eased = smooth(t);
            Vec3 worn = pos.add(side.scale(plate[0] * k)).add(0, plate[1] * k, 0)
                    .add(fwd.scale(plate[2] * k));
            // Arcing flight, alternating sides.
            Vec3 lift = side.scale((i % 2 == 0 ? 0.7 : -0.7) * Math.sin(Math.PI * eased) * k);
            // Plates start from a point 1.5k behind the body at 1.3k height. They arc sideways up
            // to 0.7k at mid-flight (sin(π·eased) is 0 at both ends), even-numbered plates to one
            // side and odd to the other.
            Vec3 centre = dock.lerp(worn, eased).add(lift).subtract(cam);
            double w = 0.17 * k, d = 0.05 * k;
            // The texture column cycles through four positions 8 texels apart, starting 16 texels
            // in, at row 20.
            float u0 = ((i % 4) * 8f) / 64f + 0.25f, v0 = 20f / 64f;
            // Two faces for the plate, front and back, facing out of it.
            Vec3 half = side.scale(w), tall = new Vec3(0, w, 0), dep = fwd.scale(d);
            // A front and a back face sit 0.05k apart along the body's forward axis, each with its
            // normal facing out.
            for (int s = -1; s <= 1; s += 2) {
                Vec3 c = centre.add(dep.scale(s));
                face(vc, ps.last(), c.subtract(half).subtract(tall), c.subtract(half).add(tall),
                        c.add(half).add(tall), c.add(half).subtract(tall),
                        u0, u0 + 6f / 64f, v0 + 8f / 64f, v0, light, fwd.scale(s));
            }
        }
    }

    /**
     * Plain texture used for the black shadow arm and the dark spheres. The vertex colour sets
     * their look, since they sample only one texel of it.
     */
    private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath("galriria",
            "textures/effect/white.png");
    /** Texture override for arm tubes; null draws them in the wearer's skin. */
    private static ResourceLocation tubeTexture;

    /** Where the sun hangs: above the head. */
    private static Vec3 sunAt(Entity who, float partial) {
        // The sun hangs a fixed 2.2 blocks above the top of the box, not scaled with body height.
        return who.getPosition(partial).add(0, who.getBbHeight() + 2.2, 0);
    }

    /** A glowing beam between two camera-relative points: two crossed quads, each with a white core. */
    private static void ray(MultiBufferSource buffers, PoseStack ps, Vec3 from, Vec3 to, double half,
                            int rgb, float strength) {
        Vec3 along = to.subtract(from);
        // Zero-length beams and fully faded ones emit nothing.
        if (along.lengthSqr() < 1.0e-4 || strength <= 0.01F) return;
        VertexConsumer vc = buffers.getBuffer(GalririaRenderTypes.glow(LIGHT));
        // Two planes at right angles along the beam, so it keeps its width from any viewing side.
        Vec3 side = FxGeometry.perpendicular(along.normalize());
        Vec3 up = side.cross(along.normalize()).normalize();
        for (Vec3 across : new Vec3[]{side, up}) {
            Vec3 w = across.scale(half);
            quad(vc, ps.last(), from.subtract(w), to.subtract(w), to.add(w), from.add(w),
                    FxGeometry.argb(Math.min(1.0F, strength), rgb));
            // The white core is 40% of the beam's width.
            Vec3 core = across.scale(half * 0.4);
            quad(vc, ps.last(), from.subtract(core), to.subtract(core), to.add(core), from.add(core),
                    FxGeometry.argb(Math.min(1.0F, strength), 0xFFFFFF));
        }
    }

    /** A solid black, unlit sphere around a camera-relative point. */
    private static void dark(MultiBufferSource buffers, PoseStack ps, Vec3 at, double radius) {
        // Colour black and light 0 on a single texel make the sphere solid black whatever the
        // scene lighting. The normal is fixed because shading plays no part here.
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(WHITE));
        PoseStack.Pose pose = ps.last();
        int rings = 12;
        int segments = 18;
        for (int ring = 0; ring < rings; ring++) {
            double t0 = Math.PI * ring / rings;
            double t1 = Math.PI * (ring + 1) / rings;
            for (int seg = 0; seg < segments; seg++) {
                double a0 = Math.PI * 2 * seg / segments;
                double a1 = Math.PI * 2 * (seg + 1) / segments;
                Vec3[] corner = {ball(at, radius, t0, a0), ball(at, radius, t0, a1),
                        ball(at, radius, t1, a1), ball(at, radius, t1, a0)};
                for (Vec3 c : corner) {
                    vc.addVertex(pose, (float) c.x, (float) c.y, (float) c.z).setColor(0xFF000000)
                            .setUv(0.5F, 0.5F).setOverlay(OverlayTexture.NO_OVERLAY).setLight(0)
                            .setNormal(pose, 0.0F, 1.0F, 0.0F);
                }
            }
        }
    }

    /** Point on a sphere from polar angle {@code t} and azimuth {@code a}. */
    private static Vec3 ball(Vec3 at, double radius, double t, double a) {
        // The polar angle t starts at the +y pole, matching shell's ring order.
        return at.add(Math.cos(a) * Math.sin(t) * radius, Math.cos(t) * radius, Math.sin(a) * Math.sin(t) * radius);
    }

    /** A stretched arm drawn solid black and unlit. */
    private static void shadowArm(Entity who, Vec3 target, float progress, PoseStack ps,
                                  MultiBufferSource buffers, Vec3 cam, float partial, float time) {
        // Sets the texture and black tint for this one arm. The finally block restores them even
        // if drawing throws, so later arms do not stay black.
        tubeTexture = WHITE;
        tubeColour = 0xFF000000;
        try {
            arm(who, true, target, progress, ps, buffers, cam, partial, time);
        } finally {
            tubeTexture = null;
            tubeColour = 0xFFFFFFFF;
        }
    }

    /**
     * -1 is 0xFFFFFFFF, opaque white, which leaves the tube texture's colours unchanged.
     */
    private static int tubeColour = -1;
    /** Whether arm tubes get end caps; off for the bare arm drawn under a skin. */
    private static boolean capped = true;
    /**
     * Angular slices shared by the trampoline sheet and the canopy dome.
     */
    private static final int SEGS = 16;
    /** Cloak fade length in ticks. */
    private static final int FADE = 14;

    /**
     * A block held above the head, or (slab) a flattened block standing in
     * front of the body.
     */
    private static void rock(Entity who, int stateId, boolean placed, PoseStack ps,
                             MultiBufferSource buffers, Vec3 cam, float partial) {
        // other() is used as a block state id. States that do not render as a model are swapped
        // for stone so something solid is always shown.
        BlockState state = Block.stateById(stateId);
        if (state.getRenderShape() != RenderShape.MODEL)
            state = Blocks.STONE.defaultBlockState();
        Minecraft mc = Minecraft.getInstance();
        // The slab is skipped for the local player in first person.
        if (placed && who == mc.player && mc.options.getCameraType().isFirstPerson()) return;
        float k = who.getBbHeight() / 1.8F;
        Vec3 pos = who.getPosition(partial);
        ps.pushPose();
        if (placed) {
            // The slab stands 0.95k ahead of the body and is 1.9k wide, 2.0k tall and a fixed 0.4
            // thick, turned to the body yaw.
            Vec3 at = pos.add(forward(who, partial).scale(0.95 * k)).subtract(cam);
            ps.translate(at.x, at.y + 0.05, at.z);
            ps.mulPose(Axis.YP.rotationDegrees(-bodyYaw(who, partial)));
            ps.scale(1.9F * k, 2.0F * k, 0.4F);
        } else {
            // The held block floats 0.2k above the top of the box, scaled to 1.5k.
            Vec3 at = pos.add(0, who.getBbHeight() + 0.2 * k, 0).subtract(cam);
            ps.translate(at.x, at.y, at.z);
            ps.mulPose(Axis.YP.rotationDegrees(-bodyYaw(who, partial)));
            ps.scale(1.5F * k, 1.5F * k, 1.5F * k);
        }
        // Centres the block model on its anchor in x and z and keeps its bottom face on the
        // anchor.
        ps.translate(-0.5F, 0, -0.5F);
        mc.getBlockRenderer().renderSingleBlock(state, ps, buffers,
                light(who), OverlayTexture.NO_OVERLAY);
        ps.popPose();
    }

    /**
     * Tilts the whole player model about the body's side axis: held nearly flat
     * during a missile action, or laid down and lifted then stood back up over a
     * rise action (45). Undone on Post.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onRenderTiltPre(RenderPlayerEvent.Pre event) {
        // A render cancelled by another handler gets no push. tilted records that a push happened,
        // so the Post handler pops exactly once.
        if (event.isCanceled()) return;
        int id = event.getEntity().getId();
        float partial = event.getPartialTick();
        ClientActionFx.Fx launch = ClientActionFx.get(id, ActionFx.VOID_RISE);
        // Either the K_MISSILE or the STARFISH effect gives the near-flat missile pose; it takes
        // priority over the rise.
        boolean missile = ClientActionFx.has(id, ActionFx.K_MISSILE) || ClientActionFx.has(id, ActionFx.STARFISH);
        if (launch == null && !missile) return;
        float br = Mth.rotLerp(partial, event.getEntity().yBodyRotO, event.getEntity().yBodyRot) * Mth.DEG_TO_RAD;
        // (fx, fz) is the horizontal forward at the body yaw; its perpendicular below is the side
        // axis the body pitches about.
        float fx = -Mth.sin(br), fz = Mth.cos(br);
        PoseStack ps = event.getPoseStack();
        ps.pushPose();
        tilted = true;
        if (missile) {
            // Rotate about the body's middle.
            float k = event.getEntity().getBbHeight() * 0.5F;
            ps.translate(0, k, 0);
            // The axis (fz, 0, -fx) is horizontal and perpendicular to forward (their dot product
            // is 0). The body pitches 1.45 rad about its middle, moving there and back.
            ps.mulPose(new Quaternionf().rotateAxis(1.45F, fz, 0, -fx));
            ps.translate(0, -k, 0);
            // Returns with the pose still pushed; the Post handler pops it.
            return;
        }
        // Lying flat at first, raised as the rise runs, upright again by the end.
        float p = launch.progress(partial);
        // prone stays 1 until p = 0.3, then eases to 0 by p = 0.75.
        float prone = 1.0F - smooth((p - 0.3F) / 0.45F);
        // rise is a sine bump: 0 at p = 0.3, peak at 0.6, back to 0 at 0.9. For example, p = 0.6
        // gives prone ≈ 0.26 and rise 1, a lift of 0.08·0.26 + 0.35 ≈ 0.37.
        float rise = Mth.sin(3.1415927F * Mth.clamp((p - 0.3F) / 0.6F, 0, 1));
        ps.translate(0, 0.08F * prone + 0.35F * rise, 0);
        // The axis is the reverse of the missile's, so the body lies down in the opposite sense,
        // up to 90 degrees while prone is 1.
        ps.mulPose(new Quaternionf().rotateAxis(1.5708F * prone, -fz, 0, fx));
    }

    /**
     * One flag per handler rather than per entity, so each Pre push must be followed by its own
     * Post pop before the next player's Pre.
     */
    private boolean tilted, lifted;

    /**
     * Pops only what the tilt Pre pushed.
     */
    @SubscribeEvent
    public void onRenderTiltPost(RenderPlayerEvent.Post event) {
        if (tilted) {
            tilted = false;
            event.getPoseStack().popPose();
        }
    }

    /**
     * Lifts the player model off the ground by their Sentry shade, with a slow
     * bob; undone on Post.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onRenderVoidPre(RenderPlayerEvent.Pre event) {
        int id = event.getEntity().getId();
        float shade = SentryLook.shade(id);
        // Players with no Sentry shade are not lifted and get no push.
        if (event.isCanceled() || shade <= 0) return;
        // Lift is 0.24 plus a ±0.04 bob, both scaled by shade. For example, shade 0.5 gives 0.12 ±
        // 0.02. The bob uses tickCount without partial ticks.
        float bake = 0.24F;
        event.getPoseStack().pushPose();
        lifted = true;
        float wave = 0.04F * Mth.sin(event.getEntity().tickCount * 0.08F);
        event.getPoseStack().translate(0, (bake + wave) * shade, 0);
    }

    /**
     * Pops only what the lift Pre pushed.
     */
    @SubscribeEvent
    public void onRenderVoidPost(RenderPlayerEvent.Post event) {
        if (lifted) {
            lifted = false;
            event.getPoseStack().popPose();
        }
    }

    /** Hides the HUD while the local player has action 41 active. */
    @SubscribeEvent
    public void onRenderGui(RenderGuiEvent.Pre event) {
        // Cancelling the Pre event hides the whole HUD for the frame.
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && ClientActionFx.has(player.getId(), ActionFx.HUD_OFF))
            event.setCanceled(true);
    }

    /** Action 6 replaces the player model with the trampoline. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        // Cancelling stops the normal player model. The trampoline is drawn into the event's pose
        // stack, so its coordinates are relative to the player.
        if (event.isCanceled() || !ClientActionFx.has(event.getEntity().getId(), ActionFx.TRAMPOLINE)) return;
        event.setCanceled(true);                // the trampoline replaces the model
        Entity who = event.getEntity();
        float partial = event.getPartialTick();
        // The world position is passed so the rim and leg tubes can subtract it and end up in the
        // same model space as the sheet.
        trampoline(who, event.getPoseStack(), event.getMultiBufferSource(),
                event.getPackedLight(), who.getPosition(partial), who.tickCount + partial);
    }

    /** Action 5 adds the canopy over the player. */
    @SubscribeEvent
    public void onRenderPlayerPost(RenderPlayerEvent.Post event) {
        // The canopy draws in Post, on top of the normally rendered player.
        Entity who = event.getEntity();
        if (!ClientActionFx.has(who.getId(), ActionFx.GLIDE)) return;
        float partial = event.getPartialTick();
        canopy(who, event.getPoseStack(), event.getMultiBufferSource(),
                event.getPackedLight(), who.getPosition(partial), who.tickCount + partial, partial);
    }

    /** The texture the wearer's body is drawn in, so tubes/canopies match it. */
    private static ResourceLocation body(Entity who) {
        // A SkinSuit in the chest slot replaces the skin for the trampoline sheet, the canopy and
        // their tubes. Without one, the player's own skin is used.
        if (who instanceof LivingEntity le) {
            ItemStack chest = le.getItemBySlot(EquipmentSlot.CHEST);
            if (chest.getItem() instanceof SkinSuit suit)
                return ResourceLocation.fromNamespaceAndPath("galriria",
                        "textures/entity/suit/" + suit.skinId(chest) + ".png");
        }
        return skin(who);
    }

    /**
     * The body stretched into a trampoline: a round sheet in the body texture
     * sagging toward its centre, the face drawn in the middle, a rim tube and
     * four leg tubes down to the ground. Drawn in the player's model space.
     */
    private static void trampoline(Entity who, PoseStack ps, MultiBufferSource buffers,
                                   int light, Vec3 pos, float time) {
        // Rim radius 1.8 and rim height 0.55, not scaled with body size.
        double r = 1.8, drop = 0.55;             // rim radius, rim height
        // The centre sags between 0.02 and 0.10 below the rim.
        double sag = 0.06 + 0.04 * Math.sin(time * 0.4); // the centre bobs
        ResourceLocation skin = body(who);

        // ---- The sheet: a fan from a sagged centre out to the rim ----
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(skin));
        // Sheet UVs are the body-front region, 20 to 28 texels across and 20 to 32 down.
        PoseStack.Pose pose = ps.last();
        // Body front of the 64x64 layout for the sheet; the head's front face for the centre.
        float u0 = 0.3125f, u1 = 0.4375f, v0 = 0.3125f, v1 = 0.5f;
        // The face uses the head-front region, 8 to 16 texels in both directions.
        float fu0 = 0.125f, fu1 = 0.25f, fv0 = 0.125f, fv1 = 0.25f;
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 centre = new Vec3(0, drop - sag, 0);
        for (int i = 0; i < SEGS; i++) {
            double a0 = Math.PI * 2 * i / SEGS, a1 = Math.PI * 2 * (i + 1) / SEGS;
            Vec3 c0 = new Vec3(Math.cos(a0) * r, drop, Math.sin(a0) * r);
            Vec3 c1 = new Vec3(Math.cos(a1) * r, drop, Math.sin(a1) * r);
            // Half-way ring sags part of the way.
            Vec3 mid0 = new Vec3(Math.cos(a0) * r * 0.5, drop - sag * 0.6, Math.sin(a0) * r * 0.5);
            Vec3 mid1 = new Vec3(Math.cos(a1) * r * 0.5, drop - sag * 0.6, Math.sin(a1) * r * 0.5);
            // The centre vertex is repeated to make the inner triangle. The inner ring takes the
            // top half of the v range and the outer ring the bottom half.
            face(vc, pose, centre, mid0, mid1, centre,   // whole sheet faces UP
                    u0, u1, v0, (v0 + v1) * 0.5f, light, up);
            face(vc, pose, mid0, c0, c1, mid1, u0, u1, (v0 + v1) * 0.5f, v1, light, up);
        }
        // The face at the centre, just above the sheet.
        double fs = 0.32, fy = drop - sag + 0.01; // centre follows the sag
        // The face always uses the player skin, even when a suit dresses the sheet.
        VertexConsumer faceVc = buffers.getBuffer(RenderType.entityCutoutNoCull(skin(who)));
        // u runs from fu1 to fu0, mirroring the face horizontally on the flat sheet.
        face(faceVc, pose, new Vec3(-fs, fy, -fs), new Vec3(-fs, fy, fs), new Vec3(fs, fy, fs),
                new Vec3(fs, fy, -fs), fu1, fu0, fv0, fv1, light, up);

        // ---- Rim and legs: tubes in the same texture ----
        Vec3 c = pos;
        // 33 points with the last equal to the first, so the rim tube closes its loop.
        List<Vec3> rim = new ArrayList<>();
        for (int i = 0; i <= 32; i++) {
            double a = Math.PI * 2 * i / 32;
            rim.add(c.add(Math.cos(a) * r, drop, Math.sin(a) * r));
        }
        // Passing pos as the camera makes tube subtract it, turning world rim points into
        // model-space coordinates.
        tube(rim, 0.08, who, true, ps, buffers, pos, skin);
        for (int k = 0; k < 4; k++) {
            // Legs sit at 45, 135, 225 and 315 degrees. Each runs from 0.92 of the rim radius at
            // rim height to 1.02 at the feet's level, leaning outward.
            double a = Math.PI / 2 * k + Math.PI / 4;
            // From just inside the rim down to the ground just outside it.
            Vec3 hand = c.add(Math.cos(a) * r * 0.92, drop, Math.sin(a) * r * 0.92);
            Vec3 edge = c.add(Math.cos(a) * r * 1.02, 0, Math.sin(a) * r * 1.02);
            List<Vec3> grip = new ArrayList<>();
            int seg = 4;
            for (int s = 0; s <= seg; s++) grip.add(hand.lerp(edge, s / (double) seg));
            // Legs alternate between the right and left arm UV regions.
            tube(grip, 0.07, who, k % 2 == 0, ps, buffers, pos, skin);
        }
    }

    /**
     * The body stretched into a canopy overhead: a billowing dome in the body
     * texture, with four cords from the hands out to its hem. Drawn in the
     * player's model space.
     */
    private static void canopy(Entity who, PoseStack ps, MultiBufferSource buffers,
                               int light, Vec3 pos, float time, float partial) {
        double k = who.getBbHeight() / 1.8;
        // The dome's bottom edge is at body height + 2k, with radius up to 2.3k.
        double ray = 2.3 * k, top = who.getBbHeight() + 2.0 * k;
        double rise = 0.85 * k;                          // dome height above its hem
        // The dome swells ±5% over time.
        float billow = 1.0F + 0.05F * Mth.sin(time * 0.45F);
        ResourceLocation skin = body(who);

        // The dome: rings from the crown down to the hem, the lowest edge rippling.
        VertexConsumer cloth = buffers.getBuffer(RenderType.entityCutoutNoCull(skin));
        // Dome geometry has no world position added, so it sits in the player's model space; only
        // the cords are converted from world points.
        PoseStack.Pose pose = ps.last();
        // The dome's slices start at the body yaw and rotate with the body.
        float yaw = bodyYaw(who, partial) * Mth.DEG_TO_RAD;
        int segs = SEGS, rows = 3;
        // Body-front texture region, 20 to 28 texels across and 20 to 32 down, stretched over each
        // slice.
        float U0 = 20 / 64f, U1 = 28 / 64f, V0 = 20 / 64f, V1 = 32 / 64f;
        for (int i = 0; i < segs; i++) {
            double a0 = yaw + Math.PI * 2 * i / segs, a1 = yaw + Math.PI * 2 * (i + 1) / segs;
            for (int ri = 0; ri < rows; ri++) {
                double t0 = ri / (double) rows, t1 = (ri + 1) / (double) rows;
                // Radius grows from sin(0.12) ≈ 0.12 of ray at the crown to sin(π/2 + 0.12) ≈ 0.99
                // at the hem, while height falls from top + rise to top.
                double r0 = ray * billow * Math.sin(t0 * Math.PI * 0.5 + 0.12);
                double r1 = ray * billow * Math.sin(t1 * Math.PI * 0.5 + 0.12);
                double y0 = top + rise * Math.cos(t0 * Math.PI * 0.5);
                double y1 = top + rise * Math.cos(t1 * Math.PI * 0.5);
                // Only the hem edge ripples, by up to 0.08 with a phase per slice.
                if (ri == rows - 1) y1 += 0.08 * Math.sin(time * 0.6 + i * 1.3);
                Vec3 u00 = new Vec3(Math.cos(a0) * r0, y0, Math.sin(a0) * r0);
                Vec3 u01 = new Vec3(Math.cos(a1) * r0, y0, Math.sin(a1) * r0);
                Vec3 v00 = new Vec3(Math.cos(a0) * r1, y1, Math.sin(a0) * r1);
                Vec3 v01 = new Vec3(Math.cos(a1) * r1, y1, Math.sin(a1) * r1);
                float vi0 = Mth.lerp((float) t0, V0, V1), vi1 = Mth.lerp((float) t1, V0, V1);
                // Every dome face uses an upward normal, so lighting is uniform across the curve.
                face(cloth, pose, u00, v00, v01, u01, U0, U1, vi0, vi1, light, new Vec3(0, 1, 0));
            }
        }

        // Two cords per hand, from the hand out to the hem either side of its side.
        for (int k2 = 0; k2 < 4; k2++) {
            // Cords 0 and 1 leave the right hand, 2 and 3 the left. Each hand targets the hem at
            // its own side (turn ±π/2).
            boolean right = k2 < 2;
            double grip = right ? Math.PI / 2 : -Math.PI / 2;
            Vec3 hem = hem(who, grip, partial);
            // The hand is one arm's length from the shoulder toward that hem point.
            Vec3 hand = hand(who, right, hem, partial);
            // The two cords from each hand end 0.55 rad either side of the hand's hem point.
            Vec3 palm = hem(who, grip + (k2 % 2 == 0 ? -0.55 : 0.55), partial);
            List<Vec3> pts = new ArrayList<>();
            int seg = 6;
            for (int s = 0; s <= seg; s++) pts.add(hand.lerp(palm, s / (double) seg));
            // pos is passed as the camera, so tube converts the world cord points into model
            // space.
            tube(pts, 0.05 * k, who, right, ps, buffers, pos, skin);
        }
    }

    /**
     * Gliding under the canopy (action 5) while airborne and not flying: steer
     * along the look direction with a capped horizontal speed, slow the fall,
     * and clear fall distance.
     */
    @SubscribeEvent
    public void onClientTick(ClientTickEvent.Pre event) {
        // Runs before each client tick and only moves the local player.
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        // Creative-style flight ignores the glide.
        if (player.getAbilities().flying) return;
        if (ClientActionFx.has(player.getId(), ActionFx.GLIDE) && !player.onGround()) {
            Vec3 v = player.getDeltaMovement();
            Vec3 look = player.getLookAngle();
            Vec3 flat = new Vec3(look.x, 0, look.z);
            // Looking straight up or down gives no horizontal direction, so steering and the fall
            // cap are skipped; fall distance is still cleared.
            if (flat.lengthSqr() > 1.0e-4) {
                flat = flat.normalize();
                // Adds 0.06 per tick along the look. Example: v = (0.7, y, 0.2) looking along +x
                // gives (0.76, 0.2), speed ≈ 0.786, which is scaled by 0.75/0.786 to about (0.725,
                // 0.191).
                double x = v.x + flat.x * 0.06;
                double z = v.z + flat.z * 0.06;
                double speed = Math.sqrt(x * x + z * z);
                if (speed > 0.75) {
                    x *= 0.75 / speed;
                    z *= 0.75 / speed;
                }
                // The fall is capped at 0.13 per tick, while upward motion is left unchanged.
                player.setDeltaMovement(x, Math.max(v.y, -0.13), z);
            }
            // Cleared every airborne tick under the canopy, so no fall distance carries into
            // landing.
            player.fallDistance = 0.0F;
        }
    }

    /** A cloaked entity (action 26) isn't rendered once its fade has settled. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onRenderCloaked(RenderLivingEvent.Pre<?, ?> event) {
        // Runs first, at the highest priority. It cancels only once the cloak has fully settled;
        // while fading in, cloakFade returns a positive value and the entity still renders.
        if (ClientActionFx.has(event.getEntity().getId(), ActionFx.CLOAK)
                && cloakFade(event.getEntity().getId(), event.getPartialTick()) == 0.0F)
            event.setCanceled(true);
    }

    /** Per entity: {cloaked ? 1 : 0, game time of the last change}. */
    private static final Map<Integer, long[]> CLOAKS = new ConcurrentHashMap<>();

    /**
     * Progress of a cloak transition over {@link #FADE} ticks: positive while
     * cloaking, negative while uncloaking, 0 once settled either way.
     */
    public static float cloakFade(int id, float partial) {
        // Each call updates the stored transition as well as reading it, so it must be given the
        // current cloak state every frame to track changes.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return 0.0F;
        boolean cloaked = ClientActionFx.has(id, ActionFx.CLOAK);
        long now = mc.level.getGameTime();
        long[] c = CLOAKS.get(id);
        // An entity first seen uncloaked gets no map entry and reads as settled.
        if (c == null) {
            if (!cloaked) return 0.0F;
            // First sight while cloaked starts a fresh fade from the current game time.
            c = new long[]{1L, now};
            CLOAKS.put(id, c);
        } else if ((c[0] == 1L) != cloaked) {
            c[0] = cloaked ? 1L : 0L;
            c[1] = now;
        }
        // Ticks since the last change plus the partial tick.
        float age = now - c[1] + partial;
        if (age >= FADE) {
            // A finished uncloak removes the entry, so the map only holds entities that are
            // cloaked or still fading.
            if (!cloaked) CLOAKS.remove(id);
            return 0.0F;
        }
        // Clamped to at least 0.001, so a transition in progress never reads 0, which callers
        // treat as settled. For example, 7 ticks in gives ±0.5.
        float q = Math.max(0.001F, age / FADE);
        return cloaked ? q : -q;
    }

    /**
     * Hides the first-person hands while cloaked, and any hand whose arm is
     * stretched out (bit 1 right, bit 2 left).
     */
    @SubscribeEvent
    public void onRenderHand(RenderHandEvent event) {
        LocalPlayer player = Minecraft.getInstance().player;
        // A cloaked local player has both first-person hands hidden.
        if (player != null && ClientActionFx.has(player.getId(), ActionFx.CLOAK)) {
            event.setCanceled(true);
            return;
        }
        if (player != null) {
            // armsOut returns bit flags for arms currently stretched away.
            int away = ActionAnim.armsOut(player.getId());
            boolean main = event.getHand() == InteractionHand.MAIN_HAND;
            // Maps the hand to a side: the main hand is the right one for a right-armed player,
            // and the off hand otherwise. A left-armed player's main hand therefore checks bit 2.
            boolean rightHand = main == (player.getMainArm() == HumanoidArm.RIGHT);
            // && binds tighter than ||, so each hand is tested only against its own bit.
            if (rightHand && (away & 1) != 0 || !rightHand && (away & 2) != 0)
                event.setCanceled(true);
        }
    }

    /**
     * While action 19 is active, the use key is sent to the server as a
     * {@link FantasticUseC2S} instead of using the held item; the arm still swings.
     */
    @SubscribeEvent
    public void onUseKey(InputEvent.InteractionKeyMappingTriggered event) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Only the use-item key, with a local player and an active CARRY effect, is redirected.
        if (player == null || !event.isUseItem()
                || !ClientActionFx.has(player.getId(), ActionFx.CARRY)) return;
        // The packet carries 0 as its only argument.
        PacketDistributor.sendToServer(new FantasticUseC2S(0));
        // Cancelling stops the normal item use. Setting swing to true keeps the arm swing
        // animation.
        event.setCanceled(true);
        event.setSwingHand(true);
    }
}
