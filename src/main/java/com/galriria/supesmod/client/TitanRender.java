package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galriria.supesmod.client.fx.GalririaRenderTypes;
import com.galriria.supesmod.network.TitanInputC2S;
import com.galriria.supesmod.power.ActionFx;
import com.galriria.supesmod.power.Titans;

import java.util.ArrayList;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.Input;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Renders the player AS a titan: hides the vanilla body and draws the matching {@link TitanModel}
 * skeleton, with bone, muscle and skin layers fading in as the transformation progresses. Also
 * handles titan input, the chase-camera distance and the titan effects.
 */
public final class TitanRender {

    /**
     * Builds the path for one titan texture layer: "attack_muscle" becomes
     * galriria:textures/entity/titan/attack_muscle.png.
     */
    public static ResourceLocation tex(String n) {
        return ResourceLocation.fromNamespaceAndPath("galriria", "textures/entity/titan/" + n + ".png");
    }

    /** The titan form the player currently has active, if any. */
    public static Titans.Kind out(int id) {
        // The first active form whose power maps to a titan kind wins. Forms with no kind are
        // skipped, and null means no titan form is active.
        for (ClientFormStates.Form f : ClientFormStates.all(id)) {
            if (f.active()) {
                Titans.Kind k = Titans.kindOf(f.power());
                if (k != null) return k;
            }
        }
        return null;
    }

    /** Whatever titan form the player owns, active or not — used for the idle muscle layer. */
    private static Titans.Kind owns(int id) {
        // Unlike out, this ignores whether the form is active, so a player with a titan power
        // switched off still gets its kind.
        for (ClientFormStates.Form f : ClientFormStates.all(id)) {
            Titans.Kind k = Titans.kindOf(f.power());
            if (k != null) return k;
        }
        return null;
    }

    /** The pure form: vanilla body swapped for the pure titan model. */
    public static boolean pure(int id) {
        return ClientActionFx.get(id, ActionFx.PURE_TITAN) != null;
    }

    /**
     * The switch covers every Kind, so a new kind won't compile until it gets a spec here.
     */
    public static TitanSpecs.Spec spec(Titans.Kind k) {
        return switch (k) {
            case ATTACK -> TitanSpecs.ATTACK;
            case ARMORED -> TitanSpecs.ARMORED;
            case COLOSSAL -> TitanSpecs.COLOSSAL;
        };
    }

    public static String texName(Titans.Kind k) {
        return switch (k) {
            case ATTACK -> "attack";
            case ARMORED -> "armored";
            case COLOSSAL -> "colossal";
        };
    }

    /** Visual height while grown: the player's scaled height, stretched by the ratio of the
     *  form's height to its hitbox scale. */
    public static float visualHeight(Player p, @org.jetbrains.annotations.Nullable Titans.Kind k) {
        // 1.8 is the player's base height. Example: scale 4, k.height 15, k.scale 5 gives hit 7.2
        // times 15/9, which is 12.
        float hit = 1.8f * p.getScale();
        // A null kind returns the plain scaled hitbox height.
        return k == null ? hit : hit * (float) (k.height / (1.8 * k.scale()));
    }

    // No eye lift is applied for titans.
    public static double eyeLift(Player p) {
        return 0.0;
    }

