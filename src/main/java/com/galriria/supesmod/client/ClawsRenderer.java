package com.galriria.supesmod.client;

import com.galriria.supesmod.power.ActionFx;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;

/**
 * Draws the extending claw blades on the player's own first-person arm: the middle blade and
 * the outer pair extend separately.
 */
public final class ClawsRenderer {

    /**
     * True while the claws are out for this player by entity id; extension amounts come separately
     * from middleOut and outerOut.
     */
    public static boolean out(Player player) {
        return ClientClaws.out(player.getId());
    }

    /** How far any blade is currently extended. */
    public static float shown(Player player, float partialTick) {
        return ClientClawAnim.any(player.getId(), partialTick);
    }

    /** Extension of the middle blade; the outer pair has its own. */
    public static float middleOut(Player player, float partialTick) {
        return ClientClawAnim.middle(player.getId(), partialTick);
    }

    public static float outerOut(Player player, float partialTick) {
        return ClientClawAnim.outer(player.getId(), partialTick);
    }

    public static final ResourceLocation BONE = ResourceLocation.fromNamespaceAndPath("galriria",
            "textures/entity/bone_claws.png");

    public static final ResourceLocation ADAMANTIUM = ResourceLocation.fromNamespaceAndPath("galriria",
            "textures/entity/adamantium_claws.png");

    /** Metal blades while action 133 is live on the player; bone otherwise. */
    public static ResourceLocation texture(Player player) {
        return ClientActionFx.has(player.getId(), ActionFx.WOL_METAL) ? ADAMANTIUM : BONE;
    }

    private static final int FULL_LIGHT = 0xF000F0;
    /** Sideways offset from the arm pivot, in model pixels. */
    private static final float OUT = 2f;
    /** Down the arm to the knuckles, in model pixels. */
    private static final float DOWN = 8.5f;
    /**
     * LENGTH, BASE_R and SPACING are in blocks as used; only OUT and DOWN are divided by 16 when
     * applied. 0.47 blocks is about 7.5 model pixels.
     */
    private static final float FORWARD = 0;
    private static final float LENGTH = 0.47f;
    private static final float BASE_R = 0.03f;
    /** Knuckle spacing along the fist (arm-local Z). */
    private static final float SPACING = 0.095f;

    /** How far the blade curves inward toward the tip. */
    private static final float ARCH = 0.13f;
    /**
     * RINGS + 1 rings are built, the last a zero-radius tip, giving RINGS * SIDES quads per blade:
     * 9 * 5 = 45.
     */
    private static final int RINGS = 9;
    private static final int SIDES = 5;
    /**
     * Applied after the knuckle offset, so the blades pivot at the knuckles, not at the shoulder.
     */
    private static final float TILT_DEGREES = 6;

    /** True when only the main hand shows blades. */
    public static boolean single(Player player) {
        return ClientClaws.single(player.getId());
    }

    public static boolean firstPersonSelf(Player player) {
        Minecraft minecraft = Minecraft.getInstance();
        return player == minecraft.player && minecraft.options.getCameraType().isFirstPerson();
    }

    /** Draws the three knuckle blades of one hand in the arm's posed space. */
    public static void hand(PoseStack ps, VertexConsumer vc, int light, boolean left, float middleOut, float outerOut) {
        // Skipping near-zero extension keeps fully retracted blades from emitting degenerate
        // geometry.
        if (middleOut <= .001f && outerOut <= .001f) return;
        float side = left ? 1 : -1;
        // The arch bends opposite to the sideways offset.
        float inward = -side;
        ps.pushPose();
        ps.translate(side * OUT / 16f, DOWN / 16f, FORWARD);
        ps.mulPose(Axis.XP.rotationDegrees(-TILT_DEGREES));
        // i = -1, 0, 1 puts the middle blade at z = 0 and the outer pair at ±SPACING. i also seeds
        // each blade's wobble phase.
        for (int i = -1; i <= 1; i++) {
            float extended = i == 0 ? middleOut : outerOut;
            if (extended <= .001f) continue;
            // Extension 0.25 gives buried 0.75, so only the last quarter of the blade is built.
            blade(ps.last(), vc, light, i * SPACING, inward, i, 1 - extended);
        }
        ps.popPose();
    }

