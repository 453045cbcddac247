package com.galriria.supesmod.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The flight pose, applied to the whole body: a full body lean, not a head
 * tuck.
 *
 * The posture follows the movement, eased per player:
 *
 * - still: the body stands upright and bobs gently.
 * - moving forward: it leans toward level.
 * - moving sideways: it banks.
 * - moving backward: it tips back.
 *
 * The body rotates about a point PIVOT_Y above the player's feet, lifted by
 * the hover bob.
 */
public final class FlightPose {

    /** Forward speed at full lean (blocks/tick). */
    private static final double LEAN_FULL = 0.6;

    /**
     * Pivot above the player's feet - a standing torso's centre.
     */
    public static final double PIVOT_Y = 0.9;

    /** Largest roll from turning, in degrees. */
    private static final float BANK_MAX = 32.0f;

    /** Hover bob amplitude, in blocks. */
    private static final double BOB = 0.07;

    private FlightPose() {
    }

    /**
     * Smoothed response - eased so the pose never pops between hover and lean.
     */
    private static final class Ease {
        float lean; // 0 hover .. 1 full cruise

        float back; // tipping back from a backward push

        float side; // bank into a sideways push

        float bank; // roll from actual turning

        float climb; // pitch into a climb/dive

        float lastYaw;

        long lastNanos;
    }

    /**
     * State is keyed by entity id and stays until forget or clear removes it.
     */
    private static final Map<Integer, Ease> EASE = new ConcurrentHashMap<>();

    /**
     * Currently aloft.
     */
    public static boolean isFlying(Player player) {
        return ClientFlightStates.isPowerFlying(player);
    }

    private static Ease ease(Player player) {
        Ease e = EASE.computeIfAbsent(player.getId(), id -> {
            Ease fresh = new Ease();
            fresh.lastYaw = player.yBodyRot;
            fresh.lastNanos = System.nanoTime();
            return fresh;
        });

        long now = System.nanoTime();
        // dt is capped at 0.25 s, so a long gap eases no further than a quarter second would.
        // Several getters call this in one frame; each call advances only by the time since the
        // last, so the total follows real time.
        float dt = Math.min(0.25f, (now - e.lastNanos) / 1_000_000_000f);
        if (dt <= 0) {
            return e;
        }
        e.lastNanos = now;

        boolean flying = isFlying(player);

        // Movement expressed in the BODY's frame, since the lean follows whichever
        // way the torso points.
        double vx = player.getX() - player.xo;
        double vz = player.getZ() - player.zo;
        double vy = player.getY() - player.yo;
        double t = Math.toRadians(player.yBodyRot);
        // At yBodyRot 0, forward is vz and across is vx.
        double forward = vx * -Math.sin(t) + vz * Math.cos(t); // along heading
        double across = vx * Math.cos(t) + vz * Math.sin(t); // our right

        // Example: 0.3 blocks/tick forward gives tLean 0.5. Backward and sideways saturate at 0.35
        // blocks/tick, and climb at 0.5. The side target is negated.
        float tLean = flying ? (float) Math.max(0, Math.min(1, forward / LEAN_FULL)) : 0;
        float tBack = flying ? (float) Math.max(0, Math.min(1, -forward / 0.35)) : 0;
        float tSide = flying ? (float) Math.max(-1, Math.min(1, -across / 0.35)) : 0;
        float tClimb = flying ? (float) Math.max(-1, Math.min(1, vy / 0.5)) : 0;

        // Bank from actual turning, scaled by the lean so turning while hovering
        // does not roll the body.
        float yawRate = Mth.wrapDegrees(player.yBodyRot - player.yBodyRotO) * 20f;
        float tBank = flying ? Mth.clamp(yawRate * 0.09f, -BANK_MAX, BANK_MAX) * e.lean : 0;

        // Ease the lean IN faster than it unwinds.
        e.lean += (tLean - e.lean) * (1 - (float) Math.exp(-dt * (tLean > e.lean ? 4.0 : 2.5)));
        e.back += (tBack - e.back) * (1 - (float) Math.exp(-dt * 4.0));
        e.side += (tSide - e.side) * (1 - (float) Math.exp(-dt * 4.0));
        e.bank += (tBank - e.bank) * (1 - (float) Math.exp(-dt * 5.0));
        e.climb += (tClimb - e.climb) * (1 - (float) Math.exp(-dt * 4.0));
        return e;
    }

    /**
     * 0 hovering .. 1 laid out in the air. The interpolation between the two
     * poses.
     */
    public static float lean(Player player) {
        // Getters do not advance the state while grounded, so the next flight resumes from the
        // values left by the last one.
        return isFlying(player) ? ease(player).lean : 0f;
    }

