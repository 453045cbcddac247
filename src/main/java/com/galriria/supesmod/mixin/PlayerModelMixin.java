package com.galriria.supesmod.mixin;

import com.galriria.supesmod.client.ActionAnim;
import com.galriria.supesmod.client.ClientBeams;
import com.galriria.supesmod.client.ClientCellRegen;
import com.galriria.supesmod.client.ClientChamber;
import com.galriria.supesmod.client.ClientDoubleJump;
import com.galriria.supesmod.client.ClientEcho;
import com.galriria.supesmod.client.ClientFormStates;
import com.galriria.supesmod.client.ClientHeldConstruct;
import com.galriria.supesmod.client.ClientLanternDrill;
import com.galriria.supesmod.client.ClientRingShot;
import com.galriria.supesmod.client.ClientSling;
import com.galriria.supesmod.client.ClientSpiderAir;
import com.galriria.supesmod.client.ClientSuitFx;
import com.galriria.supesmod.client.ClientWallCrawl;
import com.galriria.supesmod.client.ClientWebZip;
import com.galriria.supesmod.client.FlightPose;
import com.galriria.supesmod.client.GammaTransformAnim;
import com.galriria.supesmod.client.MarkFiveAssembly;
import com.galriria.supesmod.client.WebWingsLayer;
import com.galriria.supesmod.client.fx.SpaceRenderer;
import com.galriria.supesmod.item.IronSuit;
import com.galriria.supesmod.item.ThorWeapon;
import com.galriria.supesmod.power.BeamType;
import com.galriria.supesmod.power.DoubleJump;
import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.SpectrumManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Client-side pose overrides for the player model, applied at the TAIL of {@link PlayerModel#setupAnim} after vanilla has
 * computed its own angles. Covers transformation/action animations, power stances, the double-jump, web and wall-crawl poses,
 * and the flight pose. The outer skin layers are copied from their base parts after each pose.
 */
@Mixin(PlayerModel.class)
public abstract class PlayerModelMixin {

    /** Transformation, action and cell-regeneration poses, run late (order 2000) after the other TAIL injections. */
    @Inject(method = "setupAnim", at = @At("TAIL"), order = 2000)
    private void galriria$gammaTransform(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        PlayerModel<LivingEntity> m = (PlayerModel<LivingEntity>) (Object) this;
        // The action pose below can override the transformation pose, but only outside the
        // preview.
        GammaTransformAnim.pose(m, entity, ageInTicks);
        // Skip the action pose in the menu/inventory preview, where ageInTicks and limbSwing are both zero.
        if (ageInTicks != 0.0F || limbSwing != 0.0F) {
            ActionAnim.pose(m, entity);
        }
        galriria$copyOuter(m);
        // Cell regeneration poses after the outer layers have been copied.
        ClientCellRegen.pose(m, entity);
    }

    /**
     * This runs at the default mixin order, so it comes before galriria$gammaTransform at order 2000.
     * That means transformation and action poses are applied on top of everything set here.
     */
    @Inject(method = "setupAnim", at = @At("TAIL"))
    private void galriria$flyPose(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        // Non-player entities get none of these poses.
        if (!(entity instanceof Player player)) return;
        PlayerModel<LivingEntity> m = (PlayerModel<LivingEntity>) (Object) this;
        // The helpers galriria$drop, galriria$reach and galriria$part write pivot positions, and a
        // ModelPart keeps them between frames. Resetting x and z here stops a pose from the last
        // frame from shifting this one. The y pivots are not reset here.
        galriria$restPivots(m);
        // Echo touch: right arm reaching forward, everything else neutral.
        if (ClientEcho.touching(player)) {
            m.rightArm.xRot = (float) Math.toRadians(-82.0);
            m.rightArm.yRot = (float) Math.toRadians(14.0);
            m.rightArm.zRot = 0.0F;
            m.leftArm.xRot = 0.0F;
            m.leftArm.yRot = 0.0F;
            m.leftArm.zRot = -0.07F;
            m.rightLeg.xRot = 0.0F; m.rightLeg.yRot = 0.0F; m.rightLeg.zRot = 0.0F;
            m.leftLeg.xRot = 0.0F; m.leftLeg.yRot = 0.0F; m.leftLeg.zRot = 0.0F;
            m.head.xRot = 0.0F; m.head.yRot = 0.0F; m.head.zRot = 0.0F;
            galriria$copyOuter(m);
            return;
        }
        // Inside the chamber: arms spread out to the sides, legs and head neutral.
        if (ClientChamber.inside(player)) {
            float out = (float) Math.toRadians(118.0);
            m.rightArm.xRot = 0.0F;  m.rightArm.yRot = 0.0F; m.rightArm.zRot = out;
            m.leftArm.xRot = 0.0F;   m.leftArm.yRot = 0.0F;  m.leftArm.zRot = -out;
            m.rightLeg.xRot = 0.0F; m.rightLeg.yRot = 0.0F; m.rightLeg.zRot = 0.0F;
            m.leftLeg.xRot = 0.0F; m.leftLeg.yRot = 0.0F; m.leftLeg.zRot = 0.0F;
            m.head.xRot = 0.0F; m.head.yRot = 0.0F; m.head.zRot = 0.0F;
            galriria$copyOuter(m);
            return;
        }
        // Mark V assembly: the body bows forward while the stoop is active, moving head, body and arms together.
        float stoop = MarkFiveAssembly.stoop(player.getId(), 0.0F);
        if (stoop > 0.01F) {
            float t = stoop;
            // Positions are set, not offset. For example, t = 1 puts the head pivot at y 8.95, z
            // −10.98 with xRot 1.5272 rad, and t = 0.5 gives half of each.
            galriria$drop(m.head, m.hat, 8.95F * t, -10.98F * t, 1.5272F * t, 0.0F, 0.0F);
            galriria$drop(m.body, m.jacket, 8.91F * t, -10.91F * t, 1.4835F * t, 0.0F, 0.0F);
            // Arms move down and forward with the bend.
            galriria$reach(m.rightArm, m.rightSleeve, -5.0F + 1.24F * t, 2.0F + 8.89F * t, -9.72F * t, -0.2609F * t, -0.0226F * t, -0.0843F * t);
            galriria$reach(m.leftArm, m.leftSleeve, 5.0F - 1.24F * t, 2.0F + 8.89F * t, -9.72F * t, -0.2609F * t, 0.0226F * t, 0.0843F * t);
            // No galriria$copyOuter call is needed for the stooped parts, because drop and reach
            // already wrote the same values to each overlay. Returning here also skips every later
            // layer, including aiming and flight.
            return;
        }
        float folding = MarkFiveAssembly.clock(player.getId(), 0.0F);
        // A negative clock means no unfold is running. For example, folding 42 gives t = 0.5 and
        // open = min(1, 1.1) = 1. The arms are fully open from about folding 38.2.
        if (folding >= 0.0F) {
            // Unfold: the arms open out and down from the forward pose while the body straightens.
            float t = folding / 84.0F;
            // For example, folding 21 gives t = 0.25 and open = 0.55.
            float open = Math.min(1.0F, t * 2.2F); // fully open partway through, then held
            m.rightArm.xRot = -1.05F + 0.55F * open; m.leftArm.xRot = -1.05F + 0.55F * open;
            m.rightArm.yRot = 0.0F; m.leftArm.yRot = 0.0F;
            m.rightArm.zRot = 0.18F + 0.52F * open; m.leftArm.zRot = -0.18F - 0.52F * open;
            m.rightLeg.xRot = 0.0F; m.rightLeg.yRot = 0.0F; m.rightLeg.zRot = 0.16F;
            m.leftLeg.xRot = 0.0F; m.leftLeg.yRot = 0.0F; m.leftLeg.zRot = -0.16F;
            m.body.xRot = 0.10F * (1.0F - open);
            m.head.xRot = (float) Math.toRadians(headPitch) * 0.3F + 0.22F * (1.0F - open);
            m.head.yRot = (float) Math.toRadians(netHeadYaw) * 0.3F;
            m.head.zRot = 0.0F;
            galriria$copyOuter(m);
            return;
        }
        // Active mid-air double jump.
        if (galriria$doubleJumpPose(m, player)) {
            galriria$copyOuter(m);
            return;
        }
        // Web-wing gliding: arms spread by the glide roll, legs slightly trailing.
        if (WebWingsLayer.gliding(player)) {
            float roll = WebWingsLayer.GLIDE_ROLL;
            m.rightArm.xRot = -0.22F; m.leftArm.xRot = -0.22F;
            m.rightArm.yRot = 0.0F; m.leftArm.yRot = 0.0F;
            m.rightArm.zRot = roll; m.leftArm.zRot = -roll;
            m.rightLeg.xRot = 0.16F; m.rightLeg.yRot = 0.0F; m.rightLeg.zRot = 0.06F;
            m.leftLeg.xRot = 0.16F; m.leftLeg.yRot = 0.0F; m.leftLeg.zRot = -0.06F;
            galriria$copyOuter(m);
            return;
        }
        // Sling, spider launch, web-zip and wall-crawl poses.
        if (galriria$arachnidPose(m, player, ageInTicks, headPitch, netHeadYaw)) {
            galriria$copyOuter(m);
            return;
        }
        // Held constructs and the lantern drill put the arms into the projection pose.
        boolean drill = ClientLanternDrill.out(player.getId());
        // The drill always counts as projecting, so the drill's left-arm pose is only reached
        // through galriria$aimProjection.
        boolean projecting = drill || ClientHeldConstruct.holding(player.getId());
        // Read once so the ground and flight aim passes use the same value.
        boolean twinRings = SpectrumManager.twinned(player);
        // Hand-origin beams raise the firing arm; twin rings can fire from either hand, or both while sneaking.
        BeamType beam = ClientBeams.get(player.getId());
        // The ground pass uses a tilt of 0. If the player is flying, every aim layer is applied
        // again after the flight pose with the real tilt.
        galriria$aimBeam(m, beam, headPitch, netHeadYaw, 0.0F,
                twinRings, ClientBeams.mainHand(player.getId()), twinRings && player.isShiftKeyDown());
        // Suit shots currently being posed: one arm for a repulsor, both arms otherwise.
        ClientSuitFx.Fired shot = player.level() == null ? null : ClientSuitFx.posing(player.getId(), player.level().getGameTime());
        galriria$aimArms(m, shot, headPitch, netHeadYaw, 0.0F);
        galriria$aimProjection(m, player, projecting, drill, headPitch, netHeadYaw, 0.0F);
        // Ring-shot arm raise runs after the other aim layers so it wins its arm.
        galriria$aimBolt(m, player, headPitch, netHeadYaw, 0.0F);

        // Non-flying players keep the aim layers applied above and skip the flight pose.
        if (!FlightPose.isFlying(player)) { galriria$copyOuter(m); return; }

        float lean = FlightPose.lean(player);   // 0 hovering .. 1 full forward flight
        float hover = 1.0F - lean;
        float climb = FlightPose.climb(player); // -1 falling .. +1 rising
        float tiltDeg = FlightPose.tiltDegrees(player, 1.0F);
        boolean suited = IronSuit.worn(player) != null;

        // ── Head: follows the view pitch, counter-tilted by the body tilt ──
        float t = ageInTicks;
        // getXRot is in degrees, so the body tilt is subtracted before the conversion.
        m.head.xRot = (float) Math.toRadians(player.getXRot() - tiltDeg);

        Minecraft mc = Minecraft.getInstance();
        // Key state is only known for the local player. Other players fall back to their sprinting
        // flag.
        boolean boost = (player == mc.player) ? mc.options.keySprint.isDown() || SpaceRenderer.course(player) != null : player.isSprinting();
        ClientFormStates.Form activeForm = ClientFormStates.get(player.getId()).orElse(null);
        Power activePower = activeForm == null ? null : activeForm.power();
        // While boosting, some powers (and a held Thor weapon) reach forward with the right arm; some with both.
        boolean rightForward = boost && (activePower == Power.LANTERN || activePower == Power.KRYPTONIAN || activePower == Power.VILTRUMITE || ThorWeapon.is(player.getMainHandItem()));
        boolean leftForward  = boost && (activePower == Power.KRYPTONIAN || activePower == Power.VILTRUMITE);
        // -PI points the arm straight forward.
        float armForward = -(float) Math.PI;

        // ── Limbs: a hover pose with slow sway, blended by `lean` toward the forward-flight pose ──
        float sway = Mth.sin(t * 0.09F);
        float drift = Mth.sin(t * 0.07F + 1.3F);
        // Rising lifts the arms in; falling spreads them out.
        float rise = Mth.clamp((climb - 0.25F) / 0.5F, 0.0F, 1.0F);
        float fall = Mth.clamp((-climb - 0.25F) / 0.5F, 0.0F, 1.0F);
        // Hover arm angles.
        float hRArmX = 0.08F + 0.05F * drift, hRArmZ =  0.22F + 0.05F * sway + 0.45F * fall;
        float hLArmX = 0.08F - 0.05F * drift, hLArmZ = -0.22F - 0.05F * sway - 0.45F * fall;
        hRArmZ -= 0.12F * rise;
        hLArmZ += 0.12F * rise;
        // Hover legs relax toward straight when falling; moving backward or sideways bends legs and arms.
        float backF = FlightPose.back(player);
        float sideF = FlightPose.side(player);
        // At full fall the base leg bend is 0, leaving only the back offsets below.
        float hRLegX = (-0.14F + 0.015F * sway) * (1.0F - fall), hLLegX = (0.05F - 0.012F * sway) * (1.0F - fall);
        hRLegX += -0.45F * backF; hLLegX += -0.35F * backF;
        hRArmX += -0.35F * backF; hLArmX += -0.35F * backF;
        // Sideways movement: legs trail against the direction, the arm on the moving side swings out.
        float trail = -0.22F * sideF;
        // Only the arm on the moving side swings out. A negative sideF adds a negative value to
        // the left arm's already negative zRot, moving it outward.
        hRArmZ += sideF > 0 ? 0.25F * sideF : 0.0F;
        hLArmZ += sideF < 0 ? 0.25F * sideF : 0.0F;
        float hRLegZ =  0.04F + 0.06F * fall + trail;
        float hLLegZ = -0.04F - 0.06F * fall + trail;
        // Iron suit hover: a tighter, steadier stance.
        if (suited) {
            hRArmX = -0.12F * backF + 0.025F * drift; hRArmZ =  0.13F + 0.025F * sway + (sideF > 0 ? 0.18F * sideF : 0.0F);
            hLArmX = -0.12F * backF - 0.025F * drift; hLArmZ = -0.13F - 0.025F * sway + (sideF < 0 ? 0.18F * sideF : 0.0F);
            hRLegX = -0.25F * backF - 0.06F + 0.008F * sway; hLLegX = -0.25F * backF + 0.03F  - 0.006F * sway;
            hRLegZ =  0.05F + trail * 0.6F;
            hLLegZ = -0.05F + trail * 0.6F;
        }

        // Forward-flight pose: arms close at the sides unless reaching forward, legs with a small flutter.
        float flutter = Mth.sin(t * 0.35F) * 0.015F * lean;
        float cRArmX = 0.0F, cRArmZ =  0.12F;
        float cLArmX = 0.0F, cLArmZ = -0.12F;
        if (rightForward) { cRArmX = armForward; cRArmZ = 0.20F; }
        if (leftForward)  { cLArmX = armForward; cLArmZ = -0.20F; }

        // Blend hover and forward-flight poses by lean.
        m.rightArm.xRot = Mth.lerp(lean, hRArmX, cRArmX); m.rightArm.yRot = 0.0F; m.rightArm.zRot = Mth.lerp(lean, hRArmZ, cRArmZ);
        m.leftArm.xRot  = Mth.lerp(lean, hLArmX, cLArmX); m.leftArm.yRot  = 0.0F; m.leftArm.zRot  = Mth.lerp(lean, hLArmZ, cLArmZ);
        m.rightLeg.xRot = Mth.lerp(lean, hRLegX,  flutter); m.rightLeg.yRot = 0.0F; m.rightLeg.zRot = Mth.lerp(lean, hRLegZ,  0.02F);
        m.leftLeg.xRot  = Mth.lerp(lean, hLLegX, -flutter); m.leftLeg.yRot  = 0.0F; m.leftLeg.zRot  = Mth.lerp(lean, hLLegZ, -0.02F);

        // The head turns with the view; when fully hovering it uses the plain head pitch.
        m.head.yRot = (float) Math.toRadians(netHeadYaw);
        // Hover > 0.99 means lean < 0.01. At that point the tilt-corrected view pitch set earlier
        // is replaced by the plain head pitch.
        if (hover > 0.99F) m.head.xRot = (float) Math.toRadians(headPitch);

        // Iron suit forward flight: arms slightly forward and out, with a slow bob.
        if (suited) {
            float give = Mth.sin(t * 0.2F) * 0.02F;
            m.rightArm.xRot = Mth.lerp(lean, hRArmX, -0.15F + give); m.rightArm.yRot = 0.0F; m.rightArm.zRot = Mth.lerp(lean, hRArmZ,  0.26F);
            m.leftArm.xRot  = Mth.lerp(lean, hLArmX, -0.15F - give); m.leftArm.yRot  = 0.0F; m.leftArm.zRot  = Mth.lerp(lean, hLArmZ, -0.26F);
            m.rightLeg.xRot = Mth.lerp(lean, hRLegX, -0.05F + give * 0.5F); m.rightLeg.zRot = Mth.lerp(lean, hRLegZ,  0.04F);
            m.leftLeg.xRot  = Mth.lerp(lean, hLLegX, -0.05F - give * 0.5F); m.leftLeg.zRot  = Mth.lerp(lean, hLLegZ, -0.04F);
        }
        // The aim layers run again after the flight pose, corrected for the body tilt, so they override the flight arms.
        galriria$aimArms(m, shot, headPitch, netHeadYaw, tiltDeg);
        galriria$aimBeam(m, beam, headPitch, netHeadYaw, tiltDeg,
                twinRings, ClientBeams.mainHand(player.getId()), twinRings && player.isShiftKeyDown());
        galriria$aimProjection(m, player, projecting, drill, headPitch, netHeadYaw, tiltDeg);
        galriria$aimBolt(m, player, headPitch, netHeadYaw, tiltDeg);
        galriria$copyOuter(m);
    }

    /** Ring shot: while ClientRingShot reports a raised arm (positive = right, negative = left), point that arm along the view. */
    private static void galriria$aimBolt(PlayerModel<LivingEntity> m, Player player, float headPitch, float netHeadYaw, float tiltDeg) {
        int up = ClientRingShot.armUp(player.getId());
        if (up == 0) return;                        // no arm raised: leave the arms as they are
        // -1.5708 (−π/2) raises the arm level with the view. Subtracting tiltDeg cancels the
        // flying body's tilt. For example, headPitch 30 with tilt 0 gives about −1.047.
        float x = -1.5708F + (float) Math.toRadians(headPitch - tiltDeg); // arm pointing along the view pitch
        float yaw = (float) Math.toRadians(netHeadYaw);
        // The sign of up picks the arm. Its size is not used.
        ModelPart arm = up > 0 ? m.rightArm : m.leftArm;
        arm.xRot = x; arm.yRot = yaw; arm.zRot = 0.0F;
    }

    /** Projection pose for held constructs and the lantern drill: right arm along the view (pulled back by the throw), left arm
     *  either steadying the drill or resting at the side. */
    private static void galriria$aimProjection(PlayerModel<LivingEntity> m, Player player, boolean projecting, boolean drill,
                                            float headPitch, float netHeadYaw, float tiltDeg) {
        if (!projecting) return;
        // At punch 1 the right arm is pulled back 0.55 rad from the view line.
        float punch = ClientHeldConstruct.armThrow(player.getId());
        float base = -1.5708F + (float) Math.toRadians(headPitch - tiltDeg);
        float yaw = (float) Math.toRadians(netHeadYaw);
        m.rightArm.xRot = base - 0.55F * punch; m.rightArm.yRot = yaw; m.rightArm.zRot = 0.0F;
        if (drill) { m.leftArm.xRot = base + 0.45F; m.leftArm.yRot = yaw; m.leftArm.zRot = -0.18F; }
        else       { m.leftArm.xRot = 0.35F; m.leftArm.yRot = 0.0F; m.leftArm.zRot = -0.22F; } // left arm stays by the side
    }

    /** Points the firing arm along the view for hand-origin beams (right for HANDS, left for OFF_HAND). Twin-ring lantern beams
     *  fire from the main or off hand, or from both arms together. */
    private static void galriria$aimBeam(PlayerModel<LivingEntity> m, BeamType beam,
                                      float headPitch, float netHeadYaw, float tiltDeg,
                                      boolean twin, boolean mainHand, boolean twinTogether) {
        if (beam == null) return;
        boolean offHand = beam.origin() == BeamType.Origin.OFF_HAND;
        // Only HANDS and OFF_HAND beams move an arm. Every other origin leaves the arms unchanged.
        if (!offHand && beam.origin() != BeamType.Origin.HANDS) return;
        float x = -1.5708F + (float) Math.toRadians(headPitch - tiltDeg);   // straight out along the view pitch
        float yaw = (float) Math.toRadians(netHeadYaw);
        // The twin-ring arm choice applies only to LANTERN beams. Other beams use the origin rule
        // below, even with twin rings.
        if (twin && beam == BeamType.LANTERN) {
            if (twinTogether) {
                m.rightArm.xRot = x; m.rightArm.yRot = yaw; m.rightArm.zRot = 0.10F;   // both arms, angled slightly inward
                m.leftArm.xRot  = x; m.leftArm.yRot  = yaw; m.leftArm.zRot  = -0.10F;
            } else {
                ModelPart live = mainHand ? m.rightArm : m.leftArm;
                live.xRot = x; live.yRot = yaw; live.zRot = 0.0F;
            }
            return;
        }
        ModelPart arm = offHand ? m.leftArm : m.rightArm;
        arm.xRot = x; arm.yRot = yaw; arm.zRot = 0.0F;
    }

    /** Suit shot pose: a repulsor raises only the right arm; every other shot raises both arms, angled slightly inward. */
    private static void galriria$aimArms(PlayerModel<LivingEntity> m, ClientSuitFx.Fired shot, float headPitch,
                                      float netHeadYaw, float tiltDeg) {
        if (shot == null) return;
        float x = -1.5708F + (float) Math.toRadians(headPitch - tiltDeg);   // straight out along the view pitch
        float yaw = (float) Math.toRadians(netHeadYaw);
        boolean bothArms = shot.shot() != ClientSuitFx.Shot.REPULSOR;
        m.rightArm.xRot = x; m.rightArm.yRot = yaw; m.rightArm.zRot = bothArms ? 0.18F : 0.0F;
        // A repulsor leaves the left arm as earlier layers set it.
        if (bothArms) { m.leftArm.xRot  = x; m.leftArm.yRot  = yaw; m.leftArm.zRot  = -0.18F; }
    }

    // ══ Spider poses: sling draw and launch, spider air launch, web-zip strands and wall crawling ══
    // Returns true if a pose was applied, so the caller skips the remaining layers; false otherwise. -Y = up.
    private static boolean galriria$arachnidPose(PlayerModel<LivingEntity> m, Player player, float ageInTicks, float headPitch, float netHeadYaw) {
        int id = player.getId();

        // ── Drawn sling: arms raised and swept out to the sides, wider with more charge; legs in a split stance ──
        ClientSling.Drawn db = ClientSling.drawn(id);
        if (db != null) {
            float c = db.charge();
            // For example, charge 0 gives 38° and charge 1 gives 47°.
            float out = (float) Math.toRadians(38.0 + 9.0 * c);    // wider the more it is charged
            m.rightArm.xRot = -1.5708F + (float) Math.toRadians(headPitch * 0.35F);   // follows a fraction of the head pitch
            m.leftArm.xRot = m.rightArm.xRot;
            m.rightArm.yRot = out;  m.leftArm.yRot = -out;
            m.rightArm.zRot = 0.0F; m.leftArm.zRot = 0.0F;
            m.rightLeg.xRot =  0.45F + 0.35F * c; m.leftLeg.xRot = -0.25F - 0.20F * c;   // split stance, deepening with charge
            m.rightLeg.yRot = 0.0F; m.leftLeg.yRot = 0.0F; m.rightLeg.zRot =  0.12F; m.leftLeg.zRot = -0.12F;
            m.body.xRot = -0.18F * c;
            m.head.xRot = (float) Math.toRadians(headPitch); m.head.yRot = (float) Math.toRadians(netHeadYaw);
            return true;
        }

        // ── Sling launch: arms thrown out and back, legs splayed, scaled by elapsed ticks and charge ──
        ClientSling.Launch pull = ClientSling.launch(id);
        if (pull != null) {
            // Ticks ramp k up over 14 ticks, and charge scales the whole pose from 0.55 to 1. For
            // example, 7 ticks at charge 1 gives k = 0.5.
            float k = Math.min(1.0F, pull.ticks() / 14.0F) * (0.55F + 0.45F * pull.charge());
            m.rightArm.xRot = 0.85F * k; m.leftArm.xRot = 0.85F * k;
            m.rightArm.yRot = 0.0F; m.leftArm.yRot = 0.0F;
            m.rightArm.zRot = 0.55F * k; m.leftArm.zRot = -0.55F * k;     // arms out to the sides
            m.rightLeg.xRot = -1.25F * k; m.leftLeg.xRot = 0.55F * k;     // legs splayed
            m.rightLeg.yRot = 0.0F; m.leftLeg.yRot = 0.0F;
            m.rightLeg.zRot = 0.22F * k; m.leftLeg.zRot = -0.10F * k;
            m.body.xRot = -0.22F * k;
            m.head.xRot = (float) Math.toRadians(headPitch); m.head.yRot = (float) Math.toRadians(netHeadYaw);
            return true;
        }

        // ── Spider air launch: arms raised overhead and out, legs spread ──
        float launched = ClientSpiderAir.launchPose(id);
        if (launched > 0.01F) {
            float k = launched;
            m.rightArm.xRot = -2.90F * k; m.leftArm.xRot = -2.90F * k;
            m.rightArm.yRot = 0.0F; m.leftArm.yRot = 0.0F;
            m.rightArm.zRot =  0.95F * k; m.leftArm.zRot = -0.95F * k;
            m.rightLeg.xRot =  0.70F * k; m.leftLeg.xRot = -0.95F * k;
            m.rightLeg.yRot = 0.0F; m.leftLeg.yRot = 0.0F;
            m.rightLeg.zRot =  0.38F * k; m.leftLeg.zRot = -0.38F * k;
            m.body.xRot = 0.20F * k;
            m.head.xRot = (float) Math.toRadians(headPitch); m.head.yRot = (float) Math.toRadians(netHeadYaw);
            return true;
        }

        // Both strand poses need the player off the ground. A grounded player with a strand falls
        // through to the wall-crawl check.
        ClientWebZip.Strand st = ClientWebZip.all().get(id);

        // ── Slimy strand while airborne: a coiled body far from the anchor, opening toward a landing pose as it nears ──
        if (st != null && st.slimy() && !player.onGround()) {
            // The distance is measured from the anchor to the middle of the bounding box. For
            // example, 2 blocks gives run 0, 7 gives 0.5, and 12 or more gives 1.
            double away = st.anchor().distanceTo(player.position().add(0.0, player.getBbHeight() * 0.5, 0.0));
            float run = (float) Math.min(1.0, Math.max(0.0, (away - 2.0) / 10.0));     // 0 near the anchor, 1 at 12+ blocks
            // Land is 1 at run 0, 0.5 at run 0.15, and 0 from run 0.3 onward.
            float land = run < 0.3F ? 1.0F - run / 0.3F : 0.0F;
            float coil = 1.0F - land;
            float breathe = (float) Math.sin(ageInTicks * 0.35) * 0.06F;
            m.rightArm.xRot = -0.55F * coil - 1.0F * land + breathe;
            m.rightArm.yRot = 0.25F * coil;
            m.rightArm.zRot = 1.25F * coil + 0.35F * land;
            m.leftArm.xRot  = -0.55F * coil - 1.0F * land - breathe;
            m.leftArm.yRot  = -0.25F * coil;
            m.leftArm.zRot  = -1.25F * coil - 0.35F * land;
            m.rightLeg.xRot = -1.35F * coil - 0.35F * land;
            m.leftLeg.xRot  = -1.05F * coil - 0.2F * land;
            m.rightLeg.yRot = 0.0F; m.leftLeg.yRot = 0.0F;
            m.rightLeg.zRot =  0.3F * coil + 0.2F * land; m.leftLeg.zRot = -0.3F * coil - 0.2F * land;
            m.body.xRot = 0.5F * coil + 0.15F * land;
            m.head.xRot = (float) Math.toRadians(headPitch) - 0.35F * coil;
            m.head.yRot = (float) Math.toRadians(netHeadYaw);
            return true;
        }

        // ── Web strand while airborne: right arm up on the strand, the rest of the body following the distance to the anchor ──
        if (st != null && !player.onGround()) {
            double disT = st.anchor().distanceTo(player.position().add(0.0, player.getBbHeight() * 0.5, 0.0));
            float vis = (float) Math.min(1.0, Math.max(0.0, (disT - 2.0) / 10.0));      // 0 near the anchor, 1 at 12+ blocks
            float sway  = (float) Math.sin(ageInTicks * 0.22) * 0.20F;
            m.rightArm.xRot = -2.35F - 0.45F * vis;                                    // the strand arm stays raised
            m.rightArm.yRot = 0.0F;
            m.rightArm.zRot = -0.20F + sway * 0.35F;
            float depart = vis > 0.65F ? (vis - 0.65F) / 0.35F : 0.0F;                 // 0 up to 0.65, 1 at full distance
            float arrive = vis < 0.35F ? 1.0F - vis / 0.35F : 0.0F;                    // 1 at the anchor, 0 from 0.35
            m.leftArm.xRot  = -0.40F - 0.95F * depart + 0.55F * arrive;
            m.leftArm.yRot  = 0.0F;
            m.leftArm.zRot  = -0.75F - 0.55F * depart - 0.30F * arrive - sway * 0.50F;
            // For example, vis 0.5 gives roll 1, and vis 0 or 1 gives roll 0.
            float roll = 1.0F - Math.abs(vis - 0.5F) * 2.0F;                            // peaks at mid distance
            m.rightLeg.xRot =  0.55F * depart - 1.35F * roll - 1.15F * arrive + sway;
            m.leftLeg.xRot  =  0.30F * depart - 0.45F * roll - 0.70F * arrive - sway;
            m.rightLeg.yRot = 0.0F; m.leftLeg.yRot = 0.0F;
            m.rightLeg.zRot =  0.18F + 0.20F * roll; m.leftLeg.zRot = -0.30F - 0.18F * roll;
            m.body.xRot = -0.26F * depart + 0.14F * arrive;
            m.head.xRot = (float) Math.toRadians(headPitch);
            m.head.yRot = (float) Math.toRadians(netHeadYaw);
            return true;
        }

        // ── Wall crawl: a climbing cycle blended with a perched pose, an optional hanging pose, a leap kick and a latch fade ──
        ClientWallCrawl.Crawl c = ClientWallCrawl.of(id);
        if (c != null && c.latch() > 0.01F) {
            final float k = c.latch();                       // how firmly latched; scales the pose when fading
            float perch = c.perch();
            float climb = 1.0F - perch;
            // Leap is not clamped. For example, leap 9 gives 0.5, and values above 18 push past
            // the full kick.
            float leap = c.leap() / 18.0F;
            // Step is 0.3 times the fractional part of ageInTicks, so it stays between 0 and 0.3.
            // It only moves the cycle while the crawler is moving.
            float step = c.moving() ? 0.3F * (ageInTicks - (float) Math.floor(ageInTicks)) : 0.0F;
            // The cycle is scaled by climb, so a fully perched pose (perch = 1) has no climbing
            // motion.
            float cycle = (float) Math.sin(c.phase() + step) * climb;
            float breath = (float) Math.sin(ageInTicks * 0.08) * 0.04F * perch;
            float armsUp = -1.95F * climb;
            float legsUp = -1.15F * climb;
            m.rightArm.xRot = armsUp + cycle * 0.75F + 2.98F * perch + breath;
            m.leftArm.xRot  = armsUp - cycle * 0.75F - 0.22F * perch + breath;
            m.rightArm.yRot = -0.22F * climb - 0.3F * perch; m.leftArm.yRot = 0.22F * climb + 0.34F * perch;
            m.rightArm.zRot =  0.58F * climb + 0.52F * perch; m.leftArm.zRot = -0.58F * climb - 0.32F * perch;
            m.rightLeg.xRot = legsUp - cycle * 0.55F + 0.85F * perch;
            m.leftLeg.xRot  = legsUp + cycle * 0.55F + 0.7F * perch;
            m.rightLeg.yRot =  0.2F * climb + 0.1F * perch; m.leftLeg.yRot = -0.2F * climb - 0.14F * perch;
            m.rightLeg.zRot =  0.62F * climb + 0.62F * perch; m.leftLeg.zRot = -0.62F * climb - 0.62F * perch;
            m.body.xRot = -0.08F * climb + 0.3F * perch;
            m.head.xRot = (float) Math.toRadians(headPitch) - 0.55F * climb - 0.34F * perch;
            m.head.yRot = (float) Math.toRadians(netHeadYaw) * 0.4F - 0.6F * perch;
            m.head.zRot = 0.12F * perch;
            // Hanging: blend every part toward the hang pose, which shifts as the drop line lengthens.
            float hang = c.hang();
            if (hang > 0.01F) {
                // Line reaches its end pose at a drop of 1.5. For example, a drop of 0.75 gives a
                // half-way blend between the two hang poses.
                float line = Math.min(1.0F, c.drop() / 1.5F);
                // The haul sway applies only while moving with some drop. Otherwise sway is 0.
                float haul = c.moving() && c.drop() > 0.05F ? 1.0F : 0.0F;
                float sway = (float) Math.sin(ageInTicks * 1.15F) * haul;
                // galriria$part adds its dx/dy/dz to the current pivots instead of setting them,
                // scaled by hang. It then writes the result to the overlay.
                galriria$part(m.head, m.hat, hang, lerp(line, 0.3054F, 0.0F), 0.0F, 0.0F, 0.0F, lerp(line, 4.01F, 0.0F),
                        lerp(line, -10.08F, 0.0F));
                galriria$part(m.body, m.jacket, hang, lerp(line, 0.48F, 0.0F), 0.0F, 0.0F, 0.0F, lerp(line, 3.71F, 0.0F),
                        lerp(line, -10.08F, 0.0F));
                galriria$part(m.rightArm, m.rightSleeve, hang, lerp(line, 0.1788F, 0.0F) + sway * 0.55F,
                        lerp(line, -0.6001F, 0.0F), lerp(line, -0.4941F, -0.3054F), lerp(line, 1.05F, 1.62F),
                        lerp(line, 6.85F, 2.52F), lerp(line, -11.05F, -3.0F));
                galriria$part(m.leftArm, m.leftSleeve, hang, lerp(line, 0.1788F, 0.0F) - sway * 0.55F,
                        lerp(line, 0.6001F, 0.0F), lerp(line, 0.4941F, 0.3054F), lerp(line, -1.05F, -1.62F),
                        lerp(line, 6.85F, 2.52F), lerp(line, -11.05F, -3.0F));
                galriria$part(m.rightLeg, m.rightPants, hang, lerp(line, 0.4456F, -0.0387F),
                        lerp(line, -0.1974F, -0.0201F), lerp(line, -0.0934F, -0.4796F), lerp(line, 3.75F, -3.76F),
                        lerp(line, -5.05F, 0.49F), lerp(line, -10.7F, 0.5F));
                galriria$part(m.leftLeg, m.leftPants, hang, lerp(line, 0.4456F, -0.0387F), lerp(line, 0.1974F, 0.0201F),
                        lerp(line, 0.0934F, 0.4796F), lerp(line, -3.75F, 3.76F), lerp(line, -5.05F, 0.49F),
                        lerp(line, -10.7F, 0.5F));
            }

            // Leaping off: swing arms and legs forward.
            if (leap > 0.01F) {
                // The kick is added on top of the climb or hang pose, not blended toward a target.
                m.rightArm.xRot += 1.95F * leap;
                m.leftArm.xRot  += 1.95F * leap;
                m.rightArm.zRot += 0.45F * leap;
                m.leftArm.zRot  -= 0.45F * leap;
                m.rightLeg.xRot += 1.55F * leap;
                m.leftLeg.xRot  += 0.95F * leap;
                m.body.xRot     -= 0.30F * leap;
            }

            // Fading latch without a hang: scale the pose down toward zero.
            if (k < 0.999F && hang <= 0.01F) {
                m.rightArm.xRot *= k; m.leftArm.xRot *= k;
                m.rightArm.yRot *= k; m.leftArm.yRot *= k;
                m.rightArm.zRot *= k; m.leftArm.zRot *= k;
                m.rightLeg.xRot *= k; m.leftLeg.xRot *= k;
                m.rightLeg.yRot *= k; m.leftLeg.yRot *= k;
                m.rightLeg.zRot *= k; m.leftLeg.zRot *= k;
                m.body.xRot *= k; m.head.zRot *= k;
            }
            return true;
        }
        return false;
    }

    /** Copy the base parts onto their second-layer (outer) mirrors so the posed base shows through. */
    private static void galriria$copyOuter(PlayerModel<LivingEntity> m) {
        m.hat.copyFrom(m.head);
        m.jacket.copyFrom(m.body);
        m.leftSleeve.copyFrom(m.leftArm);
        m.rightSleeve.copyFrom(m.rightArm);
        m.leftPants.copyFrom(m.leftLeg);
        m.rightPants.copyFrom(m.rightLeg);
    }

    /** Double-jump pose per jump kind; returns false when no double jump is active or the kind has no pose. */
    @Unique
    private boolean galriria$doubleJumpPose(PlayerModel<LivingEntity> m, Player player) {
        DoubleJump kind = ClientDoubleJump.kind(player.getId());
        if (kind == null) return false;
        float t = ClientDoubleJump.progress(player.getId(), 0.0F);
        // Gather rises from 0 at t = 0 to 1 at t ≈ 0.37, then falls back to 0 at t ≈ 0.74 and
        // stays there. The factor 1.35 makes the pose finish before the jump ends.
        float gather = (float) Math.sin(Math.min(1.0F, t * 1.35F) * Math.PI);
        switch (kind) {
            case ARACHNID -> {
                float tuck = (float) Math.toRadians(118.0) * gather;
                m.rightLeg.xRot = -tuck; m.rightLeg.yRot = 0.0F; m.rightLeg.zRot =  0.10F * gather;
                m.leftLeg.xRot = -tuck;  m.leftLeg.yRot = 0.0F;  m.leftLeg.zRot = -0.10F * gather;
                float fold = (float) Math.toRadians(96.0) * gather;
                m.rightArm.xRot = -fold; m.rightArm.yRot = 0.0F; m.rightArm.zRot =  0.52F * gather;
                m.leftArm.xRot  = -fold; m.leftArm.yRot  = 0.0F; m.leftArm.zRot  = -0.52F * gather;
                m.head.xRot = -0.42F * gather; m.head.yRot = 0.0F; m.head.zRot = 0.0F;
            }
            case SYMBIOTE -> {
                // Coil ramps from 0 to 1 over the first quarter of the jump, then drops to 0 at
                // once. At t = 0.25 spring is sin(0.3375·π) ≈ 0.87, so the pose jumps from full
                // coil straight to the spring.
                float coil = t < 0.25F ? t / 0.25F : 0.0F;
                float spring = t < 0.25F ? 0.0F : gather;
                m.rightLeg.xRot = -1.20F * coil + 0.35F * spring; m.rightLeg.yRot = 0.0F; m.rightLeg.zRot = 0.25F * spring;
                m.leftLeg.xRot  = -1.20F * coil + 0.15F * spring; m.leftLeg.yRot = 0.0F;  m.leftLeg.zRot = -0.25F * spring;
                m.rightArm.xRot = -0.90F * coil + 0.90F * spring; m.rightArm.yRot = 0.0F; m.rightArm.zRot =  0.30F + 0.90F * spring;
                m.leftArm.xRot  = -0.90F * coil + 0.90F * spring; m.leftArm.yRot = 0.0F;  m.leftArm.zRot  = -0.30F - 0.90F * spring;
                m.head.xRot = 0.35F * coil - 0.25F * spring; m.head.yRot = 0.0F; m.head.zRot = 0.0F;
            }
            case GAMBIT -> {
                float x = gather;
                m.rightArm.xRot = -1.20F * x; m.rightArm.yRot = 0.0F; m.rightArm.zRot = -0.90F * x;
                m.leftArm.xRot  = -1.20F * x; m.leftArm.yRot  = 0.0F; m.leftArm.zRot  =  0.90F * x;
                m.rightLeg.xRot =  0.08F * x; m.rightLeg.yRot = 0.0F; m.rightLeg.zRot = -0.04F * x;
                m.leftLeg.xRot  =  0.08F * x; m.leftLeg.yRot  = 0.0F; m.leftLeg.zRot  =  0.04F * x;
                m.head.xRot = -0.25F * x; m.head.yRot = 0.0F; m.head.zRot = 0.0F;
            }
            case SOLDIER, PANTHER -> {
                // Swing completes one full cycle as t goes from 0 to 1, so the legs kick in
                // opposite directions.
                float swing = (float) Math.toRadians(62.0) * (float) Math.sin(t * Math.PI * 2.0);
                m.rightLeg.xRot = swing; m.rightLeg.yRot = 0.0F; m.rightLeg.zRot = 0.0F;
                m.leftLeg.xRot  = -swing; m.leftLeg.yRot = 0.0F; m.leftLeg.zRot = 0.0F;
                m.rightArm.xRot = (float) Math.toRadians(-172.0) * gather; m.rightArm.yRot = 0.0F; m.rightArm.zRot =  0.14F * gather;
                m.leftArm.xRot  = -swing * 0.75F; m.leftArm.yRot = 0.0F; m.leftArm.zRot = -0.12F * gather;
                m.head.xRot = -0.22F * gather; m.head.yRot = 0.0F; m.head.zRot = 0.0F;
            }
            // Returning false lets the caller try the web, wall-crawl, aim and flight layers.
            default -> { return false; }
        }
        return true;
    }

    @Unique
    private static float lerp(float t, float from, float to) {
        return from + (to - from) * t;
    }

    /** Blends a part's rotation toward the given angles and offsets its position by the blend, then copies it to the overlay. */
    @Unique
    private static void galriria$part(ModelPart part, ModelPart overlay, float blend,
                                   float xRot, float yRot, float zRot, float dx, float dy, float dz) {
        // A blend of 0 leaves the part unchanged and 1 reaches the target angles. Positions are
        // offset, not set, so the result depends on the pivot the part had on entry.
        part.xRot += (xRot - part.xRot) * blend;
        part.yRot += (yRot - part.yRot) * blend;
        part.zRot += (zRot - part.zRot) * blend;
        part.x += dx * blend;
        part.y += dy * blend;
        part.z += dz * blend;
        overlay.xRot = part.xRot; overlay.yRot = part.yRot; overlay.zRot = part.zRot;
        overlay.x = part.x; overlay.y = part.y; overlay.z = part.z;
    }

    /** Resets the x/z pivots that the poses here move, so each frame starts from the default positions. */
    @Unique
    private static void galriria$restPivots(PlayerModel<LivingEntity> m) {
        m.head.x = 0; m.head.z = 0;  m.hat.x = 0;  m.hat.z = 0;
        m.body.x = 0; m.body.z = 0;  m.jacket.x = 0; m.jacket.z = 0;
        // Arms rest at x ±5 and legs at ±1.9, with head and body at 0. Legs have no z reset here.
        m.rightArm.x = -5; m.rightArm.z = 0; m.rightSleeve.x = -5; m.rightSleeve.z = 0;
        m.leftArm.x  =  5; m.leftArm.z  = 0; m.leftSleeve.x  =  5; m.leftSleeve.z  = 0;
        m.rightLeg.x = -1.9F; m.rightPants.x = -1.9F;
        m.leftLeg.x  =  1.9F; m.leftPants.x  =  1.9F;
    }

    /** Sets a part's y/z position and rotation, and mirrors the part (including its x) onto the overlay. */
    @Unique
    private static void galriria$drop(ModelPart part, ModelPart overlay, float y, float z, float xRot, float yRot, float zRot) {
        part.y = y; part.z = z; part.xRot = xRot; part.yRot = yRot; part.zRot = zRot;
        // The overlay takes the part's current x, which is why galriria$reach sets x before calling
        // this.
        overlay.x = part.x; overlay.y = y; overlay.z = z; overlay.xRot = xRot; overlay.yRot = yRot; overlay.zRot = zRot;
    }

    /** Like {@code galriria$drop}, but also sets the x position. */
    @Unique
    private static void galriria$reach(ModelPart part, ModelPart overlay, float x, float y, float z, float xRot, float yRot, float zRot) {
        part.x = x; overlay.x = x;
        galriria$drop(part, overlay, y, z, xRot, yRot, zRot);
    }
}
