package com.galriria.supesmod.client;

import com.galriria.supesmod.network.CrawlStateC2S;
import com.galriria.supesmod.power.PowerAbility;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Wall crawling on the client: the local player sticks to walls and ceilings, perches when still, hangs from a strand
 * under a ceiling and kicks off with jump and sneak together. Every crawling body is tracked here so it can be drawn.
 *
 * <p>States: {@code 0} off, {@code 1} crawling, {@code 2} perched, {@code 3} leaping, {@code 4} hanging.</p>
 */
public final class ClientWallCrawl {

    /**
     * Values 0 to 4 are the state numbers sent to the server and read back in set, so they must
     * not be renumbered.
     */
    public static final int OFF      = 0;
    public static final int CRAWLING = 1;
    public static final int PERCHED  = 2;
    public static final int LEAPING  = 3;

    /** Crawl speed in blocks per tick at full forward input. */
    private static final double SPEED = 0.145;
    /** Pull into a wall per tick, keeping the body pressed against it. */
    private static final double SUCTION = 0.06;
    private static final double STILL = 0.02;
    /**
     * 60 ticks of not moving, three seconds at 20 ticks a second, before the body perches.
     */
    private static final int PERCH_AFTER = 60;
    public static final float REACH_RATE = 0.3f;
    /** The latch eases in instead of snapping flat. */
    private static final float LATCH_EASE = 0.22f;
    /** The squat eases in just as lazily, so the body doesn't snap from flat on the wall into a seat. */
    private static final float PERCH_EASE = 0.14f;
    /**
     * Fraction of the remaining roll closed each tick.
     */
    private static final float ROLL_EASE = 0.12f;
    /** How much of the body's roll the world itself turns under you. */
    private static final float CAMERA_SHARE = 0.45f;
    private static final float CAMERA_EASE = 0.14f;
    /** Ticks a kick-off lasts before the wall can be grabbed again. */
    private static final int LEAP_TICKS = 18;
    /** Kick-off velocity away from the wall and upward, in blocks per tick. */
    private static final double LEAP_OUT = 0.62;
    private static final double LEAP_UP = 0.52;
    /**
     * Fraction of the yaw gap turned each tick while turning to face away from a wall.
     */
    private static final float FACE_EASE = 0.14f;

    // How far beside the hitbox a wall is probed for.
    private static final double REACH = 0.22;

    // How far above the hitbox a ceiling is probed for.
    private static final double CEILING_REACH = 0.62;

    // Farthest reach when probing around a corner.
    private static final double EDGE_REACH = 0.5;

    /** Ticks of boosted grip after turning a corner. */
    private static final int WRAP_TICKS = 5;

    /** Grip multiplier while turning a corner. */
    private static final double WRAP_GRIP = 4.0;

    // Heights above the hitbox at which corners are probed.
    private static final double[] LIFTS = {0.0, 0.55, 1.1, 1.5};
    /** Upward push while turning a corner that was found above the body. */
    private static final double WRAP_CLIMB = 0.42;

    /** Pull into a ceiling per tick. */
    private static final double CEILING_SUCTION = 0.16;

    /** State while hanging from a strand under a ceiling. */
    public static final int HANGING = 4;
    /** How far the strand lowers the body, in blocks. */
    private static final double HANG_DROP = 3.0;
    /** Blocks of open space needed below before hanging on a strand. */
    private static final int HANG_CLEARANCE = 10;
    /** Easing rates for lowering the strand and hauling it back in. */
    private static final float PAY_OUT = 0.16f;
    /**
     * Hauling in at 0.34 is about twice the 0.16 pay-out rate, so the strand comes back faster
     * than it lowers.
     */
    private static final float HAUL_IN = 0.34f;
    /** Ticks spent climbing back up after moving off a strand. */
    private static final int CLIMB_TICKS = 7;

    private static final int MIN_HEIGHT = 2;

    /**
     * How a crawling body is drawn.
     *
     * @param wall   the face being clung to, pointing away from it
     * @param roll   the body's roll about its length, in degrees
     * @param latch  0 to 1, how firmly the body is attached
     * @param perch  0 to 1, how far it has settled into a perch
     * @param leap   ticks left on a kick-off
     */
    public record Crawl(Direction wall, float roll, float latch, float perch, int leap, boolean moving, float phase, float flip, float hang, float drop) {}

