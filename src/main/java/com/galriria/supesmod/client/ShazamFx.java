/*
 * Drives the client side of Shazam's actions from the running effects in ClientActionFx. pose
 * finds the first running action of an entity and bends the player model by that action's
 * progress. onRenderLevel draws bolts for strikes and beams, onHud flashes the caster's screen,
 * and onGuiLayer hides the food bar while a Shazam form is active. Progress is read with the
 * frame's partial tick, so poses, bolts and the flash move smoothly between ticks. Bolts go from
 * bolt through ribbon to quadV, which write camera-relative quads into one glow buffer; that
 * buffer is flushed only when something was drawn.
 */
package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galriria.supesmod.client.fx.FxGeometry;
import com.galriria.supesmod.client.fx.GalririaRenderTypes;
import com.galriria.supesmod.power.ActionFx;
import com.galriria.supesmod.power.Power;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Lightning for Shazam's actions: jittered, forked bolts drawn in the world, a screen
 * flash for the caster, and the poses that go with each action.
 */
public final class ShazamFx {

    private static final float STRIKE = 0.42F;

    // ---- poses ------------------------------------------------------------------

    public static boolean changed(int entityId) {
        // True when any of the entity's form states is an active Shazam form; onGuiLayer uses it
        // to hide the food bar.
        return ClientFormStates.all(entityId).stream()
                .anyMatch(f -> f.power() == Power.SHAZAM && f.active());
    }

    /** Applies the pose of the entity's running Shazam action; false if none is running. */
    public static boolean pose(PlayerModel<LivingEntity> m, LivingEntity p) {
        int id = p.getId();
        float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);

