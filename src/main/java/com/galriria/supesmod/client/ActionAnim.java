/*
 * Overrides a humanoid player model's limb rotations and pivot positions for whatever client-side
 * action effects an entity has, and reports whether it changed anything. pose is the main entry
 * point: it first defers to an external pose hook and to body-change and cloak transitions, each
 * of which returns early. It then returns false when no action effect is active and the shade
 * level is zero or below. Otherwise it runs a long series of ClientActionFx checks keyed by entity
 * id, in which later writes overwrite earlier ones on the same limb, and along the way calls the
 * sandman, sentry and kree helpers and an external delegate. Each animated pose is driven by an
 * effect's progress through seg and smooth envelopes, or by tick-based sine waves, and is written
 * through the small setters stand, bend, sink, rightArm, leftArm and legs.
 */
package com.galriria.supesmod.client;

import com.galriria.supesmod.client.fx.ActionFxRenderer;
import com.galriria.supesmod.power.ActionFx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Poses a player model's limbs for the active client-side action effects.
 */
public final class ActionAnim {
    /**
     * Holds only static helpers, so the private constructor keeps it from being instantiated.
     */
    private ActionAnim() {}

    /**
     * Maps p linearly so that from gives 0 and to gives 1, clamped to [0, 1]. For example,
     * seg(0.8, 0.6, 1.0) is 0.5, and any p past 1.0 stays at 1. It is used to cut a sub-window out
     * of an effect's progress, and the division expects from and to to differ.
     */
    static float seg(float p, float from, float to) {
        return Mth.clamp((p - from) / (to - from), 0.0F, 1.0F);
    }