    /**
     * One blade as a tapered, slightly curved tube of {@link #RINGS} rings with {@link #SIDES}
     * sides each. {@code buried} is the fraction of the blade still hidden in the hand.
     */
    private static void blade(PoseStack.Pose pose, VertexConsumer vc, int light,
                              float alongKnuckles, float inward, int which, float buried) {
        // Per-blade phase so the unevenness doesn't line up across the blades.
        float phase = which * 1.3f;
        float[][][] rings = new float[RINGS + 1][][];
        // From the knuckles (t=0) to the tip (t=1); buried blades only tile what shows.
        float cut = Math.max(0, Math.min(1, buried));
        for (int i = 0; i <= RINGS; i++) {
            // Rings span t from cut to 1. With cut 0.75, y runs from 0 to 0.47 * 0.25 ≈ 0.1175, so
            // the visible part starts at the knuckles.
            float t = cut + (1 - cut) * (i / (float) RINGS);
            float y = LENGTH * (t - cut);
            // Curves inward, steepest at the tip.
            float x = inward * ARCH * (float) (Math.pow(t, 1.75) - Math.pow(cut, 1.75));
            float z = alongKnuckles;
            // Fades to nothing — the tip is a point.
            float taper = (float) Math.pow(1.0 - t, .70);
            // The radius wobbles slightly along the length so it is not a smooth cone.
            float uneven = 1 + .07f * (float) Math.sin(t * 12.0 + phase);
            // Taper is already 0 at t = 1; forcing 0 keeps the tip exactly one point.
            float r = i == RINGS ? 0 : BASE_R * taper * uneven;
            float[][] ring = new float[SIDES][];
            for (int k = 0; k < SIDES; k++) {
                double a = k / (double) SIDES * Math.PI * 2;
                // Flattened in X so the blade reads as an edge rather than a round spike.
                ring[k] = new float[]{x + (float) (Math.cos(a) * r * .42), y, z + (float) (Math.sin(a) * r)};
            }
            rings[i] = ring;
        }
        // Quads join ring i to ring i + 1. u runs around the blade, v along it by ring index, so
        // the texture spans only the visible part.
        for (int i = 0; i < RINGS; i++) {
            float vA = i / (float) RINGS;
            float vB = (i + 1) / (float) RINGS;
            for (int k = 0; k < SIDES; k++) {
                // Wraps the last side back to the first to close the tube.
                int j = (k + 1) % SIDES;
                float[] a0 = rings[i][k], a1 = rings[i][j], b1 = rings[i + 1][j], b0 = rings[i + 1][k];
                // Outward face normal in the ring's plane.
                float nx = (a0[0] + a1[0]) * 0.5f - centre(rings[i], 0);
                float nz = (a0[2] + a1[2]) * 0.5f - centre(rings[i], 2);
                float len = (float) Math.sqrt(nx * nx + nz * nz);
                // Near-zero normals on almost fully buried blades are left unscaled rather than
                // divided by about zero.
                if (len > 1e-4f) { nx /= len; nz /= len; }
                float uA = k / (float) SIDES, uB = (k + 1) / (float) SIDES;
                vert(vc, pose, a0, uA, vA, light, nx, nz);
                vert(vc, pose, a1, uB, vA, light, nx, nz);
                vert(vc, pose, b1, uB, vB, light, nx, nz);
                vert(vc, pose, b0, uA, vB, light, nx, nz);
            }
        }
    }

    /**
     * For a regular ring this equals the ring's own x or z, since the cosines and sines cancel.
     */
    private static float centre(float[][] ring, int axis) {
        float sum = 0;
        for (float[] p : ring) sum += p[axis];
        return sum / ring.length;
    }

    private static void vert(VertexConsumer vc, PoseStack.Pose pose, float[] p,
                             float u, float v, int light, float nx, float nz) {
        // Colour -1 is opaque white, so the texture shows unchanged.
        vc.addVertex(pose, p[0], p[1], p[2]).setColor(-1).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                // Slight upward tilt on the face normal.
                .setNormal(pose, nx, .15f, nz);
    }

    @SubscribeEvent
    public void onRenderArm(RenderArmEvent event) {
        AbstractClientPlayer player = event.getPlayer();
        float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        float middleOut = middleOut(player, pt);
        float outerOut = outerOut(player, pt);
        // Returns before touching the shared player model when nothing would be drawn.
        if (middleOut <= .001f && outerOut <= .001f) return;
        boolean left = event.getArm() == HumanoidArm.LEFT;
        // Single mode: only the main arm gets blades.
        if (single(player) && (event.getArm() != player.getMainArm())) return;
        ModelPart arm = firstPersonArm(player, left);
        if (arm == null) return;
        MultiBufferSource buffers = event.getMultiBufferSource();
        // No-cull, so every blade face shows whatever its winding. The texture follows the local
        // player's action state.
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(
                texture(Minecraft.getInstance().player)));
        PoseStack ps = event.getPoseStack();
        // Push and pop keep the arm transform from leaking into the rest of the arm render.
        ps.pushPose();
        arm.translateAndRotate(ps);
        hand(ps, vc, event.getPackedLight(), left, middleOut, outerOut);
        ps.popPose();
    }

    /**
     * Poses the player model at rest (no attack swing, crouch or swim) and returns the
     * requested arm, so the blades follow the first-person arm transform.
     */
    private static ModelPart firstPersonArm(AbstractClientPlayer player, boolean left) {
        // Returns null when this player is not drawn by a PlayerRenderer.
        if (!(Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(player)
                instanceof PlayerRenderer renderer)) return null;
        PlayerModel<AbstractClientPlayer> model = renderer.getModel();
        // These writes overwrite fields on the renderer's shared model so the arm is posed as at
        // rest.
        model.attackTime = 0;
        model.crouching = false;
        model.swimAmount = 0;
        model.setupAnim(player, 0, 0, 0, 0, 0);
        ModelPart arm = left ? model.leftArm : model.rightArm;
        // Set after setupAnim so the arm's forward swing is zeroed whatever the animation chose.
        arm.xRot = 0;
        return arm;
    }
}
