/*
 * Draws a symbiote entity as geometry built fresh each frame rather than from a model: a stack of
 * wobbling rings joined into quads, six tendrils, and two eye slits once it rears up. render reads
 * the entity's age, colour, state and prey, and from them derives a height, a base radius and a
 * lean vector. Ring centres computed for the body are reused as anchor points for the tendril
 * roots and the eye position. The body and tendrils share one flesh-textured buffer, while the
 * eyes use a separate buffer.
 */
package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galriria.supesmod.entity.SymbioteEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class SymbioteRenderer extends EntityRenderer<SymbioteEntity> {

    /**
     * Number of vertical segments; the body has RINGS + 1 cross-sections, so the eye anchor RINGS
     * - 3 is ring 7 of 0 to 10.
     */
    private static final int RINGS = 10;
    /**
     * Points per ring, and so quads per band; each ring closes by wrapping the last point back to
     * the first.
     */
    private static final int SIDES = 14;

    public SymbioteRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.35F;
    }

    @Override
    public void render(SymbioteEntity e, float yaw, float partial, PoseStack ps,
                       MultiBufferSource buffers, int light) {
        float age = e.tickCount + partial;
        // ORing in 0xFF000000 forces full opacity whatever RGB displayColor() returns.
        int colour = 0xFF000000 | e.getColor().displayColor();
        int state = e.state();
        Vec3 origin = e.getPosition(partial);

        // The blob rears up and narrows in state 1, less so in state 2; state 3 shrinks it.
        float lunge = state == 1 ? 1f : state == 2 ? 0.6f : 0f;
        // Ignoring the sine sway, height is 0.93 in state 1, 0.71 in state 2, 0.38 otherwise and
        // 0.23 in state 3; base is 0.32, 0.36, 0.42 and 0.34.
        float retract = state == 3 ? 1f : 0f;
        float height = 0.38f + 0.55f * lunge - 0.15f * retract + 0.05f * Mth.sin(age * 0.15f);
        float base = 0.42f - 0.10f * lunge - 0.08f * retract + 0.03f * Mth.sin(age * 0.11f + 1f);
        Vec3 lean = Vec3.ZERO;
        Entity prey =
                e.prey() >= 0 ? e.level().getEntity(e.prey()) : null;
        if (state == 2) {
            // Body trails along the direction of movement.
            Vec3 v = e.getDeltaMovement();
            // The threshold skips normalizing a near-zero velocity, which would give no usable
            // direction.
            if (v.lengthSqr() > 1.0e-4) lean = v.normalize().scale(0.5);
        } else if (prey != null && state == 1) {
            // Lean horizontally toward the prey, swaying a little.
            Vec3 to = prey.getPosition(partial).subtract(origin).multiply(1, 0, 1);
            // The multiply by (1, 0, 1) flattens the offset, so the lean is horizontal only, with
            // length 0.16 to 0.28.
            if (to.lengthSqr() > 1.0e-4) lean = to.normalize().scale(0.22 + 0.06 * Mth.sin(age * 0.2f));
        }

        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(ClientSymbioteFx.FLESH));
        PoseStack.Pose pose = ps.last();

        // Displaced cross-sections, ground-pinned and tip-leaning, so the mass
        // undulates instead of swelling in place.
        Vec3[][] mass = new Vec3[RINGS + 1][SIDES];
        Vec3[] centres = new Vec3[RINGS + 1];
        for (int i = 0; i <= RINGS; i++) {
            float t = i / (float) RINGS;
            // At t = 0 the profile is sin(0.08π) + 0.15, about 0.40; mid-body at t = 0.5 it is
            // about 0.77; at t = 1 sin(π) is 0, so the top ring closes to a point.
            float shape = (float) Math.sin(Math.PI * (0.08 + 0.92 * t)) * (1f - 0.45f * t)
                    + (t < 0.15f ? 0.15f : 0f);
            float r = base * shape;
            // The lean is scaled by t squared, so ring 0 stays at the origin and only the upper
            // rings swing over.
            Vec3 c = lean.scale(t * t).add(0, t * height, 0);
            centres[i] = c;
            for (int k = 0; k < SIDES; k++) {
                double a = k * Math.PI * 2 / SIDES;
                // The two ripples add at most ±0.25, so each point's radius stays between 0.75 and
                // 1.25 times r.
                float bump = 1f
                        + 0.16f * Mth.sin((float) (a * 3 + age * 0.21 + t * 5))
                        + 0.09f * Mth.sin((float) (a * 5 - age * 0.33 + t * 9));
                mass[i][k] = c.add(Math.cos(a) * r * bump, 0, Math.sin(a) * r * bump);
            }
        }
        for (int i = 0; i < RINGS; i++) {
            for (int k = 0; k < SIDES; k++) {
                int j = (k + 1) % SIDES;
                // One outward normal per quad, taken radially from the lower ring's centre, is
                // shared by all four corners.
                Vec3 n = mass[i][k].subtract(centres[i]).normalize();
                // Corners go lower-k, lower-j, upper-j, upper-k, with UVs spanning 0 to 1 around
                // and up the body.
                vert(vc, pose, mass[i][k], k / (float) SIDES, i / (float) RINGS, colour, light, n);
                vert(vc, pose, mass[i][j], (k + 1) / (float) SIDES, i / (float) RINGS, colour, light, n);
                vert(vc, pose, mass[i + 1][j], (k + 1) / (float) SIDES, (i + 1) / (float) RINGS, colour, light, n);
                vert(vc, pose, mass[i + 1][k], k / (float) SIDES, (i + 1) / (float) RINGS, colour, light, n);
            }
        }

        // Waving tendrils. They swing whether idle or not, and the ones
        // driving at the prey stretch long and straighten taut.
        Vec3 world = origin;
        int count = 6;
        for (int k = 0; k < count; k++) {
            double a = k * Math.PI * 2 / count + age * 0.02;
            // ((k * 37) % 10) spreads the six tendrils over t from 0.25 to 0.65, so the ring index
            // (int)(t * RINGS) stays between 2 and 6.
            float t = 0.25f + 0.5f * ((k * 37) % 10) / 10f;
            Vec3 root = centres[(int) (t * RINGS)].add(Math.cos(a) * base * 0.6, 0, Math.sin(a) * base * 0.6);
            Vec3 out = new Vec3(Math.cos(a), 0.35 + 0.3 * Mth.sin(age * 0.17f + k), Math.sin(a));
            double reach = 0.45 + 0.2 * Mth.sin(age * 0.13f + k * 1.7f);
            Vec3 tip;
            // Only the even tendrils, three of the six, reach for prey, and only in states 1 and
            // 2.
            if (prey != null && (state == 1 || state == 2) && k % 2 == 0) {
                Vec3 toPrey = prey.getPosition(partial).add(0, prey.getBbHeight() * 0.4, 0)
                        .subtract(world.add(root));
                double d = toPrey.length();
                // The tip reaches 60% of the distance to a point 40% up the prey's bounding box,
                // capped at 1.4 in state 1 and 1.28 in state 2.
                tip = root.add(toPrey.normalize().scale(Math.min(d * 0.6, 1.1 + 0.3 * lunge)));
            } else if (retract > 0f) {
                tip = root.add(out.scale(0.15));
            } else {
                tip = root.add(out.scale(reach));
            }
            // The radius lambda 0.055 * (1 - t2) shrinks to zero at t2 = 1, and age + k * 9 gives
            // each tendril its own sway phase.
            ClientSymbioteFx.tube(vc, pose, Vec3.ZERO, root, tip, 8,
                    t2 -> 0.055 * (1 - t2), age + k * 9f, 0.12, colour, light);
        }

        // Two full-bright eye slits on the facing side once it has reared up.
        if (lunge > 0.3f) {
            // lunge is 1 in state 1 and 0.6 in state 2, so the eyes appear only then; with no lean
            // they face +Z.
            Vec3 face = lean.lengthSqr() > 1.0e-4
                    ? lean.normalize() : new Vec3(0, 0, 1);
            Vec3 side = face.cross(new Vec3(0, 1, 0)).normalize();
            // The head sits on ring 7, pushed out along the facing direction by 0.72 of the base
            // radius.
            Vec3 head = centres[RINGS - 3].add(face.scale(base * 0.72));
            VertexConsumer eyes = buffers.getBuffer(RenderType.entityCutoutNoCull(EYES));
            for (int s = -1; s <= 1; s += 2) {
                Vec3 c = head.add(side.scale(0.09 * s));
                Vec3 in = c.subtract(side.scale(0.035 * s)).add(0, -0.02, 0);
                Vec3 outer = c.add(side.scale(0.07 * s)).add(0, 0.05, 0);
                Vec3 up = new Vec3(0, 0.035, 0);
                // The small push along face lifts the eye quads off the body surface so the two
                // don't overlap in depth.
                Vec3 nudge = face.scale(0.01);
                // Colour -1 packs opaque white, and 15728880 is the packed maximum of both block
                // and sky light, so the eyes ignore world lighting.
                vert(eyes, pose, in.add(nudge), 0f, 0f, -1, 15728880, face);
                vert(eyes, pose, outer.add(up).add(nudge), 1f, 0f, -1, 15728880, face);
                vert(eyes, pose, outer.subtract(up).add(nudge), 1f, 1f, -1, 15728880, face);
                vert(eyes, pose, in.subtract(up.scale(0.4)).add(nudge), 0f, 1f, -1, 15728880, face);
            }
        }

        super.render(e, yaw, partial, ps, buffers, light);
    }

    private static final net.minecraft.resources.ResourceLocation EYES =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("galriria", "textures/effect/white.png");

    /**
     * Emits one vertex with every attribute the entity vertex format expects; the normal goes
     * through the pose as well as the position.
     */
    private static void vert(VertexConsumer vc, PoseStack.Pose pose, Vec3 p, float u, float v,
                             int colour, int light, Vec3 n) {
        vc.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(colour).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(pose, (float) n.x, (float) n.y, (float) n.z);
    }

    @Override
    public ResourceLocation getTextureLocation(SymbioteEntity entity) {
        // The body texture is also what ClientSymbioteFx.FLESH supplies to the main buffer.
        return ClientSymbioteFx.FLESH;
    }
}
