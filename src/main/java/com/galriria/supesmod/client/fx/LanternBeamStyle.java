package com.galriria.supesmod.client.fx;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * The lantern beam: three twisting layers in the beam colour, bright collars travelling along
 * the length, and glows at both ends with an expanding ring at the point of impact.
 */
public final class LanternBeamStyle implements BeamStyle {

	/**
	 * The constructor is private, so this one instance is shared.
	 */
	public static final LanternBeamStyle INSTANCE = new LanternBeamStyle();

	private LanternBeamStyle() {}

	private static ResourceLocation rl(String path) {
		return ResourceLocation.fromNamespaceAndPath("galriria", path);
	}

	private static final ResourceLocation SHAFT = rl("textures/effect/beam_lantern.png");
	private static final ResourceLocation SPARK = rl("textures/effect/glow_soft.png");

	private static final int SIDES = 6;
	private static final float RADIUS = 0.17f;

	// Twist of the layers per block of length, and how fast they roll over time.
	private static final float TWIST = 0.55f;
	private static final float SPIN = 0.09f;
	// How fast the texture scrolls along the beam.
	private static final float FLOW = 0.06f;

	// Bright collars that travel the length of the beam.
	private static final int COLLARS = 4;
	private static final float COLLAR_SPEED = 0.035f;

	/**
	 * draw picks the shape by pass index, so this order matters: 0 is the shaft and 1 is the ends.
	 */
	@Override public RenderType[] passes() { return new RenderType[] { GalririaRenderTypes.glow(SHAFT), GalririaRenderTypes.glow(SPARK) }; }

	@Override
	public void draw(int pass, Draw d) {
		if (pass == 0) shaft(d);
		else ends(d);
	}

	private void shaft(Draw d) {
		// Three segments per block, clamped to 10..72: a 5-block beam gets 15, and a 30-block beam
		// gets 72.
		int segments = Math.max(10, Math.min(72, (int) (d.length() * 3.0)));
		int colour = d.rgb();
		// An outer layer, a counter-turning middle, and a near-white core.
		prism(d, segments, RADIUS, 0.42f, colour, +1f);
		prism(d, segments, RADIUS * 0.52f, 0.58f, FxGeometry.toWhite(colour, 0.35f), -1f);
		prism(d, segments, RADIUS * 0.17f, 1.00f, FxGeometry.toWhite(colour, 0.80f), +1f);
		collars(d, colour);
	}

	/**
	 * One twisting layer: rings along the beam, each rolled by time and by distance,
	 * joined into bands.
	 */
	private void prism(Draw d, int segments, float radius, float alpha, int rgb, float direction) {
		Vec3 p1 = FxGeometry.perpendicular(d.dir());
		Vec3 p2 = d.dir().cross(p1).normalize();
		float r0 = radius * d.scale();
		float roll = SPIN * d.time() * direction;
		float flow = -d.time() * FLOW;

		Vec3[] near = new Vec3[SIDES];
		Vec3[] far = new Vec3[SIDES];
		// Only the first ring is built here. After that each far ring becomes the next near ring,
		// so each ring is computed once and neighbouring bands share edges.
		boolean seeded = false;
		for (int i = 0; i < segments; i++) {
			double t0 = i / (double) segments;
			double t1 = (i + 1) / (double) segments;
			double d0 = t0 * d.length();
			double d1 = t1 * d.length();
			if (!seeded) {
				FxGeometry.ring(d.origin().add(d.dir().scale(d0)), p1, p2, r0 * taper(t0),
						(float) (roll + TWIST * d0 * direction), near);
				seeded = true;
			}
			FxGeometry.ring(d.origin().add(d.dir().scale(d1)), p1, p2, r0 * taper(t1),
					(float) (roll + TWIST * d1 * direction), far);
			int a0 = FxGeometry.argb(alpha * fade(t0), rgb);
			int a1 = FxGeometry.argb(alpha * fade(t1), rgb);
			FxGeometry.band(d.vc(), d.pose(), d.cam(), near, far, a0, a1,
					(float) (flow + d0 * 0.5), (float) (flow + d1 * 0.5));
			Vec3[] swap = near; near = far; far = swap;
		}
	}

	/** Narrows the beam slightly toward its end. */
	private static float taper(double t) {
		// The end is 0.82 of the start radius.
		return 1f - 0.18f * (float) t;
	}

