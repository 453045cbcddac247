package com.galriria.supesmod.client;

import com.galriria.supesmod.power.ActionFx;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector4f;

/**
 * Electric coil effects for action kinds 201 (ready) and 202 (grab): a double-helix coil along
 * the player's arm and, while grabbing, from the hand to the target and down its body.
 */
public final class ClientAfoFx {
    /**
     * 0xRRGGBB values unpacked by quad.
     */
    private static final int GLOW = 0xB00010;
    private static final int CORE = 0xFF6A5A;

    private ClientAfoFx() {}

    /** Intentionally empty: the arm coil is drawn on the player model by {@link #layer}. */
    public static void arm(Entity who, float time, PoseStack ps,
                           MultiBufferSource buffers, Vec3 cam, float partial) { }

    /**
     * Draws the coil in the arm's model space (so it follows the posed arm) and, during a grab,
     * the coil from the hand to the grabbed entity.
     */
    public static void layer(PoseStack ps, MultiBufferSource buffers,
                             PlayerModel<?> model,
                             AbstractClientPlayer player, float time) {
        // The grab takes precedence over the ready state while both are live.
        ClientActionFx.Fx grab = ClientActionFx.get(player.getId(), ActionFx.AFO_GRAB);
        ClientActionFx.Fx ready = ClientActionFx.get(player.getId(), ActionFx.AFO_HAND);
        if (grab == null && ready == null) return;
        // Low bit of the grab's `other` (or the ready's whole value) picks giving vs taking.
        boolean give = grab != null ? (grab.other() & 1) == 1 : ready.other() == 1;
        boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;
        // Giving uses the left arm, taking the right.
        ModelPart arm = give ? model.leftArm : model.rightArm;
        // Centre of the arm in model pixels; slim arms are narrower.
        float cx = (give ? 1f : -1f) * (slim ? 4f/8f : 8f/8f);
        // Coil radius in model pixels.
        float r = slim ? 2.2f : 2.6f;
        VertexConsumer vc = buffers.getBuffer(RenderType.lightning());
        double flow = give ? 1 : -1;
        ps.pushPose();
        arm.translateAndRotate(ps);
        // From here coordinates are model pixels. coil receives unit 16, so its widths and step
        // counts scale to match.
        ps.scale(1f/16f, 1f/16f, 1f/16f);
        // The camera offset is zero because this coil is already in the arm's posed space.
        coil(vc, ps.last(), Vec3.ZERO,
                new Vec3(cx, -1.5, 0),
                new Vec3(cx, 10.5, 0),     // the hand end of the arm
                r, 4, time, -flow, 0, 1f, 16f);
        // Captures the hand end in camera-relative space before the pose is popped; it becomes the
        // start of the world-space coil.
        Vector4f tip = new Vector4f(cx, 10.5f, 0, 1f).mul(ps.last().pose());
        ps.popPose();

        if (grab == null) return;
        // The grab's target entity id is carried in the upper bits of `other`.
        Minecraft mcGrab = Minecraft.getInstance();
        Entity other = mcGrab.level == null ? null
                : mcGrab.level.getEntity(grab.other() >> 1);
        if (other == null) return;
        float partial = mcGrab.getTimer().getGameTimeDeltaPartialTick(false);
        Vec3 cam = mcGrab.gameRenderer.getMainCamera().getPosition();
        Vec3 hand = new Vec3(tip.x(), tip.y(), tip.z());
        // Two legs: hand to head (thin), then head to feet around the target's body.
        Vec3 head = other.getPosition(partial).add(0, other.getBbHeight() * 0.88, 0).subtract(cam);
        Vec3 feet = other.getPosition(partial).add(0, 0.05, 0).subtract(cam);
        PoseStack world = new PoseStack();
        coil(vc, world.last(), Vec3.ZERO, hand, head, 0.05, 2.5, time, flow, 0.3, 1f, 1f);
        coil(vc, world.last(), Vec3.ZERO, head, feet,
                Math.max(0.3, other.getBbWidth() * 0.65), 3.5, time, flow, 0.6, 0.85f, 1f);
    }

    /** Which side the current channel is drawn from; set by {@link #channel} for {@link #armLine}. */
    private static boolean giving;

    /**
     * The coil from the local player's arm to another entity, drawn in world space; only in
     * first person.
     */
    public static void channel(Entity who,
                               Entity other, boolean give,
                               float time, PoseStack ps, MultiBufferSource buffers, Vec3 cam,
                               float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (other == null || who != mc.player || !mc.options.getCameraType().isFirstPerson()) return;
        VertexConsumer vc = buffers.getBuffer(RenderType.lightning());
        PoseStack.Pose pose = ps.last();
        double flow = give ? 1 : -1;

        giving = give;
        Vec3[] arm = armLine(who, partial);
        Vec3 head = other.getPosition(partial).add(0, other.getBbHeight() * 0.88, 0);
        Vec3 feet = other.getPosition(partial).add(0, 0.05, 0);
        // Start a short way from the shoulder toward the target's head.
        Vec3 reach = head.subtract(arm[0]);
        // Replaces the hand point with a start at most 0.65 blocks from the shoulder. Head 3
        // blocks away gives 0.65; head 0.5 away gives 0.35.
        arm[1] = arm[0].add(reach.normalize().scale(Math.min(0.65, reach.length() - 0.15)));
        coil(vc, pose, cam, arm[1], head, 0.05, 2.5, time, flow, 0.3, 1f, 1f);
        // The body coil scales with the target's width.
        double r = Math.max(0.3, other.getBbWidth() * 0.65);
        coil(vc, pose, cam, head, feet, r, 3.5, time, flow, 0.6, 0.85f, 1f);
    }

