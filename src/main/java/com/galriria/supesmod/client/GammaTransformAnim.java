package com.galriria.supesmod.client;

import com.galriria.supesmod.power.Power;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * The gamma body poses for TRANSFORMATIONS- Banner's, Ross's and Blonsky's -
 * animated off the {@link ClientTransformAnim} progress.
 *
 * Every pose here is a pure function of the progress + entity age, and the
 * part scales are RESET first, so nothing accumulates drift.
 */
public final class GammaTransformAnim {

	private GammaTransformAnim() {
	}

	/** 0..1 ramp inside [from..to] of the transformation progress. */
	public static float seg(float progress, float from, float to) {
		// Example: seg(0.5, 0.3, 0.65) ≈ 0.571. Values outside the range clamp to 0 or 1.
		return Mth.clamp((progress - from) / (to - from), 0f, 1f);
	}

	/** Ease-in-out so segments open and close without popping. */
	private static float smooth(float t) {
		// Smoothstep has zero slope at 0 and 1; 0.25 maps to about 0.156 and 0.5 stays 0.5.
		return t * t * (3f - 2f * t);
	}

	/** A 0..1..0 pulse across [centre ± width]- a stress spike passing a limb. */
	private static float bump(float progress, float centre, float width) {
		// Example: bump(0.34, 0.28, 0.12) = 0.5. Outside centre ± width it is 0.
		return Math.max(0f, 1f - Math.abs(progress - centre) / width);
	}

	/** Limb jerk: a fresh signed value every {@code every} ticks, from a hash. */
	private static float jerk(float age, int every, int salt) {
		// step is constant for `every` ticks, so each value holds that long and then jumps. The
		// salt gives each limb its own sequence.
		int step = (int) (age / every);
		int h = step * 73856093 ^ salt * 19349663;
		h ^= (h >>> 13);
		// The low 10 bits map to roughly -0.5..0.5.
		return ((h & 1023) / 1023f) - 0.5f;
	}

	private static void scale(ModelPart part, float x, float y, float z) {
		part.xScale = x;
		part.yScale = y;
		part.zScale = z;
	}

	public static void reset(PlayerModel<LivingEntity> model) {
		// Only scales are reset; rotations and positions are overwritten by each pose that runs.
		for (ModelPart part : new ModelPart[]{model.head, model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg}) {
			scale(part, 1f, 1f, 1f);
		}
	}

	/**
	 * Pose the gamma body for its current transformation. {@code age} is the
	 * entity age. Returns whether a transformation pose was applied.
	 */
	public static boolean pose(PlayerModel<LivingEntity> model, LivingEntity entity, float age) {
		// Scales are reset before any early return, so a finished or other-form transformation
		// never keeps an enlarged part.
		reset(model);
		float progress = ClientTransformAnim.get(entity.getId());
		// Progress of exactly 0 or 1 means no transformation is under way.
		if (progress <= 0f || progress >= 1f) {
			return false;
		}
		Power power = ClientFormStates.get(entity.getId())
				.map(ClientFormStates.Form::power)
				.orElse(null);
		if (power == Power.HULK) {
			banner(model, progress, age);
		} else if (power == Power.RED_HULK) {
			ross(model, progress, age);
		} else if (power == Power.ABOMINATION) {
			blonsky(model, progress, age);
		} else {
			return false;
		}
		return true;
	}

	/** Bend the body forward, keeping the legs attached under it. */
	private static void bend(PlayerModel<LivingEntity> model, float angle) {
		model.body.xRot = angle;
		// This keeps the hips 12 units from the body pivot as it bends. At angle 0.55 the legs
		// move to z ≈ 6.27 and y ≈ 10.24.
		float s = 12f * Mth.sin(angle);
		float c = 12f * Mth.cos(angle);
		model.rightLeg.z = s;
		model.leftLeg.z = s;
		model.rightLeg.y = c;
		model.leftLeg.y = c;
	}

	/**
	 * Banner's pose arc: the fold-in tuck (0..0.3), the burst (0.3..0.65) with
	 * the staged muscle pops, and the settle (0.75..1).
	 */
	private static void banner(PlayerModel<LivingEntity> model, float progress, float age) {
		float fold = smooth(seg(progress, 0f, 0.3f));
		float tension = smooth(seg(progress, 0.3f, 0.65f));
		float land = smooth(seg(progress, 0.75f, 1f));
		// The shake fades out as the settle completes.
		float shake = Mth.sin(age * 2.3f) * 0.07f * (1f - land);
		// The spine folds (fold), arches back (tension), settles (land).
		bend(model, (0.55f * fold * (1f - tension) - 0.28f * tension) * (1f - land));
		// The head drops into the chest, then lifts with the bulk arriving.
		model.head.xRot = (0.65f * fold * (1f - tension) - 0.8f * tension) * (1f - land) + shake;
		model.head.yRot = shake * 2f;
		// Arms hang loose, then THROW OUT WIDE as the bulk bursts.
		float hang = Mth.lerp(tension, -1.15f * fold, 0.35f) * (1f - land);
		float throw_ = 1.35f * tension * (1f - land * 0.75f);
		float forward = 0.65f * fold * (1f - tension);
		model.rightArm.xRot = hang + shake;
		model.leftArm.xRot = hang - shake;
		model.rightArm.yRot = -forward;
		model.leftArm.yRot = forward;
		model.rightArm.zRot = throw_;
		model.leftArm.zRot = -throw_;
		// The staged muscle pops: right arm, left arm, torso, legs.
		float armR = 1f + 0.30f * bump(progress, 0.28f, 0.12f);
		float armL = 1f + 0.30f * bump(progress, 0.42f, 0.12f);
		float torso = 1f + 0.22f * bump(progress, 0.55f, 0.14f);
		float legs = 1f + 0.22f * bump(progress, 0.70f, 0.14f);
		scale(model.rightArm, armR, 1f + (armR - 1f) * 0.4f, armR);
		scale(model.leftArm, armL, 1f + (armL - 1f) * 0.4f, armL);
		scale(model.body, torso, 1f, torso);
		scale(model.rightLeg, legs, 1f, legs);
		scale(model.leftLeg, legs, 1f, legs);
	}

