package com.galriria.supesmod.client;

import com.galriria.supesmod.power.Power;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side animation math for the Ghost Rider transform. Works on the same 0..1 progress
 * as {@link ClientTransformAnim}: the body poses through the stages of the transform, the
 * surface chars, and the flaming skull breaks out at {@link #BURN}. {@link #tick} plays the
 * matching sounds and particles.
 */
public final class ClientGhostRiderAnim {

    /** Progress at which the flaming skull breaks out. */
    static final float BURN = 0.6f;

    /** Total transform length in ticks, used to turn partial ticks into progress. */
    private static final int TICKS = 5 * 20;

    private ClientGhostRiderAnim() {}

    /** True once the flaming skull is shown. */
    public static boolean skullShown(float progress) {
        return progress >= BURN;
    }

    /** Overall char amount (0..1). */
    public static float charred(float progress) {
        // Charring starts at progress 0.25 and the clamped input reaches 1 at 0.55; at 0.4 the
        // input is 0.15 / 0.3 = 0.5 before easing.
        return ActionAnim.smooth(Mth.clamp((progress - 0.25f) / 0.3f, 0f, 1f));
    }

    /** Char amount for one body part; each part starts charring at its own progress. */
    public static float charredPart(float progress, int part) {
        // A lower start makes that part char earlier. Every part takes 0.3 progress to go from
        // none to full, so parts 2 and 3 are full by 0.36 and part 0 by 0.55. Unknown indices use
        // the same start as charred.
        float start = switch (part) {
            case 0 -> 0.25f;
            case 1 -> 0.20f;
            case 2, 3 -> 0.06f;
            case 4, 5 -> 0.12f;
            default -> 0.25f;
        };
        return ActionAnim.smooth(Mth.clamp((progress - start) / 0.3f, 0f, 1f));
    }

    /**
     * Scale of the flame: small at first, growing while the body burns, then a fast overshoot
     * between 0.6 and 0.7 when the skull breaks out, settling back to full size.
     */
    public static float fireScale(float progress) {
        if (progress >= 1f) return 1f;
        if (progress < BURN) {
            // Stays at 0.1 until progress 0.15. The clamped input reaches 1 at BURN, so the scale
            // ends at 0.1 + 0.6 = 0.7, the value the breakout branch starts from.
            return 0.1f + 0.6f * ActionAnim.smooth(Mth.clamp((progress - 0.15f) / (BURN - 0.15f), 0f, 1f));
        }
        if (progress < 0.7f) {
            // Breaking out: 0.7 → 1.8.
            return 0.7f + 1.1f * ActionAnim.smooth((progress - BURN) / 0.1f);
        }
        // Falls from 1.8 back to 1.0 over 0.7..1.0. The min keeps the input at 1 if progress lands
        // just under 1.
        return 1.8f - 0.8f * ActionAnim.smooth(Math.min(1f, (progress - 0.7f) / 0.3f));
    }

    /** Layered sine noise for the thrashing, with occasional stronger jolts. */
    private static float spasm(float t, float seed) {
        // The layer weights 0.5 + 0.3 + 0.2 add up to 1, so the output stays within ±1, or ±1.6
        // during a jolt. The slow 0.61 sine gates the jolt, so jolts are brief and rare.
        return (Mth.sin(t * 1.9f + seed) * 0.5f
                + Mth.sin(t * 3.7f + seed * 2.1f) * 0.3f
                + Mth.sin(t * 7.3f + seed * 0.7f) * 0.2f)
                * (Mth.sin(t * 0.61f + seed) > 0.93f ? 1.6f : 1f); // occasional violent jolt
    }

    /**
     * All three must hold: a form state exists, it is Ghost Rider, and it is active.
     */
    private static boolean transforming(int targetId) {
        var state = ClientFormStates.get(targetId);
        return state.isPresent()
                && state.get().power() == Power.GHOST_RIDER
                && state.get().active();
    }

    /** Poses the body for the transform at {@code partial}; false when no Ghost Rider transform is running. */
    public static boolean pose(PlayerModel<LivingEntity> model, LivingEntity target, int targetId,
                               float partial) {
        float raw = ClientTransformAnim.get(targetId);
        // Progress at 0, at 1, or on another power's transform leaves the model untouched.
        if (raw <= 0f || raw >= 1f || !transforming(targetId)) return false;
        // Partial ticks advance progress by 1/100 each. For example, raw 0.5 with partial 0.5
        // gives 0.505. The min caps the result at 1.
        float p = Math.min(1f, raw + partial / TICKS);
        // Continuous time keeps the sine wobbles smooth between ticks.
        float time = target.tickCount + partial;

        if (p < 0.12f) {
            // Arms thrown up, head tipped back, with a quick jolt.
            float f = ActionAnim.smooth(p / 0.12f);
            float flex = Mth.sin(time * 4f) * 0.08f;
            ActionAnim.bend(model, -0.2f * f + flex);
            ActionAnim.rightArm(model, -1.3f * f, -0.6f * f, 0.1f);
            ActionAnim.leftArm(model, -1.3f * f, 0.6f * f, -0.1f);
            ActionAnim.legs(model, 0.25f * f, 0.05f, -0.2f * f, -0.05f);
            model.head.xRot = -0.4f * f + flex;
            return true;
        }

        // The literal 0.6 equals BURN, so intensity reaches exactly 1 at this boundary.
        if (p < 0.6f) {
            // Crouched and curled, thrashing harder as the burn goes on.
            float f = ActionAnim.smooth(Math.min(1f, (p - 0.12f) / 0.1f));
            // Intensity runs from 0.5 at progress 0.12 to 1.0 at BURN. At 0.36 it is 0.75.
            float intensity = 0.5f + 0.5f * (p - 0.12f) / (BURN - 0.12f); // the thrashing only worsens
            float a = spasm(time, 0f) * intensity;
            float b = spasm(time, 2.3f) * intensity;
            float c = spasm(time, 4.1f) * intensity;
            ActionAnim.bend(model, (0.55f + 0.15f * a) * f);
            ActionAnim.legs(model, 1.45f * f, 0.12f, 1.45f * f, -0.12f); // knees drawn up
            ActionAnim.sink(model, 9f * f);
            ActionAnim.rightArm(model, (-2.6f + 0.25f * b) * f, (-0.4f + 0.2f * c) * f, 0.2f * f);
            ActionAnim.leftArm(model, (-0.9f + 0.15f * a) * f, 0.2f * f, (-0.35f + 0.1f * b) * f);
            model.head.xRot = (0.35f + 0.35f * c) * f;
            model.head.yRot = 0.45f * a * f;
            model.head.zRot = 0.25f * b * f;
            return true;
        }

        if (p < 0.78f) {
            // Breakout: still crouched, arms spread, head thrown back.
            float f = ActionAnim.smooth(Math.min(1f, (p - 0.6f) / 0.05f));
            float sway = Mth.sin(time * 3.1f) * 0.06f; // slight tremble
            ActionAnim.bend(model, -0.3f * f);
            // Legs and sink use their full crouch values, the ones the previous stage reaches at f
            // = 1, so the crouch holds without a jump.
            ActionAnim.legs(model, 1.45f, 0.12f, 1.45f, -0.12f);
            ActionAnim.sink(model, 9f);
            ActionAnim.rightArm(model, -0.35f * f + sway, 0.0f, 0.9f * f);
            ActionAnim.leftArm(model, -0.35f * f - sway, 0.0f, -0.9f * f);
            model.head.xRot = -1.0f * f + sway;
            model.head.yRot = model.head.zRot = 0f;
            return true;
        }

        if (p < 0.94f) {
            // Rising: straightens up out of the crouch with a fading wobble.
            float breath = Mth.sin(time * 1.3f) * 0.08f * (1f - ActionAnim.smooth((p - 0.78f) / 0.16f));
            ActionAnim.bend(model, 0.35f * (1f - ActionAnim.smooth((p - 0.78f) / 0.16f)) + breath);
            // At 0.78 rise is 1, giving legs 1.45 and sink 9 to match the breakout. The body is
            // upright once rise reaches 0.
            float rise = 1f - ActionAnim.smooth((p - 0.78f) / 0.16f);
            ActionAnim.legs(model, 1.45f * rise, 0.12f, 1.45f * rise, -0.12f);
            ActionAnim.sink(model, 9f * rise);
            ActionAnim.rightArm(model, -0.2f, 0f, 0.35f + breath);
            ActionAnim.leftArm(model, -0.2f, 0f, -0.35f - breath);
            model.head.xRot = -0.3f * ActionAnim.smooth((p - 0.78f) / 0.16f) + 0.4f * rise;
            return true;
        }
        // Final beat: ease back to the normal pose.
        float f = 1f - ActionAnim.smooth((p - 0.94f) / 0.06f);
        ActionAnim.rightArm(model, -0.2f * f, 0f, 0.35f * f + 0.1f * (1f - f));
        ActionAnim.leftArm(model, -0.2f * f, 0f, -0.35f * f - 0.1f * (1f - f));
        model.head.xRot = -0.3f * f;
        return true;
    }

    /**
     * Plays the transform's sounds and particles for the step from {@code prev} to {@code p}
     * progress. Does nothing outside the transform.
     */
    public static void tick(int targetId, float prev, float p) {
        // Skips steps that lie wholly before or after the transform.
        if (p <= 0f || prev >= 1f) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Entity entity = mc.level.getEntity(targetId);
        if (entity == null) return;
        RandomSource random = mc.level.random;
        // Head height: lower while crouched, higher once the skull is out.
        Vec3 head = entity.position().add(0.0, entity.getBbHeight() * (p < BURN ? 0.78 : 0.92), 0.0);

        // Only the first step into the transform starts from prev ≤ 0, so these sounds play once.
        if (prev <= 0f) {
            mc.level.playLocalSound(entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1f, 0.5f, false);
            mc.level.playLocalSound(entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.PLAYER_HURT_ON_FIRE, SoundSource.PLAYERS, 1f, 0.6f, false);
        }

        // Hurt sounds and bone crunches at uneven intervals.
        if (p > 0.08f && p < 0.78f) {
            // Progress converted to transform ticks, 0..100.
            int step = (int) (p * TICKS);
            int prevStep = (int) (prev * TICKS);
            // Integer division catches the crossing of a 9-tick multiple even when several ticks
            // pass in one step; 17 → 18 gives 1 vs 2. The 9 and 13 cadences first coincide at 117,
            // so they never fire on the same tick within the 100 ticks.
            if (step / 9 != prevStep / 9) {
                if (entity instanceof LivingEntity living) {
                    // Also trigger the hurt flash.
                    living.hurtDuration = 10;
                    living.hurtTime = 10;
                    mc.level.playLocalSound(entity.getX(), entity.getY(), entity.getZ(),
                            SoundEvents.PLAYER_HURT, SoundSource.PLAYERS,
                            1f, 0.55f + random.nextFloat() * 0.25f, false);
                }
            }
            if (step / 13 != prevStep / 13) {
                mc.level.playLocalSound(entity.getX(), entity.getY(), entity.getZ(),
                        SoundEvents.SKELETON_HURT, SoundSource.PLAYERS,
                        0.8f, 0.5f + random.nextFloat() * 0.2f, false);
                mc.level.playLocalSound(entity.getX(), entity.getY(), entity.getZ(),
                        SoundEvents.BONE_BLOCK_BREAK, SoundSource.PLAYERS,
                        0.9f, 0.6f, false);
            }
        }

        // Charring: smoke off the head, flames getting more frequent.
        if (p < BURN) {
            if (random.nextFloat() < 0.7f) {
                mc.level.addParticle(ParticleTypes.SMOKE,
                        head.x + (random.nextFloat() - 0.5) * 0.5, head.y,
                        head.z + (random.nextFloat() - 0.5) * 0.5, 0, 0.04, 0);
            }
            // The flame chance doubles progress: 60% at 0.3, and certain from 0.5.
            if (random.nextFloat() < p * 2f) {
                mc.level.addParticle(ParticleTypes.FLAME,
                        head.x + (random.nextFloat() - 0.5) * 0.45, head.y + 0.1,
                        head.z + (random.nextFloat() - 0.5) * 0.45, 0, 0.03, 0);
            }
            // This checks only the current step, not a crossing, so a skipped step skips the
            // sound. Pitch rises to 1.2 at BURN.
            if (((int) (p * TICKS)) % 12 == 0) {
                mc.level.playLocalSound(entity.getX(), entity.getY(), entity.getZ(),
                        SoundEvents.FIRE_AMBIENT, SoundSource.PLAYERS,
                        1f, 0.6f + p, false);
            }
        }

        // Breakout: a burst of fire and smoke around the head.
        if (prev < BURN && p >= BURN) {
            for (int i = 0; i < 70; i++) {
                double ang = random.nextDouble() * Math.PI * 2;
                double up = random.nextDouble();
                // Every third particle is soul fire, 24 of the 70.
                ParticleOptions flame = i % 3 == 0 ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME;
                mc.level.addParticle(flame, head.x, head.y, head.z,
                        Math.cos(ang) * 0.18, 0.05 + up * 0.25, Math.sin(ang) * 0.18);
            }
            for (int i = 0; i < 25; i++) {
                mc.level.addParticle(ParticleTypes.LARGE_SMOKE, head.x, head.y, head.z,
                        (random.nextDouble() - 0.5) * 0.15, 0.1 + random.nextDouble() * 0.1,
                        (random.nextDouble() - 0.5) * 0.15);
            }
            mc.level.addParticle(ParticleTypes.EXPLOSION, head.x, head.y, head.z, 0, 0, 0);
            mc.level.playLocalSound(entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.6f, 0.4f, false);
            mc.level.playLocalSound(entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.GHAST_SCREAM, SoundSource.PLAYERS, 0.7f, 0.5f, false);
            mc.level.playLocalSound(entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.6f, 0.5f, false);
        }

        // After the breakout: flames at both sides and above the head.
        if (p >= BURN && p < 0.85f) {
            // Yaw is converted from degrees to radians.
            float bodyYaw = (entity instanceof LivingEntity living ? living.yBodyRot : entity.getYRot())
                    * (float) (Math.PI / 180);
            // This vector is perpendicular to the body's facing. With side ±1, flames sit 0.95
            // blocks to each side.
            Vec3 right = new Vec3(-Math.cos(bodyYaw), 0, -Math.sin(bodyYaw));
            for (int side = -1; side <= 1; side += 2) {
                Vec3 shoulder = entity.position().add(0, entity.getBbHeight() * 0.72, 0)
                        .add(right.scale(side * 0.95));
                mc.level.addParticle(ParticleTypes.FLAME, shoulder.x, shoulder.y, shoulder.z, 0, 0.05, 0);
            }
            mc.level.addParticle(ParticleTypes.FLAME,
                    head.x + (random.nextFloat() - 0.5) * 0.4, head.y + 0.3,
                    head.z + (random.nextFloat() - 0.5) * 0.4, 0, 0.12, 0);
            if (random.nextFloat() < 0.3f) {
                mc.level.addParticle(ParticleTypes.SOUL_FIRE_FLAME, head.x, head.y + 0.3,
                        head.z, 0, 0.1, 0);
            }
        }
    }
}