    @SubscribeEvent
    public void onRenderPlayer(RenderPlayerEvent.Pre e) {
        AbstractClientPlayer p = (AbstractClientPlayer) e.getEntity();
        int id = p.getId();
        float pt = e.getPartialTick();
        // Pure form: swap the body out for the pure titan model at the player's own stature.
        if (pure(id)) {
            e.setCanceled(true);
            draw(e.getPoseStack(), e.getMultiBufferSource(), e.getPackedLight(), p, pt,
                    TitanModel.of(TitanSpecs.PURE),
                    1.8f * p.getScale(), tex("pure"), null, 1.0f, true, null);
            return;
        }
        Titans.Kind k = out(id);
        float progress = ClientTransformAnim.get(id);
        Titans.Kind owned = owns(id);
        if (k == null) {
            // Untransformed, but grown: draw the owned form's muscle layer. Skipped while
            // action 265 plays.
            if (owned != null && p.getScale() > 1.4f && ClientActionFx.get(id, ActionFx.TITAN_CUT) == null) {
                // Cancelling stops the vanilla player model from drawing under the titan layer.
                e.setCanceled(true);
                // The muscle fades in with the growth, mapped onto the form's scale band.
                float left = (float) ((p.getScale() - 1.0) / (owned.scale() - 1.0));
                // Example: scale 2.5 with a form scale of 4 gives left = 1.5/3 = 0.5, so the
                // muscle layer is drawn at half alpha.
                draw(e.getPoseStack(), e.getMultiBufferSource(), e.getPackedLight(), p, pt,
                        TitanModel.of(spec(owned)), visualHeight(p, owned), tex(texName(owned) + "_muscle"),
                        null, Mth.clamp(left, 0f, 1f), false, owned);
            }
            return;
        }
        // The vanilla body is kept only while the player is both near normal size and barely into
        // the transformation.
        if (p.getScale() < 1.15f && progress < 0.05f) return;
        e.setCanceled(true);

        TitanModel model = TitanModel.of(spec(k));
        String base = texName(k);
        boolean berserk = ClientActionFx.get(id, ActionFx.TITAN_BERSERK) != null;
        float h = visualHeight(p, k);

        // Fully formed — skin alone, one draw, no reveal pass.
        if (progress >= 0.999f) {
            // Berserk swaps in the charred skin with its own glow; the Armored form has a glow layer too.
            ResourceLocation glow = berserk ? tex("attack_burn_glow")
                    : (k == Titans.Kind.ARMORED ? tex("armored_glow") : null);
            draw(e.getPoseStack(), e.getMultiBufferSource(), e.getPackedLight(), p, pt, model, h,
                    tex(berserk ? "attack_burn" : base), glow, 1f, false, k);
            // Nape bite: draw the player's own body at the titan's nape.
            if (ClientActionFx.get(id, ActionFx.TITAN_NAPE) != null) drawAtNape(e, p, pt, h, model);
            return;
        }

        // The reveal: bone fades out, muscle fades in over it, then skin over both.
        float bone = progress < 0.45f ? 1f : 1f - Mth.clamp((progress - 0.45f) / 0.20f, 0f, 1f);
        float muscle = Mth.clamp((progress - 0.25f) / 0.25f, 0f, 1f);
        float skin = Mth.clamp((progress - 0.65f) / 0.30f, 0f, 1f);
        // Layers at 0.01 alpha or less are skipped instead of being drawn invisibly.
        if (bone > 0.01f) {
            draw(e.getPoseStack(), e.getMultiBufferSource(), e.getPackedLight(), p, pt, model, h,
                    tex(base + "_bone"), null, bone, false, k);
        }
        if (muscle > 0.01f) {
            // Each layer is drawn slightly larger than the one beneath it so they don't z-fight.
            draw(e.getPoseStack(), e.getMultiBufferSource(), e.getPackedLight(), p, pt, model, h * 1.002f,
                    tex(base + "_muscle"), null, muscle, false, k);
        }
        if (skin > 0.01f) {
            // Skin at 1.004 sits outside muscle at 1.002, which sits outside bone at 1, so each
            // layer stays on top of the one below.
            draw(e.getPoseStack(), e.getMultiBufferSource(), e.getPackedLight(), p, pt, model, h * 1.004f,
                    tex(base), null, skin, false, k); // the real skin over everything
        }
    }

    private static final ResourceLocation WHITE =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/effect/white.png");

