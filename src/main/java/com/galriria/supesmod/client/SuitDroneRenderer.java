package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galriria.supesmod.entity.SuitDroneEntity;
import com.galriria.supesmod.power.ActionFx;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** Renders a suit drone with the player model and the mark's skin. In the flying modes the body leans forward as the drone
 *  picks up speed. The {@code parts} bitmask selects which body parts are drawn. */
public class SuitDroneRenderer extends LivingEntityRenderer<SuitDroneEntity, PlayerModel<SuitDroneEntity>> {

    public SuitDroneRenderer(EntityRendererProvider.Context context) {
        // 0.5 is the shadow radius.
        super(context, new Posed(context.bakeLayer(ModelLayers.PLAYER)), 0.5F);
        this.addLayer(new Lamps(this));
    }

    // Per-drone lean, smoothed client-side so the tilt eases toward its target instead of snapping: id -> current 0..1.
    private static final Map<Integer, Float> TILT = new ConcurrentHashMap<>();
    private static float tiltNow;   // latest tilt computed by tilt() for the current render

    /** Lean 0..1 for a drone id — 0 = upright, 1 = full forward lean. */
    public static float tiltOf(int id) { return TILT.getOrDefault(id, 0f); }

    private static float tilt(SuitDroneEntity drone) {
        int mode = drone.mode();
        boolean flies = mode == 1 || mode == 8 || mode == 4 || mode == 2;
        double dx = drone.getX() - drone.xo, dy = drone.getY() - drone.yo, dz = drone.getZ() - drone.zo;
        double speed = Math.sqrt(dx * dx + dy * dy + dz * dz);             // blocks/tick at this frame
        // Flying modes are 1, 2, 4 and 8. Lean starts above 0.10 blocks/tick and is full at 0.55;
        // for example, 0.325 gives 0.5.
        float want = flies ? (float) Mth.clamp((speed - 0.10) / 0.45, 0.0, 1.0) : 0f;   // lean only when it's actually moving fast
        float had = TILT.getOrDefault(drone.getId(), 0f);
        // Each render call closes 12% of the remaining gap. From 0 toward 1 that gives 0.12, then
        // 0.2256, then about 0.32.
        float now = had + (want - had) * 0.12f;                            // ease toward the target
        // Once it has settled this close to zero with nothing to lean toward, the entry is dropped
        // and the drone is reported fully upright.
        if (now < 0.004f && want == 0f) { TILT.remove(drone.getId()); return 0f; }
        TILT.put(drone.getId(), now);
        return now;
    }

