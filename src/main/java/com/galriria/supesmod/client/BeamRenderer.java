package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galriria.supesmod.client.fx.BeamStyle;
import com.galriria.supesmod.client.fx.BeamStyles;
import com.galriria.supesmod.power.BeamType;
import com.galriria.supesmod.power.SpectrumManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Draws every active beam from its wielder, on the client, through the styles
 * in {@code client.fx}.
 *
 * <p>
 * Your own EYES beam is skipped in first person, where it would fill the view.
 * In your own first-person view the hand origins come from
 * {@link FirstPersonHands}; every other view reads them off the body model.
 */
public final class BeamRenderer {
    private static final double EYE_SPREAD = 0.13;
    private static final double SHOULDER_UP = 1.34;
    private static final double SHOULDER_OUT = 0.31;
    private static final double ARM = 0.7;

    @SubscribeEvent
    public void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once per render stage, so without this check every beam would be drawn
        // several times a frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS)
            return;
        if (ClientBeams.all().isEmpty())
            return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null)
            return;

        // The fraction of a tick since the last game tick, used so positions and aim move smoothly
        // between ticks.
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Kept on a 100 000-tick cycle so the float clock keeps its precision
        float time = (float) (mc.level.getGameTime() % 100_000L) + pt;
        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();
        PoseStack.Pose pose = event.getPoseStack().last();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        boolean firstPerson = mc.options.getCameraType().isFirstPerson();
        // Keyed by entity id. Ids whose entity is not loaded on this client, or is not a player,
        // are skipped.
        for (Map.Entry<Integer, ClientBeams.Beam> entry : ClientBeams.all().entrySet()) {
            Entity e = mc.level.getEntity(entry.getKey());
            if (!(e instanceof Player p))
                continue;

            BeamType beam = entry.getValue().type();
            if (firstPerson && p == mc.player && beam.origin() == BeamType.Origin.EYES)
                continue;
            BeamStyle style = BeamStyles.of(beam);
            RenderType[] passes = style.passes();

            Vec3 look = p.getViewVector(pt);
            List<Vec3> points = origins(p, beam, look, pt);

            // Own first person, the visor case: a single origin just ahead of
            // and below the eyes
            if (firstPerson && p == mc.player && beam.origin() == BeamType.Origin.VISOR) {
                Vec3 right = look.cross(new Vec3(0, 1, 0));
                // Looking straight up or down makes the cross product zero, so a fixed axis stands
                // in rather than normalizing a zero vector.
                right = right.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : right.normalize();
                Vec3 up = right.cross(look).normalize();
                points = List.of(p.getEyePosition(pt).add(look.scale(0.55))
                        .add(up.scale(-0.2)));
            }

            // A twinned lantern fires from both hands while sneaking, each
            // beam in its own colour
            int[] tints = null;
            if (beam == BeamType.LANTERN && p.isShiftKeyDown() && SpectrumManager.twinned(p)) {
                Vec3 right = look.cross(new Vec3(0, 1, 0)).normalize();
                // Each palm from its own arm
                points = List.of(
                        FirstPersonHands.own(p) ? FirstPersonHands.hand(p, look, pt, 1)
                                : hand(p, look, right, pt, 1),
                        FirstPersonHands.own(p) ? FirstPersonHands.hand(p, look, pt, -1)
                                : hand(p, look, right, pt, -1));
                tints = new int[] {
                        0xFF000000 | SpectrumManager.first(p).rgb(),
                        0xFF000000 | SpectrumManager.second(p).rgb() };
            }

            for (int o = 0; o < points.size(); o++) {
                Vec3 origin = points.get(o);
                // Every origin is traced along the same look, so twin origins give parallel beams
                // rather than beams meeting at one point.
                Vec3 end = stop(p, origin, look, beam.range());
                double length = origin.distanceTo(end);
                // Two points on top of each other have no direction to draw in
                if (length < 0.1)
                    continue;
                // If there are more origins than tints, the extra origins reuse the last tint.
                int tint = tints != null ? tints[Math.min(o, tints.length - 1)]
                        : entry.getValue().tint();
                // Unit direction. The length check above keeps this division away from zero.
                Vec3 dir = end.subtract(origin).scale(1.0 / length);
                // Each pass draws into its own buffer, and its index tells the style which layer
                // it is drawing.
                for (int i = 0; i < passes.length; i++) {
                    VertexConsumer vc = buffers.getBuffer(passes[i]);
                    style.draw(i, new BeamStyle.Draw(vc, pose, cam, camera, origin, end, dir, length,
                            entry.getValue().scale(), tint, time, beam));
                }
            }
        }
        // Flushed once, after every beam, so all the passes of all beams go out in one batch.
        buffers.endBatch();
    }

    /**
     * Where the beam leaves the body, in world space.
     *
     * <p>
     * {@code EYES} gives one origin per eye, spread along the horizontal axis
     * at right angles to the aim. While flying (outside your own first-person
     * view) the head origins are placed from the bent neck; otherwise they are
     * placed from the eye and bent with the flight pose. Hand origins come from
     * {@link FirstPersonHands} in your own first-person view, else from the
     * body model.
     */
    private static List<Vec3> origins(Player p, BeamType beam, Vec3 look, float pt) {
        Vec3 eye = p.getEyePosition(pt);
        // Right horizontal perpendicular to the aim
        Vec3 right = new Vec3(-look.z, 0, look.x);
        double rl = right.length();
        // A look that is vertical has no horizontal part, so +X is used instead.
        right = rl > 1.0E-4 ? right.scale(1.0 / rl) : new Vec3(1, 0, 0);

        List<Vec3> out = new ArrayList<>(2);

        // Flying: head origins are placed relative to the bent neck, scaled
        // with the player's height
        if (FlightPose.isFlying(p) && !FirstPersonHands.own(p) &&
                (beam.origin() == BeamType.Origin.EYES || beam.origin() == BeamType.Origin.MOUTH
                        || beam.origin() == BeamType.Origin.VISOR)) {
            Vec3 feet = p.getPosition(pt);
            // Relative to a 1.8-block standing height, so a 0.9-tall player places the neck
            // offsets at half size.
            double scale = p.getBbHeight() / 1.8;
            // The neck is bent with the flight pose first, and the face offsets are then laid
            // along the aim from there.
            Vec3 neck = FlightPose.apply(p, feet.add(0, 1.5 * scale, 0), pt);
            Vec3 up = right.cross(look);
            up = up.lengthSqr() < 1.0E-6 ? new Vec3(0, 1, 0) : up.normalize();
            switch (beam.origin()) {
                case EYES -> {
                    Vec3 base = neck.add(up.scale(0.24 * scale)).add(look.scale(0.28 * scale));
                    out.add(base.add(right.scale(EYE_SPREAD)));
                    out.add(base.add(right.scale(-EYE_SPREAD)));
                }
                case MOUTH -> out.add(neck.add(up.scale(0.10 * scale)).add(look.scale(0.28 * scale)));
                default -> out.add(neck.add(up.scale(0.22 * scale)).add(look.scale(0.38 * scale)));
            }
            return out;
        }

        switch (beam.origin()) {
            case EYES -> {
                // Forward of the face so the beam does not burrow into it
                Vec3 base = eye.add(look.scale(0.15));
                out.add(FlightPose.apply(p, base.add(right.scale(EYE_SPREAD)), pt));
                out.add(FlightPose.apply(p, base.add(right.scale(-EYE_SPREAD)), pt));
            }
            // Just ahead of and below the eyes
            case MOUTH -> out.add(FlightPose.apply(p, eye.add(look.scale(0.18)).add(0, -0.12, 0), pt));
            case HANDS -> {
                // A twinned lantern fires from the off hand unless the main
                // hand is marked active; everything else uses the main hand
                double side = beam == BeamType.LANTERN && SpectrumManager.twinned(p)
                        && !ClientBeams.mainHand(p.getId()) ? -1 : 1;
                out.add(FirstPersonHands.own(p)
                        ? FirstPersonHands.hand(p, look, pt, side)
                        : hand(p, look, right, pt, side));
            }
            case OFF_HAND -> out.add(FirstPersonHands.own(p)
                    ? FirstPersonHands.hand(p, look, pt, -1)
                    : hand(p, look, right, pt, -1));
            // Low on the torso
            case CHEST -> out.add(FlightPose.apply(p,
                    eye.add(look.scale(0.30)).add(0, -0.55, 0), pt));
            case VISOR -> out.add(FlightPose.apply(p,
                    eye.add(look.scale(0.30)).add(0, -0.02, 0), pt));
        }
        return out;
    }

    /**
     * The main hand's position, where the ring forms: in your own first-person
     * view from {@link FirstPersonHands}, otherwise from the body model.
     */
    public static Vec3 ringHand(Player p, Vec3 look, float pt) {
        if (FirstPersonHands.own(p)) return FirstPersonHands.hand(p, look, pt, 1);
        Vec3 right = look.cross(new Vec3(0, 1, 0));
        right = right.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : right.normalize();
        return hand(p, look, right, pt, 1);
    }

    /**
     * The shoulder on the given side, bent with the flight pose, then pushed
     * {@code ARM} along the look
     */
    private static Vec3 hand(Player p, Vec3 look, Vec3 right, float pt, double side) {
        // 1.34 up and 0.31 sideways from the feet. The reach along the look is added after the
        // flight pose, so it follows the aim unbent.
        Vec3 shoulder = p.getPosition(pt).add(0, SHOULDER_UP, 0).add(right.scale(SHOULDER_OUT * side));
        return FlightPose.apply(p, shoulder, pt).add(look.scale(ARM));
    }

    /** The first block hit along the look or, failing that, the full range */
    private static Vec3 stop(Player p, Vec3 origin, Vec3 look, double range) {
        Vec3 end = origin.add(look.scale(range));
        // Only collision shapes stop the beam. Fluids are ignored, so the beam passes through
        // water.
        BlockHitResult hit = p.level().clip(
                new ClipContext(origin, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : end;
    }

}