    /* ===================================== local body ===================================== */

    // entityId -> what every body should be drawing for it.
    private static final java.util.Map<Integer, Crawl> BODIES = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Last values sent to the server; -1 means no wall.
     */
    private static int sentState = OFF;
    private static int sentWall = -1;
    private static int sentRoll = 0;

    private static Direction wall;
    private static float roll;
    private static float rollTarget;
    private static float latch;
    private static float perch;
    private static int still;
    private static int leap;
    private static float cameraRoll, cameraRollPrev;
    /** 0 to 1, how far the body has settled into hanging from a ceiling. */
    private static float hang;
    /** How far the body hangs below the ceiling on its strand, in blocks. */
    private static float drop;
    /** Top of the hitbox when the strand was attached. */
    private static double anchorY;
    /** Ticks left climbing back up the strand. */
    private static int climbing;
    /** Whether there was room below to hang, measured once when the strand is attached. */
    private static boolean strand;
    /** Ticks left on a corner turn, during which grip is boosted. */
    private static int wrapping;
    /** Height at which the last corner was found. */
    private static double wrapLift;
    /** Ticks during which the wall that was let go of can't be grabbed again. */
    private static int released;
    private static Direction releasedFrom;

    /** 0 to 1, how far the camera has eased onto a ceiling. */
    private static float ceilingNow;

    private ClientWallCrawl() {}

    /** Whether the local player is attached firmly enough to count as on a wall. */
    public static boolean latched() {
        // With LATCH_EASE at 0.22 the latch reaches 0.22 on its first tick, so this is true one
        // tick after grabbing.
        return latch > 0.2f;
    }

    /** Lets go at once and keeps the current wall from being grabbed again for the given number of ticks. */
    public static void letGoFor(int ticks) {
        // Keeps the longer lockout, so a short request never shortens one already running.
        released = Math.max(released, ticks);
        // Taken before the wall is cleared below, or there would be nothing to lock out.
        releasedFrom = wall;
        // Clear the latch this tick rather than letting it decay.
        latch = 0f;
        perch = 0f;
        still = 0;
        wall = null;
    }

    /** What this body should wear, from whoever said so over the wire. */
    public static void set(int entityId, int state, int wallDir, int rollDeg, boolean moving) {
        // The entry keeps its eased amounts; only leap and moving are cleared.
        if (state == OFF) {
            Crawl was = BODIES.get(entityId);
            if (was != null) BODIES.put(entityId, new Crawl(was.wall(), was.roll(), was.latch(), was.perch(), 0, false, was.phase(), was.flip(), was.hang(), was.drop()));
            if (was != null) target.put(entityId, OFF);
            return;
        }
        // Any out-of-range index, such as the -1 sent when there is no wall, falls back to NORTH.
        Direction dir = (wallDir >= 0 && wallDir < Direction.values().length) ? Direction.values()[wallDir] : Direction.NORTH;
        // The wire carries the state; the eased amounts are kept from what this body already had.
        Crawl was = BODIES.get(entityId);
        // 18 matches LEAP_TICKS.
        BODIES.put(entityId, new Crawl(dir, rollDeg,
                was == null ? 0f : was.latch(),
                was == null ? 0f : was.perch(),
                state == LEAPING ? 18 : 0,
                moving,
                was == null ? 0f : was.phase(),
                was == null ? 0f : was.flip(),
                was == null ? 0f : was.hang(),
                was == null ? 0f : was.drop()));
        target.put(entityId, state);
    }

    /**
     * entityId -> state each tracked body is easing toward.
     */
    private static final java.util.Map<Integer, Integer> target = new java.util.concurrent.ConcurrentHashMap<>();

    /** Whether the last movement along the wall went upward, so running out of wall mantles onto its top. */
    private static boolean climbedOff;
    /** Last moving flag sent to the server. */
    private static boolean sentMoving;

