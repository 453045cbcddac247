package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galriria.supesmod.power.SymbioteColor;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * The symbiote's tendrils and the strands that weave over the player model, built from raw vertices.
 *
 * The colour is not picked here: it comes from `SymbioteColor`, looked up by the variant of the player's
 * current form.
 */
public final class SymbioteLimbRenderer {

    private SymbioteLimbRenderer() {}

    public static final ResourceLocation SLIME
            = ResourceLocation.fromNamespaceAndPath("galriria", "textures/effect/white.png");

    /** Height of the feet below the body part's origin. */
    private static final float FEET = 1.46f;

    /** Number of segments along each tendril. */
    private static final int TENDRIL_STEPS = 26;

    /** The colour of this player's current symbiote form, fully opaque. */
    public static int colourOf(Player player) {
        // A player with no form state gets an empty variant and the default colour.
        String id = ClientFormStates.get(player.getId())
                .map(ClientFormStates.Form::variant).orElse("");
        if (id.isEmpty()) {
            return 0xFF2A1038;
        }
        // Alpha is forced to opaque. An unknown variant falls back to the same default colour.
        return 0xFF000000 | SymbioteColor.byId(id)
                .map(SymbioteColor::displayColor)
                .orElse(0xFF2A1038);
    }

    /**
     * Channels stay within 0..255 only for factors in 0..1. For example, 0x2A1038 at 0.55 gives
     * 0xFF17081E.
     */
    private static int shade(int colour, float factor) {
        int r = (int) (((colour >> 16) & 0xFF) * factor);
        int gr = (int) (((colour >> 8) & 0xFF) * factor);
        int b = (int) ((colour & 0xFF) * factor);
        return 0xFF000000 | (r << 16) | (gr << 8) | b;
    }

    /**
     * Four tendrils growing out of the back of the body. When `grounded`, their tips are kept from going
     * below the feet.
     */
    public static void tendrils(PoseStack ps, VertexConsumer vc, int light, PlayerModel<?> model, int col,
                                float t, float push, float strike, float strikeSide, boolean grounded,
                                float emerge, boolean stride) {
        ps.pushPose();
        // From here on, coordinates are in the body part's space, where larger y is further down.
        model.body.translateAndRotate(ps);
        for (int i = 0; i < 4; i++) {
            ps.pushPose();
            ps.translate(ROOT_X[i], ROOT_Y[i], 0.17f);
            // This is the feet's depth below this root. Root 0 at 0.36 gives a floor of 1.10.
            float floor = FEET - ROOT_Y[i];
            tendril(ps.last(), vc, light, col, t, push, i, strike, strikeSide,
                    grounded ? floor : Float.MAX_VALUE, emerge, stride);
            ps.popPose();
        }
        ps.popPose();
    }

    /** Root points of the tendrils, in the body part's space. */
    private static final float[] ROOT_X = {-0.24f, -0.10f, 0.10f, 0.24f};
    /**
     * All per-tendril arrays are indexed by `which` and need four entries.
     */
    private static final float[] ROOT_Y = {0.36f, 0.10f, 0.11f, 0.35f};
    /** Rest direction of each tendril. */
    private static final float[] BASE_YAW = {-1.1f, -0.4f, 0.44f, 1.05f};
    private static final float[] BASE_PITCH = {0.55f, -1.30f, -1.22f, 0.48f};
    /** Full length of each tendril, in blocks. */
    private static final float[] LENGTHS = {2.55f, 2.25f, 2.35f, 2.45f};

    private static final float YAW_SWING = 0.95f;
    private static final float PITCH_SWING = 0.70f;
    /** How strongly each tendril curls along its length. */
    private static final float CURL_BASE = 0.23f;
    private static final float CURL_SWING = 0.115f;
    /** Whether the tendril is one of the outer pair, which hang downward. */
    private static boolean lower(int which) { return which == 0 || which == 3; }