	/** Dims the beam slightly toward its end. */
	private static float fade(double t) {
		// The end keeps 0.75 of the start alpha.
		return 1f - 0.25f * (float) t;
	}

	private void collars(Draw d, int rgb) {
		Vec3 p1 = FxGeometry.perpendicular(d.dir());
		Vec3 p2 = d.dir().cross(p1).normalize();
		float base = RADIUS * d.scale();
		double half = 0.34;
		int colour = FxGeometry.toWhite(rgb, 0.45f);

		Vec3[] a = new Vec3[SIDES];
		Vec3[] b = new Vec3[SIDES];
		Vec3[] c = new Vec3[SIDES];
		for (int k = 0; k < COLLARS; k++) {
			// Collars are spaced a quarter of the length apart and wrap back to the start.
			float f = FxGeometry.frac(d.time() * COLLAR_SPEED + (float) k / COLLARS);
			double centre = f * d.length();
			// A collar whose span would cross either end is skipped, so a beam shorter than 0.68
			// shows none.
			if (centre - half < 0 || centre + half > d.length()) continue;
			// Fades as it travels: 0.8 at the origin, reaching 0 at the end.
			float alpha = 0.80f * (1f - f);
			// Matches the outer layer's twist at this point, so the collar turns with it.
			float roll = SPIN * d.time() + (float) (TWIST * centre);

			FxGeometry.ring(d.origin().add(d.dir().scale(centre - half)), p1, p2, base * 0.92f, roll, a);
			FxGeometry.ring(d.origin().add(d.dir().scale(centre)), p1, p2, base * 1.48f, roll, b);
			FxGeometry.ring(d.origin().add(d.dir().scale(centre + half)), p1, p2, base * 0.92f, roll, c);
			// Transparent at both rims and brightest at the wider middle ring, which reads as a
			// soft bulge.
			int edge = FxGeometry.argb(0f, colour);
			int peak = FxGeometry.argb(alpha, colour);
			FxGeometry.band(d.vc(), d.pose(), d.cam(), a, b, edge, peak, 0f, 0.5f);
			FxGeometry.band(d.vc(), d.pose(), d.cam(), b, c, peak, edge, 0.5f, 1f);
		}
	}

	private void ends(Draw d) {
		int colour = d.rgb();
		float s = d.scale();
		// The muzzle glow pulses between 0.72 and 1.0 of its size.
		float muzzle = 0.86f + 0.14f * (float) Math.sin(d.time() * 0.55);

		FxGeometry.billboard(d.vc(), d.pose(), d.cam(), d.camera(), d.origin(), 0.72f * s * muzzle,
				FxGeometry.argb(0.50f, colour));
		FxGeometry.billboard(d.vc(), d.pose(), d.cam(), d.camera(), d.origin(), 0.30f * s * muzzle,
				FxGeometry.argb(0.95f, FxGeometry.toWhite(colour, 0.85f)));

		// The impact point is pulled back 0.04 toward the origin.
		Vec3 hit = d.end().subtract(d.dir().scale(0.04));
		float bloom = 0.88f + 0.12f * (float) Math.sin(d.time() * 0.9 + 1.7);
		FxGeometry.billboard(d.vc(), d.pose(), d.cam(), d.camera(), hit, 0.78f * s * bloom,
				FxGeometry.argb(0.55f, colour));
		FxGeometry.billboard(d.vc(), d.pose(), d.cam(), d.camera(), hit, 0.28f * s * bloom,
				FxGeometry.argb(0.90f, FxGeometry.toWhite(colour, 0.85f)));

		// An expanding ring at the point of impact.
		Vec3 p1 = FxGeometry.perpendicular(d.dir());
		Vec3 p2 = d.dir().cross(p1).normalize();
		// Cycles 0 to 1. The ring widens from 0.22 to 1.07 times scale while its alpha falls to 0.
		float g = FxGeometry.frac(d.time() * 0.075f);
		float inner = (0.22f + 0.85f * g) * s;
		FxGeometry.annulus(d.vc(), d.pose(), d.cam(), hit, p1, p2, inner, inner + 0.17f * s, 12,
				0.09f * d.time(), FxGeometry.argb(0.65f * (1f - g), FxGeometry.toWhite(colour, 0.50f)),
				FxGeometry.argb(0f, colour));
	}
}