    /** Whether any tracked body is hanging below a ceiling on its strand. */
    public static boolean anyHanging() {
        for (Crawl crawl : BODIES.values()) {
            if (crawl.drop() > 0.05f) return true;
        }
        return false;
    }

    public static Iterable<java.util.Map.Entry<Integer, Crawl>> all() { return BODIES.entrySet(); }

    public static Crawl of(int entityId) { return BODIES.get(entityId); }

    /** Ease every tracked body toward its target and drop the ones that have settled on nothing. */
    public static void tickBodies() {
        Minecraft mc = Minecraft.getInstance();
        // Walks a copy of the ids, since the loop removes and replaces entries.
        for (Integer id : new java.util.ArrayList<>(BODIES.keySet())) {
            Crawl crawl = BODIES.get(id);
            // The entry may have been removed since the copy was taken.
            if (crawl == null) continue;

            // On a ceiling the body follows the head's yaw; on a wall it squares to the face and turns away from it as it perches.
            if (mc.level != null && crawl.latch() > 0.01f && ceiling(crawl.wall())
                    && mc.level.getEntity(id) instanceof net.minecraft.world.entity.LivingEntity body) {
                body.yBodyRot = body.getYRot();
                body.yBodyRotO = body.getYRot();
            } else if (mc.level != null && crawl.latch() > 0.01f && !ceiling(crawl.wall())
                    && mc.level.getEntity(id) instanceof net.minecraft.world.entity.Entity entity) {
                net.minecraft.core.Vec3i n = crawl.wall().getNormal();
                // Yaw facing into the wall: a normal of (1, 0, 0) gives 90, facing -X; fully
                // perched adds 180 for 270.
                float into = (float) Math.toDegrees(Math.atan2(n.getX(), -n.getZ()));
                float facing = into + 180f * crawl.perch();
                if (entity instanceof net.minecraft.world.entity.LivingEntity living) {
                    living.yBodyRot = facing;
                    living.yBodyRotO = facing;
                }
            }

            int want = target.getOrDefault(id, OFF);
            float toLatch = want == OFF ? 0f : 1f;
            float toPerch = (want == PERCHED || want == HANGING) ? 1f : 0f;
            float nextLatch = crawl.latch() + (toLatch - crawl.latch()) * LATCH_EASE;
            float nextPerch = crawl.perch() + (toPerch - crawl.perch()) * PERCH_EASE;
            int nextLeap = Math.max(0, crawl.leap() - 1);
            // A body is dropped only once it is off, its latch has faded below 0.01 and any
            // kick-off has run out.
            if (want == OFF && nextLatch < 0.01f && nextLeap == 0) {
                BODIES.remove(id);
                target.remove(id);
            } else {
                // Advances only while moving, so the legs stay where they are when the body stops.
                float nextPhase = crawl.phase() + (crawl.moving() ? 0.3f : 0f);
                float toFlip = (want != OFF && ceiling(crawl.wall())) ? 1f : 0f;
                float nextFlip = crawl.flip() + (toFlip - crawl.flip()) * LATCH_EASE;
                float toHang = ceiling(crawl.wall()) && (want == PERCHED || want == HANGING) ? 1f : 0f;
                float nextHang = crawl.hang() + (toHang - crawl.hang()) * PERCH_EASE;
                // The strand pays out and hauls in at different rates.
                float toDrop = want == HANGING ? (float) HANG_DROP : 0f;
                float nextDrop = crawl.drop() + (toDrop - crawl.drop()) * (want == HANGING ? PAY_OUT : HAUL_IN);
                BODIES.put(id, new Crawl(crawl.wall(), crawl.roll(), nextLatch, nextPerch, nextLeap, crawl.moving(), nextPhase, nextFlip, nextHang, nextDrop));
            }
        }
    }

    /* ===================================== local input ===================================== */