    /**
     * Poses the model from the player's state, then renders one textured layer plus any glow,
     * hardening or burn passes. Everything stays inside one push/pop.
     */
    private static void draw(PoseStack ps, MultiBufferSource buffers, int light, AbstractClientPlayer p,
                             float pt, TitanModel model,
                             float height, ResourceLocation texture,
                             @org.jetbrains.annotations.Nullable ResourceLocation glow,
                             float alpha, boolean pure, @org.jetbrains.annotations.Nullable Titans.Kind kind) {
        int id = p.getId();

        TitanModel.Pose pose = new TitanModel.Pose();
        // Size never drops below 1, so small bodies don't stride faster than the player. A 9-block
        // body gives size 5, and its walk position is divided by 5 and then multiplied by 1.3.
        float size = Math.max(1f, height / 1.8f);
        pose.walk = p.walkAnimation.position(pt) / size * 1.3f; // bigger bodies take longer strides
        pose.stride = Math.min(1f, p.walkAnimation.speed(pt) * 1.2f);
        pose.crouch = p.isCrouching();
        pose.sprint = p.isSprinting();
        // Swimming and flying players count as grounded for the pose.
        pose.air = !p.onGround() && !p.isInWater() && !p.getAbilities().flying;
        float bodyYaw = Mth.rotLerp(pt, p.yBodyRotO, p.yBodyRot);
        float headYaw = Mth.rotLerp(pt, p.yHeadRotO, p.yHeadRot);
        // Head yaw is taken relative to the body and wrapped to -180..180 before conversion, so
        // crossing the ±180 seam doesn't spin the head.
        pose.headYaw = Mth.wrapDegrees(headYaw - bodyYaw) * Mth.DEG_TO_RAD;
        // Pitch is damped to 70% of the player's look angle.
        pose.headPitch = Mth.lerp(pt, p.xRotO, p.getXRot()) * Mth.DEG_TO_RAD * 0.7f;
        pose.time = p.tickCount + pt;
        pose.pure = pure;
        pose.jaw = pure ? 0.15f : 0f; // the pure form keeps its jaw slightly open
        // Nape bite: the body slumps in over the first 15 ticks and holds. Set ahead of the
        // action scan so an action layers over the slump.
        ClientActionFx.Fx nape = ClientActionFx.get(id, ActionFx.TITAN_NAPE);
        if (nape != null) {
            // Progress times ticks is divided by 15 and clamped. With 60 ticks at progress 0.1 the
            // slump is 0.4, and from then on it climbs to 1 and stays there.
            pose.slump = Mth.clamp(nape.progress(pt) * nape.ticks() / 15f, 0f, 1f);
        }
        // The first running action in this order drives the pose.
        for (int act : new int[]{ActionFx.TITAN_BITE, ActionFx.TITAN_PUNCH, ActionFx.TITAN_KICK, ActionFx.TITAN_SMASH,
                ActionFx.TITAN_CHARGE, ActionFx.TITAN_SWEEP, ActionFx.TITAN_STOMP, ActionFx.TITAN_ROAR,
                ActionFx.TITAN_FORTRESS, ActionFx.TITAN_STEAM, ActionFx.PURE_DEVOUR}) {
            ClientActionFx.Fx fx = ClientActionFx.get(id, act);
            if (fx != null) {
                pose.action = act;
                pose.actionP = fx.progress(pt);
                break;
            }
        }
        model.pose(pose);

        // Armored during action 257: hide the tassets and knee plates.
        if (kind == Titans.Kind.ARMORED && ClientActionFx.get(id, ActionFx.TITAN_SHED) != null) {
            for (String n : new String[]{"right_tasset", "left_tasset", "right_knee", "left_knee"}) {
                if (model.part(n) != null) model.part(n).visible = false;
            }
        }

        ps.pushPose();
        // 180 minus the body yaw turns the model to face the way the player's body faces.
        ps.mulPose(Axis.YP.rotationDegrees(180f - bodyYaw));
        // Scale the skeleton to the visual height.
        float s = height / model.heightBlocks();
        ps.scale(s, s, s);
        ps.scale(-1f, -1f, 1f); // model units up; world buffers want y-down
        // feet is in model pixels, hence the divide by 16. It is applied after the flip and scale,
        // so it moves along the model's own axes.
        ps.translate(0f, -model.spec.feet() / 16f, 0f); // feet to the ground plane

        // Alpha 0.98 rounds to 250 and takes the cutout type. Alpha 0.97 rounds to 247 and stays
        // translucent.
        int a = Math.round(Mth.clamp(alpha, 0f, 1f) * 255f);
        // Mid-reveal layers are translucent; fully-formed (a>=250) skin stays fully opaque.
        RenderType type = a >= 250
                ? RenderType.entityCutoutNoCull(texture)
                : RenderType.entityTranslucent(texture);
        // The colour is ARGB with white RGB, so only the alpha varies between layers.
        model.render(ps, buffers.getBuffer(type), light, OverlayTexture.NO_OVERLAY,
                (a << 24) | 0xFFFFFF);

        // Glow layer: a full-bright eyes() pass over the formed body.
        if (glow != null && alpha > 0.9f) {
            model.render(ps, buffers.getBuffer(RenderType.eyes(glow)),
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        }

        // Hardening (action 252): a full-bright pass over the hands only, on a fully-formed titan.
        boolean hardening = ClientActionFx.get(id, ActionFx.TITAN_HARDEN) != null;
        if (hardening && alpha > 0.9f) {
            // The model must be switched back with onlyHands(false) before the pose is popped, or
            // later draws of it show only the hands.
            onlyHands(model, true);
            model.render(ps, buffers.getBuffer(RenderType.entityTranslucentEmissive(WHITE)),
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0xD7B8E4FF);
            onlyHands(model, false);
        }

        // Berserk burn: a flickering emissive fire layer over the body.
        if (ClientActionFx.get(id, ActionFx.TITAN_BERSERK) != null && alpha > 0.9f) {
            // flick swings between 0.2 and 1.0, so the burn alpha ranges from 22 to 110.
            float flick = 0.6f + 0.4f * Mth.sin(pose.time * 0.9f);
            int ga = Math.round(110 * flick);
            model.render(ps, buffers.getBuffer(RenderType.entityTranslucentEmissive(tex("attack_burn"))),
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, (ga << 24) | 0xFF8A30);
        }
        ps.popPose();
    }

    /** Nape bite: draws the player's own body, legs hidden, at the titan's nape, turned with the
     *  titan's body yaw. */
    private static void drawAtNape(RenderPlayerEvent.Pre e, AbstractClientPlayer p, float pt,
                                   float titanHeight, TitanModel titan) {
        // This re-poses the renderer's own PlayerModel. Only the leg visibility is saved and
        // restored; the other fields set here stay as set.
        PlayerModel<AbstractClientPlayer> m = e.getRenderer().getModel();
        float bodyYaw = Mth.rotLerp(pt, p.yBodyRotO, p.yBodyRot);
        float headYaw = Mth.rotLerp(pt, p.yHeadRotO, p.yHeadRot);

        PoseStack ps = e.getPoseStack();
        ps.pushPose();
        ps.mulPose(Axis.YP.rotationDegrees(180f - bodyYaw));
        // Sum the pivots from the neck up its parent chain to find the nape position.
        float ny = 0f;
        float nz = 0f;
        String at = "neck";
        // The walk stops at a part with an empty parent or at a name the spec doesn't list.
        while (!at.isEmpty()) {
            final String n = at;
            TitanSpecs.Part part = Arrays.stream(titan.spec.parts())
                    .filter(q -> q.name().equals(n)).findFirst().orElse(null);
            if (part == null) break;
            ny += part.py();
            nz += part.pz();
            at = part.parent();
        }
        // Converts model pixels to blocks at this draw's scale, matching s/16 in draw.
        float k = titanHeight / titan.heightBlocks() / 16f;
        // The Colossal's neck sits on its traps: shift by the traps' offset from the neck pivot.
        if (titan.spec == TitanSpecs.COLOSSAL) {
            TitanSpecs.Part traps = Arrays.stream(titan.spec.parts())
                    .filter(q -> q.name().equals("traps")).findFirst().orElse(null);
            TitanSpecs.Part neck = Arrays.stream(titan.spec.parts())
                    .filter(q -> q.name().equals("neck")).findFirst().orElse(null);
            if (traps != null && neck != null) {
                ny += traps.y() - neck.py();
            }
        }
        // Placed before the y flip below, so positive y here is up. The extra 0.75 lifts the body
        // above the summed pivot point.
        ps.translate(0f, (titan.spec.feet() - ny) * k + 0.75f, nz * k);
        ps.scale(-1f, -1f, 1f);

        m.young = false;
        m.crouching = false; // the slump is ONLY the titan's own
        m.riding = false;
        m.head.xRot = Mth.lerp(pt, p.xRotO, p.getXRot()) * Mth.DEG_TO_RAD;
        m.head.yRot = Mth.wrapDegrees(headYaw - bodyYaw) * Mth.DEG_TO_RAD;
        m.head.zRot = 0f;
        m.body.xRot = m.body.yRot = m.body.zRot = 0f;
        m.rightArm.xRot = -0.5f; m.leftArm.xRot = -0.5f; // arms up, hands apart
        m.rightArm.yRot = m.leftArm.yRot = 0f;
        m.rightArm.zRot = 0.35f; m.leftArm.zRot = -0.35f;
        // The overlay parts copy their base part's rotation, or the hat, jacket and sleeves would
        // keep an older pose.
        m.hat.copyFrom(m.head);
        m.jacket.copyFrom(m.body);
        m.rightSleeve.copyFrom(m.rightArm);
        m.leftSleeve.copyFrom(m.leftArm);

        // Hide the legs for this draw, then restore them.
        boolean rl = m.rightLeg.visible, ll = m.leftLeg.visible, rp = m.rightPants.visible, lp = m.leftPants.visible;
        // Visibility is restored right after this draw so the player's normal render still shows
        // the legs.
        m.rightLeg.visible = m.leftLeg.visible = m.rightPants.visible = m.leftPants.visible = false;
        m.renderToBuffer(ps, e.getMultiBufferSource().getBuffer(
                        RenderType.entityCutoutNoCull(p.getSkin().texture())),
                e.getPackedLight(), OverlayTexture.NO_OVERLAY);
        m.rightLeg.visible = rl; m.leftLeg.visible = ll;
        m.rightPants.visible = rp; m.leftPants.visible = lp;
        ps.popPose();
    }

    /** Toggles a hands-only pass: other parts skip drawing and the hands scale up 1.2x;
     *  turning it off draws everything again at unit scale. */
    private static void onlyHands(TitanModel model, boolean on) {
        for (TitanSpecs.Part part : model.spec.parts()) {
            ModelPart mp = model.part(part.name());
            // Names the model doesn't hold are skipped.
            if (mp == null) continue;
            boolean hand = part.name().endsWith("_hand");
            // With the pass off, skipDraw is false for every part, so the whole model draws again.
            mp.skipDraw = on && !hand;
            if (hand) {
                float k = on ? 1.2f : 1f;
                mp.zScale = mp.yScale = mp.xScale = k;
            }
        }
    }

    /** Freezes movement input while the nape bite (action 264) plays. */
    @SubscribeEvent
    public void onMovementInput(MovementInputUpdateEvent e) {
        // Only the nape bite freezes input. Both the analog impulses and the key flags are cleared
        // so neither moves the player.
        if (ClientActionFx.get(e.getEntity().getId(), ActionFx.TITAN_NAPE) == null) return;
        Input in = e.getInput();
        in.forwardImpulse = 0f;
        in.leftImpulse = 0f;
        in.right = false;
        in.left = false;
        in.down = false;
        in.up = false;
        in.jumping = false;
    }

    @SubscribeEvent
    public void onTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // While paused, no flames are spawned and the use release waits until the game resumes.
        if (mc.level == null || mc.isPaused()) return;
        // Berserk titans (action 254) shed flames. Iterate a snapshot, since the list may change.
        RandomSource r = mc.level.random;
        for (ClientActionFx.Fx fx : new ArrayList<>(ClientActionFx.all())) {
            Entity en = mc.level.getEntity(fx.entityId());
            if (en == null) continue;
            if (fx.kind() == ActionFx.TITAN_BERSERK) {
                // Four flames per tick, spread across the bounding box width and height and
                // drifting up at 0.08.
                for (int i = 0; i < 4; i++) {
                    mc.level.addParticle(ParticleTypes.FLAME,
                            en.getX() + (r.nextDouble() - 0.5) * en.getBbWidth(),
                            en.getY() + r.nextDouble() * en.getBbHeight(),
                            en.getZ() + (r.nextDouble() - 0.5) * en.getBbWidth(),
                            0, 0.08, 0);
                }
            }
        }
        // The use key was released: tell the server the right input ended.
        if (rightHeld && !mc.options.keyUse.isDown()) {
            // Cleared before sending, so the release goes out exactly once per press.
            rightHeld = false;
            PacketDistributor.sendToServer(new TitanInputC2S(1, false));
        }
    }

