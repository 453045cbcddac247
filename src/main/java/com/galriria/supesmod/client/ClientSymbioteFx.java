package com.galriria.supesmod.client;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

/**
 * Hand-built meshes: broad plates ({@code ModelPart} is a cuboid, so a
 * bulwark or shield is built as a curved surface instead), and tapered tubes
 * for the javelin, the spike field, and the anchor lines.
 */
public final class ClientSymbioteFx {

    private ClientSymbioteFx() {}

    public static final net.minecraft.resources.ResourceLocation FLESH =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("galriria",
                    "textures/entity/symbiote_flesh.png");

    /**
     * Players take the colour the limb renderer uses for them; any other entity gets a fixed,
     * fully opaque dark tint.
     */
    private static int colour(net.minecraft.world.entity.Entity who) {
        return who instanceof net.minecraft.world.entity.player.Player p
                ? SymbioteLimbRenderer.colourOf(p)
                : 0xFF1A1A22;
    }

    /**
     * Light is sampled once at the entity's own position, so a mesh reaching far from it is lit as
     * if it stood there.
     */
    private static int light(net.minecraft.world.entity.Entity who, float partial) {
        return Minecraft.getInstance().getEntityRenderDispatcher().getPackedLightCoords(who, partial);
    }

    // ====================================================== anchor line

    /** A taut tapered tendril from the hand to the target. */
    public static void line(net.minecraft.world.entity.Entity who, net.minecraft.world.entity.Entity target,
            float age, com.mojang.blaze3d.vertex.PoseStack ps,
            net.minecraft.client.renderer.MultiBufferSource buffers,
            net.minecraft.world.phys.Vec3 cam, float partial) {
        if (target == null) return;
        net.minecraft.world.phys.Vec3 from = ClientGhostChain.hand(who, partial);
        net.minecraft.world.phys.Vec3 at = target.getPosition(partial)
                .add(0, target.getBbHeight() * 0.5, 0);
        // The line grows out toward the target over the first few ticks.
        net.minecraft.world.phys.Vec3 to = from.lerp(at, Math.min(1.0f, age / 2.5f));
        com.mojang.blaze3d.vertex.VertexConsumer vc = buffers.getBuffer(
                net.minecraft.client.renderer.RenderType.entityCutoutNoCull(FLESH));
        // Radius runs from 0.11 at the hand to about 0.06 at the target (0.11 × 0.55), with a ±25%
        // ripple that drifts along the line as age grows.
        tube(vc, ps.last(), cam, from, to, 22,
                t -> 0.11 * (1.0 - t * 0.45) * (1.0 + 0.25 * Math.sin(t * 19 + age * 0.9)),
                age, 0.25, colour(who), light(who, partial));
    }

    // ====================================================== javelin