    public static void tickLocal(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (p == null) return;

        // Saved before any early return so frame interpolation always has the previous tick.
        cameraRollPrev = cameraRoll;

        if (released > 0) released--;

        // While a kick-off runs nothing can be grabbed, and the latch keeps fading.
        if (leap > 0) {
            leap--;
            report(p, LEAPING, false);
            decay();
            return;
        }

        // An open screen lets go as well, since input can't be steered from it.
        if (!able() || mc.screen != null) {
            letGo(p);
            return;
        }

        // Fresh means fully off a surface; decay snaps the latch to exactly 0 for this.
        boolean fresh = latch <= 0f;
        boolean fromStanding = fresh && p.onGround();

        Direction found = wallBeside(p, fromStanding);

        // While hanging or climbing the strand, the ceiling holds only as long as the anchor block is still there.
        if ((drop > 0.01f || climbing > 0) && wall == Direction.DOWN) {
            found = anchored(p) ? Direction.DOWN : null;
        }

        // A corner, only while already on a surface.
        if (found == null && !fresh) {
            Direction next = around(p);
            if (next != null && next != wall) {
                found = next;
                wrapping = WRAP_TICKS;
            }
        }
        // Set to 5 and counted down on the same tick, so a corner boosts grip for 4 ticks.
        if (wrapping > 0) wrapping--;

        if (found == null) {
            // Only a body that was last moving upward on a wall hops onto the top; leaving a
            // ceiling just drops.
            if (!fresh && climbedOff && !ceiling(wall)) {
                mantle(p);
            }
            letGo(p);
            return;
        }

        // Climbing up a wall into a ceiling moves onto the ceiling.
        if (!fresh && climbedOff && !ceiling(found) && ceilingAbove(p, false) != null) {
            found = Direction.DOWN;
            climbedOff = false;
        }

        // The lockout applies only to the wall let go of; any other surface can be grabbed at
        // once.
        if (released > 0 && found == releasedFrom) {
            letGo(p);
            return;
        }

        // Standing beside a wall only grabs it when pushing forward.
        if (p.onGround() && latch <= 0f && !p.input.hasForwardImpulse()) {
            letGo(p);
            return;
        }

        wall = found;
        // Eases toward 1: 0.22, 0.39, 0.53 over the first three ticks.
        latch += (1f - latch) * LATCH_EASE;

        Vec3 normal = Vec3.atLowerCornerOf(found.getNormal());

        // Project forward onto the wall surface so the camera steers motion.
        Vec3 look = p.getLookAngle();
        Vec3 along = look.subtract(normal.scale(look.dot(normal)));
        if (along.lengthSqr() < 1.0e-4) {
            // On a ceiling this fallback is the zero vector, as the normal's y is -1.
            along = new Vec3(0, 1, 0).subtract(normal.scale(normal.y));
        }
        along = along.normalize();

        // Backward input is ignored; only forward moves along the surface.
        double forward = Math.max(0.0, p.input.forwardImpulse);
        // Checked before movement, so a kick-off replaces this tick's crawl motion.
        boolean kicking = p.input.jumping && p.input.shiftKeyDown;
        if (kicking) {
            kickOff(p, normal, along);
            return;
        }

        Vec3 move = along.scale(forward * SPEED);

        // 0.0004 is 0.02 squared, so moving means faster than 0.02 blocks per tick.
        boolean moving = move.lengthSqr() > 0.0004;
        // Updated only while moving, so stopping keeps the last direction for the mantle and
        // ceiling checks.
        if (moving) climbedOff = move.y > 0.02;
        still = moving ? 0 : still + 1;
        boolean settled = still >= PERCH_AFTER;
        boolean ceiling = ceiling(found);
        boolean wantHang = ceiling && settled;
        // The anchor is taken once, when the strand is fully in and not being climbed.
        if (wantHang && drop <= 0.01f && climbing == 0) {
            // Attach the strand: remember where, and whether there is room below to hang.
            anchorY = p.getBoundingBox().maxY;
            strand = roomBelow(p);
        }
        // Moving while hanging climbs back up the strand.
        if (moving && drop > 0.01f && climbing == 0) {
            climbing = CLIMB_TICKS;
        }
        if (climbing > 0) {
            climbing--;
            // Climbing turns the hang off, so the strand hauls in at HAUL_IN.
            wantHang = false;
        }

        // Without room below the body stays on the ceiling and no strand is lowered.
        boolean onStrand = wantHang && strand;
        // From 0 at PAY_OUT 0.16 the drop is 0.48 after one tick and 0.88 after two.
        drop += ((onStrand ? (float) HANG_DROP : 0f) - drop) * (onStrand ? PAY_OUT : HAUL_IN);
        hang += ((ceiling && (settled || climbing > 0) ? 1f : 0f) - hang) * PERCH_EASE;
        boolean turning = wrapping > 0;
        // The hold points into the surface: up 0.16 per tick on a ceiling, 0.06 into a wall, four
        // times that while turning a corner.
        double grip = ceiling ? CEILING_SUCTION : SUCTION;
        if (turning) grip *= WRAP_GRIP;
        Vec3 hold = normal.scale(-grip);
        if (turning && wrapLift > 0.01) hold = hold.add(0, WRAP_CLIMB, 0);
        if (ceiling && drop > 0.01f) {
            // Steer toward the height the strand holds the body at, countering gravity.
            double want = anchorY - drop - p.getBbHeight();
            double towards = (want - p.getY()) * 0.35;
            p.setDeltaMovement(move.x, towards / 0.98 + 0.08, move.z);
        } else {
            p.setDeltaMovement(move.add(hold));
        }
        // Cleared every tick so a fall after letting go counts only from there.
        p.fallDistance = 0f;
        p.resetFallDistance();

        // A perched body levels out, losing 12% of its target roll each tick.
        if (settled) rollTarget *= 0.88f;

        // On a wall the body rolls toward the direction of travel.
        if (moving && !ceiling) {
            Vec3 dir = move.normalize();
            // Zero on a ceiling or floor, hence the length check.
            Vec3 upOnWall = new Vec3(0, 1, 0).subtract(normal.scale(normal.y));
            if (upOnWall.lengthSqr() > 1.0e-4) {
                upOnWall = upOnWall.normalize();
                Vec3 sideOnWall = normal.cross(upOnWall).normalize();
                // 0 when moving straight up the wall, 90 either way when moving sideways.
                rollTarget = (float) Math.toDegrees(Math.atan2(dir.dot(sideOnWall), dir.dot(upOnWall)));
            }
        }

        // A perched body turns to face away from the wall.
        if (settled && perch < 0.95f && !ceiling) {
            // Yaw facing out from the wall: a normal of (1, 0, 0) gives -90, facing +X.
            float out = (float) Math.toDegrees(Math.atan2(-normal.x, normal.z));
            float delta = Mth.wrapDegrees(out - p.getYRot());
            // Below 0.6 degrees the body stops turning instead of creeping forever.
            if (Math.abs(delta) > 0.6f) p.setYRot(p.getYRot() + delta * FACE_EASE);
        }

        if (ceiling) rollTarget = 0f;

        roll += Mth.wrapDegrees(rollTarget - roll) * ROLL_EASE;
        perch += ((settled ? 1f : 0f) - perch) * PERCH_EASE;
        ceilingNow += ((ceiling ? 1f : 0f) - ceilingNow) * LATCH_EASE;
        // On a ceiling the camera turns upside down; on a wall it follows part of the body's roll.
        float want = ceiling ? 180f * ceilingNow : roll * CAMERA_SHARE * latch;
        cameraRoll += Mth.wrapDegrees(want - cameraRoll) * CAMERA_EASE;

        // The drop passes 0.5 on the second tick of paying out, so HANGING is sent from then.
        int state = drop > 0.5f ? HANGING : settled ? PERCHED : CRAWLING;
        mirror(p, state, moving);
        report(p, state, moving);
    }