        // Effects are tried in a fixed order (bolt, storm, beam, punch, slam) and the first one
        // running wins, so a bolt pose hides any other action running at the same time.
        ClientActionFx.Fx fx = ClientActionFx.get(id, ActionFx.SHZ_BOLT);
        if (fx != null) {
            // The low two bits of other() are flags: bit 0 picks the after-pose and bit 1 the
            // airborne variant. onRenderLevel reads the bits above them as an entity id.
            boolean pickup = (fx.other() & 1) != 0;
            boolean airborne = (fx.other() & 2) != 0;
            float p0 = fx.progress(pt);
            // Tick count plus partial tick gives a smooth time for the sine shakes.
            float t = p.tickCount + pt;
            if (airborne) {
                airborne(m, p0, t, pickup);
            } else {
                grounded(m, p0, t, pickup);
            }
            return true;
        }
        if (ClientActionFx.get(id, ActionFx.SHZ_STORM) != null) {
            ActionAnim.rightArm(m, -2.9F, 0f, 0.35F);
            ActionAnim.leftArm(m, -2.9F, 0f, -0.35F);
            m.head.xRot = -0.6F;
            return true;
        }
        // Both arms held forward, following the head's pitch.
        if (ClientActionFx.get(id, ActionFx.SHZ_BEAM) != null) {
            ActionAnim.rightArm(m, -1.5F + m.head.xRot, -0.15F, 0f);
            ActionAnim.leftArm(m, -1.5F + m.head.xRot, 0.15F, 0f);
            return true;
        }
        // Wind the right arm back with a body twist, then snap it forward.
        fx = ClientActionFx.get(id, ActionFx.SHZ_PUNCH);
        if (fx != null) {
            float q = fx.progress(pt);
            // load rises to 1 over the first 65% of progress, then falls back over the next 12%.
            // lunge rises in the 10% after 0.65, and Math.min holds it at 1: at q = 0.70 it is fed
            // 0.5, and from 0.75 on it is full.
            float load = q < 0.65F ? ActionAnim.smooth(q / 0.65F)
                    : 1F - ActionAnim.smooth((q - 0.65F) / 0.12F);
            float lunge = q < 0.65F ? 0f : ActionAnim.smooth(Math.min(1F, (q - 0.65F) / 0.1F));
            ActionAnim.rightArm(m, 0.9F * load - 1.6F * lunge, 0.5F * load, 0f);
            // The body twists with the wind-up and counter-twists on the lunge: at load 1 and
            // lunge 0 yRot is 0.45, and at load 0 and lunge 1 it is -0.3.
            m.body.yRot = 0.45F * load - 0.3F * lunge;
            return true;
        }
        // Both arms raised overhead, then lowered again.
        fx = ClientActionFx.get(id, ActionFx.SHZ_SLAM);
        if (fx != null) {
            float q = fx.progress(pt);
            // sense climbs over the first 30% and falls back over the next 15%, reaching 0 at q =
            // 0.45. The arms blend from -3.0 at sense 1 to -0.4 at sense 0.
            float sense = q < 0.3F ? ActionAnim.smooth(q / 0.3F)
                    : 1F - ActionAnim.smooth(Math.min(1F, (q - 0.3F) / 0.15F));
            ActionAnim.rightArm(m, -3.0F * sense - 0.4F * (1F - sense), 0f, 0.2F);
            ActionAnim.leftArm(m, -3.0F * sense - 0.4F * (1F - sense), 0f, -0.2F);
            return true;
        }
        return false;
    }

    private static float seg(float p, float a, float b) {
        // Maps p linearly from [a, b] onto [0, 1], clamps it, then eases it; a and b must differ.
        // Below, products like seg(rise) * (1 - seg(fall)) make a bump that is 1 between the two
        // windows.
        return ActionAnim.smooth(Mth.clamp((p - a) / (b - a), 0f, 1f));
    }

    /**
     * Grounded strike: brace, raise the right arm, jolt as the lightning hits, then settle
     * into the after-pose ({@code back} selects which one).
     */
    private static void grounded(PlayerModel<LivingEntity> m, float p, float t, boolean back) {
        // These are overlapping phase weights over progress: windup covers 0 to 0.30, raise 0.12
        // to 0.50, jolt 0.42 to 0.62, and recov runs from 0.55 on. Each limb angle is a weighted
        // sum of them, so the phases cross-fade rather than switch.
        float windup = seg(p, 0.00f, 0.15f) * (1 - seg(p, 0.15f, 0.30f));
        float raise = seg(p, 0.12f, 0.30f) * (1 - seg(p, 0.42f, 0.50f));
        float jolt = seg(p, 0.42f, 0.46f) * (1 - seg(p, 0.50f, 0.62f)); // the strike hits
        float recov = seg(p, 0.55f, 0.85f);               // settles into the after-pose

        // back changes the after-pose bend weight from 0.30 to -0.08.
        float parry = recov * (back ? -0.08f : 0.30f);
        // Shake only while the jolt lasts.
        float shakeCharge = jolt * Mth.sin(t * 3.7F) * 0.08F;
        ActionAnim.bend(m, 0.30F * windup - 0.35F * jolt + parry + shakeCharge);
        ActionAnim.legs(m, -0.20F * windup, 0.08F + 0.12F * jolt, 0.15F * windup,
                -0.08F - 0.12F * jolt);
        if (back) {
            ActionAnim.rightArm(m,
                    0.5F * windup - 3.0F * raise - 0.40F * jolt + 0.25F * recov,
                    0f, 0.15F * raise + 1.5F * jolt + 0.65F * recov + shakeCharge);
            ActionAnim.leftArm(m,
                    0.3F * windup - 0.40F * jolt + 0.25F * recov,
                    0f, -0.20F - 1.5F * jolt - 0.65F * recov - shakeCharge);
            m.head.xRot = -0.55F * raise - 0.70F * jolt - 0.15F * recov;
        } else {
            ActionAnim.rightArm(m,
                    0.5F * windup - 3.0F * raise - 0.40F * jolt + 0.10F * recov,
                    0f, 0.15F * raise + 1.2F * jolt + 0.05F * recov + shakeCharge);
            ActionAnim.leftArm(m,
                    0.3F * windup - 0.40F * jolt + 0.10F * recov,
                    0f, -0.20F - 1.2F * jolt - shakeCharge);
            m.head.xRot = -0.55F * raise - 0.60F * jolt + 0.45F * recov;
        }
    }

    /**
     * Airborne strike: arms and legs spread, the body jolts as the lightning hits, then
     * either a held after-pose ({@code back}) or a loose flailing fall.
     */
    private static void airborne(PlayerModel<LivingEntity> m, float p, float t, boolean back) {
        // Phase weights as in grounded: crouch covers 0 to 0.60, throwBeat 0.42 to 0.65, and fall
        // runs from 0.55 on. The shake uses the same 3.7 frequency as the grounded jolt.
        float crouch = seg(p, 0.00f, 0.25f) * (1 - seg(p, 0.48f, 0.60f));
        float throwBeat = seg(p, 0.42f, 0.47f) * (1 - seg(p, 0.52f, 0.65f)); // the strike hits
        float fall = seg(p, 0.55f, 0.85f);               // after-pose
        float shake = throwBeat * Mth.sin(t * 3.7F) * 0.10F;   // only during the jolt

        if (back) {
            ActionAnim.bend(m, -0.45F * throwBeat + 0.25F * fall + shake);
            ActionAnim.rightArm(m, -0.4F * crouch - 2.8F * fall,
                    0f, 2.2F * crouch + 0.6F * throwBeat + shake);
            ActionAnim.leftArm(m, -0.4F * crouch + 0.25F * fall,
                    0f, -2.2F * crouch - 0.6F * throwBeat - 0.25F * fall);
            ActionAnim.legs(m, 0.15F * fall, 0.35F * crouch, 0.3F * fall, -0.35F * crouch);
            m.head.xRot = -0.9F * throwBeat - 0.4F * crouch - 0.5F * fall;
        } else {
            // flailing fall: body, arms and legs swing on separate sine waves
            ActionAnim.bend(m, -0.45F * throwBeat + 0.2F * fall * Mth.sin(t * 0.9F));
            ActionAnim.rightArm(m, -0.4F * crouch + fall * (-1.6F + 0.8F * Mth.sin(t * 1.3F)),
                    0f, 2.2F * crouch + 0.6F * throwBeat + fall * (0.6F + 0.4F * Mth.sin(t * 1.7F)));
            ActionAnim.leftArm(m, -0.4F * crouch + fall * (-1.4F + 0.8F * Mth.sin(t * 1.1F + 1F)),
                    0f, -2.2F * crouch - 0.6F * throwBeat - fall * (0.6F + 0.4F * Mth.sin(t * 1.5F)));
            ActionAnim.legs(m, fall * 0.5F * Mth.sin(t * 1.2F), 0.35F * crouch,
                    -fall * 0.5F * Mth.sin(t * 1.2F), -0.35F * crouch);
            m.head.xRot = -0.9F * throwBeat + 0.3F * fall;
        }
    }

    /**
     * Draws the bolts of running actions: strikes from the sky (242) and the two bolts
     * shot from in front of the player along the view (243).
     */
    @SubscribeEvent
    public void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once per render stage, and only this stage draws the bolts, so they are
        // drawn once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // ribbon subtracts this camera position from every world point.
        Vec3 cam = event.getCamera().getPosition();
        PoseStack.Pose pose = event.getPoseStack().last();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer vc = buffers.getBuffer(GalririaRenderTypes.glow(WHITE));
        // Set when any bolt is emitted, so the batch is ended only then.
        boolean drew = false;

        long time = mc.level.getGameTime();
        // iterate over a snapshot of the running effects
        for (ClientActionFx.Fx fx : new java.util.ArrayList<>(ClientActionFx.all())) {
            // Effects whose entity is not loaded in this level are skipped.
            var ent = mc.level.getEntity(fx.entityId());
            if (ent == null) {
                continue;
            }
            if (fx.kind() == ActionFx.SHZ_BOLT) {
                float p = fx.progress(pt);
                if (p > 0.85F) {
                    continue; // no bolt for the tail of the action
                }
                // time/2 steps every 2 ticks, and every third step dims to 0.55: ticks 0 to 1 are
                // dim, 2 to 5 full, and 6 to 7 dim again.
                float flick = (time / 2L) % 3L == 0L ? 0.55F : 1.0F;
                // env fades linearly from 1 at progress 0 to 0 at 0.85, the point where bolts
                // stop, and is then scaled by the flicker.
                float env = ((1.0F - p / 0.85F)) * flick;
                Vec3 tip = ent.getPosition(pt).add(0, ent.getBbHeight() * 0.55, 0);
                // The bits above the two flags hold the linked entity's id plus one, so 0 means
                // there is no linked entity.
                int pickupId = fx.other() >> 2;
                if (pickupId > 0) {
                    var boat = mc.level.getEntity(pickupId - 1);
                    if (boat != null) {
                        Vec3 bt = boat.getPosition(pt).add(0, boat.getBbHeight() * 0.55, 0);
                        // two extra bolts: from the sky to the other entity, then on to the caster
                        bolt(vc, pose, cam, bt.add(0, 40, 0), bt, env, time / 2L + 7L);
                        bolt(vc, pose, cam, bt, tip, env, time / 2L + 13L);
                    }
                }
                // The main strike starts 40 blocks up, offset 1.5 on x and -1.0 on z, so it slants
                // down to the chest point. Seeding with time/2 keeps its shape for two ticks, and
                // the +7 and +13 offsets above give the other bolts different shapes.
                bolt(vc, pose, cam, tip.add(1.5, 40, -1.0), tip, env, time / 2L);
                drew = true;
                continue;
            }
            // bolts from in front of the chest to the first block along the view (max 28 blocks)
            if (fx.kind() == ActionFx.SHZ_BEAM && ent instanceof Player lp) {
                Vec3 eye = lp.getEyePosition(pt);
                Vec3 look = lp.getViewVector(pt);
                // The default end is 28 blocks along the view. The clip against block collision
                // shapes, which ignores fluids, shortens it to the first block hit.
                Vec3 hit = eye.add(look.scale(28));
                BlockHitResult br = mc.level.clip(new ClipContext(eye, hit,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, lp));
                if (br.getType() != HitResult.Type.MISS) {
                    hit = br.getLocation();
                }
                // The start point is 0.45 below the eyes and 0.6 forward along the view.
                Vec3 palm = eye.add(0, -0.45, 0).add(look.scale(0.6));
                // Two bolts share the same path with different strengths and seeds. Seeding with
                // the full game time reshapes them every tick.
                bolt(vc, pose, cam, palm, hit, 0.9F, time);
                bolt(vc, pose, cam, palm, hit, 0.5F, time + 3L);
                drew = true;
            }
        }
        if (drew) {
            // Flushes the glow batch so the ribbons draw during this stage.
            buffers.endBatch(GalririaRenderTypes.glow(WHITE));
        }
    }

    private static final int CORE = 0xEAF6FF;
    private static final int GLOW = 0x3C8CFF;
    private static final int OUTER = 0x1E4BFF;

    private static void bolt(VertexConsumer vc, PoseStack.Pose pose, Vec3 cam, Vec3 top,
            Vec3 bot, float k, long seed) {
        bolt(vc, pose, cam, top, bot, k, seed, CORE, GLOW, OUTER);
    }

    /** A jittered, forked bolt from {@code top} to {@code bot} in the given colours. */
    public static void bolt(VertexConsumer vc, PoseStack.Pose pose, Vec3 cam, Vec3 top,
            Vec3 bot, float k, long seed, int CORE, int GLOW, int OUTER) {
        // The seed mixes the caller's seed with the endpoints, so the same seed and endpoints give
        // the same bolt shape.
        java.util.Random rng = new java.util.Random(seed * 31L + (long) (top.x * 7 + bot.z * 13));
        Vec3 dir = bot.subtract(top);
        double len = dir.length();
        // There are at least 6 segments, about 1.4 per block: a 40-block strike gets 56 and a
        // 2-block bolt gets 6.
        int segs = Math.max(6, (int) (len * 1.4));
        Vec3 prev = top;
        Vec3 side = FxGeometry.perpendicular(dir.normalize());
        // side2 is perpendicular to both side and the direction, so the jitter spreads over two
        // axes.
        Vec3 side2 = side.cross(dir.normalize());
        for (int i = 1; i <= segs; i++) {
            double u = (double) i / segs;
            // Jitter is zero at the ends and largest mid-bolt (the sine of u times pi), capped at
            // 1.6: for a 40-block bolt, 0.05 times 40 gives 2.0, which is capped to 1.6. The last
            // point gets no jitter, so the bolt ends exactly on bot.
            double jitter = (i == segs) ? 0 : Math.min(1.6, len * 0.05) * Math.sin(u * Math.PI);
            Vec3 pt = top.add(dir.scale(u))
                    .add(side.scale((rng.nextDouble() - 0.5) * 2 * jitter))
                    .add(side2.scale((rng.nextDouble() - 0.5) * 2 * jitter));
            // Each segment gets three layered ribbons, widest and faintest first, narrowest and
            // brightest last, all scaled by k.
            ribbon(vc, pose, cam, prev, pt, 0.35f, argb(0.35f * k, OUTER));
            ribbon(vc, pose, cam, prev, pt, 0.16f, argb(0.8f * k, GLOW));
            ribbon(vc, pose, cam, prev, pt, 0.06f, argb(1.0f * k, CORE));
            // About 18% of segments fork, never the last two. A fork reaches up to 1.5 either way
            // on each side axis and 8% of the bolt length onward. The random draws come in a fixed
            // order, so adding or moving one changes every shape for a given seed.
            if (rng.nextFloat() < 0.18f && i < segs - 1) {
                Vec3 fork = pt.add(side.scale((rng.nextDouble() - 0.5) * 3.0))
                        .add(dir.normalize().scale(len * 0.08))
                        .add(side2.scale((rng.nextDouble() - 0.5) * 3.0));
                ribbon(vc, pose, cam, pt, fork, 0.10f, argb(0.6f * k, GLOW));
                ribbon(vc, pose, cam, pt, fork, 0.04f, argb(0.9f * k, CORE));
            }
            prev = pt;
        }
    }

    /** A camera-facing quad ribbon between two world points (manual camera offset). */
    private static void ribbon(VertexConsumer vc, PoseStack.Pose pose, Vec3 cam, Vec3 a,
            Vec3 b, float width, int argb) {
        Vec3 ra = a.subtract(cam);
        Vec3 rb = b.subtract(cam);
        // Points are camera-relative. Crossing the segment with the midpoint's offset from the
        // camera gives a vector perpendicular to both, so the ribbon's width lies across the view.
        Vec3 seg = rb.subtract(ra);
        Vec3 toCam = ra.add(rb).scale(0.5);
        Vec3 w = seg.cross(toCam);
        // Skips a zero-length segment, or one pointing straight at the camera, where the cross
        // product vanishes and cannot be normalised.
        if (w.lengthSqr() < 1.0e-8) {
            return;
        }
        w = w.normalize().scale(width * 0.5);
        // The vertices go around the quad: a+w, b+w, b-w, then a-w.
        quadV(vc, pose, ra.add(w), argb);
        quadV(vc, pose, rb.add(w), argb);
        quadV(vc, pose, rb.subtract(w), argb);
        quadV(vc, pose, ra.subtract(w), argb);
    }

    private static void quadV(VertexConsumer vc, PoseStack.Pose pose, Vec3 p, int argb) {
        // Every vertex samples the texture's centre. 15728880 packs full block and sky light, so
        // the bolt ignores world lighting.
        vc.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(argb).setUv(0.5f, 0.5f).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15728880).setNormal(pose, 0f, 1f, 0f);
    }

    private static int argb(float a, int rgb) {
        // Alpha is clamped to [0, 1] and scaled into the top byte; for example, 0.35 gives
        // round(89.25) = 89.
        return Math.round(Mth.clamp(a, 0f, 1f) * 255f) << 24 | (rgb & 0xFFFFFF);
    }

    /** White and blue screen flash for the local player's own strike (242), fading after the hit. */
    @SubscribeEvent
    public void onHud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        ClientActionFx.Fx fx = ClientActionFx.get(mc.player.getId(), ActionFx.SHZ_BOLT);
        if (fx == null) {
            return;
        }
        float p = fx.progress(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        // k is 0 until progress 0.42, jumps to 1 there and fades to 0 by 0.67; for example, p =
        // 0.545 gives k = 0.5.
        float k = p < 0.42f ? 0f : Math.max(0f, 1f - (p - 0.42f) / 0.25f);
        if (k <= 0f) {
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        // White uses k squared, so it fades faster than blue: at k = 0.5, white alpha is
        // round(54.19) = 54 and blue is round(44.63) = 45.
        int whiteAlpha = Math.round(k * k * 0.85f * 255f) << 24 | 0xFFFFFF;
        int blueAlpha = Math.round(k * 0.35f * 255f) << 24 | 0x5AA0FF;
        // Blue is filled first and white is laid over it.
        g.fill(0, 0, g.guiWidth(), g.guiHeight(), blueAlpha);
        g.fill(0, 0, g.guiWidth(), g.guiHeight(), whiteAlpha);
    }

    @SubscribeEvent
    public void onGuiLayer(RenderGuiLayerEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        if (event.getName().equals(VanillaGuiLayers.FOOD_LEVEL) && changed(mc.player.getId())) {
            event.setCanceled(true); // no food bar while changed
        }
    }

    // texture used for the glow render type
    private static final ResourceLocation WHITE =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/effect/white.png");
}