    /** Shoulder and hand positions of the entity's channelling arm, in world space. */
    private static Vec3[] armLine(Entity who, float partial) {
        Vec3 hand = ClientGhostChain.hand(who, partial);
        float yaw = (float) Math.toRadians(Mth.rotLerp(partial,
                who instanceof LivingEntity l ? l.yBodyRotO : who.yRotO,
                who instanceof LivingEntity l ? l.yBodyRot : who.getYRot()));
        // Horizontal unit vector to the body's right, from body yaw. Yaw 0 gives (-1, 0, 0).
        // Flipped when giving, to match the left arm.
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw)).scale(giving ? -1 : 1);
        float sc = who instanceof LivingEntity l ? l.getScale() : 1f;
        // 22 and 5 model pixels scaled by entity size. At scale 1 that is 1.375 blocks up and
        // 0.3125 out.
        Vec3 shoulder = who.getPosition(partial)
                .add(0, 22.0 / 16 * sc, 0)
                .add(right.scale(5.0 / 16 * sc));
        return new Vec3[] { shoulder, hand };
    }

    /**
     * The coil: two strands corkscrewing about the axis from {@code a} to {@code b} (a double
     * helix), spinning over time with a brightness wave running along it.
     */
    private static void coil(VertexConsumer vc, PoseStack.Pose pose, Vec3 cam, Vec3 a, Vec3 b,
                             double radius, double turns, float time, double flow, double offset,
                             float opacity, float unit) {
        Vec3 axis = b.subtract(a);
        double len = axis.length();
        // Ends that nearly coincide have no usable axis.
        if (len < 1e-3) return;
        Vec3 dir = axis.scale(1 / len);
        // Crosses with X instead of Y when the axis is near vertical, so the cross product does
        // not collapse to zero.
        Vec3 side = Math.abs(dir.y) > 0.95
                ? new Vec3(1, 0, 0).cross(dir).normalize()
                : new Vec3(0, 1, 0).cross(dir).normalize();
        Vec3 up = dir.cross(side).normalize();

        // About 18 steps per unit of length, at least 10. A 2-block hand-to-head coil with unit 1
        // gets 36.
        int steps = Math.max(10, (int) (len / unit * 18));
        double spin = time * 0.15;
        for (int strand = 0; strand < 2; strand++) {
            Vec3 prev = null;
            for (int i = 0; i <= steps; i++) {
                double t = i / (double) steps;
                // Adding pi to the angle puts the second strand opposite the first, forming the
                // double helix.
                double ang = spin + t * turns * Math.PI * 2 + strand * Math.PI;
                // Each strand's radius swells and relaxes at its own phase.
                double wob = 1 + 0.18 * Math.sin(time * 0.9 + t * 17 + strand);
                Vec3 pt = a.add(axis.scale(t))
                        .add(side.scale(Math.cos(ang) * radius * wob))
                        .add(up.scale(Math.sin(ang) * radius * wob));
                if (prev != null) {
                    // A brightness wave travels along the coil; alpha never drops below 45%.
                    double wave = 0.5 + 0.5 * Math.sin((t - offset) * 14 - flow * time * 0.6);
                    float alpha = opacity * (float) (0.45 + 0.55 * wave);
                    // A wide faint glow under a thin bright core.
                    segment(vc, pose, prev.subtract(cam), pt.subtract(cam), 0.045f * unit, GLOW, 0.5f * alpha);
                    segment(vc, pose, prev.subtract(cam), pt.subtract(cam), 0.016f * unit, CORE, alpha);
                }
                prev = pt;
            }
        }
    }

    /** One segment drawn as quads of half-width {@code half}. */
    private static void segment(VertexConsumer vc, PoseStack.Pose pose, Vec3 a, Vec3 b,
                                float half, int rgb, float alpha) {
        Vec3 along = b.subtract(a);
        // Zero-length segments have no direction to build ribbons from.
        if (along.lengthSqr() < 1e-8) return;
        Vec3 dir = along.normalize();
        Vec3 side = Math.abs(dir.y) > 0.95
                ? new Vec3(1, 0, 0).cross(dir).normalize()
                : new Vec3(0, 1, 0).cross(dir).normalize();
        Vec3 up = dir.cross(side).normalize();
        // Two crossed ribbons, so the segment reads from every angle without facing the camera.
        quad(vc, pose, a, b, side.scale(half), rgb, alpha);
        quad(vc, pose, a, b, up.scale(half), rgb, alpha);
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose pose, Vec3 a, Vec3 b, Vec3 off, int rgb, float alpha) {
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, bl = (rgb & 0xFF) / 255f;
        // Corners run a-off, b-off, b+off, a+off, tracing the ribbon's outline.
        vc.addVertex(pose, (float) (a.x - off.x), (float) (a.y - off.y), (float) (a.z - off.z)).setColor(r, g, bl, alpha);
        vc.addVertex(pose, (float) (b.x - off.x), (float) (b.y - off.y), (float) (b.z - off.z)).setColor(r, g, bl, alpha);
        vc.addVertex(pose, (float) (b.x + off.x), (float) (b.y + off.y), (float) (b.z + off.z)).setColor(r, g, bl, alpha);
        vc.addVertex(pose, (float) (a.x + off.x), (float) (a.y + off.y), (float) (a.z + off.z)).setColor(r, g, bl, alpha);
    }
}