    /** The baked player model, but it resets every part's pose on each call, poses the limbs by mode and makes the outer
     *  layers follow their parts. */
    private static final class Posed extends PlayerModel<SuitDroneEntity> {
        /**
         * false selects the wide-arm player layout.
         */
        Posed(ModelPart part) { super(part, false); }
        @Override
        public void setupAnim(SuitDroneEntity drone, float limbSwing, float limbSwingAmount, float ageInTicks,
                              float netHeadYaw, float headPitch) {
            // The one model instance is shared by all drones, so any rotation set for the previous
            // drone (such as the yRot set below) would carry over without this reset. Mode 9
            // relies on it to leave the limbs neutral.
            for (ModelPart part : new ModelPart[]{this.head, this.body, this.rightArm, this.leftArm, this.rightLeg, this.leftLeg})
                part.resetPose();
            int mode = drone.mode();
            float tilt = tiltNow;          // how much the flight lean kicks in (set just before model setup)
            if (mode == 5) {
                // Both arms and legs swing together with the attack; sin(attackTime*pi) sweeps 0→1→0 over the swing.
                drone.parts();
                // At mid-swing windup is 1, so each arm reaches about -2.2 rad and each leg -1.4
                // rad.
                float windup = attackTime > 0F ? Mth.sin(attackTime * Mth.PI) : 0F;
                float hover = Mth.sin(ageInTicks * 0.25F + drone.getId()) * 0.15F;   // small idle flex
                rightArm.xRot = -0.4F + hover - 1.8F * windup;
                rightArm.zRot = 0.1F * hover;
                leftArm.xRot  = -0.4F - hover - 1.8F * windup;     // the other arm in unison (with its opposite roll)
                leftArm.zRot  = -0.1F * hover;
                rightLeg.xRot = 0.3F * hover - 1.4F * windup;
                leftLeg.xRot  = -0.3F * hover - 1.4F * windup;
                this.head.yRot = netHeadYaw * Mth.DEG_TO_RAD;
                this.head.xRot = headPitch * Mth.DEG_TO_RAD + 0.1F * hover;
            } else if (mode == 9) {
                // No limb pose — the whole body is spun in setupRotations.
            } else {
                this.rightArm.zRot = 0.05F;
                this.leftArm.zRot = -0.05F;

                // Head follows the look direction, eased off as the lean kicks in.
                this.head.yRot = netHeadYaw * Mth.DEG_TO_RAD * (1.0F - tilt);
                this.head.xRot = headPitch * Mth.DEG_TO_RAD * (1.0F - tilt);
                if (tilt > 0.0F) {
                    // Leaning in flight: head tipped down, arms trailing back and out, legs slightly back.
                    this.head.xRot += -1.05F * tilt;
                    this.rightArm.xRot = 0.32F * tilt;
                    this.leftArm.xRot  = 0.32F * tilt;
                    this.rightArm.zRot += 0.16F * tilt;
                    this.leftArm.zRot  -= 0.16F * tilt;
                    this.rightLeg.xRot = 0.06F * tilt;
                    this.leftLeg.xRot  = 0.06F * tilt;
                }
                // Later assignments win, so a swing overrides the raised arm, which overrides the
                // flight-lean arm pose.
                if (ClientActionFx.has(drone.getId(), ActionFx.DRONE_AIM)) {
                    // Right arm raised straight forward, following the head pitch.
                    this.rightArm.xRot = -Mth.HALF_PI + headPitch * Mth.DEG_TO_RAD;
                    this.rightArm.yRot = -0.06F;
                    this.rightArm.zRot = 0.0F;
                }
                if (this.attackTime > 0.0F) {
                    // A swing is in progress: the right arm follows a single arc over the swing.
                    this.rightArm.xRot = -1.7F * Mth.sin(this.attackTime * Mth.PI);
                    this.rightArm.yRot = -0.2F;
                }
            }
            // The outer layers don't inherit their parts' poses, so they copy them by hand to stay flush.
            this.hat.copyFrom(this.head);
            this.jacket.copyFrom(this.body);
            this.rightSleeve.copyFrom(this.rightArm);
            this.leftSleeve.copyFrom(this.leftArm);
            this.rightPants.copyFrom(this.rightLeg);
            this.leftPants.copyFrom(this.leftLeg);
        }
    }

