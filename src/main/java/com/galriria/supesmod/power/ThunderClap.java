package com.galriria.supesmod.power;

import com.galriria.supesmod.entity.ThrownHammerEntity;
import com.galriria.supesmod.entity.ThrownShieldEntity;
import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.registry.GalririaItems;

import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * What a hammer and a shield do together.
 *
 * <p>A thrown hammer meeting a thrown shield, or Mjolnir striking a braced
 * shield critically, sets off a clap: bodies in range are thrown back, the
 * soft foliage around is stripped, and both thrown weapons are recalled.
 */
public final class ThunderClap {
    /** Blocks. */
    private static final double RADIUS = 14.0;

    /** The most the nearest body is thrown. */
    private static final double PUSH = 3.4;

    /** How much of the push goes up rather than out, in units of it. */
    private static final double LOFT = 0.55;

    /** How long the clap effect lingers on the clients. */
    private static final int LINGER = 25;

    /** The most blocks one clap strips. */
    private static final int MAX_STRIPPED = 600;

    private ThunderClap() {
    }

    /** Whether a stack is one of the shields a hammer can clap against. */
    public static boolean shield(ItemStack stack) {
        return stack.is(GalririaItems.VIBRANIUM_SHIELD.get())
                || stack.is(GalririaItems.CAPTAIN_SHIELD.get())
                || stack.is(GalririaItems.STEALTH_SHIELD.get())
                || stack.is(GalririaItems.US_AGENT_SHIELD.get());
    }

    /**
     * Checked as a hammer flies; the shield checks from its end of the same
     * contact. Self-limiting: the check recalls both and stops.
     */
    public static void check(ThrownHammerEntity hammer) {
        Level level = hammer.level();
        if (level.isClientSide) {
            return;
        }
        // The 1.1 inflation lets a near miss count as contact.
        for (ThrownShieldEntity shield : level.getEntitiesOfClass(ThrownShieldEntity.class,
                hammer.getBoundingBox().inflate(1.1))) {
            // Returning weapons are passed over, so only two outbound weapons clap; the first
            // match recalls both and ends the scan.
            if (!shield.isAlive() || shield.returning()) {
                continue;
            }
            clap(level, hammer.position().add(shield.position()).scale(0.5));
            hammer.recall();
            shield.recall();
            return;
        }
    }

    /** The clap. Public so a crossing made any other way lands the same. */
    public static void clap(Level level, Vec3 at) {
        if (level.isClientSide) {
            return;
        }
        // The box is a cube; the gap test below trims it to a sphere of RADIUS.
        for (LivingEntity body : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(RADIUS))) {
            Vec3 away = body.position().subtract(at);
            double gap = away.length();
            if (gap > RADIUS) {
                continue;
            }
            // Linear falloff: 3.4 at the centre, 1.7 at 7 blocks, 0 at the edge. The upward part
            // is 0.55 of it plus 0.12, so a body 7 blocks off gains 1.7 out and about 1.06 up.
            double force = PUSH * (1.0 - gap / RADIUS);
            // A body at the centre has no direction away, so it goes straight up instead of
            // dividing by zero.
            Vec3 dir = gap < 1.0e-3 ? new Vec3(0, 1, 0) : away.scale(1.0 / gap);
            body.setDeltaMovement(body.getDeltaMovement().add(
                    dir.x * force, LOFT * force + 0.12, dir.z * force));
            // Marks the motion change so it reaches the client.
            body.hurtMarked = true;
            body.hasImpulse = true;
        }

        strip(level, at);

        level.playSound(null, at.x, at.y, at.z,
                SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 6.0F, 0.7F);
        level.playSound(null, at.x, at.y, at.z,
                SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 3.0F, 0.5F);
        GalririaNetwork.broadcastThunderClap(level, at, (float) RADIUS, LINGER);
    }

    /**
     * Checked as a shield flies; a hammer in the zone meets it here too.
     */
    public static void check(ThrownShieldEntity shield) {
        Level level = shield.level();
        if (level.isClientSide) {
            return;
        }
        for (ThrownHammerEntity hammer : level.getEntitiesOfClass(ThrownHammerEntity.class,
                shield.getBoundingBox().inflate(1.1))) {
            if (!hammer.isAlive() || hammer.returning()) {
                continue;
            }
            clap(level, shield.position().add(hammer.position()).scale(0.5));
            hammer.recall();
            shield.recall();
            return;
        }
    }

    /**
     * A critical Mjolnir hit on a blocking shield claps between the two.
     *
     * @return true when a clap went off
     */
    public static boolean onBlock(LivingEntity attacker, LivingEntity blocking, boolean full) {
        // Only a full block on the server can clap; then it needs Mjolnir in the main hand and a
        // listed shield actively blocking.
        if (!full || attacker.level().isClientSide) {
            return false;
        }
        if (!attacker.getMainHandItem().is(GalririaItems.MJOLNIR.get())) {
            return false;
        }
        if (!shield(blocking.getUseItem()) || !blocking.isBlocking()) {
            return false;
        }
        // Lifted one block above the midpoint of the two bodies' feet.
        clap(attacker.level(), attacker.position().add(blocking.position()).scale(0.5)
                .add(0.0, 1.0, 0.0));
        return true;
    }

    private static void strip(Level level, Vec3 at) {
        BlockPos centre = BlockPos.containing(at);
        int reach = (int) Math.ceil(RADIUS);
        // Seeded by the centre, so a clap at the same block strips the same pattern.
        Random rng = new Random(centre.asLong());
        int taken = 0;
        for (BlockPos pos : BlockPos.betweenClosed(
                centre.offset(-reach, -reach, -reach), centre.offset(reach, reach, reach))) {
            // The cap counts blocks destroyed, not positions scanned; once reached, the rest of
            // the 29-block cube is left standing.
            if (taken >= MAX_STRIPPED) {
                break;
            }
            // Chance to strip is 1 - gap/RADIUS: certain at the centre, half at 7 blocks. A random
            // draw is taken only inside the sphere.
            double gap = Math.sqrt(centre.distSqr(pos));
            // Thinner the further out
            if (gap > RADIUS || rng.nextDouble() > 1.0 - gap / RADIUS) {
                continue;
            }
            if (soft(level.getBlockState(pos))) {
                // Copied because betweenClosed reuses one mutable position; false means nothing
                // drops.
                level.destroyBlock(pos.immutable(), false);
                taken++;
            }
        }
    }

    /** Foliage, flowers, saplings, tree-replaceable plants and vines. */
    private static boolean soft(BlockState state) {
        return state.is(BlockTags.LEAVES)
                || state.is(BlockTags.FLOWERS)
                || state.is(BlockTags.SAPLINGS)
                || state.is(BlockTags.REPLACEABLE_BY_TREES)
                || state.getBlock() instanceof VineBlock;
    }

    /**
     * Whether an entity is a thrown hammer.
     */
    public static boolean hammer(Entity entity) {
        return entity instanceof ThrownHammerEntity;
    }
}