	/**
	 * Ross's pose arc: the clenching strain (0..0.5), the burst (0.5..0.72) as
	 * the head kicks up, and the settle (0.8..1).
	 */
	private static void ross(PlayerModel<LivingEntity> model, float progress, float age) {
		float strain = smooth(seg(progress, 0f, 0.5f));
		float tear = smooth(seg(progress, 0.5f, 0.72f));
		float land = smooth(seg(progress, 0.8f, 1f));
		float wobble = Mth.sin(age * 3.1f) * 0.10f * strain * (1f - tear);
		bend(model, -0.22f * tear * (1f - land));
		model.head.xRot = (0.55f * strain * (1f - tear) - 0.8f * tear) * (1f - land);
		model.head.zRot = wobble;
		// The stance: arms out and cocked back, easing down in the settle.
		float stance = 0.40f * strain + 0.65f * tear;
		float cock = (0.12f * strain + 0.45f * tear) * (1f - land);
		model.rightArm.xRot = cock + wobble;
		model.leftArm.xRot = cock - wobble;
		model.rightArm.yRot = 0f;
		model.leftArm.yRot = 0f;
		model.rightArm.zRot = stance * (1f - land * 0.8f);
		model.leftArm.zRot = -stance * (1f - land * 0.8f);
		model.rightLeg.xRot = 0f;
		model.leftLeg.xRot = 0f;
		model.rightLeg.zRot = 0.10f * strain;
		model.leftLeg.zRot = -0.10f * strain;
		// The chest swells and falls back across 0.1..0.8.
		float doubling = 1f + 0.20f * Mth.sin(3.1415927f * seg(progress, 0.1f, 0.8f));
		scale(model.body, doubling, 1f, doubling);
	}

	/**
	 * Blonsky's pose arc: the back-arch (0..0.4), the sudden folded snap
	 * (0.45..0.78) with jerking limbs, and the settle (0.82..1).
	 */
	private static void blonsky(PlayerModel<LivingEntity> model, float progress, float age) {
		float arch = smooth(seg(progress, 0f, 0.4f));
		float snap = smooth(seg(progress, 0.45f, 0.78f));
		float land = smooth(seg(progress, 0.82f, 1f));
		float feral = 1f - land;
		// New jerk values arrive every 3 or 4 ticks and shrink to zero over the settle.
		float jx = jerk(age, 3, 1) * 0.45f * feral;
		float jy = jerk(age, 3, 2) * 0.45f * feral;
		float jz = jerk(age, 4, 3) * 0.35f * feral;
		// Back-arch then the folded snap, then settle.
		bend(model, Mth.lerp(snap, -0.5f * arch, 0.55f) * feral);
		model.head.xRot = Mth.lerp(snap, -0.95f * arch, 0.35f) * feral + jx * 0.5f;
		model.head.yRot = jy;
		model.head.zRot = jz;
		// Arms: lifted and spread in the arch, swinging back at the snap.
		float spread = Mth.lerp(snap, 1.45f * arch, 0.3f) * feral;
		float reach = Mth.lerp(snap, 0.55f * arch, -0.7f) * feral;
		model.rightArm.xRot = reach + jx;
		model.leftArm.xRot = reach - jy;
		model.rightArm.yRot = 0f;
		model.leftArm.yRot = 0f;
		model.rightArm.zRot = spread + jz * 0.5f;
		model.leftArm.zRot = -spread + jz * 0.5f;
		// Legs jerk with the rest until the settle.
		model.rightLeg.xRot = jy * 0.4f;
		model.leftLeg.xRot = -jx * 0.4f;
		// The chest deepens with the arch.
		float chest = 1f + 0.35f * arch * feral;
		scale(model.body, 1f + 0.1f * arch * feral, 1f, chest);
		// Head swell peaking at 0.4.
		float flash = 1f + (0.10f + jz * 0.15f) * bump(progress, 0.4f, 0.2f);
		scale(model.head, flash, 1f + 0.12f * bump(progress, 0.4f, 0.2f), flash);
		// A last arm swell around 0.8.
		float tense = 1f + 0.25f * bump(progress, 0.8f, 0.15f);
		scale(model.rightArm, tense, 1f, tense);
		scale(model.leftArm, tense, 1f, tense);
	}
}