    /**
     * Smoothstep, 3t² − 2t³: it maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends,
     * so poses ease in and out instead of starting or stopping abruptly. It does not clamp, so
     * callers bound the input with seg, Math.min or a p < a guard. For example, smooth(0.4) = 0.16
     * × 2.2 = 0.352.
     */
    static float smooth(float t) {
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Applies the SAND_STATE stance layers and then at most one effect pose from a long else-if
     * chain, so the order of the chain sets priority: an entity with both SAND_PLUNGE and GB_FLUSH
     * only gets the plunge pose. Returns true when any pose was written. t is the entity's age in
     * ticks plus the partial tick and drives the continuous sine motions.
     */
    private static boolean sandman(PlayerModel<LivingEntity> m, LivingEntity entity, int id, float partial) {
        ClientActionFx.Fx state = ClientActionFx.get(id, ActionFx.SAND_STATE);
        float t = entity.tickCount + partial;
        boolean posed = false;
        // Body and jacket roll are cleared on every call because the storm stance below is the
        // only thing here that sets body roll; without this, a roll from an earlier frame would
        // carry into frames where the stance is off.
        m.body.zRot = 0.0F;
        m.jacket.zRot = 0.0F;
        if (state != null) {
            // The a() vector packs two flags, x above 0.5 for the mace stance and y above 0.5 for
            // the storm stance, and both may be on at once.
            boolean mace = state.a().x > 0.5;
            boolean storm = state.a().y > 0.5;
            if (storm) {
                // rock swings ±0.18 rad with a period of about 25 ticks (2π / 0.25). The arms rock
                // in opposite directions and the body rolls by half of rock.
                float rock = Mth.sin(t * 0.25F) * 0.18F;
                rightArm(m, -0.35F + rock, 0.0F, 0.95F + 0.15F * Mth.sin(t * 0.4F));
                leftArm(m, -0.35F - rock, 0.0F, -0.95F - 0.15F * Mth.sin(t * 0.4F + 1.0F));
                m.body.zRot = rock * 0.5F;
                posed = true;
            }
            // Runs after the storm stance, so with both flags set the right arm keeps half of the
            // storm pitch and adds the mace offset: storm's −0.35 + rock becomes (−0.35 + rock) ×
            // 0.5 + 0.25 + swing.
            if (mace) {
                float swing = Mth.sin(t * 0.12F) * 0.2F;
                m.rightArm.xRot = m.rightArm.xRot * 0.5F + 0.25F + swing;
                m.rightArm.zRot = 0.18F;
                posed = true;
            }
        }
        ClientActionFx.Fx fx;
        // Each condition in this chain assigns fx, so inside the matching branch fx holds that
        // effect. The chain stops at the first effect present.
        if ((fx = ClientActionFx.get(id, ActionFx.SAND_PLUNGE)) != null) {
            float p = fx.progress(partial);
            // This is the usual envelope shape: ease in over the first 25% of progress, hold at 1,
            // then ease out from 60% to the end. At p = 0.1, k = smooth(0.4) = 0.352; at p = 0.8,
            // seg gives 0.5, so k = 0.5; at p = 1, k = 0.
            float k = p < 0.25F ? smooth(p / 0.25F) : 1.0F - smooth(seg(p, 0.6F, 1.0F));
            // stand comes first because bend and sink move pivots. bend must come before sink
            // because bend overwrites the leg heights that sink then adds to.
            stand(m);
            bend(m, 0.6F * k);
            // At full k the whole model drops 2.5 model units, while the torso leans 0.6 rad and
            // the head tips forward with it.
            sink(m, 2.5F * k);
            rightArm(m, -0.55F * k, 0.0F, 0.12F * k);
            leftArm(m, -0.55F * k, 0.0F, -0.12F * k);
            legs(m, -0.5F * k, 0.15F * k, 0.4F * k, -0.15F * k);
            m.head.xRot = 0.3F * k;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.SAND_THRUST)) != null) {
            float p = fx.progress(partial);
            // Fast 15% ease-in, then the pose holds until 80% of progress, so the outstretched arm
            // stays for most of the effect.
            float k = p < 0.15F ? smooth(p / 0.15F) : 1.0F - smooth(seg(p, 0.8F, 1.0F));
            // Adds a fast tremor of up to ±0.04 rad, multiplied by k so it vanishes as the pose
            // fades.
            float shake = Mth.sin(t * 2.2F) * 0.04F * k;
            // A pitch near −π/2 puts the arm straight ahead. Adding the head's pitch and yaw makes
            // it follow the look direction, and everything is scaled by k so it blends in from
            // rest.
            rightArm(m, -1.57F * k + m.head.xRot * k + shake, m.head.yRot * k, 0.0F);
            leftArm(m, 0.4F * k, 0.0F, -0.3F * k);
            m.body.yRot = -0.25F * k;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.SAND_SCATTER)) != null) {
            // k starts at 1 and eases to 0 over the whole effect, so the arms appear fully spread
            // and relax. At p = 0.5, k = 0.5.
            float k = 1.0F - smooth(fx.progress(partial));
            rightArm(m, -0.3F * k, 0.0F, 1.6F * k);
            leftArm(m, -0.3F * k, 0.0F, -1.6F * k);
            legs(m, 0.0F, 0.4F * k, 0.0F, -0.4F * k);
            m.head.xRot = -0.4F * k;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.SAND_PUSH)) != null) {
            float p = fx.progress(partial);
            // Both arms push forward with a slight inward yaw while the torso leans and the legs
            // split, with a 20% ease-in and an ease-out from 60%.
            float k = p < 0.2F ? smooth(p / 0.2F) : 1.0F - smooth(seg(p, 0.6F, 1.0F));
            rightArm(m, -1.5F * k, -0.15F * k, 0.0F);
            leftArm(m, -1.5F * k, 0.15F * k, 0.0F);
            bend(m, 0.2F * k);
            legs(m, -0.35F * k, 0.0F, 0.3F * k, 0.0F);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.SAND_WRATH)) != null) {
            float p = fx.progress(partial);
            float k = p < 0.2F ? smooth(p / 0.2F) : 1.0F - smooth(seg(p, 0.7F, 1.0F));
            // spin is a ±0.3 rad sway on tick time, added in opposite signs to the two raised arms
            // and scaled by k on the body yaw, so the torso twist fades with the pose.
            float spin = Mth.sin(t * 0.3F) * 0.3F;
            rightArm(m, -2.6F * k + spin, 0.0F, 0.7F * k);
            leftArm(m, -2.6F * k - spin, 0.0F, -0.7F * k);
            m.head.xRot = -0.6F * k;
            m.body.yRot = spin * k;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.GB_FLUSH)) != null) {
            // No progress envelope here: the arms pump in opposite phase for as long as the effect
            // lasts, about one cycle every 4.5 ticks (2π / 1.4).
            float t4 = (entity.tickCount + partial) * 1.4F;
            rightArm(m, -1.2F + 0.5F * Mth.sin(t4), 0.3F, 0.25F);
            leftArm(m, -1.2F - 0.5F * Mth.sin(t4), -0.3F, -0.25F);
            legs(m, -0.3F, 0.15F, 0.2F, -0.15F);
            m.head.xRot = 0.6F;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.GB_CHARGE)) != null) {
            // other serves as a charge count here, and k reaches full raise at 8; for example,
            // other = 4 gives k = 0.5. The shake amplitude is not capped: it is 0.04 rad at other
            // = 30 and grows beyond that.
            float k = Math.min(1.0F, fx.other() / 8.0F);
            float shake = Mth.sin((entity.tickCount + partial) * 2.6F) * 0.04F * (fx.other() / 30.0F);
            rightArm(m, -2.4F * k + shake, 0.4F * k, 0.0F);
            leftArm(m, -0.8F * k, -0.3F * k, 0.0F);
            m.body.yRot = 0.3F * k;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.GB_THROW)) != null) {
            float p = fx.progress(partial);
            // Ease in over 30%, ease out from 50%; the throw is over by the end of the effect.
            float k = p < 0.3F ? smooth(p / 0.3F) : 1.0F - smooth(seg(p, 0.5F, 1.0F));
            // other 0 animates the right arm and any other value the left. Only that arm is
            // written, so the other arm keeps whatever rotation it already had.
            if (fx.other() == 0) {
                // Yaw sweeps across during the first 40% of progress: 0.7 at p = 0, 0.05 at p =
                // 0.2, and −0.6 from p = 0.4 on, each times k.
                rightArm(m, -1.4F * k, (0.7F - 1.3F * Math.min(1.0F, p / 0.4F)) * k, 0.2F * k);
            } else {
                leftArm(m, -1.4F * k, (-0.7F + 1.3F * Math.min(1.0F, p / 0.4F)) * k, -0.2F * k);
            }
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.GB_VAULT)) != null) {
            float p = fx.progress(partial);
            // Legs swing hard (right −1.2, left −0.7) with a short 20% ease-in and an ease-out
            // from 60%.
            float k = p < 0.2F ? smooth(p / 0.2F) : 1.0F - smooth(seg(p, 0.6F, 1.0F));
            rightArm(m, -0.4F * k, -0.2F * k, 0.0F);
            leftArm(m, -0.6F * k, 0.2F * k, 0.0F);
            legs(m, -1.2F * k, 0.2F * k, -0.7F * k, -0.2F * k);
            bend(m, 0.3F * k);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.GB_SWEEP)) != null) {
            float p = fx.progress(partial);
            // wind rises to 1 over the first 45% and then drops straight to 0 as spin takes over,
            // so the pose changes phase at p = 0.45 instead of crossfading.
            float wind = p < 0.45F ? smooth(p / 0.45F) : 0.0F;
            float spin = p < 0.45F ? 0.0F : smooth((p - 0.45F) / 0.55F);
            // spin × (1 − spin) × 4 is 0 at both ends of the spin and peaks at 1 when spin = 0.5,
            // so the arms lift mid-turn and come down as it completes.
            rightArm(m, -1.4F * (wind + spin * (1.0F - spin) * 4.0F), 0.9F * wind - 0.9F * spin, 0.0F);
            leftArm(m, -1.3F * (wind + spin * (1.0F - spin) * 4.0F), 0.6F * wind - 0.6F * spin, 0.0F);
            // one full turn of the body during the spin
            m.body.yRot = 0.9F * wind - 6.2831855F * spin;
            // Taking the max keeps the lean continuous at the phase change: just after p = 0.45
            // spin is 0, so 1 − spin is 1 and the lean stays at 0.2.
            bend(m, 0.2F * Math.max(wind, 1.0F - spin));
            legs(m, -0.4F, 0.15F, 0.3F, -0.15F);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.GB_SLEIGHT)) != null) {
            float p = fx.progress(partial);
            float out = p < 0.35F ? smooth(p / 0.35F) : 0.0F;
            // back is 1 at p = 0.35 and eases to 0 by the end, so the arm jumps from reaching
            // forward to drawn back at that moment.
            float back = p < 0.35F ? 0.0F : 1.0F - smooth(seg(p, 0.35F, 1.0F));
            rightArm(m, -1.5F * out - 0.9F * back, -0.3F * out + 0.4F * back, 0.0F);
            bend(m, 0.2F * out);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.OFA_UNITED)) != null) {
            // Uses the level's game time instead of the entity's age, so every entity's shake runs
            // in the same phase. This and the other level-time branches need a loaded client
            // level.
            float tw = Minecraft.getInstance().level.getGameTime() + partial;
            float shake = 0.04F * (float) Math.sin(tw * 2.7F);
            // other picks a stage. 0 and 1 are held poses with a shaking raised arm. Any other
            // value plays a crouch that fades out from 60% of progress.
            switch (fx.other()) {
                case 0:
                    rightArm(m, -3.3F + shake, 0.25F, 0.35F);
                    leftArm(m, -1.0F, 0.0F, -1.1F);
                    bend(m, -0.35F);
                    legs(m, -0.9F, 0.15F, -0.3F, -0.15F);
                    m.head.xRot = -0.6F;
                    break;
                case 1:
                    rightArm(m, -3.0F + shake, 0.0F, 0.05F);
                    leftArm(m, 0.6F, 0.0F, -0.6F);
                    legs(m, 0.35F, 0.1F, 0.6F, -0.1F);
                    m.head.xRot = -0.4F;
                    break;
                default: {
                    float k = 1.0F - smooth(seg(fx.progress(partial), 0.6F, 1.0F));
                    rightArm(m, -0.9F * k, 0.0F, 0.1F * k);
                    leftArm(m, 0.5F * k, 0.0F, -0.9F * k);
                    bend(m, 0.75F * k);
                    legs(m, -1.3F * k, 0.25F * k, 0.6F * k, -0.25F * k);
                    m.head.xRot = 0.6F * k;
                    break;
                }
            }
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.OFA_CHARGE)) != null && fx.other() == 0) {
            float tw = Minecraft.getInstance().level.getGameTime() + partial;
            float shake = 0.05F * (float) Math.sin(tw * 3.1F);
            rightArm(m, 0.9F + shake, 0.5F, 0.55F);
            leftArm(m, -1.35F, 0.45F + shake, -0.1F);
            m.body.yRot = 0.6F;
            bend(m, 0.35F);
            legs(m, -0.6F, 0.3F, 0.45F, -0.3F);
            m.head.yRot = -0.5F;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.NIN_SPIN)) != null) {
            // Held pose with no envelope: arms out to the sides and the right leg raised, for as
            // long as the effect is present.
            rightArm(m, -0.4F, 0.0F, 1.2F);
            leftArm(m, -0.4F, 0.0F, -1.2F);
            legs(m, -1.5F, 0.4F, 0.3F, -0.1F);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.NIN_COWL)) != null) {
            float p = fx.progress(partial);
            // Eases in over 30% and holds until 80%, so the hunched pose is kept for most of the
            // effect.
            float k = p < 0.3F ? smooth(p / 0.3F) : 1.0F - smooth(seg(p, 0.8F, 1.0F));
            // The tremor is driven by progress, not time: sin(p × 90) runs about 14 cycles over
            // the effect, whatever its length.
            float shake = 0.04F * (float) Math.sin(p * 90.0F);
            rightArm(m, 0.15F * k + shake, 0.0F, 0.35F * k);
            leftArm(m, 0.15F * k - shake, 0.0F, -0.35F * k);
            bend(m, 0.25F * k);
            legs(m, -0.25F * k, 0.25F * k, 0.25F * k, -0.25F * k);
            m.head.xRot = 0.5F * k;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.NIN_PUNCH)) != null) {
            float p = fx.progress(partial);
            // other picks the strike. 1 drives the right arm forward with a brief extra snap. 2
            // and the default wind the arm back before striking. 3 raises both arms, then brings
            // them down with a forward lean.
            switch (fx.other()) {
                case 1: {
                    float k = p < 0.2F ? smooth(p / 0.2F) : 1.0F - smooth(seg(p, 0.5F, 1.0F));
                    // snap adds 0.25 rad of reach only while p is between 0.2 and 0.35, just after
                    // the ease-in finishes.
                    float snap = p > 0.2F && p < 0.35F ? 0.25F : 0.0F;
                    rightArm(m, (-1.5F - snap) * k, -0.1F * k, 0.0F);
                    leftArm(m, -0.2F * k, 0.0F, -0.2F * k);
                    break;
                }
                case 2: {
                    float wind = p < 0.25F ? smooth(p / 0.25F) : 0.0F;
                    // hit jumps to 1 at p = 0.25, when wind drops to 0, holds until 70% and then
                    // eases out; wind and hit are never both above zero.
                    float hit = p < 0.25F ? 0.0F : 1.0F - smooth(seg(p, 0.7F, 1.0F));
                    rightArm(m, 0.6F * wind - 1.6F * hit, 0.5F * wind, 0.3F * wind);
                    leftArm(m, -1.5F * hit - 0.4F * wind, -0.15F * hit, 0.0F);
                    m.body.yRot = 0.5F * wind - 0.4F * hit;
                    bend(m, 0.3F * hit);
                    legs(m, -0.6F * hit, 0.2F, 0.6F * hit, -0.2F);
                    break;
                }
                case 3: {
                    // up holds the arms high until p = 0.35; down then takes over at full strength
                    // and fades from 70%, adding a deep forward lean.
                    float up = p < 0.35F ? smooth(p / 0.35F) : 0.0F;
                    float down = p < 0.35F ? 0.0F : 1.0F - smooth(seg(p, 0.7F, 1.0F));
                    rightArm(m, -3.0F * up - 0.5F * down, 0.0F, 0.15F);
                    leftArm(m, -3.0F * up - 0.5F * down, 0.0F, -0.15F);
                    bend(m, -0.25F * up + 0.75F * down);
                    legs(m, -0.6F * down, 0.25F * down, 0.4F * down, -0.25F * down);
                    break;
                }
                default: {
                    float wind = p < 0.2F ? smooth(p / 0.2F) : 0.0F;
                    float hit = p < 0.2F ? 0.0F : 1.0F - smooth(seg(p, 0.55F, 1.0F));
                    rightArm(m, 0.4F * wind - 1.55F * hit, 0.3F * wind, 0.2F * wind);
                    leftArm(m, -0.6F * wind + 0.4F * hit, 0.2F, -0.2F);
                    m.body.yRot = 0.35F * wind - 0.35F * hit;
                    legs(m, -0.35F * hit, 0.1F, 0.35F * hit, -0.1F);
                    break;
                }
            }
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.NIN_KICK)) != null) {
            float p = fx.progress(partial);
            float k = p < 0.15F ? smooth(p / 0.15F) : 1.0F - smooth(seg(p, 0.6F, 1.0F));
            // Variant 2 builds its own envelopes instead of k. up peaks at p = 0.35 and is gone by
            // 0.6. down is 1 from 0.35 to 0.65 and then fades. So at p = 0.35 the right leg
            // reaches −3.0 rad before settling.
            if (fx.other() == 2) {
                float up = p < 0.35F ? smooth(p / 0.35F) : 1.0F - smooth(seg(p, 0.35F, 0.6F));
                float down = p < 0.35F ? 0.0F : 1.0F - smooth(seg(p, 0.65F, 1.0F));
                legs(m, -2.6F * up - 0.4F * down, 0.05F, 0.3F * up, -0.05F);
                rightArm(m, -0.6F * up, 0.0F, 0.7F * (up + down));
                leftArm(m, -0.6F * up, 0.0F, -0.7F * (up + down));
                bend(m, -0.2F * up + 0.35F * down);
            } else if (fx.other() == 3) {
                legs(m, -1.2F * k, 0.05F, 0.5F * k, -0.05F);
                rightArm(m, 0.8F * k, 0.0F, 0.3F * k);
                leftArm(m, 0.8F * k, 0.0F, -0.3F * k);
                bend(m, -0.15F * k);
            } else if (fx.other() == 1) {
                rightArm(m, -0.9F * k, 0.0F, 0.5F * k);
                leftArm(m, -0.9F * k, 0.0F, -0.5F * k);
                legs(m, -1.4F * k, 0.1F, -1.1F * k, -0.1F);
                bend(m, 0.3F * k);
            } else {
                rightArm(m, 0.7F * k, 0.0F, 0.4F * k);
                leftArm(m, 0.7F * k, 0.0F, -0.4F * k);
                legs(m, -1.5F * k, 0.15F * k, 0.6F * k, -0.1F * k);
                bend(m, -0.2F * k);
            }
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.BC_DEAD)) != null) {
            // other is read as elapsed ticks. Before 95 there is a slumped hold, from 95 to 112 a
            // 17-tick recovery, and after that a 6-tick raise of both arms.
            float dt = fx.other() + partial;
            if (dt < 95.0F) {
                rightArm(m, 0.1F, 0.0F, 1.1F);
                leftArm(m, 0.1F, 0.0F, -1.0F);
                legs(m, 0.05F, 0.12F, -0.05F, -0.15F);
                m.head.yRot = 0.6F;
                m.head.xRot = 0.1F;
                // After tick 60, on 2 of every 9 ticks ((int) dt % 9 equal to 0 or 1), the right
                // arm is rewritten with slightly less pitch and roll, giving an occasional twitch.
                if (dt > 60.0F && (int) dt % 9 < 2) {
                    rightArm(m, 0.0F, 0.0F, 1.0F);
                }
            } else if (dt < 112.0F) {
                // k runs from 0 to 1 across the 17 ticks. At dt = 103.5, k = 0.5 and the arms sit
                // at −1.0 pitch, halfway from −1.5 to −0.5.
                float k = (dt - 95.0F) / 17.0F;
                rightArm(m, -0.5F - 1.0F * (1.0F - k), 0.0F, 0.4F);
                leftArm(m, -0.5F - 1.0F * (1.0F - k), 0.0F, -0.4F);
                legs(m, -1.2F * (1.0F - k), 0.2F, -0.4F * (1.0F - k), -0.2F);
                bend(m, 0.5F * (1.0F - k));
                m.head.xRot = -0.2F;
            } else {
                // The min caps k at 1 after six ticks, so the final raised pose holds for as long
                // as the effect stays.
                float k = Math.min(1.0F, (dt - 112.0F) / 6.0F);
                rightArm(m, -0.9F * k, 0.0F, 1.0F * k);
                leftArm(m, -0.9F * k, 0.0F, -1.0F * k);
                bend(m, -0.25F * k);
                m.head.xRot = -0.6F * k;
                legs(m, -0.3F, 0.25F, 0.3F, -0.25F);
            }
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.FL_PROMINENCE)) != null) {
            // Static pose with no envelope: arms forward and spread in yaw, with a slight back
            // lean, held for as long as the effect is present.
            rightArm(m, -1.4F, -0.75F, 0.0F);
            leftArm(m, -1.4F, 0.75F, 0.0F);
            legs(m, -0.4F, 0.15F, 0.35F, -0.15F);
            bend(m, -0.1F);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.FL_UPPERCUT)) != null) {
            float fp = fx.progress(partial);
            // wind pulls the right arm back over the first 25%; up then drives it to −2.6 pitch at
            // full strength, and it fades from 65%.
            float wind = fp < 0.25F ? smooth(fp / 0.25F) : 0.0F;
            float up = fp < 0.25F ? 0.0F : 1.0F - smooth(seg(fp, 0.65F, 1.0F));
            rightArm(m, 0.5F * wind - 2.6F * up, 0.0F, 0.15F);
            leftArm(m, -0.3F, 0.0F, -0.3F);
            bend(m, 0.3F * wind - 0.2F * up);
            legs(m, -0.3F * up, 0.05F, 0.2F, -0.05F);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.FL_SPIDER)) != null) {
            // Both arms point ahead and tilt with the head's pitch, with no envelope, so they jump
            // straight to this pose while the effect is present.
            rightArm(m, -1.5F + m.head.xRot, -0.2F, 0.0F);
            leftArm(m, -1.5F + m.head.xRot, 0.2F, 0.0F);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.FL_DASH)) != null) {
            bend(m, 0.55F);
            rightArm(m, 1.2F, 0.0F, 0.3F);
            leftArm(m, 1.2F, 0.0F, -0.3F);
            legs(m, 0.5F, 0.0F, 0.3F, 0.0F);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.HC_STOMP)) != null) {
            float hp = fx.progress(partial);
            // lift rises over the first 30% and falls back by 45%, so the right leg goes up and
            // stamps down early in the effect. The torso lean is the inverse: 0.2 with the leg
            // down and 0 at full lift.
            float lift = hp < 0.3F ? smooth(hp / 0.3F) : 1.0F - smooth(seg(hp, 0.3F, 0.45F));
            legs(m, -1.1F * lift, 0.1F, 0.0F, -0.15F);
            rightArm(m, -0.5F, 0.0F, 0.9F);
            leftArm(m, -0.2F, 0.0F, -0.4F);
            bend(m, 0.2F * (1.0F - lift));
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.HC_TORRENT)) != null) {
            // The left arm follows the head's pitch and the right hangs slightly back; the pose
            // holds with no envelope.
            leftArm(m, -1.5F + m.head.xRot, 0.1F, 0.0F);
            rightArm(m, 0.3F, 0.0F, 0.3F);
            legs(m, -0.35F, 0.05F, 0.3F, -0.05F);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.HC_JET)) != null) {
            // Both arms follow the head's pitch, the right 0.27 rad lower and yawed inward, so the
            // aim tracks the view.
            leftArm(m, -1.57F + m.head.xRot, 0.0F, 0.0F);
            rightArm(m, -1.3F + m.head.xRot, -0.6F, 0.0F);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.HC_PUNCH)) != null) {
            float hp = fx.progress(partial);
            float wind = hp < 0.25F ? smooth(hp / 0.25F) : 0.0F;
            // hit takes over from wind at p = 0.25 and eases out from 60%, while the body yaw
            // reverses from 0.5 to −0.4 with it.
            float hit = hp < 0.25F ? 0.0F : 1.0F - smooth(seg(hp, 0.6F, 1.0F));
            rightArm(m, 0.5F * wind - 1.5F * hit, 0.4F * wind - 0.3F * hit, 0.2F);
            leftArm(m, -0.3F, 0.0F, -0.3F);
            m.body.yRot = 0.5F * wind - 0.4F * hit;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.SA_PUNCH)) != null) {
            float sp = fx.progress(partial);
            float wind = sp < 0.2F ? smooth(sp / 0.2F) : 0.0F;
            // Same wind-then-strike shape, with the switch at p = 0.2 and the ease-out from 60%; a
            // full strike puts the right arm at −1.57, about straight ahead.
            float out = sp < 0.2F ? 0.0F : 1.0F - smooth(seg(sp, 0.6F, 1.0F));
            rightArm(m, 0.6F * wind - 1.57F * out, 0.3F * wind, 0.1F);
            leftArm(m, -0.4F * out, 0.0F, -0.3F);
            m.body.yRot = 0.4F * wind - 0.35F * out;
            legs(m, -0.35F * out, 0.05F, 0.3F * out, -0.05F);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.SA_STOMP)) != null) {
            float sp = fx.progress(partial);
            // up raises the right leg over 35% and drops it by 50%. fling spreads the arms from
            // 40% to 60%, so the arms open as the foot comes down.
            float up = sp < 0.35F ? smooth(sp / 0.35F) : 1.0F - smooth(seg(sp, 0.35F, 0.5F));
            legs(m, -1.3F * up, 0.1F, 0.0F, -0.1F);
            float fling = smooth(seg(sp, 0.4F, 0.6F));
            rightArm(m, -0.3F, 0.0F, 0.4F + 0.9F * fling);
            leftArm(m, -0.3F, 0.0F, -0.4F - 0.9F * fling);
            bend(m, 0.25F * fling);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.SA_SLAM)) != null) {
            // Held pose with arms forward and angled inward; the legs are zeroed, which clears any
            // leg swing set earlier.
            rightArm(m, -1.3F, -0.9F, 0.0F);
            leftArm(m, -1.3F, 0.9F, 0.0F);
            legs(m, 0.0F, 0.0F, 0.0F, 0.0F);
            m.head.xRot = 0.6F;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.ENG_KICK)) != null) {
            float ep = fx.progress(partial);
            // The kick leg reaches −1.55 pitch after a 25% ease-in and holds until 70%; the torso
            // leans back 0.25 to balance it.
            float kk = ep < 0.25F ? smooth(ep / 0.25F) : 1.0F - smooth(seg(ep, 0.7F, 1.0F));
            legs(m, -1.55F * kk, 0.1F * kk, 0.25F * kk, -0.05F);
            bend(m, -0.25F * kk);
            rightArm(m, 0.6F * kk, 0.0F, 0.5F * kk);
            leftArm(m, 0.5F * kk, 0.0F, -0.6F * kk);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.ENG_DROP)) != null) {
            legs(m, 0.0F, 0.05F, 0.0F, -0.05F);
            rightArm(m, -2.9F, 0.0F, 0.35F);
            leftArm(m, -2.9F, 0.0F, -0.35F);
            m.head.xRot = 0.5F;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.ENG_DASH)) != null) {
            bend(m, 0.6F);
            rightArm(m, 1.3F, 0.0F, 0.25F);
            leftArm(m, 1.3F, 0.0F, -0.25F);
            legs(m, -0.7F, 0.0F, 0.6F, 0.0F);
            m.head.xRot = -0.4F;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.ENG_SPIN)) != null) {
            // Left leg rolled out 1.35 rad and both arms held nearly horizontal to the sides, 1.45
            // rad of roll.
            legs(m, 0.0F, 0.05F, -0.2F, -1.35F);
            rightArm(m, 0.0F, 0.0F, 1.45F);
            leftArm(m, 0.0F, 0.0F, -1.45F);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.ENG_SLIDE)) != null) {
            bend(m, -0.45F);
            // The negative lean and the right leg at −1.35 put the body into a reclined slide,
            // with the arms spread unevenly.
            legs(m, -1.35F, 0.1F, -0.4F, -0.2F);
            rightArm(m, -1.2F, 0.0F, 0.6F);
            leftArm(m, 0.4F, 0.0F, -0.9F);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.ENG_REV)) != null) {
            // Level time drives a ±0.05 rad judder on the lean, with a period of about 2.4 ticks
            // (2π / 2.6).
            float tw = Minecraft.getInstance().level.getGameTime() + partial;
            float judder = Mth.sin(tw * 2.6F) * 0.05F;
            bend(m, 0.5F + judder);
            legs(m, -0.75F, 0.15F, -0.75F, -0.15F);
            rightArm(m, -0.9F, 0.0F, 0.15F);
            leftArm(m, -0.9F, 0.0F, -0.15F);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.EXP_SPIN)) != null) {
            rightArm(m, -1.5F, 0.0F, 0.9F);
            leftArm(m, -0.4F, 0.0F, -1.4F);
            bend(m, 0.2F);
            legs(m, -0.3F, 0.3F, 0.3F, -0.3F);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.EXP_PIN)) != null) {
            float tw = Minecraft.getInstance().level.getGameTime() + partial;
            // jolt is 0.15 on one game tick in five, giving a periodic jerk of the right arm.
            float jolt = (int) tw % 5 == 0 ? 0.15F : 0.0F;
            rightArm(m, -0.9F - jolt, 0.0F, 0.1F);
            leftArm(m, -0.6F, 0.3F, -0.3F);
            bend(m, 0.65F);
            legs(m, -1.1F, 0.25F, 0.4F, -0.25F);
            m.head.xRot = 0.6F;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.EXP_DASH)) != null) {
            rightArm(m, 1.3F, 0.0F, 0.35F);
            leftArm(m, 1.3F, 0.0F, -0.35F);
            bend(m, 0.45F);
            legs(m, 0.35F, 0.05F, 0.15F, -0.05F);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.EXP_JUMP)) != null) {
            // k holds at 1 until 60% of progress and then eases out; there is no ease-in, so the
            // crouch appears at once.
            float k = 1.0F - smooth(seg(fx.progress(partial), 0.6F, 1.0F));
            rightArm(m, 0.1F * k, 0.0F, 0.35F * k);
            leftArm(m, 0.1F * k, 0.0F, -0.35F * k);
            legs(m, -0.8F * k, 0.1F, -0.5F * k, -0.1F);
            m.head.xRot = 0.5F * k;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.EXP_HOOK)) != null) {
            float p = fx.progress(partial);
            // The right arm winds up with large yaw and roll over the first 30%, then hit drives
            // it across, with the body yaw reversing from 0.55 to −0.5.
            float wind = p < 0.3F ? smooth(p / 0.3F) : 0.0F;
            float hit = p < 0.3F ? 0.0F : 1.0F - smooth(seg(p, 0.55F, 1.0F));
            rightArm(m, -0.3F * wind - 1.5F * hit, 1.0F * wind - 0.8F * hit, 0.9F * wind + 0.2F * hit);
            leftArm(m, -0.5F * wind, 0.2F, -0.3F);
            m.body.yRot = 0.55F * wind - 0.5F * hit;
            legs(m, -0.35F * hit, 0.1F, 0.35F * hit, -0.1F);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.EXP_GRENADE)) != null) {
            float p = fx.progress(partial);
            // Both arms reach forward and converge inward by 0.55 rad of yaw, with a 25% ease-in
            // and an ease-out from 70%.
            float k = p < 0.25F ? smooth(p / 0.25F) : 1.0F - smooth(seg(p, 0.7F, 1.0F));
            rightArm(m, -1.2F * k, -0.55F * k, 0.0F);
            leftArm(m, -1.2F * k, 0.55F * k, 0.0F);
            m.head.xRot = 0.15F * k;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.EXP_AP)) != null) {
            // Held aim pose: the right arm straight forward at −1.57, the left bracing across at
            // 0.45 yaw.
            rightArm(m, -1.57F, -0.08F, 0.0F);
            leftArm(m, -1.45F, 0.45F, 0.0F);
            m.body.yRot = -0.15F;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.AFO_KNEEL)) != null) {
            float tw = Minecraft.getInstance().level.getGameTime() + partial;
            float shake = 0.05F * (float) Math.sin(tw * 2.9F);
            bend(m, -0.12F);
            // Both legs fold forward 1.45 rad and the model sinks 9 units, a deep kneel; the head
            // tilts up with the same shake as the arms.
            legs(m, 1.45F, 0.12F, 1.45F, -0.12F);
            sink(m, 9.0F);
            rightArm(m, 0.25F + shake, 0.0F, 0.2F);
            leftArm(m, 0.25F - shake, 0.0F, -0.2F);
            m.head.xRot = -0.65F + shake;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.AFO_GRAB)) != null) {
            // The lowest bit of other picks the reaching arm: odd values reach with the left, even
            // values with the right.
            if ((fx.other() & 1) == 1) {
                leftArm(m, -1.15F, 0.1F, -0.05F);
                rightArm(m, 0.2F, 0.0F, 0.25F);
            } else {
                rightArm(m, -1.15F, -0.1F, 0.05F);
                leftArm(m, 0.2F, 0.0F, -0.25F);
            }
            bend(m, 0.18F);
            m.head.xRot = 0.45F;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.OFA_SKY)) != null) {
            rightArm(m, -3.05F, 0.0F, 0.12F);
            leftArm(m, 0.05F, 0.0F, -0.08F);
            m.head.xRot = -0.35F;
            bend(m, -0.05F);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.OFA_MIGHT)) != null) {
            float p = fx.progress(partial);
            // Ease in over 25% and hold until 75%, with both arms raised and spread wide at 1.5
            // rad of roll.
            float k = p < 0.25F ? smooth(p / 0.25F) : 1.0F - smooth(seg(p, 0.75F, 1.0F));
            rightArm(m, -1.6F * k, 0.0F, 1.5F * k);
            leftArm(m, -1.6F * k, 0.0F, -1.5F * k);
            m.rightArm.xRot -= 0.0F;
            bend(m, -0.15F * k);
            legs(m, -0.2F * k, 0.25F * k, 0.2F * k, -0.25F * k);
            m.head.xRot = -0.3F * k;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.OFA_SPIN)) != null) {
            rightArm(m, -1.3F, 0.0F, 1.2F);
            leftArm(m, -0.9F, 0.5F, -0.2F);
            bend(m, 0.25F);
            legs(m, -0.35F, 0.3F, 0.35F, -0.3F);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.OFA_TEXAS)) != null) {
            float p = fx.progress(partial);
            float cock = p < 0.25F ? smooth(p / 0.25F) : 0.0F;
            float hit = p < 0.25F ? 0.0F : 1.0F - smooth(seg(p, 0.55F, 1.0F));
            rightArm(m, 0.5F * cock - 1.6F * hit, 0.4F * cock, 0.2F * cock);
            leftArm(m, -0.8F * cock + 0.5F * hit, 0.3F, -0.2F);
            m.body.yRot = 0.4F * cock - 0.35F * hit;
            legs(m, -0.45F * hit, 0.1F, 0.4F * hit, -0.1F);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.OFA_CAROLINA)) != null) {
            float p = fx.progress(partial);
            // up peaks at p = 0.35 and falls by 0.6. down is 1 from 0.35 to 0.7, so the arms come
            // down from −2.6 to −0.9 while up fades, with a forward lean.
            float up = p < 0.35F ? smooth(p / 0.35F) : 1.0F - smooth(seg(p, 0.35F, 0.6F));
            float down = p < 0.35F ? 0.0F : 1.0F - smooth(seg(p, 0.7F, 1.0F));
            rightArm(m, -2.6F * up - 0.9F * down, 0.6F * up - 0.3F * down, 0.0F);
            leftArm(m, -2.6F * up - 0.9F * down, -0.6F * up + 0.3F * down, 0.0F);
            bend(m, 0.45F * down);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.OFA_LEAP)) != null) {
            // k holds at 1 through the first half, then eases out, so the pose appears at full
            // strength.
            float k = 1.0F - smooth(seg(fx.progress(partial), 0.5F, 1.0F));
            rightArm(m, 0.9F * k, 0.0F, 0.2F * k);
            leftArm(m, -1.8F * k, 0.0F, -0.1F * k);
            bend(m, 0.5F * k);
            legs(m, 0.6F * k, 0.0F, -0.8F * k, 0.0F);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.OFA_DETROIT)) != null) {
            float p = fx.progress(partial);
            // dip crouches and draws the right arm back over the first 30%; up then throws it to
            // −3.0 overhead, held until 65%.
            float dip = p < 0.3F ? smooth(p / 0.3F) : 0.0F;
            float up = p < 0.3F ? 0.0F : 1.0F - smooth(seg(p, 0.65F, 1.0F));
            rightArm(m, 0.4F * dip - 3.0F * up, 0.0F, 0.15F * up);
            leftArm(m, -0.6F * dip + 0.4F * up, 0.0F, -0.4F * up);
            bend(m, 0.4F * dip - 0.15F * up);
            legs(m, -0.5F * dip, 0.15F, 0.3F * dip, -0.15F);
            // Blends from the head's own look pitch toward −0.5 as up rises. At up = 0 the head
            // keeps its pitch, and at up = 1 it is fully −0.5.
            m.head.xRot = -0.5F * up + m.head.xRot * (1.0F - up);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.GS_PUNCH)) != null) {
            float p = fx.progress(partial);
            // A very fast 12% ease-in and a hold until 55% make the punch snap out.
            float k = p < 0.12F ? smooth(p / 0.12F) : 1.0F - smooth(seg(p, 0.55F, 1.0F));
            // other picks the strike: 1 a straight right, 2 both arms back with a lean, 3 a
            // twisting strike with a stepped stance, and anything else only the right arm.
            switch (fx.other()) {
                case 1:
                    rightArm(m, -1.57F * k, 0.0F, 0.0F);
                    leftArm(m, -0.3F * k, 0.0F, -0.4F * k);
                    break;
                case 2:
                    rightArm(m, 0.7F * k, 0.0F, 0.3F * k);
                    leftArm(m, 0.7F * k, 0.0F, -0.3F * k);
                    bend(m, 0.5F * k);
                    break;
                case 3:
                    rightArm(m, -1.6F * k, 0.25F * k, 0.0F);
                    leftArm(m, 0.5F * k, 0.0F, -0.3F * k);
                    m.body.yRot = -0.55F * k;
                    bend(m, 0.3F * k);
                    legs(m, -0.5F * k, 0.15F, 0.45F * k, -0.15F);
                    break;
                default:
                    rightArm(m, -1.45F * k, -0.15F * k, 0.0F);
                    break;
            }
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.BW_SPIN)) != null) {
            // Held pose with the arms out almost level at 1.5 rad of roll and a wide stance.
            rightArm(m, -0.2F, 0.0F, 1.5F);
            leftArm(m, -0.2F, 0.0F, -1.5F);
            bend(m, 0.15F);
            legs(m, -0.25F, 0.3F, 0.25F, -0.3F);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.BW_LASH)) != null) {
            float p = fx.progress(partial);
            float wind = p < 0.35F ? smooth(p / 0.35F) : 0.0F;
            float out = p < 0.35F ? 0.0F : 1.0F - smooth(seg(p, 0.6F, 1.0F));
            // wind pulls the right arm across the body for 35% of progress; at that point out
            // jumps to 1 and the arm swings out the other way, held until 60%.
            rightArm(m, -1.2F * wind - 1.3F * out, -0.9F * wind + 1.1F * out, -0.3F * wind + 0.4F * out);
            m.body.yRot = -0.5F * wind + 0.45F * out;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.BW_CONSTRICT)) != null) {
            float p = fx.progress(partial);
            float k = p < 0.2F ? smooth(p / 0.2F) : 1.0F - smooth(seg(p, 0.8F, 1.0F));
            // squeeze is progress-driven, about 6 cycles over the effect (40 / 2π), and is added
            // inside the k scaling, so it fades with the pose.
            float squeeze = 0.06F * (float) Math.sin(p * 40.0F);
            rightArm(m, (-1.5F + 0.25F * smooth(seg(p, 0.2F, 0.6F)) + squeeze) * k, -0.1F * k, 0.0F);
            leftArm(m, -0.4F * k, 0.2F * k, -0.3F * k);
            bend(m, -0.1F * k);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.BW_ZIP)) != null) {
            // k holds at 1 until 85% of progress, so the arm stays aimed almost to the end before
            // it releases.
            float k = 1.0F - smooth(seg(fx.progress(partial), 0.85F, 1.0F));
            // arm straight out along the line of sight
            float aim = m.head.xRot - 1.5707964F;
            rightArm(m, aim * k, -0.12F * k, 0.0F);
            leftArm(m, 0.55F * k, 0.0F, -0.3F * k);
            legs(m, 0.2F * k, 0.04F * k, 0.32F * k, -0.04F * k);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.BW_PIN)) != null) {
            float p = fx.progress(partial);
            float up = p < 0.3F ? smooth(p / 0.3F) : 0.0F;
            float down = p < 0.3F ? 0.0F : 1.0F - smooth(seg(p, 0.65F, 1.0F));
            // up raises both arms over 30%, then down drops them to −0.5 with wider roll and a
            // forward lean, held until 65%.
            rightArm(m, -2.6F * up - 0.5F * down, 0.0F, 0.5F * up + 0.7F * down);
            leftArm(m, -2.6F * up - 0.5F * down, 0.0F, -0.5F * up - 0.7F * down);
            bend(m, -0.15F * up + 0.4F * down);
            legs(m, -0.3F * down, 0.2F * down, 0.2F * down, -0.2F * down);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.EL_BEAM)) != null) {
            // Level time at 2.3 rad per tick drives a small ±0.04 jitter on both arms, in opposite
            // signs.
            float tw = (Minecraft.getInstance().level.getGameTime() + partial) * 2.3F;
            float j = 0.04F * (float) Math.sin(tw);
            rightArm(m, -1.55F + j, -0.1F, j);
            leftArm(m, -1.55F - j, 0.1F, -j);
            bend(m, -0.05F);
            legs(m, -0.25F, 0.15F, 0.25F, -0.15F);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.EL_BOLT)) != null) {
            float p = fx.progress(partial);
            // A long fade from 40% to the end means the arm starts lowering soon after it peaks at
            // 25%.
            float k = p < 0.25F ? smooth(p / 0.25F) : 1.0F - smooth(seg(p, 0.4F, 1.0F));
            rightArm(m, -1.6F * k, -0.05F * k, 0.0F);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.EL_DASH)) != null) {
            float p = fx.progress(partial);
            // k holds at 1 for the first half, then eases out; arms trail back at 0.9 pitch while
            // the torso leans.
            float k = 1.0F - smooth(seg(p, 0.5F, 1.0F));
            rightArm(m, 0.9F * k, 0.0F, 0.25F * k);
            leftArm(m, 0.9F * k, 0.0F, -0.25F * k);
            bend(m, 0.45F * k);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.EL_DRAIN)) != null) {
            float p = fx.progress(partial);
            float out = p < 0.3F ? smooth(p / 0.3F) : 1.0F - smooth(seg(p, 0.3F, 0.9F));
            // The (p > 0.3 ? 1 : 0) factor adds the −0.6 pull only after the peak. As out eases
            // down, the arm swings through to behind the reach, ending at −0.6 when out reaches 0
            // at p = 0.9.
            rightArm(m, -1.5F * out - 0.6F * (1.0F - out) * (p > 0.3F ? 1.0F : 0.0F), -0.3F * out, 0.0F);
            leftArm(m, -0.4F * out, 0.4F * out, -0.2F * out);
            bend(m, 0.15F * out);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.EL_DEFIB)) != null) {
            float p = fx.progress(partial);
            float k = p < 0.2F ? smooth(p / 0.2F) : 1.0F - smooth(seg(p, 0.75F, 1.0F));
            // jolt cuts 0.25 rad from the forward reach of both arms only while p is between 0.35
            // and 0.5.
            float jolt = p > 0.35F && p < 0.5F ? 0.25F : 0.0F;
            rightArm(m, (-1.0F + jolt) * k, -0.35F * k, 0.0F);
            leftArm(m, (-1.0F + jolt) * k, 0.35F * k, 0.0F);
            bend(m, 0.6F * k);
            legs(m, -1.2F * k, 0.0F, 0.4F * k, 0.0F);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.ST_STEER)) != null) {
            // Slow level-time sway with a period of about 52 ticks (2π / 0.12), raising and
            // lowering the two arms in opposite phase.
            float tw = (Minecraft.getInstance().level.getGameTime() + partial) * 0.12F;
            float sw = (float) Math.sin(tw);
            rightArm(m, -2.2F + 0.15F * sw, 0.0F, 0.9F + 0.1F * sw);
            leftArm(m, -2.2F - 0.15F * sw, 0.0F, -0.9F + 0.1F * sw);
            m.head.xRot = -0.35F;
            legs(m, 0.1F * sw, 0.1F, -0.1F * sw, -0.1F);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.ST_CAST)) != null) {
            float p = fx.progress(partial);
            // Both arms thrust forward with a 20% ease-in, fading from the halfway point.
            float k = p < 0.2F ? smooth(p / 0.2F) : 1.0F - smooth(seg(p, 0.5F, 1.0F));
            rightArm(m, -1.6F * k, -0.25F * k, 0.0F);
            leftArm(m, -1.6F * k, 0.25F * k, 0.0F);
            bend(m, -0.1F * k);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.ST_GALE)) != null) {
            float p = fx.progress(partial);
            float pull = p < 0.3F ? smooth(p / 0.3F) : 0.0F;
            // pull draws the arms back and out until p = 0.3; push then jumps to 1, thrusting them
            // forward to −1.55 and holding until 60%.
            float push = p < 0.3F ? 0.0F : 1.0F - smooth(seg(p, 0.6F, 1.0F));
            rightArm(m, -0.9F * pull - 1.55F * push, -0.6F * pull - 0.1F * push, 0.0F);
            leftArm(m, -0.9F * pull - 1.55F * push, 0.6F * pull + 0.1F * push, 0.0F);
            bend(m, -0.15F * pull + 0.15F * push);
            legs(m, -0.3F * push, 0.0F, 0.3F * push, 0.0F);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.ST_CONJURE)) != null) {
            float p = fx.progress(partial);
            float k = p < 0.2F ? smooth(p / 0.2F) : 1.0F - smooth(seg(p, 0.75F, 1.0F));
            // three full circles over the effect
            float c = p * 3.1415927F * 6.0F;
            // Sine on pitch and cosine on yaw trace a circle with the right hand, 0.3 rad in
            // radius around −1.4 pitch, all scaled by k.
            rightArm(m, (-1.4F + 0.3F * (float) Math.sin(c)) * k, 0.3F * (float) Math.cos(c) * k, 0.0F);
            leftArm(m, -0.3F * k, 0.0F, -0.5F * k);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.ST_RAISE)) != null) {
            float p = fx.progress(partial);
            float k = p < 0.25F ? smooth(p / 0.25F) : 1.0F - smooth(seg(p, 0.8F, 1.0F));
            // other picks the variant. 1 and 2 share a two-arm raise. 3 spreads the arms low. 4
            // lifts both arms in a delayed sweep. The default raises only the right arm.
            switch (fx.other()) {
                case 1:
                case 2:
                    rightArm(m, -2.7F * k, 0.0F, 0.5F * k);
                    leftArm(m, -2.7F * k, 0.0F, -0.5F * k);
                    // Like the other head blends, this keeps the look pitch at k = 0 and fully
                    // overrides it with −0.5 at k = 1.
                    m.head.xRot = -0.5F * k + m.head.xRot * (1.0F - k);
                    break;
                case 3:
                    rightArm(m, -0.5F * k, 0.0F, 1.2F * k);
                    leftArm(m, -0.5F * k, 0.0F, -1.2F * k);
                    bend(m, 0.25F * k);
                    legs(m, -0.3F * k, 0.2F * k, 0.3F * k, -0.2F * k);
                    break;
                case 4: {
                    // The lift runs from 10% to 40% of progress, taking the arms from 0.4 back to
                    // −2.8 forward and up, on top of the k envelope.
                    float up = smooth(seg(p, 0.1F, 0.4F));
                    rightArm(m, (0.4F - 3.2F * up) * k, 0.0F, 0.3F * k);
                    leftArm(m, (0.4F - 3.2F * up) * k, 0.0F, -0.3F * k);
                    break;
                }
                default:
                    rightArm(m, -2.9F * k, 0.0F, 0.15F * k);
                    m.head.xRot = -0.4F * k + m.head.xRot * (1.0F - k);
                    break;
            }
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.CL_RAGDOLL)) != null) {
            // offset by entity id so several entities don't sway in step
            float tt = id * 13 + Minecraft.getInstance().level.getGameTime() + partial;
            // Sways with a period of about 42 ticks (2π / 0.15); the head rolls with the same wave
            // while its pitch stays at 0.7.
            float sw = (float) Math.sin(tt * 0.15F);
            rightArm(m, 0.3F + 0.25F * sw, 0.0F, 0.6F + 0.2F * sw);
            leftArm(m, 0.3F - 0.25F * sw, 0.0F, -0.6F + 0.2F * sw);
            legs(m, 0.25F * sw, 0.15F, -0.25F * sw, -0.15F);
            m.head.xRot = 0.7F;
            m.head.zRot = 0.3F * sw;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.CL_HOOK)) != null) {
            float p = fx.progress(partial);
            // A long 60% wind-up, then hit takes over at full strength and fades from 70%, with
            // the body yaw reversing from 1.0 to −0.7.
            float wind = p < 0.6F ? smooth(p / 0.6F) : 0.0F;
            float hit = p < 0.6F ? 0.0F : 1.0F - smooth(seg(p, 0.7F, 1.0F));
            rightArm(m, -0.3F * wind - 1.5F * hit, 1.2F * wind - 0.9F * hit, 0.9F * wind);
            leftArm(m, -0.6F * wind, -0.3F * wind, -0.4F * wind);
            m.body.yRot = 1.0F * wind - 0.7F * hit;
            bend(m, 0.1F * wind + 0.3F * hit);
            legs(m, -0.45F, 0.2F, 0.45F, -0.2F);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.CL_UPPER)) != null) {
            float p = fx.progress(partial);
            float dip = p < 0.3F ? smooth(p / 0.3F) : 1.0F - smooth(seg(p, 0.3F, 0.5F));
            // up begins at p = 0.3, reaches full by 0.55 and is multiplied by a fade from 75%. dip
            // fades from 0.3 to 0.5, so the crouch hands over to the upward swing.
            float up = p < 0.3F ? 0.0F : smooth(seg(p, 0.3F, 0.55F)) * (1.0F - smooth(seg(p, 0.75F, 1.0F)));
            rightArm(m, 0.5F * dip - 2.9F * up, -0.2F * up, 0.2F * dip);
            leftArm(m, -0.8F * (dip + up), 0.3F, -0.2F);
            bend(m, 0.45F * dip - 0.25F * up);
            legs(m, -0.5F * dip, 0.1F, 0.3F * dip, -0.1F);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.CL_POUND)) != null) {
            float p = fx.progress(partial);
            float raise = p < 0.35F ? smooth(p / 0.35F) : 0.0F;
            float slam = p < 0.35F ? 0.0F : 1.0F - smooth(seg(p, 0.65F, 1.0F));
            // other 0 raises and slams both arms. Any other value leads with the right arm while
            // the left swings back during the slam.
            if (fx.other() == 0) {
                rightArm(m, -3.0F * raise - 0.9F * slam, 0.0F, 0.15F * raise);
                leftArm(m, -3.0F * raise - 0.9F * slam, 0.0F, -0.15F * raise);
            } else {
                rightArm(m, -2.6F * raise - 0.7F * slam, 0.2F * slam, 0.2F);
                leftArm(m, 0.4F * slam, 0.0F, -0.4F * slam);
            }
            // The lean goes from −0.2 back during the raise to 0.7 forward in the slam, which
            // jumps in at p = 0.35 and holds to 65%.
            bend(m, -0.2F * raise + 0.7F * slam);
            legs(m, -0.3F * slam, 0.25F * slam, 0.2F * slam, -0.25F * slam);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.CL_CLANG)) != null) {
            float p = fx.progress(partial);
            float wide = p < 0.35F ? smooth(p / 0.35F) : 0.0F;
            float clash = p < 0.35F ? 0.0F : 1.0F - smooth(seg(p, 0.6F, 1.0F));
            // wide spreads the arms apart in yaw (±1.1); clash then jumps in at 35% and swings
            // them inward past centre to ∓0.55.
            rightArm(m, -1.2F * (wide + clash), 1.1F * wide - 0.55F * clash, 0.0F);
            leftArm(m, -1.2F * (wide + clash), -1.1F * wide + 0.55F * clash, 0.0F);
            m.head.xRot = -0.25F * clash;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.CL_GUARD)) != null) {
            // Held guard with the arms crossed inward at 0.7 rad of yaw and a slight crouch.
            rightArm(m, -1.6F, -0.7F, 0.0F);
            leftArm(m, -1.6F, 0.7F, 0.0F);
            bend(m, 0.2F);
            legs(m, -0.25F, 0.3F, 0.25F, -0.3F);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.CL_CHARGE)) != null) {
            // Level time at 0.9 rad per tick drives the right arm and the legs in a running pump
            // while the body stays turned 0.5 and leaned.
            float tc = (Minecraft.getInstance().level.getGameTime() + partial) * 0.9F;
            float sw = (float) Math.sin(tc);
            rightArm(m, -0.4F + 0.8F * sw, -0.6F, 0.3F);
            leftArm(m, -0.9F, 0.9F, -0.2F);
            m.body.yRot = 0.5F;
            bend(m, 0.6F);
            legs(m, 0.9F * sw, 0.0F, -0.9F * sw, 0.0F);
            m.head.xRot = 0.3F;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.RG_GRAB)) != null) {
            float p = fx.progress(partial);
            // There is no ease-out: k stays at 1 after the first 25%, so the grab is held at full
            // strength for the rest of the effect.
            float k = p < 0.25F ? smooth(p / 0.25F) : 1.0F;
            rightArm(m, -1.55F * k, -0.15F * k, 0.0F);
            leftArm(m, 0.35F * k, 0.0F, -0.45F * k);
            bend(m, 0.25F * k);
            m.head.xRot = 0.2F * k + m.head.xRot * (1.0F - k);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.RG_HAYMAKER)) != null) {
            float p = fx.progress(partial);
            float wind = p < 0.4F ? smooth(p / 0.4F) : 0.0F;
            // hit replaces wind at p = 0.4 and fades from 55%, swinging the right arm from pulled
            // back to −1.6 forward.
            float hit = p < 0.4F ? 0.0F : 1.0F - smooth(seg(p, 0.55F, 1.0F));
            rightArm(m, 0.6F * wind - 1.6F * hit, 0.8F * wind - 0.6F * hit, 0.3F * wind);
            leftArm(m, -0.9F * wind + 0.3F * hit, 0.2F, -0.1F);
            m.body.yRot = 0.6F * wind - 0.5F * hit;
            bend(m, 0.15F * hit);
            legs(m, -0.35F, 0.1F, 0.35F, -0.1F);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.RG_TOSS)) != null) {
            float p = fx.progress(partial);
            float up = p < 0.2F ? smooth(p / 0.2F) : 1.0F;
            float down = smooth(seg(p, 0.55F, 0.75F));
            float rest = 1.0F - smooth(seg(p, 0.8F, 1.0F));
            // The arms go up first. From 55% to 75% they swing 1.6 rad down, ending at −1.4, and
            // rest fades the whole pose out over the last 20%.
            float x = (-3.0F * up + 1.6F * down) * rest;
            rightArm(m, x, 0.0F, 0.2F * rest);
            leftArm(m, x, 0.0F, -0.2F * rest);
            bend(m, (-0.2F * up + 0.45F * down) * rest);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.RG_CRASH)) != null) {
            float p = fx.progress(partial);
            // A quick 15% ease-in and a hold until 85% keep the raised arm for almost the whole
            // effect.
            float k = p < 0.15F ? smooth(p / 0.15F) : 1.0F - smooth(seg(p, 0.85F, 1.0F));
            rightArm(m, -3.0F * k, 0.0F, 0.1F * k);
            leftArm(m, 0.4F * k, 0.0F, -0.3F * k);
            legs(m, 0.3F * k, 0.05F * k, 0.15F * k, -0.05F * k);
            m.head.xRot = 0.6F * k + m.head.xRot * (1.0F - k);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.PSY_TEMPLE)) != null) {
            float p = fx.progress(partial);
            // The right arm raises toward the head at −2.15 pitch and −0.75 yaw, while the head
            // blends toward 0.15 pitch.
            float k = p < 0.2F ? smooth(p / 0.2F) : 1.0F - smooth(seg(p, 0.75F, 1.0F));
            rightArm(m, -2.15F * k, -0.75F * k, 0.0F);
            leftArm(m, -1.0F * k, 0.35F * k, -0.25F * k);
            m.head.xRot = 0.15F * k + m.head.xRot * (1.0F - k);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.PSY_PUSH)) != null) {
            float p = fx.progress(partial);
            // Both arms push forward at −1.55 with a 20% ease-in and a fade from the halfway
            // point.
            float k = p < 0.2F ? smooth(p / 0.2F) : 1.0F - smooth(seg(p, 0.5F, 1.0F));
            rightArm(m, -1.55F * k, -0.2F * k, 0.0F);
            leftArm(m, -1.55F * k, 0.2F * k, 0.0F);
            bend(m, -0.1F * k);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.PSY_REACH)) != null) {
            float p = fx.progress(partial);
            float k = p < 0.25F ? smooth(p / 0.25F) : 1.0F - smooth(seg(p, 0.8F, 1.0F));
            // The right arm follows the head's pitch and yaw, scaled by k, so it points where the
            // entity looks.
            rightArm(m, (-1.5F + m.head.xRot) * k, m.head.yRot * k, 0.0F);
            leftArm(m, -0.2F * k, 0.0F, -0.3F * k);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.PSY_WIDE)) != null) {
            float p = fx.progress(partial);
            // Arms flung out at 1.6 rad of roll, torso and head tipped back, with a 20% ease-in
            // and a fade from 70%.
            float k = p < 0.2F ? smooth(p / 0.2F) : 1.0F - smooth(seg(p, 0.7F, 1.0F));
            rightArm(m, -0.6F * k, 0.0F, 1.6F * k);
            leftArm(m, -0.6F * k, 0.0F, -1.6F * k);
            bend(m, -0.3F * k);
            m.head.xRot = -0.6F * k;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.MAG_CRUSH)) != null) {
            float p = fx.progress(partial);
            float k = p < 0.2F ? smooth(p / 0.2F) : 1.0F - smooth(seg(p, 0.75F, 1.0F));
            // strain is a ±0.04 tremor at 1.8 rad per tick, scaled by k and added to an arm that
            // follows the look direction.
            float strain = Mth.sin((entity.tickCount + partial) * 1.8F) * 0.04F * k;
            rightArm(m, (-1.6F + m.head.xRot) * k + strain, m.head.yRot * k, 0.0F);
            leftArm(m, -0.3F * k, 0.0F, -0.35F * k);
            m.body.yRot = -0.15F * k;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.MAG_PUSH)) != null) {
            float t3 = (entity.tickCount + partial) * 0.7F;
            float p = fx.progress(partial);
            // A 10% ease-in and a hold until 85%; the arms alternate ±0.2 around −1.4 at 0.7 rad
            // per tick.
            float k = p < 0.1F ? smooth(p / 0.1F) : 1.0F - smooth(seg(p, 0.85F, 1.0F));
            rightArm(m, (-1.4F - 0.2F * Mth.sin(t3)) * k, -0.15F * k, 0.0F);
            leftArm(m, (-1.4F + 0.2F * Mth.sin(t3)) * k, 0.15F * k, 0.0F);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.MAG_PULL)) != null) {
            float p = fx.progress(partial);
            float out = p < 0.3F ? smooth(p / 0.3F) : 0.0F;
            // out reaches forward over 30%; back then jumps to 1 and eases out over the rest, with
            // the body turning 0.3.
            float back = p < 0.3F ? 0.0F : 1.0F - smooth(seg(p, 0.3F, 1.0F));
            rightArm(m, -1.6F * out - 0.9F * back, 0.2F * back, 0.0F);
            m.body.yRot = 0.3F * back;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.MAG_EMP)) != null) {
            float p = fx.progress(partial);
            // Arms spread down and out with the torso and head back, a 15% ease-in and a fade from
            // the halfway point.
            float k = p < 0.15F ? smooth(p / 0.15F) : 1.0F - smooth(seg(p, 0.5F, 1.0F));
            rightArm(m, 0.3F * k, 0.0F, 1.1F * k);
            leftArm(m, 0.3F * k, 0.0F, -1.1F * k);
            bend(m, -0.25F * k);
            m.head.xRot = -0.5F * k;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.MAG_LIFT)) != null) {
            float p = fx.progress(partial);
            // Rises over the first 60% with no hold of its own, then fades from 85%. At p = 0.3, k
            // = smooth(0.5) = 0.5.
            float k = smooth(Math.min(1.0F, p / 0.6F)) * (1.0F - smooth(seg(p, 0.85F, 1.0F)));
            rightArm(m, -2.5F * k, 0.0F, 0.35F * k);
            leftArm(m, -2.5F * k, 0.0F, -0.35F * k);
            m.head.xRot = -0.3F * k;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.MAG_SLAM)) != null) {
            float p = fx.progress(partial);
            float up = p < 0.25F ? smooth(p / 0.25F) : 0.0F;
            // up lifts the arms over 25%; down then jumps in at full strength, driving them to
            // −1.2 with a lean, held until 60%.
            float down = p < 0.25F ? 0.0F : 1.0F - smooth(seg(p, 0.6F, 1.0F));
            rightArm(m, -2.8F * up - 1.2F * down, 0.0F, 0.2F);
            leftArm(m, -2.8F * up - 1.2F * down, 0.0F, -0.2F);
            bend(m, 0.3F * down);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.MAG_SHIELD)) != null) {
            // Held pose with the arms forward at −0.9 and spread at 1.0 roll, for as long as the
            // effect is present.
            rightArm(m, -0.9F, 0.0F, 1.0F);
            leftArm(m, -0.9F, 0.0F, -1.0F);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.WOL_BOND)) != null) {
            // A single jolt term at 2.7 rad per tick shakes arms, legs, torso and head together by
            // up to 0.12 rad.
            float jolt = Mth.sin((entity.tickCount + partial) * 2.7F) * 0.12F;
            rightArm(m, -0.3F + jolt, 0.0F, 1.2F + jolt);
            leftArm(m, -0.3F - jolt, 0.0F, -1.2F - jolt);
            legs(m, jolt, 0.2F, -jolt, -0.2F);
            bend(m, -0.3F + jolt * 0.5F);
            m.head.xRot = -0.9F + jolt;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.WOL_RAGDOLL)) != null) {
            float t2 = (entity.tickCount + partial) * 0.9F;
            // Different frequencies per limb (1.0, 1.3, 1.1, 1.2, 0.9 and 0.7 times t2) keep the
            // flailing from repeating in lockstep.
            rightArm(m, Mth.sin(t2) * 1.6F, 0.0F, 0.8F + Mth.cos(t2 * 1.3F) * 0.6F);
            leftArm(m, Mth.cos(t2) * 1.6F, 0.0F, -0.8F - Mth.sin(t2 * 1.1F) * 0.6F);
            legs(m, Mth.sin(t2 * 1.2F) * 1.0F, 0.3F, Mth.cos(t2 * 0.9F) * 1.0F, -0.3F);
            m.head.xRot = Mth.sin(t2 * 0.7F) * 0.6F;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.WOL_GUARD)) != null) {
            // Held guard with the arms crossed inward at 0.75 yaw, the legs split and a slight
            // crouch.
            rightArm(m, -1.75F, -0.75F, 0.0F);
            leftArm(m, -1.75F, 0.75F, 0.0F);
            legs(m, -0.3F, 0.0F, 0.3F, 0.0F);
            bend(m, 0.2F);
            m.head.xRot = 0.15F;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.WOL_CLIMB)) != null) {
            // c swings with a period of about 14 ticks (2π / 0.45); arms and legs alternate
            // against each other like a climb.
            float c = Mth.sin((entity.tickCount + partial) * 0.45F);
            rightArm(m, -2.6F - 0.5F * c, 0.0F, 0.15F);
            leftArm(m, -2.6F + 0.5F * c, 0.0F, -0.15F);
            legs(m, -0.5F - 0.4F * c, 0.1F, -0.5F + 0.4F * c, -0.1F);
            m.head.xRot = -0.5F;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.WOL_ROAR)) != null) {
            float p = fx.progress(partial);
            // Palms-back roar with a tremor on the arms and head, scaled by k so it dies out with
            // the pose.
            float k = p < 0.2F ? smooth(p / 0.2F) : 1.0F - smooth(seg(p, 0.7F, 1.0F));
            float shake = Mth.sin((entity.tickCount + partial) * 2.4F) * 0.05F * k;
            rightArm(m, 0.4F * k + shake, 0.0F, 0.9F * k);
            leftArm(m, 0.4F * k - shake, 0.0F, -0.9F * k);
            bend(m, -0.3F * k);
            legs(m, 0.0F, 0.3F * k, 0.0F, -0.3F * k);
            m.head.xRot = -0.9F * k + shake;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.WOL_POUNCE)) != null) {
            float p = fx.progress(partial);
            // A quick 15% ease-in and a hold until 75%: both arms forward and up, both legs back,
            // torso leaned.
            float k = p < 0.15F ? smooth(p / 0.15F) : 1.0F - smooth(seg(p, 0.75F, 1.0F));
            rightArm(m, -2.6F * k, -0.25F * k, 0.0F);
            leftArm(m, -2.6F * k, 0.25F * k, 0.0F);
            legs(m, 0.9F * k, 0.15F * k, 0.6F * k, -0.15F * k);
            bend(m, 0.6F * k);
            m.head.xRot = -0.4F * k;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.WOL_SLASH)) != null) {
            float p = fx.progress(partial);
            // sweep crosses the arm over the first 55% and then holds, while k fades the whole
            // pose from 60%.
            float sweep = smooth(Math.min(1.0F, p / 0.55F));
            float k = 1.0F - smooth(seg(p, 0.6F, 1.0F));
            // other 0 leads with the right arm, otherwise the left
            float side = fx.other() == 0 ? 1.0F : -1.0F;
            if (side > 0.0F) {
                rightArm(m, -1.5F * k, (0.9F - 1.9F * sweep) * k, 0.0F);
                leftArm(m, -0.8F * k, 0.4F * k, 0.0F);
            } else {
                leftArm(m, -1.5F * k, (-0.9F + 1.9F * sweep) * k, 0.0F);
                rightArm(m, -0.8F * k, -0.4F * k, 0.0F);
            }
            // Body yaw runs from 0.5 to −0.5 across the sweep, mirrored by side, so the torso
            // turns with the leading arm.
            m.body.yRot = side * (0.5F - 1.0F * sweep) * k;
            bend(m, 0.2F * k);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.TH_RAISE)) != null) {
            float p = fx.progress(partial);
            // other 1 holds the raise at full strength for the whole effect; any other value uses
            // the ease-in to 30% and the fade from 70%.
            float k = fx.other() == 1 ? 1.0F : p < 0.3F ? smooth(p / 0.3F) : 1.0F - smooth(seg(p, 0.7F, 1.0F));
            float tremble = Mth.sin(t * 1.4F) * 0.05F * k;
            rightArm(m, -2.7F * k + tremble, 0.0F, 0.55F * k);
            leftArm(m, -2.7F * k - tremble, 0.0F, -0.55F * k);
            legs(m, 0.15F * k, 0.15F * k, -0.1F * k, -0.15F * k);
            m.head.xRot = -0.7F * k;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.TH_POINT)) != null) {
            float p = fx.progress(partial);
            // The right arm points along the look direction, scaled by k, while the body turns
            // −0.25 toward it.
            float k = p < 0.2F ? smooth(p / 0.2F) : 1.0F - smooth(seg(p, 0.6F, 1.0F));
            rightArm(m, (-1.57F + m.head.xRot) * k, m.head.yRot * k, 0.0F);
            leftArm(m, 0.4F * k, 0.0F, -0.3F * k);
            m.body.yRot = -0.25F * k;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.TH_CALL)) != null) {
            float p = fx.progress(partial);
            // The right arm goes straight up at −3.0 and the head tilts back, with a 25% ease-in
            // and a fade from 60%.
            float k = p < 0.25F ? smooth(p / 0.25F) : 1.0F - smooth(seg(p, 0.6F, 1.0F));
            rightArm(m, -3.0F * k, 0.0F, 0.15F * k);
            leftArm(m, -0.3F * k, 0.0F, -0.5F * k);
            m.head.xRot = -0.6F * k;
            legs(m, -0.2F * k, 0.0F, 0.2F * k, 0.0F);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.TH_PUNCH)) != null) {
            float p = fx.progress(partial);
            float cock = p < 0.3F ? smooth(p / 0.3F) : 0.0F;
            // hit has three parts: 0 before p = 0.3, a ramp to 1 between 0.3 and 0.55, then an
            // ease-out to the end. cock drops to 0 at 0.3, so the arm returns to rest just as the
            // strike begins.
            float hit = p < 0.3F ? 0.0F : p < 0.55F ? smooth((p - 0.3F) / 0.25F) : 1.0F - smooth(seg(p, 0.55F, 1.0F));
            rightArm(m, -0.3F * cock - 1.6F * hit, 0.5F * cock, 0.0F);
            leftArm(m, -1.0F * cock + 0.4F * hit, -0.3F * cock, 0.0F);
            m.body.yRot = 0.4F * cock - 0.45F * hit;
            // The lean and stance follow whichever of the two phases is stronger.
            bend(m, 0.3F * Math.max(cock, hit));
            legs(m, -0.8F * Math.max(cock, hit), 0.0F, 0.6F * Math.max(cock, hit), 0.0F);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.TH_SLAM)) != null) {
            float p = fx.progress(partial);
            float up = p < 0.45F ? smooth(p / 0.45F) : 1.0F - smooth(seg(p, 0.45F, 0.6F));
            // Between 0.45 and 0.6, up falls while down rises, a crossfade from the raised arms to
            // the slam. down then holds until 85% and fades.
            float down = p < 0.45F ? 0.0F : p < 0.85F ? smooth(seg(p, 0.45F, 0.6F)) : 1.0F - smooth(seg(p, 0.85F, 1.0F));
            rightArm(m, -2.9F * up - 0.6F * down, -0.2F * up, 0.0F);
            leftArm(m, -2.9F * up - 0.6F * down, 0.2F * up, 0.0F);
            legs(m, -0.9F * up - 0.4F * down, 0.1F, -0.6F * up - 0.4F * down, -0.1F);
            bend(m, 0.5F * down - 0.15F * up);
            m.head.xRot = -0.3F * up + 0.4F * down;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.SY_BULWARK)) != null && fx.other() == 1) {
            rightArm(m, -1.5F, -0.55F, 0.0F);
            leftArm(m, -1.5F, 0.55F, 0.0F);
            legs(m, -0.25F, 0.0F, 0.25F, 0.0F);
            bend(m, 0.12F);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.SY_REACH)) != null) {
            float p = fx.progress(partial);
            float out = p < 0.25F ? smooth(p / 0.25F) : 1.0F - smooth(seg(p, 0.4F, 1.0F));
            if (fx.other() == 1) {
                // haul ramps from 25% to 60%, then eases out, pulling the extended arm back and
                // turning the body toward it.
                float haul = p < 0.25F ? 0.0F
                        : p < 0.6F ? smooth((p - 0.25F) / 0.35F) : 1.0F - smooth(seg(p, 0.6F, 1.0F));
                rightArm(m, -1.7F * out + 0.7F * haul, 0.4F * haul, 0.0F);
                leftArm(m, -0.9F * Math.max(out, haul), 0.3F, 0.0F);
                m.body.yRot = 0.55F * haul;
                legs(m, -0.45F * haul, 0.0F, 0.35F * haul, 0.0F);
            } else {
                // With any other value, only the right arm reaches up at −2.2, fading from 40%.
                rightArm(m, -2.2F * out, -0.2F * out, 0.0F);
            }
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.SY_THROW)) != null) {
            float p = fx.progress(partial);
            float wind = p < 0.3F ? smooth(p / 0.3F) : 0.0F;
            // hurl ramps from 30% to 55% after the wind-up and then fades, bringing the arm from
            // −2.8 overhead to −1.2 forward.
            float hurl = p < 0.3F ? 0.0F : p < 0.55F ? smooth((p - 0.3F) / 0.25F) : 1.0F - smooth(seg(p, 0.55F, 1.0F));
            rightArm(m, -2.8F * wind - 1.2F * hurl, 0.3F * wind - 0.4F * hurl, 0.0F);
            leftArm(m, -1.0F * wind - 0.3F * hurl, 0.4F * wind, 0.0F);
            m.body.yRot = 0.6F * wind - 0.5F * hurl;
            legs(m, -0.4F * hurl, 0.0F, 0.4F * hurl, 0.0F);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.SY_PLUNGE)) != null) {
            float p = fx.progress(partial);
            float k = p < 0.2F ? smooth(p / 0.2F) : 1.0F - smooth(seg(p, 0.7F, 1.0F));
            rightArm(m, -0.55F * k, 0.0F, 0.2F * k);
            leftArm(m, -0.55F * k, 0.0F, -0.2F * k);
            bend(m, 0.75F * k);
            // Both legs swing forward 1.3 rad with a 0.75 lean and the head down, a tucked pose
            // with a 20% ease-in and a fade from 70%.
            legs(m, -1.3F * k, 0.15F * k, -1.3F * k, -0.15F * k);
            m.head.xRot = 0.5F * k;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.SP_THWIP)) != null) {
            float p = fx.progress(partial);
            float k = p < 0.25F ? smooth(p / 0.25F) : 1.0F - smooth(seg(p, 0.5F, 1.0F));
            // other 0 shoots with the right arm and turns the body −0.2. Any other value mirrors
            // the pose to the left arm and +0.2.
            if (fx.other() == 0) {
                rightArm(m, -1.55F * k, -0.1F * k, 0.0F);
                leftArm(m, -0.5F * k, 0.4F * k, 0.0F);
                m.body.yRot = -0.2F * k;
            } else {
                leftArm(m, -1.55F * k, 0.1F * k, 0.0F);
                rightArm(m, -0.5F * k, -0.4F * k, 0.0F);
                m.body.yRot = 0.2F * k;
            }
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.SP_COCOON)) != null) {
            float p = fx.progress(partial);
            float k = p < 0.3F ? smooth(p / 0.3F) : 1.0F - smooth(seg(p, 0.6F, 1.0F));
            // kick eases the arms 0.25 rad back from −1.6 only while p is between 0.3 and 0.45.
            float kick = p > 0.3F && p < 0.45F ? 0.25F : 0.0F;
            rightArm(m, (-1.6F + kick) * k, 0.25F * k, 0.0F);
            leftArm(m, (-1.6F + kick) * k, -0.25F * k, 0.0F);
            legs(m, -0.35F * k, 0.0F, 0.35F * k, 0.0F);
            bend(m, -0.1F * k);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.SP_YANK)) != null) {
            float p = fx.progress(partial);
            boolean slam = fx.other() == 1;
            float out = p < 0.2F ? smooth(p / 0.2F) : 0.0F;
            float haul = p < 0.2F ? 0.0F : p < 0.6F ? smooth((p - 0.2F) / 0.4F) : 1.0F - smooth(seg(p, 0.6F, 1.0F));
            // k is the larger of the two phases and scales the support arm and legs so they stay
            // set through the out-then-haul sequence.
            float k = Math.max(out, haul);
            if (slam) {
                // Past 60%, the 4.4 × (p − 0.6) term brings the arm down from the haul. At p =
                // 0.8, out is 0 and haul is 0.5, so the pitch is −1.4 + 0.88 = −0.52.
                rightArm(m, -1.5F * out - 2.8F * haul + 2.2F * Math.max(0.0F, p - 0.6F) * 2.0F, 0.0F, 0.2F * k);
                leftArm(m, -0.8F * k, 0.2F * k, -0.2F * k);
                bend(m, -0.25F * haul);
            } else {
                rightArm(m, -1.6F * out + 0.6F * haul, 0.3F * haul, 0.0F);
                leftArm(m, -0.6F * k, 0.3F * k, 0.0F);
                m.body.yRot = 0.5F * haul;
                legs(m, -0.4F * k, 0.0F, 0.3F * k, 0.0F);
            }
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.SP_SPREE)) != null) {
            float p = fx.progress(partial);
            float k = p < 0.25F ? smooth(p / 0.25F) : 1.0F - smooth(seg(p, 0.7F, 1.0F));
            // other 0 raises the right leg with the arms spread; any other value swings the right
            // arm across with a 0.7 body turn.
            if (fx.other() == 0) {
                legs(m, -1.6F * k, 0.2F * k, 0.4F * k, 0.0F);
                rightArm(m, -0.4F * k, 0.0F, 1.0F * k);
                leftArm(m, -0.4F * k, 0.0F, -1.0F * k);
                bend(m, -0.3F * k);
            } else {
                rightArm(m, -1.4F * k, 0.9F * k, 0.0F);
                leftArm(m, -0.4F * k, 0.3F * k, -0.6F * k);
                m.body.yRot = 0.7F * k;
                legs(m, -0.6F * k, 0.0F, 0.5F * k, 0.0F);
                bend(m, 0.3F * k);
            }
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.GR_LASH)) != null) {
            float p = fx.progress(partial);
            float wind = p < 0.25F ? smooth(p / 0.25F) : 0.0F;
            // crack ramps from 25% to 70% and then fades, swinging the arm from high and outward
            // to forward and across.
            float crack = p < 0.25F ? 0.0F : p < 0.7F ? smooth((p - 0.25F) / 0.45F) : 1.0F - smooth(seg(p, 0.7F, 1.0F));
            float k = Math.max(wind, crack);
            rightArm(m, -2.6F * wind - 1.5F * crack, 0.9F * wind - 1.2F * crack, 0.2F * k);
            leftArm(m, -0.4F * k, 0.3F * k, -0.2F * k);
            m.body.yRot = 0.4F * wind - 0.5F * crack;
            legs(m, -0.3F * k, 0.0F, 0.3F * k, 0.0F);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.GR_HURL)) != null) {
            float p = fx.progress(partial);
            float k = p < 0.3F ? smooth(p / 0.3F) : 1.0F - smooth(seg(p, 0.6F, 1.0F));
            // other 0 throws with the right arm; any other value mirrors it to the left, with the
            // body yaw flipped.
            if (fx.other() == 0) {
                rightArm(m, -1.6F * k, -0.2F * k, 0.0F);
                leftArm(m, -0.6F * k, 0.2F * k, 0.0F);
                m.body.yRot = -0.25F * k;
            } else {
                leftArm(m, -1.6F * k, 0.2F * k, 0.0F);
                rightArm(m, -0.6F * k, -0.2F * k, 0.0F);
                m.body.yRot = 0.25F * k;
            }
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.GR_SLAM)) != null) {
            float p = fx.progress(partial);
            // Crouched reach with the right leg forward and the head down, a 30% ease-in and a
            // fade from 70%.
            float k = p < 0.3F ? smooth(p / 0.3F) : 1.0F - smooth(seg(p, 0.7F, 1.0F));
            rightArm(m, -0.4F * k, 0.0F, 0.15F * k);
            leftArm(m, -0.9F * k, 0.0F, -0.3F * k);
            bend(m, 0.6F * k);
            legs(m, -1.2F * k, 0.0F, 0.4F * k, 0.0F);
            m.head.xRot = 0.4F * k;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.GR_FORGE)) != null) {
            float p = fx.progress(partial);
            // Both arms forward and converged, the right higher and turned inward, held from 25%
            // to 75%.
            float k = p < 0.25F ? smooth(p / 0.25F) : 1.0F - smooth(seg(p, 0.75F, 1.0F));
            rightArm(m, -1.9F * k, -0.5F * k, 0.0F);
            leftArm(m, -1.2F * k, 0.6F * k, 0.0F);
            m.head.xRot = -0.2F * k;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.GR_STARE)) != null) {
            float p = fx.progress(partial);
            // A fast 15% ease-in and a hold until 80% keep the right arm extended with a slight
            // lean.
            float k = p < 0.15F ? smooth(p / 0.15F) : 1.0F - smooth(seg(p, 0.8F, 1.0F));
            rightArm(m, -1.7F * k, 0.1F * k, 0.0F);
            leftArm(m, 0.2F * k, 0.0F, -0.3F * k);
            bend(m, 0.25F * k);
            m.head.xRot = 0.1F * k;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.ATL_RAISE)) != null) {
            float p = fx.progress(partial);
            // Ramps over 60% and fades from 80%. The 0.4 term is not scaled by k, so the right arm
            // sits 0.4 rad back even at k = 0, then rises to −2.8 at full k.
            float k = p < 0.6F ? smooth(p / 0.6F) : 1.0F - smooth(seg(p, 0.8F, 1.0F));
            rightArm(m, 0.4F - 3.2F * k, 0.0F, 0.25F * k);
            leftArm(m, 0.3F * k, 0.0F, -0.4F * k);
            m.head.xRot = -0.4F * k;
            legs(m, -0.2F * k, 0.0F, 0.2F * k, 0.0F);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.ATL_SONAR)) != null) {
            float p = fx.progress(partial);
            // The right arm raises to −2.2 and turns inward while the head tilts down, with a 20%
            // ease-in and a fade from 75%.
            float k = p < 0.2F ? smooth(p / 0.2F) : 1.0F - smooth(seg(p, 0.75F, 1.0F));
            rightArm(m, -2.2F * k, -0.6F * k, 0.0F);
            leftArm(m, -1.2F * k, 0.4F * k, -0.5F * k);
            m.head.xRot = 0.35F * k;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.ATL_SPIN)) != null) {
            float p = fx.progress(partial);
            float k = p < 0.15F ? smooth(p / 0.15F) : 1.0F - smooth(seg(p, 0.8F, 1.0F));
            // spin advances 0.5 rad per tick of entity age, so the arms and body sway with a
            // period of about 12.6 ticks, scaled by k.
            float spin = t * 0.5F;
            rightArm(m, -1.6F * k + Mth.sin(spin) * 0.4F * k, 0.0F, 0.9F * k);
            leftArm(m, -1.6F * k - Mth.sin(spin) * 0.4F * k, 0.0F, -0.9F * k);
            m.body.yRot = Mth.sin(spin) * 0.35F * k;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.ATL_CROWN)) != null) {
            float p = fx.progress(partial);
            // Both arms raised high at −2.9 with the head and torso tipped back, a 25% ease-in and
            // a fade from 75%.
            float k = p < 0.25F ? smooth(p / 0.25F) : 1.0F - smooth(seg(p, 0.75F, 1.0F));
            rightArm(m, -2.9F * k, 0.0F, 0.35F * k);
            leftArm(m, -2.9F * k, 0.0F, -0.35F * k);
            m.head.xRot = -0.55F * k;
            bend(m, -0.15F * k);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.SAND_SWELL)) != null) {
            float p = fx.progress(partial);
            // sin(p × π) is 0 at both ends and 1 at mid-effect, one smooth hump with no hold. This
            // branch is last in the chain, so any other matching effect takes priority over it.
            float k = Mth.sin(p * 3.1415927F);
            float strain = Mth.sin(t * 1.8F) * 0.05F * k;
            rightArm(m, 0.3F * k + strain, 0.0F, 0.6F * k);
            leftArm(m, 0.3F * k - strain, 0.0F, -0.6F * k);
            legs(m, 0.0F, 0.25F * k, 0.0F, -0.25F * k);
            m.head.xRot = -0.5F * k;
            posed = true;
        }
        return posed;
    }

    /**
     * Wind-up pose for a launch, where k is the 0..1 build-up from the caller and style picks the
     * variant; styles 1 and 5 share one pose. stand runs first so the pivots start at rest before
     * bend and sink.
     */
    private static void launchPose(PlayerModel<LivingEntity> m, LivingEntity entity, int style, float k, float partial) {
        // A ±0.03 rad tremor at 2.3 rad per tick, scaled by k so it grows as the charge builds.
        float tremble = Mth.sin((entity.tickCount + partial) * 2.3F) * 0.03F * k;
        stand(m);
        switch (style) {
            case 1:
            // A crouch with the right arm drawn back (0.45k + 0.2k = 0.65k pitch), the left
            // forward and the head tipped up.
            case 5:
                bend(m, 0.45F * k);
                sink(m, 2.0F * k);
                rightArm(m, 0.45F * k + 0.2F * k, 0.0F, 0.25F * k);
                leftArm(m, -0.9F * k, 0.15F * k, -0.1F * k);
                legs(m, -0.55F * k, 0.12F * k, 0.25F * k, -0.12F * k);
                m.head.xRot = -0.55F * k + tremble;
                break;
            case 2:
                rightArm(m, 0.25F * k, 0.0F, 0.32F * k + tremble);
                leftArm(m, 0.25F * k, 0.0F, -0.32F * k - tremble);
                legs(m, 0.0F, 0.06F * k, 0.0F, -0.06F * k);
                m.head.xRot = -0.35F * k;
                break;
            case 3:
                rightArm(m, -2.95F * k + tremble, 0.0F, -0.1F * k);
                leftArm(m, 0.15F * k, 0.0F, -0.2F * k);
                legs(m, 0.0F, 0.04F * k, 0.0F, -0.04F * k);
                m.head.xRot = -0.6F * k;
                break;
            case 4:
                bend(m, 0.35F * k);
                sink(m, 1.5F * k);
                rightArm(m, 0.3F * k + tremble, 0.0F, 0.35F * k);
                leftArm(m, 0.3F * k - tremble, 0.0F, -0.35F * k);
                legs(m, -0.45F * k, 0.15F * k, 0.15F * k, -0.15F * k);
                m.head.xRot = -0.4F * k;
                break;
            // Any style not listed above gets a symmetric crouch with both arms swept back 0.9k.
            default:
                bend(m, 0.5F * k);
                sink(m, 2.0F * k);
                rightArm(m, 0.9F * k, 0.0F, 0.15F * k);
                leftArm(m, 0.9F * k, 0.0F, -0.15F * k);
                legs(m, -0.5F * k, 0.1F * k, -0.5F * k, -0.1F * k);
                m.head.xRot = -0.3F * k;
                break;
        }
    }

    /**
     * hard picks a deep crouch that eases in over 15% and out from 60%; otherwise a light dip that
     * eases in over 25% and out from 35%. stand clears earlier pivots first.
     */
    private static void landPose(PlayerModel<LivingEntity> m, boolean hard, float p) {
        stand(m);
        if (hard) {
            float k = p < 0.15f ? smooth(p / 0.15f) : 1f - smooth(seg(p, 0.6f, 1f));
            bend(m, 0.55f * k);
            sink(m, 4f * k);
            legs(m, -1.45f * k, 0.08f * k, 0.95f * k, -0.12f * k);
            rightArm(m, 0.15f * k, 0f, 0.12f * k);
            leftArm(m, 0.75f * k, 0f, -0.95f * k);
            // The head dips forward 0.35k until p = 0.55, then flips to lift by 0.6 of that
            // amount, 0.21k, for the recovery.
            m.head.xRot = 0.35f * k * (p < 0.55f ? 1f : -0.6f);
        } else {
            float k = p < 0.25f ? smooth(p / 0.25f) : 1f - smooth(seg(p, 0.35f, 1f));
            bend(m, 0.18f * k);
            sink(m, 1.5f * k);
            legs(m, -0.25f * k, 0.06f * k, 0.15f * k, -0.06f * k);
            rightArm(m, -0.15f * k, 0f, 0.4f * k);
            leftArm(m, -0.15f * k, 0f, -0.4f * k);
        }
    }

    /**
     * k holds at 1 for the first half of progress and then eases to 0. Style 2 keeps the arms low,
     * style 3 raises both straight up, and any other style raises the right while the left trails
     * back.
     */
    private static void liftOffPose(PlayerModel<LivingEntity> m, int style, float p) {
        float k = 1f - smooth(seg(p, 0.5f, 1f));
        stand(m);
        if (style == 2) {
            rightArm(m, 0.1f, 0f, 0.2f * k);
            leftArm(m, 0.1f, 0f, -0.2f * k);
        } else if (style == 3) {
            rightArm(m, -3f * k, 0f, 0f);
            leftArm(m, -3f * k, 0f, 0f);
        } else {
            rightArm(m, -3f * k, 0f, 0.05f);
            leftArm(m, 0.2f * k, 0f, -0.1f);
        }
        legs(m, 0.1f * k, 0.02f, 0.1f * k, -0.02f);
        m.head.xRot = -0.5f * k;
    }

    /**
     * Returns pivot heights and leg depths to the rest layout and clears torso pitch. Any pose
     * that uses bend or sink needs this first, because only stand and bend write those pivots
     * back.
     */
    private static void stand(PlayerModel<LivingEntity> m) {
        m.head.y = 0; m.body.y = 0; m.rightArm.y = 2; m.leftArm.y = 2;
        m.rightLeg.y = 12; m.leftLeg.y = 12; m.rightLeg.z = 0; m.leftLeg.z = 0;
        m.body.xRot = 0f;
    }

    /** Leans the torso by angle and moves the hip pivots so the legs stay attached to it. */
    static void bend(PlayerModel<LivingEntity> m, float angle) {
        m.body.xRot = angle;
        // The torso is 12 units long, so the hips sit at its rotated bottom. At angle 0.6, z = 12
        // × sin = 6.78 and y = 12 × cos = 9.90; angle 0 gives y = 12 and z = 0. Because leg height
        // is overwritten here, sink must be called after bend.
        m.rightLeg.z = 12f * Mth.sin(angle);
        m.leftLeg.z = m.rightLeg.z;
        m.rightLeg.y = 12f * Mth.cos(angle);
        m.leftLeg.y = m.rightLeg.y;
    }

    /**
     * Adds the same offset to the pivot heights of all six parts, and positive values move the
     * model down in model space. The offset accumulates, so stand must run first or repeated calls
     * stack.
     */
    static void sink(PlayerModel<LivingEntity> m, float by) {
        m.head.y += by; m.body.y += by; m.rightArm.y += by; m.leftArm.y += by;
        m.rightLeg.y += by; m.leftLeg.y += by;
    }

    /**
     * Writes all three angles at once, so each call replaces the arm's whole rotation. A pose that
     * wants to keep part of the earlier rotation folds the old value in itself, as the mace stance
     * and the look-following branches do.
     */
    static void rightArm(PlayerModel<LivingEntity> m, float x, float y, float z) {
        m.rightArm.xRot = x; m.rightArm.yRot = y; m.rightArm.zRot = z;
    }

    static void leftArm(PlayerModel<LivingEntity> m, float x, float y, float z) {
        m.leftArm.xRot = x; m.leftArm.yRot = y; m.leftArm.zRot = z;
    }

    /**
     * Sets pitch and roll for each leg and zeroes yaw on both, so no earlier leg twist survives.
     */
    static void legs(PlayerModel<LivingEntity> m, float rx, float rz, float lx, float lz) {
        m.rightLeg.xRot = rx; m.rightLeg.zRot = rz; m.rightLeg.yRot = 0f;
        m.leftLeg.xRot = lx; m.leftLeg.zRot = lz; m.leftLeg.yRot = 0f;
    }

    /** Bit mask of the arms taken over by an action: bit 0 right, bit 1 left. */
    public static int armsAway(int id) {
        int out = 0;
        // Any one of these effects claims the right arm.
        if (ClientActionFx.has(id, ActionFx.TENDRIL) || ClientActionFx.has(id, ActionFx.TENDRIL_GRAB) || ClientActionFx.has(id, ActionFx.STRETCH)
                || ClientActionFx.has(id, ActionFx.SLING) || ClientActionFx.has(id, ActionFx.GRAB)) {
            out |= 1;
        }
        if (ClientActionFx.has(id, ActionFx.SWEEP) || ClientActionFx.has(id, ActionFx.CONSTRICT)) {
            // The value 3 sets both bits, marking both arms as taken.
            out |= 3;
        }
        return out;
    }

    public static int armsOut(int id) {
        // Returns the armsAway mask with bit 0 also set when STRETCH, SLING or GRAB is active.
        int out = armsAway(id);
        if (ClientActionFx.has(id, ActionFx.STRETCH) || ClientActionFx.has(id, ActionFx.SLING) || ClientActionFx.has(id, ActionFx.GRAB)) {
            out |= 1;
        }
        return out;
    }

    /** Points an arm from its shoulder towards a world position. */
    private static void aim(PlayerModel<LivingEntity> m, LivingEntity e, boolean right, Vec3 to, float partial) {
        // The unit direction from the shoulder to the target is split into f along fr[0], s along
        // fr[1] and u along the world vertical. Pitch is asin(−f) and roll is atan2(s, −u), so a
        // target straight below the shoulder gives zero for both and the arm hangs at rest, while
        // one straight along fr[0] gives a pitch of −π/2.
        Vec3 from = ActionFxRenderer.shoulderAt(e, right, partial);
        Vec3 d = to.subtract(from);
        // Stops when the target is within 0.001 blocks of the shoulder, where the direction is
        // undefined; the arm then keeps its current rotation.
        if (d.lengthSqr() < 1.0e-6) return;
        d = d.normalize();
        Vec3[] fr = ActionFxRenderer.frame(e, partial);
        double f = d.dot(fr[0]), s = d.dot(fr[1]), u = d.y;
        // The clamp keeps rounding error from pushing the argument past ±1, where asin would
        // return NaN.
        float ax = (float) Math.asin(Mth.clamp(-f, -1.0, 1.0));
        float az = (float) Math.atan2(s, -u);
        if (right) rightArm(m, ax, 0f, az); else leftArm(m, ax, 0f, az);
    }

    /**
     * Turns off both the arm and its sleeve layer so neither is drawn; nothing here turns them
     * back on.
     */
    private static void hide(PlayerModel<LivingEntity> m, boolean right, boolean left) {
        if (right) { m.rightArm.visible = false; m.rightSleeve.visible = false; }
        if (left) { m.leftArm.visible = false; m.leftSleeve.visible = false; }
    }

    /**
     * Returns true when the model was posed here. Effects are checked in a fixed order and several
     * may write the same limb; the last writer wins, so later blocks take priority over earlier
     * ones.
     */
    public static boolean pose(PlayerModel<LivingEntity> m, LivingEntity entity) {
        // When this external hook poses the model, nothing below is applied.
        if (ShazamFx.pose(m, entity)) return true;
        // torchChange is signed: positive runs the forward body change, negative the reverse, and
        // zero falls through to the effect checks.
        float torch = PowerSkinLayer.torchChange(entity.getId());
        if (torch > 0f) {
            // body change: gather in a crouch, then open up with the arms flung wide
            float k = smooth(seg(torch, 0.0f, 0.45f));
            float open = smooth(seg(torch, 0.45f, 0.8f));
            // gather rises to 1 by torch = 0.45 and is then cut by open. At torch = 0.3, gather =
            // 0.741. At 0.6, open = 0.394 and gather = 0.606. From 0.8 on, gather is 0 and the
            // arms stay flung out.
            float gather = k * (1f - open);
            stand(m);
            bend(m, 0.45F * gather - 0.15F * open);
            rightArm(m, -1.2F * gather - 0.5F * open, -0.6F * gather, 0.2F * gather + 2.0F * open);
            leftArm(m, -1.2F * gather - 0.5F * open, 0.6F * gather, -0.2F * gather - 2.0F * open);
            legs(m, -0.5F * gather, 0.1F * open, -0.5F * gather, -0.1F * open);
            m.head.xRot = 0.5F * gather - 0.45F * open;
            return true;
        }
        if (torch < 0f) {
            // reverse of the body change, torch running from -1 up to 0
            float k = 1f + torch;
            // sag is sin(kπ): 0 at both ends and 1 at k = 0.5 (torch = −0.5), so the body slumps
            // midway and straightens as torch reaches 0. The arm roll shrinks from 0.6 to 0 over
            // the same span.
            float sag = (float) Math.sin(k * Math.PI);
            rightArm(m, 0.2F * sag, 0F, 0.6F * (1f - k));
            leftArm(m, 0.2F * sag, 0F, -0.6F * (1f - k));
            bend(m, 0.25F * sag);
            m.head.xRot = 0.35F * sag;
            return true;
        }
        float sue = ActionFxRenderer.cloakFade(entity.getId(),
                Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
        // Only the size of the fade matters, since abs drops the sign. The right arm sweeps from
        // −2.9 at q = 0 to −0.2 at q = 1.
        if (sue != 0f) {
            float q = Math.abs(sue);
            float sweep = smooth(q);
            rightArm(m, -2.9F + 2.7F * sweep, -0.3F, 0.15F);
            leftArm(m, 0F, 0F, -0.15F);
            m.head.xRot = 0.25F * sweep;
            return true;
        }
        float shade = SentryLook.shade(entity.getId());
        // Exits early when no action effect exists at all and no shade is showing, returning false
        // and leaving the model untouched.
        if (!ClientActionFx.any() && shade <= 0f) return false;

        int id = entity.getId();
        // The same partial tick is passed to every progress and age call below, so all effects
        // sample one frame time.
        float partial = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        boolean posed = false;
        // These effects only hide limbs and set posed; a later block may still rotate the hidden
        // arm.
        if (ClientActionFx.has(id, ActionFx.STRETCH) || ClientActionFx.has(id, ActionFx.SLING) || ClientActionFx.has(id, ActionFx.GRAB)) {
            hide(m, true, false);
            posed = true;
        }
        if (ClientActionFx.has(id, ActionFx.SWEEP) || ClientActionFx.has(id, ActionFx.CONSTRICT)) {
            hide(m, true, true);
            posed = true;
        }
        // stand clears earlier pivots. Each arm is then pointed by aim at the point hem returns
        // for +π/2 (right) and −π/2 (left).
        if (ClientActionFx.has(id, ActionFx.GLIDE)) {
            stand(m);
            aim(m, entity, true, ActionFxRenderer.hem(entity, Math.PI / 2, partial), partial);
            aim(m, entity, false, ActionFxRenderer.hem(entity, -Math.PI / 2, partial), partial);
            legs(m, 0.15F, 0.05F, -0.1F, -0.05F);
            m.head.xRot = -0.4F;
            posed = true;
        }
        ClientActionFx.Fx fx;
        if ((fx = ClientActionFx.get(id, ActionFx.TITAN_BITE)) != null) {
            float p = fx.progress(partial);
            float up = smooth(seg(p, 0.0f, 0.45f));
            float bite = seg(p, 0.6f, 0.8f);
            // The shake is on only while bite is strictly between 0 and 1, that is, for p between
            // 0.6 and 0.8. The head pitch shifts by a further −0.2 as bite completes.
            float shake = bite > 0f && bite < 1f ? (float) Math.sin(p * 120.0F) * 0.06f : 0f;
            stand(m);
            bend(m, 0.15F * up);
            rightArm(m, -1.9F * up + shake, -0.55F * up, 0F);
            leftArm(m, 0.1F * up, 0F, -0.15F * up);
            m.head.xRot = 0.25F * up - 0.2F * smooth(bite) + shake;
            m.head.yRot = -0.15F * up;
            posed = true;
        }
        if ((fx = ClientActionFx.get(id, ActionFx.NOVA_CHARGE)) != null) {
            // The pose builds over the first half of progress and then holds at full strength with
            // no fade.
            float k = smooth(seg(fx.progress(partial), 0.0f, 0.5f));
            stand(m);
            bend(m, -0.2F * k);
            rightArm(m, -0.2F * k, 0f, 1.7F * k);
            leftArm(m, -0.2F * k, 0f, -1.7F * k);
            legs(m, 0.15F * k, 0.1F * k, 0.05F * k, -0.1F * k);
            m.head.xRot = -0.9F * k;
            posed = true;
        }
        if ((fx = ClientActionFx.get(id, ActionFx.CLOBBER)) != null) {
            float p = fx.progress(partial);
            // Three windows: wind up to 30%, swing from 30% to 55%, and back from 70%. There is no
            // stand call, so pivots set by an earlier block stay in place.
            float wind = smooth(seg(p, 0.0f, 0.3f));
            float swing = smooth(seg(p, 0.3f, 0.55f));
            float back = smooth(seg(p, 0.7f, 1f));
            m.body.yRot = (0.6F * wind - 1.3F * swing) * (1f - back);
            // The right arm's yaw is half the body yaw, so the arm turns with the torso. Its roll
            // fades out as swing completes.
            rightArm(m, (1.1F * wind - 2.9F * swing) * (1f - back), m.body.yRot * 0.5F, 0.3F * wind * (1f - swing));
            leftArm(m, 0.5F * swing * (1f - back), 0f, -0.3F * wind * (1f - back));
            posed = true;
        }
        if ((fx = ClientActionFx.get(id, ActionFx.UPPERCUT)) != null) {
            float p = fx.progress(partial);
            float dip = smooth(seg(p, 0.0f, 0.25f));
            float rise = smooth(seg(p, 0.25f, 0.5f));
            float back = smooth(seg(p, 0.7f, 1f));
            stand(m);
            // dip × (1 − rise) gives a forward lean that is traded for a backward lean as rise
            // grows, and back scales all of it out from 70%.
            bend(m, (0.45F * dip * (1f - rise) - 0.3F * rise) * (1f - back));
            rightArm(m, (0.4F * dip - 3.3F * rise) * (1f - back), 0f, 0.15F);
            m.head.xRot = -0.5F * rise * (1f - back);
            posed = true;
        }
        if ((fx = ClientActionFx.get(id, ActionFx.SMASH)) != null) {
            float p = fx.progress(partial);
            float up = smooth(seg(p, 0.0f, 0.3f));
            float down = smooth(seg(p, 0.3f, 0.45f));
            float back = smooth(seg(p, 0.75f, 1f));
            stand(m);
            bend(m, (-0.3F * up * (1f - down) + 0.95F * down) * (1f - back));
            // Rises to −3.0 over 30%, then by 45% is swung down to −0.75, held there, and faded
            // out by back.
            float arm = (-3.0F * up * (1f - down) - 0.75F * down) * (1f - back);
            rightArm(m, arm, -0.25F, 0f);
            leftArm(m, arm, 0.25F, 0f);
            legs(m, -0.5F * down * (1f - back), 0.3F * down * (1f - back), -0.5F * down * (1f - back),
                    -0.3F * down * (1f - back));
            // The drop of up to 2 units follows bend, as it must, and is faded by the same back
            // factor.
            sink(m, 2.0F * down * (1f - back));
            posed = true;
        }
        if (ClientActionFx.has(id, ActionFx.CARRY)) {
            // CARRY and SHIELD set fixed arm poses with no envelope, replacing any arm rotation
            // written above.
            rightArm(m, -3.05F, 0f, 0.18F);
            leftArm(m, -3.05F, 0f, -0.18F);
            posed = true;
        }
        if (ClientActionFx.has(id, ActionFx.SHIELD)) {
            rightArm(m, -1.45F, -0.35F, 0f);
            leftArm(m, -1.45F, 0.35F, 0f);
            posed = true;
        }
        if (ClientActionFx.has(id, ActionFx.HUG)) {
            // Uses tickCount without the partial tick, so the squeeze steps once per tick instead
            // of moving smoothly between frames.
            float squeeze = 0.12F * Mth.sin(entity.tickCount * 0.6F);
            rightArm(m, -1.25F, -0.75F - squeeze, 0f);
            leftArm(m, -1.25F, 0.75F + squeeze, 0f);
            posed = true;
        }
        if ((fx = ClientActionFx.get(id, ActionFx.THROW)) != null) {
            float p = fx.progress(partial);
            // Lerps pitch from −3.0 to −1.1 over the first half, then fades it to 0 from 60%. At p
            // = 0.25 the blend factor is 0.5 and the pitch is −2.05.
            float arm = Mth.lerp(smooth(seg(p, 0.0f, 0.5f)), -3.0F, -1.1F) * (1f - smooth(seg(p, 0.6f, 1f)));
            stand(m);
            bend(m, 0.5F * smooth(seg(p, 0.0f, 0.5f)) * (1f - smooth(seg(p, 0.6f, 1f))));
            rightArm(m, arm, 0f, 0.1F);
            leftArm(m, arm, 0f, -0.1F);
            posed = true;
        }
        if (ClientActionFx.has(id, ActionFx.CHARGE)) {
            // pump swings the left arm ±0.5 rad at 1.1 rad per tick while the rest of the running
            // lean stays fixed.
            float pump = Mth.sin(entity.tickCount * 1.1F) * 0.5F;
            stand(m);
            bend(m, 0.6F);
            m.body.yRot = 0.45F;
            rightArm(m, -0.55F, -0.9F, 0f);
            leftArm(m, 0.9F + pump, 0f, -0.25F);
            m.head.xRot = -0.35F;
            m.head.yRot = 0f;
            posed = true;
        }
        if ((fx = ClientActionFx.get(id, ActionFx.LEAP_LAND)) != null) {
            // other: who in the ones digit, +10 when crouched
            landed(m, fx.other() % 10, fx.other() >= 10, fx.progress(partial));
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.LEAP_AIR)) != null && !entity.onGround()) {
            airborne(m, entity, fx.other());
            posed = true;
        }
        if (ClientActionFx.has(id, ActionFx.STARFISH)) {
            // A small ±0.06 flutter, sampled with the partial tick so it stays smooth between
            // ticks, is added to the spread-limb pose.
            float flutter = Mth.sin(entity.tickCount * 0.9f + partial * 0.9f) * 0.06f;
            stand(m);
            rightArm(m, flutter, 0f, 2.15f + flutter);
            leftArm(m, -flutter, 0f, -2.15f + flutter);
            legs(m, flutter, 0.42f, -flutter, -0.42f);
            m.head.xRot = -0.9f;
            m.head.yRot = 0f;
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.SUIT_WRAP)) != null) {
            float k = 1f - smooth(seg(fx.progress(partial), 0.75f, 1f));
            rightArm(m, 0f, 0f, 0.7f * k);
            leftArm(m, 0f, 0f, -0.7f * k);
            // Adds to the head pitch instead of setting it, so the look direction is kept with a
            // small tilt on top.
            m.head.xRot += -0.2f * k;
            posed = true;
        }
        // Uses |= instead of || so each helper runs even when a pose is already set; the helpers
        // may overwrite limbs set above.
        posed |= sandman(m, entity, id, partial);
        posed |= ClientGhostRiderAnim.pose(m, entity, id, partial);
        if ((fx = ClientActionFx.get(id, ActionFx.FL_LAND)) != null) {
            // other 1 selects the hard landing; any other value selects the light one.
            landPose(m, fx.other() == 1, fx.progress(partial));
            posed = true;
        }
        if ((fx = ClientActionFx.get(id, ActionFx.FL_CHARGE)) != null) {
            // The launch build-up is tied to age, not progress: k reaches 1 after 24 ticks, for
            // example 0.5 at 12, whatever the effect's length.
            launchPose(m, entity, fx.other(), Math.min(1f, fx.age(partial) / 24f), partial);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.FL_LAUNCH)) != null) {
            liftOffPose(m, fx.other(), fx.progress(partial));
            posed = true;
        }
        if (ClientActionFx.has(id, ActionFx.SUIT_PIECES)) {
            float settle = Mth.sin(entity.tickCount * 0.5f + partial * 0.5f) * 0.03f;
            rightArm(m, 0f, 0f, 1.05f + settle);
            leftArm(m, 0f, 0f, -1.05f - settle);
            legs(m, 0f, 0.16f, 0f, -0.16f);
            m.head.xRot = -0.15f;
            posed = true;
        }
        // Only one KR_ pose applies; the order CLAP, SLAM, LIFT, DASH, FLARE decides which one
        // wins.
        if ((fx = ClientActionFx.get(id, ActionFx.KR_CLAP)) != null) {
            float k = smooth(seg(fx.progress(partial), 0f, 0.3f));
            // Over the first 30% the arms swing from 0.95 rad apart in yaw to 0.25 crossed the
            // other way, then hold.
            rightArm(m, -1.45F, -0.95F + 1.2F * k, 0f);
            leftArm(m, -1.45F, 0.95F - 1.2F * k, 0f);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.KR_SLAM)) != null) {
            float p = fx.progress(partial);
            float up = p < 0.30f ? smooth(p / 0.30f) : 1f - smooth(seg(p, 0.30f, 0.55f));
            // x blends between −2.9 raised and −0.5 lowered by up. up is 1 at p = 0.3 and 0 from
            // 0.55, after which the arms stay at −0.5.
            float x = -2.9f * up - 0.5f * (1f - up);
            rightArm(m, x, 0f, 0.1f);
            leftArm(m, x, 0f, -0.1f);
            posed = true;
        } else if (ClientActionFx.has(id, ActionFx.KR_LIFT)) {
            rightArm(m, -3.0F, 0f, -0.15f);
            leftArm(m, -3.0F, 0f, 0.15f);
            posed = true;
        } else if (ClientActionFx.has(id, ActionFx.KR_DASH)) {
            rightArm(m, -2.95F, 0f, 0f);
            leftArm(m, 0.25f, 0f, -0.1f);
            posed = true;
        } else if ((fx = ClientActionFx.get(id, ActionFx.KR_FLARE)) != null) {
            float k = 1f - smooth(seg(fx.progress(partial), 0.6f, 1f));
            rightArm(m, -0.3F * k, 0f, 1.9F * k);
            leftArm(m, -0.3F * k, 0f, -1.9F * k);
            legs(m, 0f, 0.35F * k, 0f, -0.35F * k);
            m.head.xRot = -0.6F * k;
            posed = true;
        }
        if (ClientActionFx.has(id, ActionFx.SUIT_LASER)) {
            // 1.5708 is about π/2, so adding head pitch and yaw points both arms along the look
            // direction, 0.1 rad apart.
            rightArm(m, -1.5708f + m.head.xRot, m.head.yRot - 0.1f, 0f);
            leftArm(m, -1.5708f + m.head.xRot, m.head.yRot + 0.1f, 0f);
            posed = true;
        }
        // sentry and kree run last, so their poses override everything above.
        posed |= sentry(m, entity, id, partial, shade);
        posed |= kree(m, entity, id, partial);
        return posed;
    }

    /**
     * Applies the shade hold and a series of independent effect poses. As in pose, later blocks
     * overwrite limbs set by earlier ones.
     */
    private static boolean sentry(PlayerModel<LivingEntity> m, LivingEntity entity, int id, float partial, float shade) {
        boolean posed = false;
        // Only a full shade of 1 or more gives this pose. A smaller positive shade only stops pose
        // from returning early.
        if (shade >= 1f) {
            rightArm(m, 0f, 0f, 0.13F);
            leftArm(m, 0f, 0f, -0.13F);
            legs(m, 0.04F, 0.02F, 0.04F, -0.02F);
            m.head.xRot += 0.22F;
            posed = true;
        }
        ClientActionFx.Fx fx;
        if ((fx = ClientActionFx.get(id, ActionFx.VOID_RISE)) != null) {
            float p = fx.progress(partial);
            // down fades from 30% to 75% and lag from 55% to 95%. At the end the arm roll is 0.13
            // and the leg roll 0.02, the same values the shade pose uses.
            float down = 1f - smooth(seg(p, 0.3f, 0.75f));
            float lag = 1f - smooth(seg(p, 0.55f, 0.95f));
            stand(m);
            rightArm(m, -0.25F * lag, 0f, 0.13F + 1.2F * down);
            leftArm(m, -0.25F * lag, 0f, -0.13F - 1.2F * down);
            legs(m, 0.04F, 0.22F * down + 0.02F, 0.04F, -0.22F * down - 0.02F);
            m.head.xRot = -0.75F * lag + 0.22F * (1f - lag);
            m.head.yRot = 0.5F * down;
            posed = true;
        }
        if ((fx = ClientActionFx.get(id, ActionFx.VOID_FALL)) != null) {
            float p = fx.progress(partial);
            // clutch rises over the first 30%, holds until 55% and fades by 85%. The shake scales
            // with clutch and is doubled for the head roll.
            float clutch = smooth(seg(p, 0f, 0.3f)) * (1f - smooth(seg(p, 0.55f, 0.85f)));
            float shake = Mth.sin(entity.tickCount * 2.1f + partial * 2.1f) * 0.08f * clutch;
            stand(m);
            bend(m, 0.55f * clutch);
            rightArm(m, -2.5f * clutch + shake, -0.55f * clutch, 0.13f * (1f - clutch));
            leftArm(m, -2.5f * clutch - shake, 0.55f * clutch, -0.13f * (1f - clutch));
            legs(m, -0.3f * clutch, 0.05f, -0.3f * clutch, -0.05f);
            sink(m, 1.5f * clutch);
            m.head.xRot = 0.7f * clutch + 0.22f * (1f - clutch);
            m.head.zRot = shake * 2f;
            posed = true;
        }
        if ((fx = ClientActionFx.get(id, ActionFx.VOID_LIFT)) != null) {
            float p = fx.progress(partial);
            // open spreads the arms and tips the head back over 40%, holds until 70%, then fades.
            float open = smooth(seg(p, 0f, 0.4f)) * (1f - smooth(seg(p, 0.7f, 1f)));
            stand(m);
            bend(m, -0.3f * open);
            rightArm(m, 0.5f * open, 0f, 1.3f * open);
            leftArm(m, 0.5f * open, 0f, -1.3f * open);
            legs(m, 0.2f * open, 0.08f * open, 0.05f * open, -0.08f * open);
            m.head.xRot = -0.95f * open;
            posed = true;
        }
        if ((fx = ClientActionFx.get(id, ActionFx.S_ASCEND)) != null) {
            float p = fx.progress(partial);
            // Same envelope shape: in over 35%, hold, and out from 70%, with the arms spread and
            // the head up.
            float k = smooth(seg(p, 0f, 0.35f)) * (1f - smooth(seg(p, 0.7f, 1f)));
            stand(m);
            bend(m, -0.18f * k);
            rightArm(m, -0.15f * k, 0f, 0.95f * k);
            leftArm(m, -0.15f * k, 0f, -0.95f * k);
            legs(m, 0.12f * k, 0f, 0f, 0f);
            m.head.xRot = -0.6f * k;
            posed = true;
        }
        if ((fx = ClientActionFx.get(id, ActionFx.S_PUNCH)) != null) {
            float p = fx.progress(partial);
            // There is no stand call. The body twists −0.5 and the right arm points along the
            // head's pitch, both scaled by out.
            float out = smooth(seg(p, 0f, 0.2f)) * (1f - smooth(seg(p, 0.55f, 1f)));
            m.body.yRot = -0.5f * out;
            rightArm(m, (-1.57f + m.head.xRot) * out, -0.25f * out, 0f);
            leftArm(m, 0.5f * out, 0f, -0.2f * out);
            posed = true;
        }
        // The || short-circuits, so when S_FLASH is present its progress drives the pose and
        // S_AURA is not looked up.
        if ((fx = ClientActionFx.get(id, ActionFx.S_FLASH)) != null
                || (fx = ClientActionFx.get(id, ActionFx.S_AURA)) != null) {
            float p = fx.progress(partial);
            float k = smooth(seg(p, 0f, 0.2f)) * (1f - smooth(seg(p, 0.6f, 1f)));
            rightArm(m, -0.2f * k, 0f, 1.55f * k);
            leftArm(m, -0.2f * k, 0f, -1.55f * k);
            m.head.xRot += -0.3f * k;
            posed = true;
        }
        // Only hides the right arm; VOID_CAST and DARK_SPHERE below may still rotate it.
        if (ClientActionFx.has(id, ActionFx.TENDRIL) || ClientActionFx.has(id, ActionFx.TENDRIL_GRAB)) { hide(m, true, false); posed = true; }
        if ((fx = ClientActionFx.get(id, ActionFx.VOID_CAST)) != null) {
            // Both arms follow the head's pitch at full strength until 60% of progress, then ease
            // out; the 0.13 roll is not scaled and stays.
            float k = 1f - smooth(seg(fx.progress(partial), 0.6f, 1f));
            rightArm(m, (-1.5f + m.head.xRot) * k, -0.2f * k, 0.13f);
            leftArm(m, (-1.5f + m.head.xRot) * k, 0.2f * k, -0.13f);
            posed = true;
        }
        if ((fx = ClientActionFx.get(id, ActionFx.DARK_SPHERE)) != null) {
            // Age-driven: the right arm's raise completes after 12 ticks and then holds, and the
            // head pitch is added to instead of set.
            float k = smooth(Math.min(1f, fx.age(partial) / 12f));
            rightArm(m, -2.75f * k, 0f, 0.13f + 0.1f * k);
            m.head.xRot += 0.15f * k;
            posed = true;
        }
        if (ClientActionFx.has(id, ActionFx.COCOON)) {
            // stand before bend so the hunched cocoon pose starts from rest pivots, with the arms
            // crossed inward at 0.95 yaw.
            stand(m);
            bend(m, 0.3f);
            rightArm(m, -1.05f, -0.95f, 0f);
            leftArm(m, -1.05f, 0.95f, 0f);
            m.head.xRot = 0.6f;
            posed = true;
        }
        return posed;
    }

    /**
     * Arm poses for the K_ effects. The K_BOLT0 slots are read as four consecutive ids: offsets 0
     * and 2 raise the right arm, and offsets 1 and 3 the left.
     */
    private static boolean kree(PlayerModel<LivingEntity> m, LivingEntity entity, int id, float partial) {
        boolean posed = false;
        if (ClientActionFx.has(id, ActionFx.K_BOLT0) || ClientActionFx.has(id, ActionFx.K_BOLT0 + 2)) {
            rightArm(m, -1.57F + m.head.xRot, 0f, 0f);
            posed = true;
        }
        if (ClientActionFx.has(id, ActionFx.K_BOLT0 + 1) || ClientActionFx.has(id, ActionFx.K_BOLT0 + 3)) {
            leftArm(m, -1.57F + m.head.xRot, 0f, 0f);
            posed = true;
        }
        ClientActionFx.Fx fx;
        if ((fx = ClientActionFx.get(id, ActionFx.K_CHARGE)) != null) {
            // a().x scales the tremor, so at 0 the arms hold steady and larger values shake them
            // harder.
            float wound = (float) fx.a().x;
            float tremble = Mth.sin(entity.tickCount * 1.7f) * 0.03f * wound;
            rightArm(m, -1.35F + m.head.xRot + tremble, -0.42F, 0f);
            leftArm(m, -1.35F + m.head.xRot - tremble, 0.42F, 0f);
            posed = true;
        }
        if ((fx = ClientActionFx.get(id, ActionFx.K_WAVE)) != null
                || (fx = ClientActionFx.get(id, ActionFx.K_BINARY)) != null) {
            float p = fx.progress(partial);
            // The pose eases in over 20% and out from 65%, with the head blending from its own
            // pitch to −0.7.
            float k = smooth(seg(p, 0f, 0.2f)) * (1f - smooth(seg(p, 0.65f, 1f)));
            stand(m);
            bend(m, -0.22f * k);
            rightArm(m, 0.55f * k, 0f, 0.75f * k);
            leftArm(m, 0.55f * k, 0f, -0.75f * k);
            legs(m, 0.18f * k, 0.06f * k, 0.02f * k, -0.06f * k);
            m.head.xRot = -0.7f * k + m.head.xRot * (1f - k);
            posed = true;
        }
        if (ClientActionFx.has(id, ActionFx.K_MISSILE)) {
            stand(m);
            // −3.14 is about −π, pointing both arms straight up. Head pitch −1.2 and yaw 0 fix the
            // gaze upward whatever way the entity faces.
            rightArm(m, -3.14F, 0f, 0.08F);
            leftArm(m, -3.14F, 0f, -0.08F);
            legs(m, 0f, 0.02F, 0f, -0.02F);
            m.head.xRot = -1.2F;
            m.head.yRot = 0f;
            posed = true;
        }
        return posed;
    }

    /** Mid-air pose, chosen by whether the entity is rising or crouching. */
    private static void airborne(PlayerModel<LivingEntity> m, LivingEntity entity, int who) {
        // yo is the previous tick's y, so rising means the entity climbed more than 0.04 blocks
        // since then. who 2 has its own rising, crouched and falling poses and returns early;
        // every other value shares the second set. Crouching is tested only when not rising.
        boolean rising = entity.getY() - entity.yo > 0.04;
        boolean crouched = entity.isCrouching();
        stand(m);
        if (who == 2) {
            if (rising) { bend(m, 0.15F); rightArm(m, 0.6F, 0f, 0.12F); leftArm(m, 0.6F, 0f, -0.12F);
                legs(m, 0.2F, 0f, 0.2F, 0f); m.head.xRot = -0.35F; }
            else if (crouched) { bend(m, 0.35F); rightArm(m, 1.0F, 0f, 0.6F); leftArm(m, -1.6F, 0f, -0.2F);
                legs(m, -1.4F, 0f, 0.7F, 0f); m.head.xRot = 0.2F; }
            else { bend(m, -0.1F); rightArm(m, 0f, 0f, 2.0F); leftArm(m, 0f, 0f, -2.0F);
                legs(m, 0.1F, 0.22F, -0.1F, -0.22F); m.head.xRot = 0.35F; }
            return;
        }
        if (rising) {
            bend(m, 0.4F);
            rightArm(m, 1.15F, 0f, 0.35F);
            leftArm(m, 1.15F, 0f, -0.35F);
            legs(m, 0.45F, 0.05F, 0.95F, -0.05F);
            m.head.xRot = -0.6F;
        } else if (crouched) {
            bend(m, -0.3F);
            rightArm(m, -2.95F, -0.4F, 0f);
            leftArm(m, -2.95F, 0.4F, 0f);
            legs(m, -1.05F, 0.1F, -1.05F, -0.1F);
            m.head.xRot = 0.55F;
        } else {
            bend(m, 0.2F);
            rightArm(m, -2.7F, 0f, 0.2F);
            leftArm(m, -0.3F, 0f, -0.95F);
            legs(m, -0.95F, 0f, 0.55F, 0f);
            m.head.xRot = 0.4F;
        }
    }

    private static void landed(PlayerModel<LivingEntity> m, int who, boolean crouched, float p) {
        // k holds at 1 for 60% of progress and then eases to 0. who 2 and the other values each
        // have a crouched and a standing landing. stand runs first so that bend and then sink
        // apply from rest pivots.
        float k = 1f - smooth(seg(p, 0.6f, 1f));
        stand(m);
        if (who == 2) {
            if (crouched) {
                bend(m, 0.75F * k);
                rightArm(m, -1.2F * k, -0.2F * k, 0f);
                leftArm(m, 0.5F * k, 0f, -1.0F * k);
                legs(m, -1.3F * k, 0f, 1.1F * k, 0f);
                sink(m, 6.5F * k);
                m.head.xRot = 0.3F * k;
            } else {
                bend(m, -0.15F * k);
                rightArm(m, -0.3F * k, 0f, 1.2F * k);
                leftArm(m, -0.3F * k, 0f, -1.2F * k);
                legs(m, 0f, 0.4F * k, 0f, -0.4F * k);
                sink(m, 1f * k);
                m.head.xRot = -0.45F * k;
            }
            return;
        }
        if (crouched) {
            bend(m, 0.95F * k);
            rightArm(m, -0.85F * k, -0.3F * k, 0f);
            leftArm(m, -0.85F * k, 0.3F * k, 0f);
            legs(m, -0.7F * k, 0.45F * k, -0.7F * k, -0.45F * k);
            sink(m, 3.5F * k);
            m.head.xRot = -0.7F * k;
        } else {
            bend(m, 0.6F * k);
            rightArm(m, -0.75F * k, 0f, 0.1F * k);
            leftArm(m, 0.95F * k, 0f, -0.6F * k);
            legs(m, -1.25F * k, 0f, 1.15F * k, 0f);
            sink(m, 6.5F * k);
            m.head.xRot = -0.5F * k;
        }
    }
}