    /**
     * One tendril. `push` is a 0..1 lunge cycle: driving out until 0.42, recovering after. `strike` is a 0..1
     * strike cycle, with 1 or more meaning no strike, and `strikeSide` turns the strike sideways.
     */
    private static void tendril(PoseStack.Pose pose, VertexConsumer vc, int light, int col,
                                float t, float push, int which, float strike, float strikeSide,
                                float floor, float emerge, boolean stride) {
        // While it is still emerging, the tendril is shorter.
        float len = LENGTHS[which] * emerge;
        // Segment length at full emergence: 2.55 / 26 ≈ 0.098 for tendril 0.
        float dl = len / TENDRIL_STEPS;
        // The segments stretch during the lunge and shrink back as it recovers.
        dl *= 1f + 0.28f * (push < 0.42f ? push / 0.42f : 1f - (push - 0.42f) / 0.58f);
        // Per-tendril offset so the four do not sway in step.
        float phase = which * 2.4f;

        float x = 0f, y = 0f, z = 0f;
        float yaw = BASE_YAW[which] + YAW_SWING * (float) Math.sin(t * 0.017 + phase)
                + 0.30f * (float) Math.sin(t * 0.041 + phase * 1.7);

        // drive rises 0→1 over the lunge and recover 0→1 over the recovery. lash is 1.35 at push
        // 0, 0.35 at 0.42 and 0 at 1.
        float drive = push < 0.42f ? push / 0.42f : 1f;
        float recover = push < 0.42f ? 0f : (push - 0.42f) / 0.58f;
        float lash = (1f - drive) + (1f - recover) * 0.35f;
        // While striding, the lunge is damped, the upper pair far more than the lower.
        if (stride) lash *= lower(which) ? 0.45f : 0.10f;

        // Smoothstep of the recovery; as it completes, the upper pair are held pointing up.
        float wObj = recover * recover * (3f - 2f * recover);
        // gObj is 1 as recovery starts and 0 once it completes.
        float gObj = 1f - wObj;
        // Strike reach: out quickly until 0.32, then back more slowly.
        float extend = strike >= 1f ? 0f : strike < 0.32f ? strike / 0.32f
                : 1f - (strike - 0.32f) / 0.68f;
        float pitch = BASE_PITCH[which]
                + PITCH_SWING * (float) Math.sin(t * 0.013 + phase * 0.8)
                + lash * (lower(which) ? 2.4f : 3.4f);
        float curl = CURL_BASE + CURL_SWING * (float) Math.sin(t * 0.009 + phase * 1.3);
        // The upper pair's curl falls to 0.42 of itself as recovery completes.
        if (!lower(which)) curl *= 0.42f + 0.58f * gObj;
        // A strike lengthens every segment by up to 45%.
        dl *= 1f + 0.45f * extend;
        // With a large lash this factor turns negative and the curl reverses. At lash 1.35 and no
        // strike it is about −0.15.
        curl *= 1f - lash * 0.85f - extend * 0.75f;
        yaw += strikeSide * extend * 0.85f;
        // A strike bends the two pairs' pitch in opposite directions.
        pitch += extend * 0.55f * (lower(which) ? -1f : 1f);

        // There is one ring per step plus the tip ring, 27 in all.
        float[][][] mesh = new float[TENDRIL_STEPS + 1][][];
        for (int i = 0; i <= TENDRIL_STEPS; i++) {
            float u = i / (float) TENDRIL_STEPS;
            // Tapers to a point at the tip.
            float r = i == TENDRIL_STEPS ? 0f : 0.13F * (float) Math.pow(1.0 - u, 0.5);
            // Uneven thickness along the shaft.
            float bulge = 1.0F + 0.30F * (float) Math.sin(u * 21.0 + phase)
                    + 0.17F * (float) Math.sin(u * 9.0 - phase * 1.6)
                    + 0.09F * (float) Math.sin(u * 37.0 + phase * 0.4);
            r *= Math.max(0.35f, bulge);
            // Rings always lie in the x–z plane, whatever the tendril's heading.
            mesh[i] = ring(x, y, z, r, r, 9);

            // The wander grows towards the tip.
            float w = 0.35f + 2.1f * u * u;
            yaw += w * (0.055f * (float) Math.sin(u * 5.1 + t * 0.13 + phase)
                    + 0.034f * (float) Math.sin(u * 12.7 - t * 0.21 + phase * 1.9));
            pitch += w * (0.050f * (float) Math.cos(u * 4.3 - t * 0.11 + phase * 0.7)
                    + 0.030f * (float) Math.sin(u * 10.1 + t * 0.17 + phase))
                    + curl * u * u;

            // The lower pair keep pointing down; the upper pair are capped by the recovery.
            if (lower(which)) pitch = Math.min(1.44f, Math.max(0.16f, pitch));
            else {
                // The upper pair's pitch ceiling drops from 1.44 at the start of recovery to −0.16
                // at its end.
                float ceil = -0.16f + 1.6f * gObj;
                pitch = Math.max(-1.44f, Math.min(ceil, pitch));
            }
            // Yaw is kept within ±1.35 radians of straight back.
            yaw = Math.max(-1.35f, Math.min(1.35f, yaw));
            // Positive pitch moves toward larger y, which is toward the floor.
            x += (float) (Math.cos(pitch) * Math.sin(yaw)) * dl;
            y += (float) Math.sin(pitch) * dl;
            z += (float) (Math.cos(pitch) * Math.cos(yaw)) * dl;
            // Lay the tendril along the floor instead of going through it.
            if (y > floor) {
                // Capping pitch keeps the following segments from diving straight back into the
                // floor.
                y = floor;
                pitch = Math.min(pitch, 0.05f);
            }
        }

        sweep(pose, vc, light, col, mesh);
        flesh(pose, vc, light, col, mesh, which, t, emerge);
    }