    /** Jumps off the wall, outward and up. */
    private static void kickOff(LocalPlayer p, Vec3 normal, Vec3 along) {
        Vec3 out = normal.scale(LEAP_OUT).add(0.0, LEAP_UP, 0.0).add(along.scale(0.18));
        p.setDeltaMovement(out);
        p.hasImpulse = true;
        p.fallDistance = 0f;

        // For these ticks tickLocal does nothing but count down and fade the latch.
        leap = LEAP_TICKS;
        report(p, LEAPING, false);
        mirror(p, LEAPING, false);
    }

    private static void letGo(LocalPlayer p) {
        // Sends OFF once; later ticks off a surface send nothing.
        if (sentState != OFF) report(p, OFF, false);
        wall = null;
        decay();
        mirror(p, OFF, false);
    }

    /** Shrink toward nothing rather than resetting, so leaving a surface settles instead of snapping back to level. */
    private static void decay() {
        // At 0.78 a full latch falls below 0.01 after 19 ticks; the drop shrinks to about two
        // thirds each tick.
        latch *= 0.78f;
        ceilingNow *= 0.78f;
        hang *= 0.78f;
        drop *= 0.65999997f;
        climbing = 0;
        strand = false;
        perch *= 0.86f;
        cameraRoll *= 0.78f;
        // Snapped to exactly 0 so the next grab counts as fresh and mirror can drop the body.
        if (latch < 0.01f) {
            latch = 0f;
            perch = 0f;
            roll = 0f;
            rollTarget = 0f;
            still = 0;
        }
    }