    /**
     * The javelin in flight, and stuck where it lands — a tapered spindle
     * with a barbed head.
     *
     * @param age ticks the javelin has been travelling.
     */
    public static void javelin(net.minecraft.world.entity.Entity who, net.minecraft.world.phys.Vec3 from,
            net.minecraft.world.phys.Vec3 to, float age, int ticks,
            com.mojang.blaze3d.vertex.PoseStack ps,
            net.minecraft.client.renderer.MultiBufferSource buffers,
            net.minecraft.world.phys.Vec3 cam, float partial) {
        net.minecraft.world.phys.Vec3 span = to.subtract(from);
        double dist = span.length();
        // Under 0.1 blocks there is no usable direction to normalise, so nothing is drawn.
        if (dist < 0.1) return;
        net.minecraft.world.phys.Vec3 dir = span.scale(1.0 / dist);

        // Travelling at 2.5 blocks/tick until it reaches the landing spot,
        // then stuck there.
        double flown = Math.min(dist, age * 2.5);
        net.minecraft.world.phys.Vec3 tip = from.add(dir.scale(flown));
        // At 2.5 blocks a tick, a 10-block throw is stuck from age 4 on.
        boolean stuck = flown >= dist;
        double len = 2.2;
        // Once stuck, the point sinks into what it hit.
        double sink = stuck ? 0.7 : 0.0;
        // Over its last ten ticks the shaft shortens and the barbs shrink away.
        float melt = Math.max(0.0f, Math.min(1.0f, (ticks - age) / 10.0f));
        // With ticks = 40, melt is 1 up to age 30, 0.5 at age 35 and 0 from age 40, when nothing
        // is drawn.
        if (melt <= 0.0f) return;
        net.minecraft.world.phys.Vec3 head = tip.add(dir.scale(sink));
        // The head stays put and only the tail end moves, so the shaft shortens from behind.
        net.minecraft.world.phys.Vec3 tail = head.subtract(dir.scale(len * melt));

        com.mojang.blaze3d.vertex.VertexConsumer vc = buffers.getBuffer(
                net.minecraft.client.renderer.RenderType.entityCutoutNoCull(FLESH));
        int col = colour(who);
        int lt = light(who, partial);

        // The shaft: widening toward the head, fattest 70% along, then
        // tapering to the point.
        tube(vc, ps.last(), cam, tail, head, 16,
                t -> {
                    // Both branches give 0.075 at t = 0.7, so the outline has no step there; the
                    // radius falls to 0 at the point.
                    double body = t < 0.7 ? 0.035 + 0.04 * (t / 0.7) : 0.075 * (1 - (t - 0.7) / 0.3);
                    // The ripple near the tail can go negative and is not scaled by melt; tube
                    // clamps any negative radius to zero.
                    return Math.max(0.0, body * melt) + (t < 0.15 ? 0.015 * Math.sin(t * 60) : 0);
                }, age, 0.06, col, lt);

        // A four-way crown of barbs behind the point.
        net.minecraft.world.phys.Vec3 side = dir.cross(new net.minecraft.world.phys.Vec3(0, 1, 0));
        // A near-vertical direction has almost no cross product with world up, so the x axis
        // stands in to keep a valid frame.
        side = side.lengthSqr() < 1.0E-4 ? new net.minecraft.world.phys.Vec3(1, 0, 0) : side.normalize();
        net.minecraft.world.phys.Vec3 up = side.cross(dir).normalize();
        for (int i = 0; i < 4; i++) {
            // Barbs sit at 0.4 rad plus quarter turns, off the side and up axes.
            double a = (Math.PI / 2) * i + 0.4;
            net.minecraft.world.phys.Vec3 out = side.scale(Math.cos(a)).add(up.scale(Math.sin(a)));
            net.minecraft.world.phys.Vec3 root = head.subtract(dir.scale(0.45));
            // Each barb starts 0.45 behind the head and runs 0.35 further back and 0.22 × melt
            // outward, so it shrinks with the shaft.
            net.minecraft.world.phys.Vec3 barb = root.subtract(dir.scale(0.35)).add(out.scale(0.22 * melt));
            tube(vc, ps.last(), cam, root, barb, 4,
                    t -> 0.03 * (1 - t) * melt, age, 0.0, col, lt);
        }

        // A trail of ink particles in flight, to sell the speed; none once
        // it is stuck.
        if (!stuck) {
            net.minecraft.client.multiplayer.ClientLevel level =
                    net.minecraft.client.Minecraft.getInstance().level;
            // This runs every frame, so the particle rate follows the frame rate; about one frame
            // in three spawns one.
            if (level != null && level.random.nextInt(3) == 0) {
                level.addParticle(net.minecraft.core.particles.ParticleTypes.SQUID_INK,
                        tail.x, tail.y, tail.z, 0, 0, 0);
            }
        }
    }

    // ====================================================== spike field