    /**
     * The details on a tendril: a bulb at its root, thorns along the shaft and, once it has mostly emerged, a
     * three-fingered claw at the tip.
     */
    private static void flesh(PoseStack.Pose pose, VertexConsumer vc, int light, int col,
                              float[][][] mesh, int which, float t, float emerge) {
        // n is TENDRIL_STEPS + 1, so 27 rings.
        int n = mesh.length;
        // A darker shade of the tendril colour.
        int tip = shade(col, 0.55f);

        float[] tail = centreOf(mesh[0]);
        // The root bulb reaches full size halfway through emerging.
        float bulb = 0.17f * Math.min(1f, emerge * 2f);
        // Six rings run from z −0.04 to +0.08. Their radius starts at sin(0.15π) ≈ 0.45 of the
        // bulb size and closes to 0 at the far end.
        float[][][] c = new float[6][][];
        for (int i = 0; i < 6; i++) {
            float k = i / 5f;
            float r = bulb * (float) Math.sin(Math.PI * (0.15 + 0.85 * k));
            c[i] = ring(tail[0], tail[1], tail[2] - 0.04f + k * 0.12f, r, r * 0.85f, 9);
        }
        sweep(pose, vc, light, tip, c);

        // A thorn every fourth ring, pointing outwards and swept back along the shaft.
        for (int i = 3; i < n - 4; i += 4) {
            float[] o = centreOf(mesh[i]);
            // The chosen vertex shifts with both the tendril and the ring, so the thorns spiral
            // around the shaft.
            float[] v0 = mesh[i][(which * 3 + i * 2) % mesh[i].length];
            float vx = v0[0] - o[0], vy = v0[1] - o[1], vz = v0[2] - o[2];
            float len = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
            // Skips rings that have shrunk to nothing, where the outward direction is undefined.
            if (len < 1.0e-4f) continue;

            float[] prev = centreOf(mesh[i - 1]);
            float dx = o[0] - prev[0], dy = o[1] - prev[1], dz = o[2] - prev[2];

            // The thorn tip sticks out 0.05 plus 1.6 times the ring radius, and is pulled back 1.2
            // ring spacings toward the root.
            float out = 0.05f + len * 1.6f;
            float[] p = {
                    o[0] + vx / len * out - dx * 1.2f,
                    o[1] + vy / len * out - dy * 1.2f,
                    o[2] + vz / len * out - dz * 1.2f,
            };
            cone(pose, vc, light, tip, v0, p, len * 0.55f);
        }

        // The claw needs ring n − 4, and it appears only once emerge reaches 0.6.
        if (n < 5 || emerge < 0.6f) return;
        // The direction from ring n − 4 to ring n − 2 gives the tip's heading.
        float[] mouth = centreOf(mesh[n - 2]);
        float[] nearM = centreOf(mesh[n - 4]);
        float tx = mouth[0] - nearM[0], ty = mouth[1] - nearM[1], tz = mouth[2] - nearM[2];
        float tl = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
        if (tl < 1.0e-4f) return;
        tx /= tl;
        ty /= tl;
        tz /= tl;

        float[] perp = perpendicular(tx, ty, tz);
        float ux = perp[0], uy = perp[1], uz = perp[2];
        // v = t × u. Together with u it spans the plane across the tip.
        float vx2 = ty * uz - tz * uy, vy2 = tz * ux - tx * uz, vz2 = tx * uy - ty * ux;
        // The claw slowly opens and closes.
        float grasp = 0.5f + 0.5f * (float) Math.sin(t * 0.12f + which * 1.7f);
        // form runs from 0 at emerge 0.6 to 1 at full emergence.
        float form = (emerge - 0.6f) / 0.4f;
        // Three fingers, each a knuckle segment and a darker claw point.
        for (int f = 0; f < 3; f++) {
            // The fingers are 120° apart, with the whole set turned by `which` radians per
            // tendril.
            double a = f * Math.PI * 2.0 / 3.0 + which;
            float ox = (float) (ux * Math.cos(a) + vx2 * Math.sin(a));
            float oy = (float) (uy * Math.cos(a) + vy2 * Math.sin(a));
            float oz = (float) (uz * Math.cos(a) + vz2 * Math.sin(a));

            float spread = (0.04f + 0.07f * grasp) * form;
            float digit = 0.16f * form;
            float[] knuckle = {
                    mouth[0] + tx * digit * 0.5f + ox * spread,
                    mouth[1] + ty * digit * 0.5f + oy * spread,
                    mouth[2] + tz * digit * 0.5f + oz * spread,
            };
            // The claw point bends back inward by 0.6 of the spread.
            float[] claw = {
                    knuckle[0] + tx * digit * 0.6f - ox * spread * 0.6f,
                    knuckle[1] + ty * digit * 0.6f - oy * spread * 0.6f,
                    knuckle[2] + tz * digit * 0.6f - oz * spread * 0.6f,
            };
            cone(pose, vc, light, col, mouth, knuckle, 0.03f * form);
            cone(pose, vc, light, tip, knuckle, claw, 0.022f * form);
        }
    }

