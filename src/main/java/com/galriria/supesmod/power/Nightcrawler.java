package com.galriria.supesmod.power;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Teleport powers: a blink jump along the look direction, and a group blink
 * that brings nearby entities along, both wrapped in a cloud of soot.
 */
public final class Nightcrawler {

    public static final int SLOT_BLINK = 0;
    public static final int SLOT_GROUP = 1;

    /** How far the blink itself reaches. */
    private static final double RANGE = 64.0;
    /** How far the group blink reaches. */
    private static final double GROUP_RANGE = 32.0;
    /** How close an entity must be to come along on a group blink. */
    private static final double GROUP_RADIUS = 2.0;

    private Nightcrawler() {
    }

    private static final Vector3f SOOT = new Vector3f(0.04f, 0.03f, 0.07f);
    private static final Vector3f INDIGO = new Vector3f(0.09f, 0.10f, 0.38f);

    /**
     * Blink along the look direction. Returns false when nowhere to land is
     * found in range.
     */
    public static boolean blink(ServerPlayer player) {
        // A null landing returns before any smoke, sound or movement, so a failed blink leaves no
        // trace.
        Vec3 to = landing(player, RANGE);
        if (to == null) return false;

        // This smoke must come before the move because it reads the player's position, which the
        // move changes.
        smoke(player.serverLevel(), player.position().add(0, 1.0, 0));
        move(player, to);
        smoke(player.serverLevel(), player.position().add(0, 1.0, 0));
        bang(player);
        return true;
    }

    /**
     * Blink and take nearby entities along, keeping their offsets where
     * there is room. Returns false when nowhere to land is found in range.
     */
    public static boolean groupBlink(ServerPlayer player) {
        Vec3 to = landing(player, GROUP_RANGE);
        if (to == null) return false;

        var level = player.serverLevel();
        Vec3 from = player.position();
        List<Entity> companions = new ArrayList<>();
        List<Vec3> offsets = new ArrayList<>();
        // The box is a cube four blocks wide centred on the player's feet, not a sphere, so corner
        // entities up to about 3.5 blocks away count; the player is passed in to be excluded.
        for (Entity e : level.getEntities(player, new AABB(from, from)
                .inflate(GROUP_RADIUS), other -> other.isAlive() && !other.isSpectator())) {
            companions.add(e);
            // Offsets are taken before the player moves, relative to the feet position.
            offsets.add(e.position().subtract(from)); // keep your formation
        }

        smoke(level, from.add(0, 1.0, 0));
        for (Entity e : companions) smoke(level, e.position().add(0, 1.0, 0));

        move(player, to);
        // This reads the player's actual position after the teleport rather than reusing the
        // target.
        Vec3 arrived = player.position();

        for (int i = 0; i < companions.size(); i++) {
            Entity e = companions.get(i);
            Vec3 want = arrived.add(offsets.get(i));
            // If the offset spot is blocked, put the entity where the player landed.
            if (!level.noCollision(e, e.getBoundingBox().move(want.subtract(e.position())))) {
                want = arrived;
            }
            e.teleportTo(want.x, want.y, want.z);
            e.resetFallDistance();
            smoke(level, want.add(0, 1.0, 0));
        }
        smoke(level, arrived.add(0, 1.0, 0));
        bang(player);
        return true;
    }

    // --- targeting -----------------------------------------------------

    /** Where to arrive, or null if there's nowhere to put the hitbox. */
    private static Vec3 landing(ServerPlayer player, double range) {
        var level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        // With nothing hit, the blink aims at the point exactly range blocks along the look
        // direction.
        Vec3 end = eye.add(player.getLookAngle().scale(range));

        BlockHitResult hit = level.clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Stop just in front of whatever you hit, so you don't arrive
        // inside the wall you were aiming at.
        Vec3 at = hit.getType() == HitResult.Type.BLOCK
                ? hit.getLocation().add(Vec3.atLowerCornerOf(hit.getDirection().getNormal()).scale(0.6))
                : end;

        // Climb while the space is occupied, up to eight blocks.
        BlockPos pos = BlockPos.containing(at);
        // This tries the start block and the seven above it, and gives up after that.
        for (int i = 0; i < 8; i++) {
            // This centres on the block in x and z at its floor; a point at (9.4, 64.7, 3.2)
            // becomes (9.5, 64, 3.5).
            Vec3 candidate = new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
            if (level.noCollision(player, player.getBoundingBox().move(candidate.subtract(player.position())))) {
                return candidate;
            }
            pos = pos.above();
        }
        return null;
    }

    // --- presentation --------------------------------------------------

    private static void move(ServerPlayer player, Vec3 to) {
        // The empty flag set makes all coordinates absolute, and the current yaw and pitch keep
        // the view unchanged.
        player.teleportTo(player.serverLevel(), to.x, to.y, to.z,
                Set.of(), player.getYRot(), player.getXRot());
        // Fall distance built up before the blink would otherwise apply on landing.
        player.resetFallDistance();
    }

    private static void smoke(ServerLevel level, Vec3 at) {
        level.sendParticles(new DustParticleOptions(SOOT, 1.7f),
                at.x, at.y, at.z, 28, 0.35, 0.55, 0.35, 0.02);
        level.sendParticles(new DustParticleOptions(INDIGO, 1.3f),
                at.x, at.y, at.z, 18, 0.30, 0.50, 0.30, 0.03);
        level.sendParticles(ParticleTypes.LARGE_SMOKE,
                at.x, at.y, at.z, 8, 0.25, 0.40, 0.25, 0.01);
    }

    private static void bang(ServerPlayer player) {
        // A null player makes the sound play for everyone nearby, the caster included; pitch 0.7
        // is below normal.
        player.serverLevel().playSound(null, player.blockPosition(),
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0f, 0.7f);
    }
}