    /**
     * The spike field: cones of chitin and sinew that erupt one after another
     * in a clustered wall around the centre — each rooted in whatever surface
     * stands under it, each rising into a hard point, holding, and then
     * sinking back into the ground.
     */
    public static void spikes(net.minecraft.world.entity.Entity who, net.minecraft.world.phys.Vec3 centre,
            float age, com.mojang.blaze3d.vertex.PoseStack ps,
            net.minecraft.client.renderer.MultiBufferSource buffers,
            net.minecraft.world.phys.Vec3 cam, float partial) {
        com.mojang.blaze3d.vertex.VertexConsumer vc = buffers.getBuffer(
                net.minecraft.client.renderer.RenderType.entityCutoutNoCull(FLESH));
        int col = colour(who);
        int lt = light(who, partial);
        net.minecraft.client.multiplayer.ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;

        int count = 46;
        for (int i = 0; i < count; i++) {
            // A clustered wall rather than a ring: nearer erupt sooner, and
            // angular scatter keeps it from reading as a fence.
            float r = 0.8f + 4.2f * hash(i, 1);
            float a = (float) (hash(i, 2) * Math.PI * 2);
            // Spikes start between age 1.6 (r = 0.8) and age 10 (r = 5.0).
            float rise = age - r * 2.0f;               // stagger by distance
            if (rise < 0.0f) continue;
            // 0 → sunk, 1 → full height. A quick thrust (3 ticks), a long
            // standing, a slow withdraw (6) — so the field has a life cycle.
            float k = rise < 3.0f ? rise / 3.0f
                    : rise < 14.0f ? 1.0f : Math.max(0.0f, 1.0f - (rise - 14.0f) / 6.0f);
            // Full height holds from rise 3 to 14; from rise 20 the spike is gone and skipped.
            if (k <= 0.0f) continue;
            // Smoothstep keeps k within 0..1 and eases both the thrust and the withdraw.
            k = k * k * (3.0f - 2.0f * k);             // ease the thrust

            double x = centre.x + Math.cos(a) * r;
            double z = centre.z + Math.sin(a) * r;
            // Root each spike on the surface under it, so they climb terraces
            // instead of floating or vanishing into a flat plane.
            double ground = centre.y;
            if (level != null) {
                // Scans top-down from two above the centre to three below for a solid block with
                // open space on top; if none is found the spike roots at centre.y.
                for (int dy = 2; dy >= -3; dy--) {
                    net.minecraft.core.BlockPos pos =
                            net.minecraft.core.BlockPos.containing(x, centre.y + dy, z);
                    if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                            && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()) {
                        ground = pos.getY() + 1.0;
                        break;
                    }
                }
            }

            double height = (0.9 + 1.4 * hash(i, 3)) * k;
            // Sunk 0.15 below the surface so the root does not show a gap.
            net.minecraft.world.phys.Vec3 base = new net.minecraft.world.phys.Vec3(x, ground - 0.15, z);
            // Leaning slightly outward, away from the centre.
            net.minecraft.world.phys.Vec3 out = new net.minecraft.world.phys.Vec3(Math.cos(a), 0, Math.sin(a))
                    .scale(0.25 + 0.35 * hash(i, 4));
            // The tip rises by height and leans out by 0.25 to 0.6 of it.
            net.minecraft.world.phys.Vec3 tip = base.add(out.scale(height)).add(0, height, 0);
            double thick = 0.10 + 0.08 * hash(i, 5);
            // Adding i to age gives each spike its own writhe phase.
            tube(vc, ps.last(), cam, base, tip, 8,
                    t -> thick * (1 - t) * (1 - t * 0.2), age + i, 0.05, col, lt);
        }
    }

    /**
     * Deterministic in (i, salt), so each spike keeps the same place, size and lean every frame
     * without stored state.
     */
    private static float hash(int i, int salt) {
        int h = i * 374761393 + salt * 668265263;
        h ^= h >>> 13;
        h *= 1274126177;
        h ^= h >>> 16;
        // Low 16 bits over 65535 gives a value from 0 to 1 inclusive.
        return (h & 0xFFFF) / 65535f;
    }

    // ====================================================== broad plates

    /** The bulwark: one plate before the chest when raised, otherwise a plate over each arm. */
    public static void bulwark(com.mojang.blaze3d.vertex.PoseStack ps,
            net.minecraft.client.renderer.MultiBufferSource buffers,
            net.minecraft.client.model.PlayerModel<?> model,
            net.minecraft.world.entity.player.Player player, int light,
            float age, boolean raised) {
        com.mojang.blaze3d.vertex.VertexConsumer vc = buffers.getBuffer(
                net.minecraft.client.renderer.RenderType.entityCutoutNoCull(FLESH));
        int c = SymbioteLimbRenderer.colourOf(player);

        if (raised) {
            // A broad plate held out in front of the chest.
            ps.pushPose();
            // The plate is placed in body space, so it turns with the torso; the push/pop keeps
            // this pose from leaking into later rendering.
            model.body.translateAndRotate(ps);
            ps.translate(0.0f, 0.32f, -0.42f);
            plate(vc, ps.last(), 0.62f, 0.78f, 0.16f, age, c, light);
            ps.popPose();
            // When raised, only the chest plate is drawn, not the arm plates.
            return;
        }
        // Otherwise a smaller plate over each arm.
        for (int side = 0; side < 2; side++) {
            net.minecraft.client.model.geom.ModelPart arm = side == 0 ? model.rightArm : model.leftArm;
            ps.pushPose();
            // Follow the arm's swing and bend.
            arm.translateAndRotate(ps);
            // The plate rides on the forearm, offset a little to the outer side.
            ps.translate(side == 0 ? -0.06f : 0.06f, 0.52f, 0.0f);
            // The 7-tick age offset keeps the two arm plates from rippling in step.
            plate(vc, ps.last(), 0.20f, 0.32f, 0.17f, age + side * 7.0f, c, light);
            ps.popPose();
        }
    }

    /**
     * A curved plate: front and back share one outline, the plate bows
     * outward and thins toward its rim, the front is nudged with a low sine
     * so it is not a perfect ellipse, and the back is drawn darker.
     */
    private static void plate(com.mojang.blaze3d.vertex.VertexConsumer vc, com.mojang.blaze3d.vertex.PoseStack.Pose pose,
            float halfW, float halfH, float depth, float age, int colour, int light) {
        // 9 × 11 cells, so 10 × 12 vertices per face.
        int nx = 9, ny = 11;
        float[][][] front = new float[nx + 1][ny + 1][];
        float[][][] back = new float[nx + 1][ny + 1][];
        for (int i = 0; i <= nx; i++) {
            for (int j = 0; j <= ny; j++) {
                float u = (float) i / nx * 2 - 1;          // -1..1
                float v = (float) j / ny * 2 - 1;
                // Dome: the corners pull in and the whole plate curves forward,
                // so a flat input still yields a shield-like bow.
                float edge = 1.0f - 0.25f * (u * u * v * v);
                float x = u * halfW * edge;
                float y = v * halfH * edge;
                // The bow is −0.18 × halfW at the centre column and 0 at the left and right edges;
                // negative z is the front face's side.
                float curve = -0.18f * (1 - u * u) * halfW;          // bow outward
                // Barely-there surface irregularity.
                float lump = 0.035f * Mth.sin(u * 7 + age * 0.08f) * Mth.cos(v * 6 - age * 0.05f)
                        + 0.020f * Mth.sin(u * 13 + v * 11);
                float rim = 1.0f - Math.max(Math.abs(u), Math.abs(v));
                // Full depth holds where rim ≥ 1/3; at the outer edge rim is 0 and the plate is
                // 35% as thick.
                float d = depth * (0.35f + 0.65f * Math.min(1, rim * 3));
                // Only the front face gets the lump, so the back stays smooth.
                front[i][j] = new float[] { x, y, curve - d * 0.5f + lump };
                back[i][j] = new float[] { x, y, curve + d * 0.5f };
            }
        }
        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < ny; j++) {
                quad(vc, pose, front[i][j], front[i + 1][j], front[i + 1][j + 1], front[i][j + 1],
                        (float) i / nx, (float) j / ny, 1f / nx, 1f / ny, colour, light, 0, 0, -1);
                // Back vertices are wound in reverse order so that face points toward +z.
                quad(vc, pose, back[i][j + 1], back[i + 1][j + 1], back[i + 1][j], back[i][j],
                        (float) i / nx, (float) j / ny, 1f / nx, 1f / ny, shade(colour, 0.7f), light, 0, 0, 1);
            }
        }
        // Rim, so an edge-on shot does not see through the plate.
        for (int i = 0; i < nx; i++) {
            // Rim quads join front to back along each edge of the grid, each with an outward
            // normal.
            quad(vc, pose, front[i][0], back[i][0], back[i + 1][0], front[i + 1][0],
                    0, 0, 0.1f, 0.1f, colour, light, 0, -1, 0);
            quad(vc, pose, front[i + 1][ny], back[i + 1][ny], back[i][ny], front[i][ny],
                    0, 0, 0.1f, 0.1f, colour, light, 0, 1, 0);
        }
        for (int j = 0; j < ny; j++) {
            quad(vc, pose, front[0][j + 1], back[0][j + 1], back[0][j], front[0][j],
                    0, 0, 0.1f, 0.1f, colour, light, -1, 0, 0);
            quad(vc, pose, front[nx][j], back[nx][j], back[nx][j + 1], front[nx][j + 1],
                    0, 0, 0.1f, 0.1f, colour, light, 1, 0, 0);
        }
    }

    /**
     * Scales each channel and forces alpha opaque; with amount ≤ 1 no channel leaves 0..255.
     */
    private static int shade(int colour, float amount) {
        int r = (int) (((colour >> 16) & 0xFF) * amount);
        int g = (int) (((colour >> 8) & 0xFF) * amount);
        int b = (int) ((colour & 0xFF) * amount);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Corners are emitted a, b, c, d with a UV rectangle of size du × dv from (u, v) and one flat
     * normal for all four.
     */
    private static void quad(com.mojang.blaze3d.vertex.VertexConsumer vc, com.mojang.blaze3d.vertex.PoseStack.Pose pose,
            float[] a, float[] b, float[] c, float[] d, float u, float v, float du, float dv,
            int colour, int light, float nx, float ny, float nz) {
        vert(vc, pose, a, u, v, colour, light, nx, ny, nz);
        vert(vc, pose, b, u + du, v, colour, light, nx, ny, nz);
        vert(vc, pose, c, u + du, v + dv, colour, light, nx, ny, nz);
        vert(vc, pose, d, u, v + dv, colour, light, nx, ny, nz);
    }

    private static void vert(com.mojang.blaze3d.vertex.VertexConsumer vc, com.mojang.blaze3d.vertex.PoseStack.Pose pose,
            float[] p, float u, float v, int colour, int light, float nx, float ny, float nz) {
        vc.addVertex(pose, p[0], p[1], p[2])
                .setColor(colour).setUv(u, v)
                .setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(pose, nx, ny, nz);
    }

    // ====================================================== tube core

    /**
     * A tapered tube along a writhing spine: one ring of eight vertices per
     * segment, joined into quads.
     */
    static void tube(com.mojang.blaze3d.vertex.VertexConsumer vc, com.mojang.blaze3d.vertex.PoseStack.Pose pose,
            net.minecraft.world.phys.Vec3 cam, net.minecraft.world.phys.Vec3 a, net.minecraft.world.phys.Vec3 b,
            int segs, java.util.function.DoubleUnaryOperator radius, float age, double bend,
            int colour, int light) {
        net.minecraft.world.phys.Vec3 dir = b.subtract(a);
        double len = dir.length();
        // A near-zero span cannot be normalised, so nothing is drawn.
        if (len < 0.001) return;
        dir = dir.scale(1.0 / len);
        net.minecraft.world.phys.Vec3 side = dir.cross(new net.minecraft.world.phys.Vec3(0, 1, 0));
        side = side.lengthSqr() < 1.0E-4 ? new net.minecraft.world.phys.Vec3(1, 0, 0) : side.normalize();
        net.minecraft.world.phys.Vec3 up = side.cross(dir).normalize();

        int sides = 8;
        net.minecraft.world.phys.Vec3[] prev = null;
        float vPrev = 0;
        // segs + 1 rings give segs bands; segs must be at least 1 since t divides by it.
        for (int i = 0; i <= segs; i++) {
            double t = (double) i / segs;
            // A writhing, not a rod. Amplitude is zero at the ends.
            double whip = Math.sin(t * Math.PI) * bend;
            net.minecraft.world.phys.Vec3 centre = a.add(dir.scale(t * len))
                    .add(side.scale(Math.sin(t * 7 + age * 0.3) * whip))
                    .add(up.scale(Math.cos(t * 5 - age * 0.25) * whip))
                    .subtract(cam);
            double r = Math.max(0, radius.applyAsDouble(t));
            net.minecraft.world.phys.Vec3[] ring = new net.minecraft.world.phys.Vec3[sides];
            for (int k = 0; k < sides; k++) {
                // Rings twist by 2 rad over the whole length.
                double ang = (Math.PI * 2 * k) / sides + t * 2;     // precess as it goes
                ring[k] = centre.add(side.scale(Math.cos(ang) * r))
                        .add(up.scale(Math.sin(ang) * r));
            }
            // v advances 1.5 per block, so the texture repeats along a long tube rather than
            // stretching.
            float vNow = (float) (t * len * 1.5);
            if (prev != null) {
                for (int k = 0; k < sides; k++) {
                    // The last side wraps to the first to close the ring.
                    int j = (k + 1) % sides;
                    // Each quad gets one flat normal, from the ring centre toward the midpoint of
                    // its earlier edge.
                    net.minecraft.world.phys.Vec3 n = prev[k].add(prev[j]).scale(0.5)
                            .subtract(centre).normalize();
                    tvert(vc, pose, prev[k], (float) k / sides, vPrev, colour, light, n);
                    tvert(vc, pose, prev[j], (float) (k + 1) / sides, vPrev, colour, light, n);
                    tvert(vc, pose, ring[j], (float) (k + 1) / sides, vNow, colour, light, n);
                    tvert(vc, pose, ring[k], (float) k / sides, vNow, colour, light, n);
                }
            }
            prev = ring;
            vPrev = vNow;
        }
    }

    private static void tvert(com.mojang.blaze3d.vertex.VertexConsumer vc, com.mojang.blaze3d.vertex.PoseStack.Pose pose,
            net.minecraft.world.phys.Vec3 p, float u, float v, int colour, int light,
            net.minecraft.world.phys.Vec3 n) {
        vc.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(colour).setUv(u, v)
                .setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(pose, (float) n.x, (float) n.y, (float) n.z);
    }
}