    private static float[] centreOf(float[][] ring) {
        return new float[] {centre(ring, 0), centre(ring, 1), centre(ring, 2)};
    }

    /** Any unit vector at right angles to the given one. */
    private static float[] perpendicular(float x, float y, float z) {
        // (−z, 0, x) is horizontal and at right angles to the input. It vanishes when the input is
        // near vertical, and then (1, 0, 0) is used instead.
        float px = -z, py = 0f, pz = x;
        float pl = (float) Math.sqrt(px * px + pz * pz);
        if (pl < 1.0e-3f) {
            return new float[] {1f, 0f, 0f};
        }
        return new float[] {px / pl, py, pz / pl};
    }

    /** Deterministic hash of (seed, i) into 0..1. */
    private static float noise(int seed, int i) {
        // int overflow wraps. The same (seed, i) always gives the same value, so strands stay in
        // place from frame to frame.
        int h = seed * 374761393 + i * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= h >>> 16;
        // The low 16 bits give 0..1 inclusive.
        return (h & 0xFFFF) / 65535f;
    }

    private static float jag(int seed, int i, float r) {
        // The result lies in −r..r.
        return (noise(seed, i) - 0.5f) * 2f * r;
    }

    private static void cone(PoseStack.Pose pose, VertexConsumer vc, int light, int col,
                             float[] a, float[] b, float r) {
        float dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length axis or a zero radius draws nothing.
        if (len < 1e-4f || r <= 0f) {
            return;
        }
        dx /= len;
        dy /= len;
        dz /= len;

        float[] perp = perpendicular(dx, dy, dz);
        float ux = perp[0], uy = perp[1], uz = perp[2];
        float vx = dy * uz - dz * uy, vy = dz * ux - dx * uz, vz = dx * uy - dy * ux;

        // Five sides, each a quad whose two far corners both sit at b, so each side renders as a
        // triangle.
        int k = 5;
        for (int i = 0; i < k; i++) {
            double t0 = Math.PI * 2.0 * i / k;
            double t1 = Math.PI * 2.0 * (i + 1) / k;
            float[] p0 = {(float) (a[0] + (ux * Math.cos(t0) + vx * Math.sin(t0)) * r),
                    (float) (a[1] + (uy * Math.cos(t0) + vy * Math.sin(t0)) * r),
                    (float) (a[2] + (uz * Math.cos(t0) + vz * Math.sin(t0)) * r)};
            float[] p1 = {(float) (a[0] + (ux * Math.cos(t1) + vx * Math.sin(t1)) * r),
                    (float) (a[1] + (uy * Math.cos(t1) + vy * Math.sin(t1)) * r),
                    (float) (a[2] + (uz * Math.cos(t1) + vz * Math.sin(t1)) * r)};
            // Only the x and z of the radial direction feed the normal. vert always sets its y.
            float rx = (float) (ux * Math.cos(t0) + vx * Math.sin(t0));
            float rz = (float) (uz * Math.cos(t0) + vz * Math.sin(t0));

            vert(vc, pose, p0, 0f, 0f, light, col, rx, rz);
            vert(vc, pose, p1, 1f, 0f, light, col, rx, rz);
            vert(vc, pose, b, 1f, 1f, light, col, rx, rz);
            vert(vc, pose, b, 0f, 1f, light, col, rx, rz);
        }
    }