    /** Rotates the whole body on top of the base rotations: the forward flight lean while {@link #tiltNow} is set, otherwise
     *  a tumble with sway in mode 5 or a fast spin in mode 9. */
    @Override
    protected void setupRotations(SuitDroneEntity drone, PoseStack ps, float ageInTicks, float bodyYaw, float partialTicks, float scale) {
        super.setupRotations(drone, ps, ageInTicks, bodyYaw, partialTicks, scale);
        // Because tilt eases back down, a drone that has just switched from a flying mode into
        // mode 5 or 9 keeps leaning until tilt drops to 0.01 or below, and only then tumbles or
        // spins.
        if (tiltNow > 0.01F) {
            // In flight: pitch the whole body forward, eased in by tilt and reduced by the current pitch.
            float pitch = Mth.lerp(partialTicks, drone.xRotO, drone.getXRot());
            // For example, tilt 1 with pitch 0 gives -90°, and tilt 0.5 with pitch 20 gives 0.5 ×
            // -110 = -55°.
            ps.mulPose(Axis.XP.rotationDegrees(tiltNow * (-90.0F - pitch)));
        } else if (drone.mode() == 5) {
            // Tumble forward with speed and sway, rotating about a centre picked from the visible parts.
            int p = drone.parts();
            // The first match wins: head 1.75, else any leg 0.4, else body 1.1, else 1.2.
            // Translating up, rotating and translating back pivots the body at that height instead
            // of at the feet.
            float carrierCenter = ((p & 0x01) != 0 ? 1.75F : (p & 0x30) != 0 ? 0.4F : (p & 0x02) != 0 ? 1.1F : 1.2F) * scale;
            float t = drone.tickCount + partialTicks;
            double sdx = drone.getX() - drone.xo, sdy = drone.getY() - drone.yo, sdz = drone.getZ() - drone.zo;
            // Speed saturates at 0.8 blocks/tick; 0.4 gives 0.5.
            float spd = (float) Math.min(1.0, Math.sqrt(sdx * sdx + sdy * sdy + sdz * sdz) / 0.8);
            float pch = Mth.lerp(partialTicks, drone.xRotO, drone.getXRot());
            ps.translate(0.0F, carrierCenter + Mth.sin(t * 0.18F + drone.getId()) * 0.06F, 0.0F);  // soft hover bob
            // At full speed and zero pitch this is -75°.
            ps.mulPose(Axis.XP.rotationDegrees(spd * (-75.0F - pch * 0.5F)));                      // tumble forward
            // The sway is 14° at rest and shrinks to 7° at full speed.
            ps.mulPose(Axis.ZP.rotationDegrees(Mth.sin(t * 0.13F + drone.getId() * 1.7F) * 14.0F * (1.0F - spd * 0.5F)));  // sway/roll
            ps.translate(0.0F, -carrierCenter, 0.0F);
        } else if (drone.mode() == 9) {
            // Spin the whole body fast and off-axis about a centre picked from the visible parts.
            int p = drone.parts();
            // There is no 1.2 fallback here; 1.1 is used whenever neither the head nor a leg is
            // shown.
            float carrierCenter = ((p & 0x01) != 0 ? 1.75F : (p & 0x30) != 0 ? 0.4F : 1.1F) * scale;
            float t = drone.tickCount + partialTicks;
            // 21° per tick at 20 ticks per second is 420° per second; the X axis turns at 0.7 of
            // that rate.
            float spin = t * 21.0F + drone.getId() * 40.0F;       // desynced so each drone tumbles its own way
            ps.translate(0.0F, carrierCenter, 0.0F);
            ps.mulPose(Axis.YP.rotationDegrees(spin));
            ps.mulPose(Axis.XP.rotationDegrees(spin * 0.7F));
            ps.translate(0.0F, -carrierCenter, 0.0F);
        }
    }

    private static ResourceLocation skin(SuitDroneEntity drone, String glow) {
        // For example, mark 3 with "_glow" gives textures/entity/suit/mark_3_glow.png.
        return ResourceLocation.fromNamespaceAndPath("galriria", "textures/entity/suit/mark_" + drone.mark() + glow + ".png");
    }

    @Override
    public ResourceLocation getTextureLocation(SuitDroneEntity drone) {
        return skin(drone, "");
    }

    // A plain white texture — the lamp boxes are tinted by their vertex color.
    private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath("galriria", "textures/effect/white.png");