    /**
     * 1 = hovering fully upright, easing out as it leans.
     */
    public static float hover(Player player) {
        return isFlying(player) ? 1f - ease(player).lean : 0f;
    }

    /**
     * Climb (+) / dive (-) strength, -1..1.
     */
    public static float climb(Player player) {
        return isFlying(player) ? ease(player).climb : 0f;
    }

    /**
     * Roll in degrees: the turning bank plus the sideways lean.
     */
    public static float bank(Player player) {
        if (!isFlying(player)) {
            return 0f;
        }
        Ease e = ease(player);
        // A full sideways lean adds ±18° on top of the turning bank.
        return e.bank + e.side * 18f;
    }

    /**
     * Tip-back from a backward push, 0..1.
     */
    public static float back(Player player) {
        return isFlying(player) ? ease(player).back : 0f;
    }

    /**
     * Sideways lean, -1..1.
     */
    public static float side(Player player) {
        return isFlying(player) ? ease(player).side : 0f;
    }

    /**
     * Gentle float bob in blocks, only while hovering.
     */
    public static double bob(Player player, float partialTick) {
        float h = hover(player);
        if (h <= 0.01f) {
            return 0;
        }
        float s = player.tickCount + partialTick;
        // 0.09 rad per tick gives a period of about 70 ticks (~3.5 s), shrinking to nothing as the
        // lean grows.
        return Math.sin(s * 0.09) * BOB * h;
    }

    /**
     * Total pitch in degrees. At full lean the body turns by 90 degrees plus the
     * view pitch; a backward push tips it back by up to 22 degrees.
     */
    public static float tiltDegrees(Player player, float partialTick) {
        // Example: full lean with view pitch -30 gives 60°; half lean at pitch 0 gives 45°.
        return lean(player) * (90f + player.getViewXRot(partialTick)) - 22f * back(player);
    }

    /**
     * The full lean as a quaternion: pitch about the body's own horizontal right
     * axis, then roll about its forward axis.
     */
    public static Quaternionf tiltRotation(Player player, float partialTick) {
        float yaw = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot);
        double t = Math.toRadians(yaw);
        // (cos t, 0, sin t) is the same right axis as `across` in ease.
        float hx = (float) Math.cos(t); // the body's horizontal right
        float hz = (float) Math.sin(t);

        Quaternionf pitch = new Quaternionf().rotationAxis((float) Math.toRadians(tiltDegrees(player, partialTick)),
                hx, 0, hz);
        float bank = bank(player);
        if (Math.abs(bank) < 0.05f) {
            return pitch;
        }

        // Rolling is about the body's FORWARD axis ((-sin t, 0, cos t)), which is
        // perpendicular to the right vector above.
        Quaternionf roll = new Quaternionf().rotationAxis((float) Math.toRadians(bank), (float) -Math.sin(t), 0,
                (float) Math.cos(t));
        // JOML applies the right-hand factor first, so this pitches and then rolls.
        return roll.mul(pitch);
    }

    /**
     * Push a world-space point through the pose.
     *
     * A no-op unless flying.
     */
    public static net.minecraft.world.phys.Vec3 apply(Player player, net.minecraft.world.phys.Vec3 worldPoint,
            float partialTick) {
        if (!isFlying(player)) {
            return worldPoint;
        }

        double bob = bob(player, partialTick);
        // Upright and level: the bob is all there is to do.
        if (Math.abs(tiltDegrees(player, partialTick)) < 0.05f && Math.abs(bank(player)) < 0.05f) {
            return worldPoint.add(0, bob, 0);
        }

        // Translate to the pivot above the player's feet and rotate, so the tilt
        // spins about the TORSO rather than the feet.
        net.minecraft.world.phys.Vec3 feet = new net.minecraft.world.phys.Vec3(
                Mth.lerp(partialTick, player.xo, player.getX()), Mth.lerp(partialTick, player.yo, player.getY()),
                Mth.lerp(partialTick, player.zo, player.getZ()));

        // The feet are interpolated like the rendered body, so the pivot tracks the drawn model
        // between ticks.
        net.minecraft.world.phys.Vec3 local = worldPoint.subtract(feet).subtract(0, PIVOT_Y, 0);
        org.joml.Vector3f v = new org.joml.Vector3f((float) local.x, (float) local.y, (float) local.z);
        tiltRotation(player, partialTick).transform(v);

        // The bob is added after rotating, so it lifts the point rather than turning with the
        // body.
        return feet.add(v.x, v.y + PIVOT_Y + bob, v.z);
    }

    /**
     * Drop a player's smoothing state.
     */
    public static void forget(int entityId) {
        // Until this runs, the entry for that id stays in the map.
        EASE.remove(entityId);
    }

    public static void clear() {
        EASE.clear();
    }
}