    public static void weave(PoseStack ps, VertexConsumer vc, int light,
                             PlayerModel<?> model, int col, float fill, float t) {
        // fill spreads over the body first, then the arms, head and legs. Each part has its own
        // seed so the strands differ.
        crawlOver(ps, vc, light, col, model.body, 0.26f, 0f, 0.75f, 0.14f, 16, 2, window(fill, 0f, 0.48f), t);
        crawlOver(ps, vc, light, col, model.rightArm, 0.11f, -0.12f, 0.62f, -0.12f, 8, 3, window(fill, 0.14f, 0.70f), t);
        crawlOver(ps, vc, light, col, model.leftArm, 0.11f, -0.12f, 0.62f, -0.12f, 8, 4, window(fill, 0.14f, 0.70f), t);
        crawlOver(ps, vc, light, col, model.head, 0.26f, -0.48f, 0.02f, 0.02f, 12, 5, window(fill, 0.18f, 0.76f), t);
        crawlOver(ps, vc, light, col, model.rightLeg, 0.11f, 0f, 0.72f, 0f, 8, 0, window(fill, 0.28f, 0.92f), t);
        crawlOver(ps, vc, light, col, model.leftLeg, 0.11f, 0f, 0.72f, 0f, 8, 1, window(fill, 0.28f, 0.92f), t);
    }

    private static float window(float f, float start, float end) {
        // Maps f into 0..1 across start..end and clamps it. f 0.42 in 0.14..0.70 gives 0.5. end
        // must exceed start.
        return Math.max(0f, Math.min(1f, (f - start) / (end - start)));
    }

    /**
     * Short strands crawling over one model part while `local` runs from 0 to 1, spreading outwards from
     * `cap` along the part.
     */
    private static void crawlOver(PoseStack ps, VertexConsumer vc, int light, int col,
                                  ModelPart part, float half, float yMin, float yMax, float cap,
                                  int quota, int seed, float local, float t) {
        // Nothing is drawn before the part's window opens or once it has finished.
        if (local <= 0f || local >= 1f) return;
        ps.pushPose();
        part.translateAndRotate(ps);
        // The 0.01 floor avoids dividing by zero when the part has no extent around cap.
        float span = Math.max(0.01f, Math.max(yMax - cap, cap - yMin));
        for (int i = 0; i < quota; i++) {
            float along = yMin + noise(seed * 31 + 7, i) * (yMax - yMin);
            float nearArmour = Math.abs(along - cap) / span;
            // Strands near cap start first. Start points range over 0..0.84.
            float at = nearArmour * 0.62f + noise(seed * 17 + 3, i) * 0.22f;
            // Each strand lives for 0.34 of local. The sine grows it and then shrinks it away
            // again.
            float grow = (local - at) / 0.34f;
            if (grow <= 0f || grow >= 1f) continue;
            float eased = (float) Math.sin(grow * Math.PI);

            // face 0..3 picks the +x, −x, +z or −z side. The & 3 sends a noise of exactly 1.0 to
            // face 0.
            int face = (int) (noise(seed * 13 + 5, i) * 4f) & 3;
            // The position along the face lies within ±0.85 of the half-width.
            float across = (noise(seed * 41 + 11, i) - 0.5f) * 1.7f * half;
            float ox = face == 0 ? half : face == 1 ? -half : across;
            float oz = face == 2 ? half : face == 3 ? -half : across;

            ps.pushPose();
            ps.translate(ox, along, oz);
            crawler(ps.last(), vc, light, col, seed * 97 + i, eased, t,
                    face == 0 ? 1f : (face == 1 ? -1f : 0f),
                    face == 2 ? 1f : (face == 3 ? -1f : 0f));
            ps.popPose();
        }
        ps.popPose();
    }