    /** Draw an axis-aligned box of six quads with the same UV rectangle on every face. */
    private static void box(com.mojang.blaze3d.vertex.VertexConsumer vc, PoseStack.Pose pose,
                            float x0, float y0, float z0, float x1, float y1, float z1,
                            float u0, float v0, float u1, float v1, int light, int color) {
        // The fifth entry of each face is its normal, not a corner.
        float[][][] faces = {
            {{x0,y0,z1},{x1,y0,z1},{x1,y1,z1},{x0,y1,z1},{0,0,1}},   // +z
            {{x1,y0,z0},{x0,y0,z0},{x0,y1,z0},{x1,y1,z0},{0,0,-1}},  // -z
            {{x1,y0,z1},{x1,y0,z0},{x1,y1,z0},{x1,y1,z1},{1,0,0}},   // +x
            {{x0,y0,z0},{x0,y0,z1},{x0,y1,z1},{x0,y1,z0},{-1,0,0}},  // -x
            {{x0,y1,z1},{x1,y1,z1},{x1,y1,z0},{x0,y1,z0},{0,1,0}},   // +y (top)
            {{x0,y0,z0},{x1,y0,z0},{x1,y0,z1},{x0,y0,z1},{0,-1,0}},  // -y (bottom)
        };
        // UV corners follow the vertex order, with v1 at the bottom because texture v grows
        // downward.
        float[][] uv = {{u0,v1},{u1,v1},{u1,v0},{u0,v0}};
        for (float[][] face : faces) {
            for (int i = 0; i < 4; i++) {
                vc.addVertex(pose, face[i][0], face[i][1], face[i][2])
                        .setColor(color).setUv(uv[i][0], uv[i][1])
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(pose, face[4][0], face[4][1], face[4][2]);
            }
        }
    }

    /** Mode 2, mark 7: draws the drone as a small spinning pod of boxes textured from the skin, with glowing lamp boxes. */
    private void pod(SuitDroneEntity drone, float partialTicks, PoseStack ps, MultiBufferSource buffer, int light) {
        float yaw = Mth.rotLerp(partialTicks, drone.yRotO, drone.getYRot());
        float pitch = Mth.lerp(partialTicks, drone.xRotO, drone.getXRot());
        // At 9° per tick, a full roll takes 40 ticks.
        float spin = (drone.tickCount + partialTicks) * 9F;   // slow roll about the flight axis

        ps.pushPose();
        ps.translate(0, 0.90F, 0);
        // The pod skips super.render, so it applies its own yaw and pitch here.
        ps.mulPose(Axis.YP.rotationDegrees(-yaw));
        ps.mulPose(Axis.XP.rotationDegrees(pitch));
        ps.mulPose(Axis.ZP.rotationDegrees(spin));

        com.mojang.blaze3d.vertex.PoseStack.Pose pose = ps.last();
        var casing = buffer.getBuffer(RenderType.entityCutoutNoCull(skin(drone, "")));
        // This converts 64-pixel skin coordinates to UVs, so 20 pixels becomes 0.3125.
        float p = 1F / 64F;
        // UVs are in skin pixels (64x64).
        box(casing, pose, -0.27F, -0.21F, -0.7F, 0.27F, 0.21F, 0.52F,
            20F*p, 20F*p, 28F*p, 32F*p, light, 0xFFFFFFFF);
        box(casing, pose, -0.2F, -0.16F, 0.52F, 0.2F, 0.16F, 0.82F,
            8F*p, 8F*p, 16F*p, 16F*p, light, 0xFFFFFFFF);
        box(casing, pose, -0.12F, -0.1F, 0.82F, 0.12F, 0.1F, 0.96F,
            9F*p, 10F*p, 15F*p, 15F*p, light, 0xFFFFFFFF);
        box(casing, pose, 0.27F, -0.12F, -0.52F, 0.4F, 0.12F, 0.34F,
            44F*p, 20F*p, 48F*p, 32F*p, light, 0xFFFFFFFF);
        box(casing, pose, -0.4F, -0.12F, -0.52F, -0.27F, 0.12F, 0.34F,
            36F*p, 52F*p, 40F*p, 64F*p, light, 0xFFFFFFFF);
        box(casing, pose, -0.15F, 0.21F, -0.62F, 0.15F, 0.33F, 0.22F,
            4F*p, 20F*p, 8F*p, 32F*p, light, 0xFFFFFFFF);
        box(casing, pose, -0.15F, -0.33F, -0.62F, 0.15F, -0.21F, 0.22F,
            20F*p, 52F*p, 24F*p, 64F*p, light, 0xFFFFFFFF);

        // A darker front band, then the emissive lamp boxes.
        float repW = 0.22F, repH = 0.18F;
        box(casing, pose, -repW, -repH, -0.86F, repW, repH, -0.7F,
            20F*p, 28F*p, 28F*p, 32F*p, light, 0xFF707070);
        var visor = buffer.getBuffer(RenderType.entityTranslucentEmissive(WHITE));
        // flick swings between 0.6 and 1.0 and scales only the forward z of the two front lamps.
        float flick = 0.8F + 0.2F * net.minecraft.util.Mth.sin((drone.tickCount + partialTicks) * 1.3F);
        box(visor, pose, -0.15F, -0.12F, -1.2F * flick, 0.15F, 0.12F, -0.86F,
            0, 0, 1, 1, 0xF000F0, 0xE0FFE8B0);
        box(visor, pose, -0.09F, -0.07F, -1.65F * flick, 0.09F, 0.07F, -1.1F,
            0, 0, 1, 1, 0xF000F0, 0x90FFFFFF);
        box(visor, pose, -0.07F, -0.215F, 0.1F, 0.07F, -0.205F, 0.24F,
            0, 0, 1, 1, 0xF000F0, 0xFFBFF4FF);
        ps.popPose();
    }

