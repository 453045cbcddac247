package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galriria.supesmod.client.fx.GalririaRenderTypes;
import com.galriria.supesmod.item.IronSuit;
import com.galriria.supesmod.power.ActionFx;
import com.galriria.supesmod.power.IronMan;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Jet thrust for flying suits. A pair of engine plumes jet from the boots (and shorter ones from
 * the palms) of a flying suit wearer or a flying suit drone, short hover puffs when drifting in
 * place and lengthening with speed — a bright core inside wider, fainter sheaths, built from
 * translucent ring-bands, with a faint heat shimmer and a glow pool on the ground below. Coloured
 * by the wearer's suit light, or amber for Mark I.
 */
public class SuitFlightJets {

    private static final double SHORT = 0.55, LONG = 2.6, FULL_SPEED = 0.9; // hover puff → full soar

    @SubscribeEvent
    public void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        PoseStack.Pose pose = event.getPoseStack().last();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        var vc = buffers.getBuffer(GalririaRenderTypes.glow(
                ResourceLocation.fromNamespaceAndPath("galriria", "textures/effect/beam_lantern.png")));
        boolean drew = false;

        Set<Integer> seen = new HashSet<>();
        for (var entity : mc.level.entitiesForRendering()) {
            if (!(entity instanceof Player p) || IronSuit.worn(p) == null || !flying(p) || FirstPersonHands.own(p))
                continue;
            seen.add(p.getId());

            Vec3 vel = p.getDeltaMovement();
            double speed = vel.length();
            // Below 0.02 blocks per tick the velocity is too small to normalise reliably, so the
            // exhaust hangs straight down.
            Vec3 want = speed < 0.02 ? new Vec3(0, -1, 0)
                    : vel.normalize().scale(-1); // exhaust opposes direction of travel, or hangs down when still
            Vec3 thrust = ease(p.getId(), want);
            // Length scales linearly with speed up to FULL_SPEED. Example: speed 0.45 gives 0.55 +
            // 2.05 × 0.5 = 1.575, and 0.9 or more caps at 2.6.
            double length = SHORT + (LONG - SHORT) * Math.min(1.0, speed / FULL_SPEED);
            // A boost stretches any length by 1.55, so the longest boot plume is 2.6 × 1.55 ≈
            // 4.03.
            if (ClientFlightBoost.boosting(p.getId())) length *= 1.55;
            boolean fire = IronSuit.worn(p) == IronSuit.MARK_1;
            int colour = fire ? 0xFF8A1E : IronMan.light(p);

            // sole pivots, 0.17 to either side of the feet, carried into the flight pose
            Vec3 at = new Vec3(
                    net.minecraft.util.Mth.lerp(pt, p.xo, p.getX()),
                    net.minecraft.util.Mth.lerp(pt, p.yo, p.getY()),
                    net.minecraft.util.Mth.lerp(pt, p.zo, p.getZ()));
            // horizontal right vector from where the pilot looks, so the pair splits left/right of them
            Vec3 look = p.getViewVector(pt);
            // Look rotated 90° about the vertical and flattened. Looking straight up or down makes
            // it near zero, hence the fallback below.
            Vec3 side = new Vec3(-look.z, 0, look.x);
            double sl = side.length();
            side = sl > 1e-4 ? side.scale(1.0 / sl) : new Vec3(1, 0, 0);
            double len = fire ? length * 0.65 : length;
            float wide = fire ? BOOT_R * 1.7f : BOOT_R;
            // Wrapping game time keeps the float small enough that the partial tick still shows in
            // the sine phases after long sessions.
            float time = (mc.level.getGameTime() % 100000L) + pt;
            Vec3 bootR = posed(p, at.add(side.scale(0.17)), pt), bootL = posed(p, at.add(side.scale(-0.17)), pt);
            // Each plume gets its own seed so the flicker of the four jets never pulses in step.
            plume(vc, pose, cam, bootR, thrust, len, wide, colour, fire, time, 0);
            plume(vc, pose, cam, bootL, thrust, len, wide, colour, fire, time, 3);
            shimmer(vc, pose, cam, bootR, thrust, len, wide, time, 0);
            shimmer(vc, pose, cam, bootL, thrust, len, wide, time, 2);

            // palm thrusters — short puffs from the hands, unless a power pose has
            // taken the hands over.
            if (ClientSuitFx.posing(p.getId(), mc.level.getGameTime()) == null) {
                plume(vc, pose, cam, palm(p, side, at, pt, true), thrust, len * 0.7,
                        fire ? PALM_R * 1.6f : PALM_R, colour, fire, time, 7);
                plume(vc, pose, cam, palm(p, side, at, pt, false), thrust, len * 0.7,
                        fire ? PALM_R * 1.6f : PALM_R, colour, fire, time, 11);
            }

            // ground wash — under the boots, a pool of glow that brightens as the ground nears
            // and kicks up debris once close enough for the jets to bite.
            wash(vc, pose, cam, p, bootR, bootL, thrust, colour, time);
            drew = true;
        }