    /** Mirrors the local state into the tracked bodies so our own model is drawn like everyone else's. */
    private static void mirror(LocalPlayer p, int state, boolean moving) {
        // The body stays tracked while its latch is still fading, so it can be drawn easing out.
        if (state == OFF && latch <= 0f) {
            BODIES.remove(p.getId());
            target.remove(p.getId());
            return;
        }
        Crawl was = BODIES.get(p.getId());
        // The leg phase is kept from tickBodies, the only place it advances.
        BODIES.put(p.getId(), new Crawl(wall == null ? Direction.NORTH : wall, roll, latch, perch, leap, moving, was == null ? 0f : was.phase(), ceilingNow, hang, drop));
        target.put(p.getId(), state);
    }

    /** Wall crawl is usable while its ability toggle is on. */
    private static boolean able() {
        // Slot is -1 when the ability isn't among the current ones.
        int slot = ClientPowerState.abilities().indexOf(PowerAbility.WALL_CRAWL);
        return slot >= 0 && ClientPowerState.getToggle(slot);
    }

    /** Hops forward and up onto the top of the wall after climbing off it. */
    private static void mantle(LocalPlayer p) {
        Vec3 look = p.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // Looking straight up or down leaves no direction; head toward the wall.
        if (flat.lengthSqr() < 1.0e-4) {
            // The opposite of the wall's face points into the wall.
            flat = wall == null ? new Vec3(0, 0, 1) : Vec3.atLowerCornerOf(wall.getOpposite().getNormal());
        }
        flat = flat.normalize();
        p.setDeltaMovement(flat.x * 0.26, 0.42, flat.z * 0.26);
        p.hasImpulse = true;
        p.fallDistance = 0f;
        climbedOff = false;
    }