    /** The tether (action 249): flickering bolts from the sky down onto the titan, fading out
     *  before the effect ends. */
    @SubscribeEvent
    public void onRenderLevel(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float pt = e.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = e.getCamera().getPosition();
        PoseStack.Pose pose = e.getPoseStack().last();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // One glow buffer is shared by every tether drawn this frame.
        VertexConsumer vc = buffers.getBuffer(GalririaRenderTypes.glow(WHITE));
        boolean drew = false;
        long time = mc.level.getGameTime();
        for (ClientActionFx.Fx fx : new ArrayList<>(ClientActionFx.all())) {
            if (fx.kind() != ActionFx.TITAN_STRIKE) continue;
            Entity en = mc.level.getEntity(fx.entityId());
            if (en == null) continue;
            float p = fx.progress(pt);
            // The bolts are gone by 90% of the effect.
            if (p > 0.9f) continue;
            // Dim to half brightness for two of every six ticks.
            float flick = (time / 2) % 3 == 0 ? 0.5f : 1f;
            // Example: p = 0.45 gives fade 0.5, which drops to 0.25 on dim ticks.
            float fade = (1f - p / 0.9f) * flick;
            Vec3 at = en.getPosition(pt).add(0, en.getBbHeight() * 0.5, 0);
            // The Colossal gets 14 bolts and other kinds get 10.
            int n = fx.other() == Titans.Kind.COLOSSAL.ordinal() ? 14 : 10;
            for (int i = 0; i < n; i++) {
                // Origins are spread around a circle that slowly rotates over time.
                double a = (i / (double) n) * Math.PI * 2 + time * 0.01;
                // Each bolt starts 6 blocks out from the body and 60 blocks above it.
                Vec3 sky = at.add(Math.cos(a) * 6, 60, Math.sin(a) * 6);
                // Bolts land on a small ring around the body's centre.
                Vec3 base = at.add(Math.cos(a) * 0.8, 0, Math.sin(a) * 0.8);
                ShazamFx.bolt(vc, pose, cam, sky, base, fade,
                        (time / 2) + i * 17, 0xFFFDE0, 0xFFD23C, 0xFF9A10);
            }
            drew = true;
        }
        // The batch is flushed only when at least one bolt was drawn.
        if (drew) buffers.endBatch(GalririaRenderTypes.glow(WHITE));
    }