    @Override
    public void render(SuitDroneEntity drone, float yaw, float partialTicks, PoseStack ps,
                       MultiBufferSource buffer, int light) {
        // The pod path returns before tilt, part visibility, the player model and the Lamps layer
        // are touched.
        if (drone.mode() == 2 && drone.mark() == 7) {
            this.pod(drone, partialTicks, ps, buffer, light);
            return;
        }
        // Must run before super.render, since setupAnim and setupRotations both read tiltNow. It
        // is one static shared by every drone, so it holds this drone's value only until the next
        // drone renders.
        tiltNow = tilt(drone);
        int parts = drone.parts();
        PlayerModel<SuitDroneEntity> m = this.getModel();
        // These flags are set on every render because the shared model keeps the last drone's
        // flags. Bits: 0x01 head, 0x02 body, 0x04 right arm, 0x08 left arm, 0x10 right leg, 0x20
        // left leg, and each outer layer follows its part.
        m.head.visible = m.hat.visible = (parts & 0x01) != 0;
        m.body.visible = m.jacket.visible = (parts & 0x02) != 0;
        m.rightArm.visible = m.rightSleeve.visible = (parts & 0x04) != 0;
        m.leftArm.visible = m.leftSleeve.visible = (parts & 0x08) != 0;
        m.rightLeg.visible = m.rightPants.visible = (parts & 0x10) != 0;
        m.leftLeg.visible = m.leftPants.visible = (parts & 0x20) != 0;
        super.render(drone, yaw, partialTicks, ps, buffer, light);
    }

    @Override
    protected boolean shouldShowName(SuitDroneEntity drone) {
        return false;
    }

    /** Draws the model again with the mark's "_glow" texture at full brightness using the eyes render type. */
    private static final class Lamps extends RenderLayer<SuitDroneEntity, PlayerModel<SuitDroneEntity>> {
        Lamps(RenderLayerParent<SuitDroneEntity, PlayerModel<SuitDroneEntity>> parent) { super(parent); }

        @Override
        public void render(PoseStack ps, MultiBufferSource buffer, int light, SuitDroneEntity drone,
                           float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
                           float netHeadYaw, float headPitch) {
            // It reuses the parent model with the pose and visible flags already set, so hidden
            // parts stay hidden in the glow pass too. 0xF000F0 is full block and sky light.
            this.getParentModel().renderToBuffer(ps,
                    buffer.getBuffer(RenderType.eyes(SuitDroneRenderer.skin(drone, "_glow"))),
                    0xF000F0, OverlayTexture.NO_OVERLAY);
        }
    }
}