    /** The touching wall the player faces most, else a ceiling above; from standing, the wall must be two blocks tall. */
    private static Direction wallBeside(LocalPlayer p, boolean requireHeight) {
        // Shrunk slightly so the floor and ceiling touching the hitbox don't count as walls.
        AABB box = p.getBoundingBox().deflate(0.02, 0.08, 0.02);
        Vec3 look = p.getLookAngle();
        Direction best = null;
        // Below any dot product, which is never under -1, so the first touching wall always wins.
        double facing = -2.0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            AABB probe = box.move(d.getStepX() * REACH, 0, d.getStepZ() * REACH);
            if (!p.level().noCollision(p, probe) && (!requireHeight || tallEnough(p, d))) {
                double towards = look.x * d.getStepX() + look.z * d.getStepZ();
                if (towards > facing) { facing = towards; best = d.getOpposite(); }
            }
        }
        // Walls take precedence; a ceiling counts only when no wall touches.
        return best != null ? best : ceilingAbove(p, requireHeight);
    }

    /** A ceiling just above the hitbox, or null; never when starting fresh from the ground. */
    private static Direction ceilingAbove(LocalPlayer p, boolean fresh) {
        if (fresh && p.onGround()) return null;
        AABB box = p.getBoundingBox().deflate(0.02, 0.08, 0.02).move(0, CEILING_REACH, 0);
        return p.level().noCollision(p, box) ? null : Direction.DOWN;
    }

    /** Whether every block below the feet is open, down to {@code HANG_CLEARANCE}. */
    private static boolean roomBelow(LocalPlayer p) {
        // Only the single column under the feet block is checked, ten blocks down.
        BlockPos feet = p.blockPosition();
        for (int i = 1; i <= HANG_CLEARANCE; i++) {
            BlockPos at = feet.below(i);
            if (!p.level().getBlockState(at).getCollisionShape(p.level(), at).isEmpty()) return false;
        }
        return true;
    }

    /** Whether the block the strand was attached to, above the player, is still solid. */
    private static boolean anchored(LocalPlayer p) {
        // Probed at the current x and z, so the checked block follows sideways drift.
        BlockPos at = BlockPos.containing(p.getX(), anchorY + 0.1, p.getZ());
        return !p.level().getBlockState(at).getCollisionShape(p.level(), at).isEmpty();
    }

    /**
     * A surface you could take over a corner, or null if none is in reach.
     *
     * <p>The nearest hit by reach plus lift wins, and its lift is kept in {@code wrapLift}.</p>
     */
    private static Direction around(LocalPlayer p) {
        AABB box = p.getBoundingBox().deflate(0.02, 0.08, 0.02);

        Direction best = null;
        double closest = Double.MAX_VALUE;

        // Reset on every call, so a search that finds nothing leaves 0.
        wrapLift = 0.0;
        for (Direction d : Direction.values()) {
            // Skips probing downward and probing back into the current wall.
            if (d == Direction.DOWN || d.getOpposite() == wall) continue;

            for (double lift : LIFTS) {
                for (double reach = 0.2; reach <= EDGE_REACH; reach += 0.15) {
                    AABB probe = box.move(d.getStepX() * reach, d.getStepY() * reach + lift, d.getStepZ() * reach);
                    if (p.level().noCollision(p, probe)) continue;
                    // A tie keeps the earlier hit, so lower lifts and earlier directions win.
                    if (reach + lift < closest) {
                        closest = reach + lift;
                        best = d.getOpposite();
                        wrapLift = lift;
                        break;
                    }
                }
            }
        }
        return best;
    }

    public static boolean ceiling(Direction wall) {
        return wall == Direction.DOWN;
    }

    /** Whether the wall is solid beside both the feet and the head. */
    private static boolean tallEnough(LocalPlayer p, Direction into) {
        // The feet block and the one above it, beside the body.
        BlockPos feet = p.blockPosition();
        for (int i = 0; i < 2; i++) {
            BlockPos at = feet.above(i).relative(into);
            if (p.level().getBlockState(at).getCollisionShape(p.level(), at).isEmpty()) return false;
        }
        return true;
    }

    private static void report(LocalPlayer p, int state, boolean moving) {
        int dir = wall == null ? -1 : wall.ordinal();
        int deg = Math.round(roll);
        // Sent only on change, or once the roll has drifted by 8 degrees or more.
        if (state == sentState && dir == sentWall && moving == sentMoving && Math.abs(deg - sentRoll) < 8) return;
        sentState = state;
        sentWall = dir;
        sentRoll = deg;
        sentMoving = moving;
        PacketDistributor.sendToServer(new CrawlStateC2S(state, dir, deg, moving));
    }

    /** Camera roll to apply this frame, interpolated between ticks. */
    public static float cameraRoll(float partialTick) {
        // Wrapped so interpolating across ±180 goes the short way.
        return cameraRollPrev + Mth.wrapDegrees(cameraRoll - cameraRollPrev) * partialTick;
    }

    /** Resets all crawl state. */
    public static void clear() {
        BODIES.clear();
        target.clear();
        wall = null;
        roll = 0f;
        rollTarget = 0f;
        latch = 0f;
        perch = 0f;
        still = 0;
        leap = 0;
        cameraRoll = 0f;
        cameraRollPrev = 0f;
        ceilingNow = 0f;
        wrapping = 0;
        wrapLift = 0;
        hang = 0f;
        drop = 0f;
        climbing = 0;
        strand = false;
        released = 0;
        releasedFrom = null;
        sentState = OFF;
        sentWall = -1;
        sentRoll = 0;
    }
}