    // Whether a use press was sent to the server and its release is still owed.
    private static boolean rightHeld;

    /** The pure form can't open the inventory. */
    @SubscribeEvent
    public void onScreen(ScreenEvent.Opening e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !pure(mc.player.getId())) return;
        // Both the survival and creative inventory screens are blocked; every other screen opens
        // normally.
        if (e.getNewScreen() instanceof InventoryScreen
                || e.getNewScreen() instanceof CreativeModeInventoryScreen) {
            e.setCanceled(true);
        }
    }

    private static boolean titanNow() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && (out(mc.player.getId()) != null || pure(mc.player.getId()));
    }

    @SubscribeEvent
    public void onClick(InputEvent.InteractionKeyMappingTriggered e) {
        // Only attack and use are taken over. Cancelling stops the vanilla action, and the hand
        // doesn't swing.
        if (!titanNow() || !(e.isAttack() || e.isUseItem())) return;
        e.setCanceled(true);
        e.setSwingHand(false);
        if (e.isAttack()) {
            // Attack sends only a press; no release is tracked for it.
            PacketDistributor.sendToServer(new TitanInputC2S(0, true));
        } else {
            // Use press: the release is sent from onTick once the key comes up.
            rightHeld = true;
            PacketDistributor.sendToServer(new TitanInputC2S(1, true));
        }
    }

    /** No first-person hand is drawn while in a titan or the pure form. */
    @SubscribeEvent
    public void onHand(RenderHandEvent e) {
        if (!titanNow()) return;
        e.setCanceled(true);
    }

    /** Pushes the detached camera out to a chase distance suited to the form: 30 for the
     *  Colossal, 12 for other titans, 7 for the pure form. */
    @SubscribeEvent
    public void onCameraDistance(CalculateDetachedCameraDistanceEvent e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        Titans.Kind k = out(mc.player.getId());
        // -1 means no titan form, which leaves the event's distance untouched.
        float want = k == Titans.Kind.COLOSSAL ? 30f : (k != null ? 12f : (pure(mc.player.getId()) ? 7f : -1f));
        if (want > 0) {
            // Divide out the entity scaling the event applies, so grown bodies keep the set distance.
            e.setDistance(want / Math.max(1f, e.getEntityScalingFactor()));
        }
    }

    @SubscribeEvent
    public void onFov(ComputeFovModifierEvent e) {
        // Titans and the pure form keep a fixed FOV.
        if (e.getPlayer() != null && (out(e.getPlayer().getId()) != null || pure(e.getPlayer().getId()))) e.setNewFovModifier(1.0f);
    }
}