        // and the same on suit drones in flying modes
        for (var entity : mc.level.entitiesForRendering()) {
            if (!(entity instanceof com.galriria.supesmod.entity.SuitDroneEntity d)) continue;
            int mode = d.mode();
            // modes 1, 8, 4 and 7, and 2 unless it's mark 7, get full boot and palm jets;
            // modes 9 and 5 only a single jet on the tagged part.
            boolean whole = mode == 1 || mode == 8 || mode == 4 || mode == 7
                    || (mode == 2 && d.mark() != 7);
            boolean bit = mode == 9 || mode == 5;
            if (!whole && !bit) continue;
            seen.add(d.getId());

            Vec3 at = d.getPosition(pt);
            Vec3 vel = new Vec3(d.getX() - d.xo, d.getY() - d.yo, d.getZ() - d.zo);
            double speed = vel.length();
            // Drones use the position change since the last tick rather than their delta movement,
            // with a slightly higher still threshold.
            Vec3 want = speed < 0.03 ? new Vec3(0, -1, 0) : vel.normalize().scale(-1);
            Vec3 thrust = ease(d.getId(), want);
            double length = SHORT + (LONG - SHORT) * Math.min(1.0, speed / FULL_SPEED);
            UUID whose = d.owner();
            Player owner = whose == null ? null : mc.level.getPlayerByUUID(whose);
            int colour = owner == null ? 0x7FD8FF : IronMan.light(owner);
            float time = (mc.level.getGameTime() % 100000L) + pt;
            // Scale relative to a 1.8-tall body. A drone 0.9 tall draws every offset, length and
            // radius at half size.
            double tall = d.getBbHeight() / 1.8;

            if (bit) {
                // a single small jet, its height set by which part is tagged
                int part = d.parts();
                // Bit 1 puts the jet at 1.6 × tall; otherwise bits 0x10 or 0x20 put it at 0.4 ×
                // tall; any other value puts it at 1.0 × tall.
                double high = (part & 1) != 0 ? 1.6 : (part & 0x30) != 0 ? 0.4 : 1.0;
                plume(vc, pose, cam, at.add(0, high * tall, 0), thrust,
                        length * 0.6, 0.17f * 0.6f, colour, false, time, d.getId() & 15);
                drew = true;
                continue;
            }
            // soles in the drone's own frame
            float yaw = net.minecraft.util.Mth.rotLerp(pt, d.yBodyRotO, d.yBodyRot);
            float pitch = net.minecraft.util.Mth.lerp(pt, d.xRotO, d.getXRot());
            Vec3 ahead = new Vec3(-Math.sin(Math.toRadians(yaw)), 0, Math.cos(Math.toRadians(yaw)));
            Vec3 side = new Vec3(-ahead.z, 0, ahead.x);
            double lean = Math.toRadians(SuitDroneRenderer.tiltOf(d.getId()) * (90 + pitch));
            // World up tipped toward ahead by the lean angle; a lean of 0 keeps it vertical.
            Vec3 up = new Vec3(0, Math.cos(lean), 0).add(ahead.scale(Math.sin(lean)));
            // sole pivots to either side of the origin
            Vec3 bootR = at.add(side.scale(0.17 * tall)), bootL = at.add(side.scale(-0.17 * tall));
            float wide = (float) (BOOT_R * tall);
            plume(vc, pose, cam, bootR, thrust, length * tall, wide, colour, false, time, 0);
            plume(vc, pose, cam, bootL, thrust, length * tall, wide, colour, false, time, 3);
            shimmer(vc, pose, cam, bootR, thrust, length * tall, wide, time, 0);
            shimmer(vc, pose, cam, bootL, thrust, length * tall, wide, time, 2);
            // palm thrusters — only while action 65 isn't active on the drone
            if (!ClientActionFx.has(d.getId(), ActionFx.DRONE_AIM)) {
                // Same hand height as HAND_UP on a player, scaled by drone size.
                Vec3 hand = at.add(up.scale(0.625 * tall));
                plume(vc, pose, cam, hand.add(side.scale(0.35 * tall)), thrust,
                        length * tall * 0.7, (float) (PALM_R * tall), colour, false, time, 7);
                plume(vc, pose, cam, hand.add(side.scale(-0.35 * tall)), thrust,
                        length * tall * 0.7, (float) (PALM_R * tall), colour, false, time, 11);
            }
            drew = true;
        }