    private static void crawler(PoseStack.Pose pose, VertexConsumer vc, int light, int col,
                                int seed, float grow, float t, float outX, float outZ) {
        int steps = 8;
        float full = (0.22f + noise(seed, 0) * 0.26f) * grow;
        float dl = full / steps;
        // The strand heads out of its face, since (±1, 0) gives ±π/2. Up to ±0.6 radians of random
        // turn is added.
        float yaw = (float) Math.atan2(outX, outZ) + (noise(seed, 1) - 0.5f) * 1.2f;
        float pitch = (noise(seed, 2) - 0.5f) * 1.4f;
        float curl = 0.16f + noise(seed, 3) * 0.22f;

        float x = 0f, y = 0f, z = 0f;
        float[][][] mesh = new float[steps + 1][][];
        for (int i = 0; i <= steps; i++) {
            float u = (float) i / steps;
            // The strand thickens as well as lengthens with grow.
            float r = i == steps ? 0f : 0.03f * (float) Math.pow(1.0 - u, 0.5) * grow;
            r *= 1f + jag(seed + 5, i, 0.35f);
            mesh[i] = ring(x, y, z, r, r, 5);
            pitch += curl + 0.10f * (float) Math.sin(u * 7.0 + t * 0.3 + seed);
            yaw += 0.12f * (float) Math.sin(u * 5.0 - t * 0.2 + seed * 0.7);
            x += (float) (Math.cos(pitch) * Math.sin(yaw)) * dl;
            y += (float) Math.sin(pitch) * dl;
            z += (float) (Math.cos(pitch) * Math.cos(yaw)) * dl;
        }
        sweep(pose, vc, light, col, mesh);
    }

    /**
     * k points on an ellipse in the x–z plane at height cy.
     */
    private static float[][] ring(float cx, float cy, float cz, float rx, float rz, int k) {
        float[][] ring = new float[k][];
        for (int i = 0; i < k; i++) {
            double a = (double) i / k * Math.PI * 2;
            ring[i] = new float[] {cx + (float) (Math.cos(a) * rx), cy, cz + (float) (Math.sin(a) * rz)};
        }
        return ring;
    }

    private static void sweep(PoseStack.Pose pose, VertexConsumer vc, int light, int col, float[][][] mesh) {
        // Every ring in the mesh must have the same number of points as the first.
        int k = mesh[0].length;
        for (int i = 0; i < mesh.length - 1; i++) {
            // v runs 0..3 along the mesh, repeating the texture three times.
            float vA = i / (float) (mesh.length - 1) * 3f;
            float vB = (i + 1) / (float) (mesh.length - 1) * 3f;
            for (int j = 0; j < k; j++) {
                int jn = (j + 1) % k;
                float[] a = mesh[i][j], b = mesh[i][jn], c = mesh[i + 1][jn], d = mesh[i + 1][j];
                // The normal points horizontally from the ring centre out through the edge
                // midpoint. A zero-length normal is left unnormalized.
                float nx = (a[0] + b[0]) * 0.5f - centre(mesh[i], 0);
                float nz = (a[2] + b[2]) * 0.5f - centre(mesh[i], 2);
                float nl = (float) Math.sqrt(nx * nx + nz * nz);
                if (nl > 1e-4f) {
                    nx /= nl;
                    nz /= nl;
                }
                float uA = j / (float) k;
                float uB = (j + 1) / (float) k;
                vert(vc, pose, a, uA, vA, light, col, nx, nz);
                vert(vc, pose, b, uB, vA, light, col, nx, nz);
                vert(vc, pose, c, uB, vB, light, col, nx, nz);
                vert(vc, pose, d, uA, vB, light, col, nx, nz);
            }
        }
    }

    private static float centre(float[][] ring, int axis) {
        float sum = 0;
        for (float[] v : ring) {
            sum += v[axis];
        }
        // An empty ring gives NaN. Rings here always have 5 or 9 points.
        return sum / ring.length;
    }

    private static void vert(VertexConsumer vc, PoseStack.Pose pose, float[] p, float u, float v,
                             int light, int col, float nx, float nz) {
        // The normal's y is fixed at 0.15, tilting all shading slightly upward.
        vc.addVertex(pose, p[0], p[1], p[2])
                .setColor(col)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, 0.15f, nz);
    }
}
