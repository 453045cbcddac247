package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Renders a chain of chain-block links from an entity's hand, with scattered flame particles.
 * Modes: -2 = a long lash sweeping across the aim, -3 = a throw to the ground ahead and back,
 * anything else = a chain reaching to the target.
 */
public final class ClientGhostChain {
    private ClientGhostChain() {}

    private static final BlockState CHAIN = Blocks.CHAIN.defaultBlockState();

    /** Approximate right-hand position: 0.62 of the entity's height, offset to its right side and
     *  forward by the (body) yaw. */
    static Vec3 hand(Entity who, float partial) {
        // Interpolated body yaw for living entities, otherwise the plain yaw, converted to
        // radians.
        float yaw = (who instanceof LivingEntity l
                ? net.minecraft.util.Mth.rotLerp(partial, l.yBodyRotO, l.yBodyRot) : who.getYRot()) * ((float) Math.PI / 180f);
        Vec3 base = who.getPosition(partial).add(0, who.getBbHeight() * 0.62, 0);
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw)).scale(0.38);
        // Minecraft's forward at yaw θ is (−sin θ, 0, cos θ). The right vector above is
        // perpendicular to it.
        Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw)).scale(0.35);
        return base.add(right).add(fwd);
    }

    public static void render(Entity who, Entity target, int mode, float p, float age,
            PoseStack ps, MultiBufferSource buffers, Vec3 cam, float partial) {
        Vec3 from = hand(who, partial), look = who.getViewVector(partial);
        // — chain end point and the out-and-back factor for progress p —
        float out;
        Vec3 to;
        if (mode == -2) {   // lash: extends, holds, then retracts
            // Extends over p 0–0.25, holds until 0.8, then retracts. For example, p = 0.9 gives
            // out = 0.5.
            out = p < 0.25f ? p / 0.25f : (p < 0.8f ? 1f : 1f - (p - 0.8f) / 0.2f);
            // the aim yaw sweeps from -55° to +55° over the middle of the swing
            double sweep = net.minecraft.util.Mth.lerp(Math.min(1f, Math.max(0f, (p - 0.15f) / 0.6f)), -55f, 55f) * ((float) Math.PI / 180f);
            double yaw = Math.atan2(look.z, look.x) + sweep;
            // Keeps the look's vertical part, so the lash tilts with the aim.
            Vec3 flat = new Vec3(Math.cos(yaw), look.y, Math.sin(yaw)).normalize();
            // The lash reaches at most 15 blocks.
            to = from.add(flat.scale(15.0 * out));
        } else if (mode == -3) {   // reaches the ground 2.5 blocks ahead, then comes back
            // Out over p 0–0.3, held until 0.7, and back by 1.
            out = p < 0.3f ? p / 0.3f : 1f - Math.max(0f, (p - 0.7f) / 0.3f);
            Vec3 ground = who.getPosition(partial).add(new Vec3(look.x, 0, look.z).normalize().scale(2.5));
            to = from.lerp(ground, out);
        } else {   // reaches to the target
            // Target mode draws nothing without a target.
            if (target == null) return;
            out = Math.min(1f, p / 0.25f);
            Vec3 at = target.getPosition(partial).add(0, target.getBbHeight() * 0.5, 0);
            to = from.lerp(at, out);
        }
        Vec3 span = to.subtract(from);
        double length = span.length();
        // Spans shorter than 0.2 blocks are skipped.
        if (length < 0.2) return;
        // — lay the links along the span with a sideways wave; the lash is looser while extending —
        Vec3 dir = span.scale(1.0 / length);
        Vec3 side = dir.cross(new Vec3(0, 1, 0));
        // A straight vertical span has no horizontal cross product, so x is used as the side axis.
        if (side.lengthSqr() < 1e-4) side = new Vec3(1, 0, 0);
        side = side.normalize();
        double slack = mode == -2 ? 0.35 * (1f - out * 0.6f) : 0.08;
        BlockRenderDispatcher blocks = Minecraft.getInstance().getBlockRenderer();
        int light = 0xF000F0;
        // Links are about 0.55 blocks long. For example, a length of 5.5 gives 10 links.
        int links = Math.max(1, (int) Math.ceil(length / 0.55));
        Vec3 prev = from;
        for (int i = 1; i <= links; i++) {
            double t = (double) i / links;
            // sideways sine wave, pinned at both ends and moving with age
            Vec3 pt = from.add(span.scale(t)).add(side.scale(
                    Math.sin(t * Math.PI * 3 - age * 0.8) * slack * Math.sin(t * Math.PI)));
            Vec3 seg = pt.subtract(prev);
            double segLen = seg.length();
            if (segLen > 1e-3) {
                Vec3 mid = prev.add(seg.scale(0.5)).subtract(cam);
                ps.pushPose();
                ps.translate(mid.x, mid.y, mid.z);
                org.joml.Vector3f d = new org.joml.Vector3f((float) (seg.x / segLen), (float) (seg.y / segLen), (float) (seg.z / segLen));
                // Turns the block's upright axis onto the segment direction.
                ps.mulPose(new org.joml.Quaternionf().rotationTo(new org.joml.Vector3f(0, 1, 0), d));
                // alternate each link 90° around its own axis
                ps.mulPose(Axis.YP.rotationDegrees(i % 2 == 0 ? 0f : 90f));
                // Stretches the block to the segment length. The −0.5 shift centres the unit block
                // on the midpoint.
                ps.scale(0.7f, (float) segLen, 0.7f);
                ps.translate(-0.5f, -0.5f, -0.5f);
                blocks.renderSingleBlock(CHAIN, ps, buffers, light, OverlayTexture.NO_OVERLAY);
                ps.popPose();
            }
            // Each link has a 1-in-14 chance per call of emitting a flame or soul flame.
            if (Minecraft.getInstance().level != null && Minecraft.getInstance().level.random.nextInt(14) == 0) {
                Minecraft.getInstance().level.addParticle(Minecraft.getInstance().level.random.nextBoolean() ? ParticleTypes.FLAME : ParticleTypes.SOUL_FIRE_FLAME, pt.x, pt.y, pt.z, 0, 0.02, 0);
            }
            prev = pt;
        }
    }
}