        // Flushes the shared buffer source only when at least one band was queued.
        if (drew) buffers.endBatch();
        // Entities not drawn this frame lose their aim, so one that lands and takes off again
        // swings in fresh. Every id passed to ease must be added to seen first, or its entry is
        // dropped each frame and the plume snaps instead of swinging.
        AIM.keySet().removeIf(id -> !seen.contains(id));
    }

    private static final double SWING = 0.18; // how fast plume aim chases motion, per frame

    /**
     * Keyed by entity id, shared by players and drones, and pruned every frame by the render pass.
     */
    private static final java.util.Map<Integer, Vec3> AIM = new java.util.concurrent.ConcurrentHashMap<>();

    /** Blend the plume aim toward where thrust should point, so direction changes swing rather
     *  than whip. */
    private static Vec3 ease(int id, Vec3 want) {
        Vec3 now = AIM.get(id);
        if (now == null) {
            AIM.put(id, want);
            return want;
        }
        // Moves 18% of the way toward want, then renormalises. Example: now (0,-1,0), want (1,0,0)
        // gives (0.18,-0.82,0), about (0.21,-0.98,0) once normalised.
        Vec3 next = now.add(want.subtract(now).scale(SWING));
        // near-zero means opposite directions cancelled out — don't normalize noise into a random axis
        if (next.lengthSqr() < 1e-6) next = want;
        else next = next.normalize();
        AIM.put(id, next);
        return next;
    }

    /** Drop one entity's aim memory, so its next flight swings in fresh. */
    public static void forget(int id) {
        AIM.remove(id);
    }

    /** Drop all aim memory. */
    public static void clear() {
        AIM.clear();
    }

    private static final float BOOT_R = 0.13f;    // boot plume base radius
    private static final float PALM_R = 0.085f;   // palm thruster base radius (short, thin)
    private static final int SIDES = 8, RINGS = 7; // beam mesh resolution
    private static final double WASH_REACH = 4.5;  // how far below the boots the ground wash reaches
    private static final int SHIMMER = 3;          // heat-distortion sheaths per plume
    /** Palm offsets from the feet — out to the side and up to the hands; FOOT_OUT is the boots'
     *  sideways offset. */
    private static final double HAND_OUT = 0.35, HAND_UP = 0.625, FOOT_OUT = 0.17;

    /** World-space palm position, carried into the flight pose. */
    private static Vec3 palm(Player p, Vec3 side, Vec3 at, float pt, boolean right) {
        Vec3 hand = at.add(0, HAND_UP, 0).add(side.scale(right ? HAND_OUT : -HAND_OUT));
        return FlightPose.apply(p, hand, pt);
    }

    /** Carry a body-frame point into the flight pose. */
    private static Vec3 posed(Player p, Vec3 point, float pt) {
        return FlightPose.apply(p, point, pt);
    }

    private static boolean flying(Player p) {
        var ab = p.getAbilities();
        return ab.flying && !p.isCreative() && !p.isSpectator();
    }

    /** A multi-pass exhaust beam. {@code dir} is the normalized flow; each pass is a chain of
     *  ring bands along the plume whose radius both expands (conic spread) and undulates
     *  (flicker), fading toward the tail; the last pass is the bright core. */
    private void plume(com.mojang.blaze3d.vertex.VertexConsumer vc, PoseStack.Pose pose, Vec3 cam,
                       Vec3 from, Vec3 dir, double length, float radius, int colour, boolean fire,
                       float time, int seed) {
        // When the flow is nearly vertical, crossing with world up would give almost nothing, so
        // the x axis is used. p1 and p2 then span the ring plane at right angles to the flow.
        Vec3 up = Math.abs(dir.y) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 p1 = dir.cross(up).normalize(), p2 = dir.cross(p1).normalize();
        float r = ((colour >> 16) & 0xFF) / 255f, g = ((colour >> 8) & 0xFF) / 255f, b = (colour & 0xFF) / 255f;
        // Core colour is the suit colour moved 75% toward white. Example: a channel of 0.5 becomes
        // 0.875. Fire cores use a fixed colour instead.
        float cr = fire ? 1f : r + (1 - r) * 0.75f, cg = fire ? 0.86f : g + (1 - g) * 0.75f, cb = fire ? 0.3f : b + (1 - b) * 0.75f;

        // wide outer sheath first, tight bright core last
        for (int pass = 0; pass < 3; pass++) {
            boolean core = pass == 2;
            double len = length * (pass == 0 ? 1.0 : pass == 1 ? 0.78 : 0.42);
            float wide = radius * (pass == 0 ? 1.45f : pass == 1 ? 0.9f : 0.4f);
            float peak = pass == 0 ? 0.26f : pass == 1 ? 0.5f : 0.95f;
            Vec3 lastLow = null; float lastRad = 0, lastA = 0;
            // RINGS + 1 rings give RINGS bands; the first ring only seeds lastLow.
            for (int seg = 0; seg <= RINGS; seg++) {
                float s = seg / (float) RINGS;
                float spread = fire ? 0.45f + 1.5f * (float) Math.pow(s, 0.55)   // narrow throat then flare
                                    : 0.6f + 0.95f * (float) Math.pow(s, 0.7);   // steady conic growth
                float flicker = 1.0f + 0.13f * (float) Math.sin(time * 1.7f + s * 9.0f + seed);
                float rad = wide * spread * flicker;
                // Alpha is peak at the nozzle and zero at the tail. Example: at s = 0.5 it is peak
                // × 0.5 × 0.725 ≈ 0.36 × peak.
                float a = peak * (1f - s) * (1f - s * 0.55f);
                Vec3 at = from.add(dir.scale(len * s));
                if (lastLow != null)
                    ringBand(vc, pose, cam, lastLow, at, p1, p2, lastRad, rad, lastA, a,
                            core ? cr : r, core ? cg : g, core ? cb : b);
                lastLow = at; lastRad = rad; lastA = a;
            }
        }
    }

    /** Ground wash — a glow pool on the ground below the boots, brighter the closer the ground
     *  is, kicking up block particles once near. */
    private void wash(com.mojang.blaze3d.vertex.VertexConsumer vc, PoseStack.Pose pose, Vec3 cam,
                      Player p, Vec3 bootR, Vec3 bootL, Vec3 thrust, int colour, float time) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Vec3 mid = bootR.add(bootL).scale(0.5);
        net.minecraft.world.phys.BlockHitResult hit = mc.level.clip(new net.minecraft.world.level.ClipContext(
                mid, mid.add(0, -WASH_REACH, 0), net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, p));
        if (hit.getType() != net.minecraft.world.phys.HitResult.Type.BLOCK) return;
        double gap = mid.y - hit.getLocation().y;
        // Example: gap 0 gives 1, and gap 4.5 gives 0. The cutoff below skips pools with a gap
        // beyond about 4.41.
        float close = (float) (1.0 - Math.min(1.0, gap / WASH_REACH));
        if (close <= 0.02f) return;

        float r = ((colour >> 16) & 0xFF) / 255f, g = ((colour >> 8) & 0xFF) / 255f, b = (colour & 0xFF) / 255f;
        Vec3 on = new Vec3(mid.x, hit.getLocation().y + 0.02, mid.z);
        // Radius runs from 0.45 on contact to 1.95 at full reach, times a slow 0.82 to 0.98 pulse.
        double radius = (0.45 + 1.5 * (1.0 - close)) * (0.9 + 0.08 * Math.sin(time * 0.9)); // breathes
        float alpha = 0.55f * close * close;
        int sides = 20;
        for (int i = 0; i < sides; i++) {
            double a0 = Math.PI * 2 * i / sides, a1 = Math.PI * 2 * (i + 1) / sides;
            Vec3 e0 = on.add(Math.cos(a0) * radius, 0, Math.sin(a0) * radius);
            Vec3 e1 = on.add(Math.cos(a1) * radius, 0, Math.sin(a1) * radius);
            vert(vc, pose, cam, on, 0.5f, 0.5f, r, g, b, alpha);        // glow pool
            vert(vc, pose, cam, e0, 0f, 0f, r, g, b, 0f);               // faded edge
            vert(vc, pose, cam, e1, 1f, 0f, r, g, b, 0f);
            // Every emitter writes vertices in fours, so each pie slice repeats the centre to fill
            // the fourth vertex.
            vert(vc, pose, cam, on, 0.5f, 0.5f, r, g, b, alpha);        // close the fan
        }
        // debris kicking up once the jets bite, and only sometimes
        if (close > 0.25f && mc.level.random.nextFloat() < close * 0.5f) {
            double a = mc.level.random.nextDouble() * Math.PI * 2, out = radius * (0.5 + mc.level.random.nextDouble() * 0.6);
            mc.level.addParticle(new net.minecraft.core.particles.BlockParticleOption(
                            net.minecraft.core.particles.ParticleTypes.BLOCK, mc.level.getBlockState(hit.getBlockPos())),
                    on.x + Math.cos(a) * out * 0.4, on.y + 0.05, on.z + Math.sin(a) * out * 0.4,
                    Math.cos(a) * 0.22, 0.04, Math.sin(a) * 0.22);
        }
    }

    /** Faint heat haze along the plume axis — quads wider than the beam, drifting outward and
     *  fading. */
    private void shimmer(com.mojang.blaze3d.vertex.VertexConsumer vc, PoseStack.Pose pose, Vec3 cam,
                         Vec3 from, Vec3 dir, double length, float radius, float time, int seed) {
        Vec3 up = Math.abs(dir.y) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 p1 = dir.cross(up).normalize(), p2 = dir.cross(p1).normalize();
        for (int i = 0; i < SHIMMER; i++) {
            // Phase in [0,1) that repeats about every 28.6 time units. The three sheaths are a
            // third of a cycle apart, and the seed offsets the two boots.
            float s = ((time * 0.035f + i / (float) SHIMMER + seed * 0.13f) % 1.0f);
            float wide = radius * (2.1f + 2.6f * s);
            // Rises over the first fifth of the cycle, then fades. The peak is 0.085 × 0.8 = 0.068
            // at s = 0.2.
            float a = 0.085f * (1f - s) * Math.min(1f, s * 5f);       // fade in fast, out slow
            Vec3 at = from.add(dir.scale(length * (0.25 + s * 1.15)));
            // Offsetting each sheath by 2.1 radians keeps their squares turned against one
            // another.
            double turn = time * 0.06 + i * 2.1;                      // slow rotation so bands never align
            Vec3 x = p1.scale(Math.cos(turn) * wide).add(p2.scale(Math.sin(turn) * wide));
            Vec3 y = p1.scale(-Math.sin(turn) * wide).add(p2.scale(Math.cos(turn) * wide));
            // Alpha alternates between zero and a around the corners, so the quad fades toward its
            // edges rather than showing a hard square.
            vert(vc, pose, cam, at.subtract(x).subtract(y), 0f, 0f, 0.75f, 0.82f, 0.95f, 0f);
            vert(vc, pose, cam, at.add(x).subtract(y), 1f, 0f, 0.75f, 0.82f, 0.95f, a);
            vert(vc, pose, cam, at.add(x).add(y), 1f, 1f, 0.75f, 0.82f, 0.95f, 0f);
            vert(vc, pose, cam, at.subtract(x).add(y), 0f, 1f, 0.75f, 0.82f, 0.95f, a);
        }
    }

    /** One coned band: the perimeter circle at {@code a} (radius ra, alpha aa) joined to the one
     *  at {@code b}, both faces double-wound so it shows from any angle. */
    private void ringBand(com.mojang.blaze3d.vertex.VertexConsumer vc, PoseStack.Pose pose, Vec3 cam,
                          Vec3 a, Vec3 b, Vec3 p1, Vec3 p2, float ra, float rb, float aa, float ab,
                          float r, float g, float bl) {
        for (int i = 0; i < SIDES; i++) {
            double t0 = (i / (double) SIDES) * Math.PI * 2, t1 = ((i + 1) / (double) SIDES) * Math.PI * 2;
            Vec3 a0 = a.add(p1.scale(Math.cos(t0) * ra)).add(p2.scale(Math.sin(t0) * ra));
            Vec3 a1 = a.add(p1.scale(Math.cos(t1) * ra)).add(p2.scale(Math.sin(t1) * ra));
            Vec3 b0 = b.add(p1.scale(Math.cos(t0) * rb)).add(p2.scale(Math.sin(t0) * rb));
            Vec3 b1 = b.add(p1.scale(Math.cos(t1) * rb)).add(p2.scale(Math.sin(t1) * rb));
            band(vc, pose, cam, a0, a1, b1, b0, r, g, bl, aa, ab);
            // Emitting both windings keeps the band visible whether culling removes front or back
            // faces.
            band(vc, pose, cam, a1, a0, b0, b1, r, g, bl, aa, ab); // reverse winding — cones face both ways
        }
    }

    private void band(com.mojang.blaze3d.vertex.VertexConsumer vc, PoseStack.Pose pose, Vec3 cam,
                      Vec3 a, Vec3 b, Vec3 c, Vec3 d, float r, float g, float bl, float aa, float ab) {
        vert(vc, pose, cam, a, 0, 0, r, g, bl, aa);
        vert(vc, pose, cam, b, 1, 0, r, g, bl, aa);
        vert(vc, pose, cam, c, 1, 1, r, g, bl, ab);
        vert(vc, pose, cam, d, 0, 1, r, g, bl, ab);
    }

    private void vert(com.mojang.blaze3d.vertex.VertexConsumer vc, PoseStack.Pose pose, Vec3 cam,
                      Vec3 at, float u, float v, float r, float g, float b, float a) {
        // Positions are made relative to the camera before the float cast, which keeps precision
        // far from the world origin.
        vc.addVertex(pose, (float) (at.x - cam.x), (float) (at.y - cam.y), (float) (at.z - cam.z))
                .setColor(r, g, b, a).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT).setNormal(pose, 0, 1, 0);
    }
}
