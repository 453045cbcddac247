/*
 * Turns the chest charge stored in the player's PowerData into a beam or a full blast. tick raises
 * the charge by one each tick, up to MAX_CHARGE, while the SOLDIER_BOY blast toggle is on. It also
 * sends the fraction to clients every third tick and spawns gold particles. release reads the
 * charge and resets it, then fires. Below 0.08 nothing happens. At full charge an area blast hits
 * everything and a nuke is spawned. Between those values a widening beam is traced. Struck players
 * go through depower, which either extends a suppression timer or removes every owned power. clear
 * resets the charge from outside this cycle.
 */
package com.galriria.supesmod.power;

import com.galriria.supesmod.entity.NukeEntity;
import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Chest blast: hold to charge, release to fire a beam along the view that widens with charge,
 * damages everything it passes and suppresses struck players' powers (stripping them at half
 * charge or more). A full charge instead hits every player and creature within FULL_RADIUS,
 * strips all players' powers and detonates a nuke.
 */
public final class SoldierBoy {

    private SoldierBoy() {}

    /** The only ability slot: charge the chest beam. */
    public static final int SLOT_BLAST = 0;
    /**
     * 60 ticks, which is 3 seconds at 20 ticks per second, gives a full charge.
     */
    public static final int MAX_CHARGE = 60;
    public static final int COLOR = 0xFFF2D43A;
    private static final double MAX_RANGE = 40.0;
    private static final double MAX_SPREAD = 5.0; // beam widening at full charge
    private static final float MAX_DAMAGE = 40.0F;
    /**
     * 2400 ticks, or 120 seconds.
     */
    private static final int MAX_SUPPRESS = 20 * 120; // longest suppression, in ticks

    private static final Vector3f GOLD = new Vector3f(0.95F, 0.83F, 0.23F);
    private static final int FIRE_TICKS = 20;
    public static final double FULL_RADIUS = 32.0; // reach of the full-charge blast
    private static final float PERMANENT_AT = 0.5F; // charge from which a beam strips powers

    /**
     * Maps the stored ticks to a fraction capped at 1. For example, 30 ticks gives 0.5.
     */
    public static float charge(PowerData data) {
        return Math.min(1F, data.getChestCharge() / (float) MAX_CHARGE);
    }

    /**
     * Charging needs both conditions: the current power is SOLDIER_BOY and the blast toggle is on.
     */
    public static boolean charging(PowerData data) {
        return data.getPower().orElse(null) == Power.SOLDIER_BOY && data.getToggle(SLOT_BLAST);
    }

    /** Charges the chest while the blast toggle is on; otherwise resets the charge. */
    public static void tick(ServerPlayer player, PowerData data) {
        // The charge is reset and broadcast only when it is non-zero, so an idle player sends no
        // packet each tick.
        if (!charging(data)) {
            if (data.getChestCharge() > 0) {
                data.setChestCharge(0);
                GalririaNetwork.broadcastChest(player, 0F);
            }
            return;
        }
        int was = data.getChestCharge();
        data.setChestCharge(Math.min(MAX_CHARGE, was + 1));
        float now = charge(data);
        // A broadcast needs the charge to have actually risen and to be a multiple of 3. Once the
        // charge is capped at 60, was equals the stored value and no more updates are sent.
        if (data.getChestCharge() != was && data.getChestCharge() % 3 == 0) {
            GalririaNetwork.broadcastChest(player, now);
        }
        ServerLevel level = player.serverLevel();
        Vec3 chest = chest(player);
        // The dust size grows from 1.2 with no charge to 2.2 at full charge.
        level.sendParticles(new DustParticleOptions(GOLD, 1.2F + now), chest.x, chest.y, chest.z,
                4, 0.22, 0.22, 0.22, 0.02);
        // Gold sparks on the nearby ground, spreading wider as the charge grows.
        if (player.tickCount % 2 == 0) {
            // The spark area grows from 3 blocks out with no charge to 10 at full charge.
            double reach = 3.0 + 7.0 * now;
            for (int i = 0; i < 6; i++) {
                double dx = (level.getRandom().nextDouble() - 0.5) * 2 * reach;
                double dz = (level.getRandom().nextDouble() - 0.5) * 2 * reach;
                BlockPos at = BlockPos.containing(player.getX() + dx, player.getY(), player.getZ() + dz);
                BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, at);
                // Sparks land only where the surface height is within 6 blocks of the player's
                // feet.
                if (Math.abs(top.getY() - player.getY()) <= 6.0) {
                    level.sendParticles(new DustParticleOptions(GOLD, 0.9F),
                            top.getX() + 0.5, top.getY() + 0.2, top.getZ() + 0.5, 1, 0.2, 0, 0.2, 0.06);
                }
            }
        }
        if (data.getChestCharge() % 20 == 0) {
            level.playSound(null, player.blockPosition(), SoundEvents.BEACON_AMBIENT,
                    SoundSource.PLAYERS, 1.4F, 0.6F + now);
        }
    }

    /**
     * The chest is taken as 62% of the bounding-box height above the feet.
     */
    private static Vec3 chest(ServerPlayer player) {
        return player.position().add(0, player.getBbHeight() * 0.62, 0);
    }

    /**
     * The charge is cleared before the threshold check, so even a release that does nothing resets
     * it. 4 ticks (0.067) fizzles and returns false, while 5 ticks (0.083) fires.
     */
    public static boolean release(ServerPlayer player, PowerData data) {
        float wound = charge(data);
        data.setChestCharge(0);
        GalririaNetwork.broadcastChest(player, 0F);
        if (wound < 0.08F) return false;
        ServerLevel level = player.serverLevel();
        Vec3 from = chest(player);
        // Only the full 60 ticks counts as full, because 59 ticks gives 0.983.
        boolean full = wound >= 0.999F;
        if (full) {
            // The area is an axis-aligned box that extends FULL_RADIUS in each direction, not a
            // sphere. Every player caught in it takes MAX_DAMAGE and loses all owned powers.
            for (ServerPlayer caught : level.getEntitiesOfClass(ServerPlayer.class,
                    new AABB(from, from).inflate(FULL_RADIUS), e -> e != player && e.isAlive())) {
                caught.hurt(player.damageSources().playerAttack(player), MAX_DAMAGE);
                depower(caught, true, 1F);
            }
            // ServerPlayer is excluded here, so the players handled above are not damaged a second
            // time.
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(from, from).inflate(FULL_RADIUS),
                    e -> e != player && e.isAlive() && !(e instanceof ServerPlayer))) {
                target.hurt(player.damageSources().playerAttack(player), MAX_DAMAGE);
            }
            level.playSound(null, player.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.PLAYERS, 4F, 0.5F);
            level.addFreshEntity(new NukeEntity(level, player.position(), 1F, player.getUUID()));
            return true;
        }
        GalririaNetwork.broadcastChest(player, 0F, 0.4F + 0.6F * wound);
        Vec3 look = player.getLookAngle();
        // The range runs from 35% to 100% of MAX_RANGE. For example, a charge of 0.5 gives 40 ×
        // 0.675 = 27 blocks.
        double range = MAX_RANGE * (0.35 + 0.65 * wound);
        Vec3 end = from.add(look.scale(range));
        BlockHitResult hit = level.clip(new ClipContext(from, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        // The beam ends at the first block it collides with, or at full range if it hits nothing.
        Vec3 stop = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : end;
        boolean permanent = wound >= PERMANENT_AT;
        double spread = MAX_SPREAD * wound;
        // Walk the beam in short steps, widening toward its end; each entity is struck once.
        Set<UUID> struck = new HashSet<>();
        // The sample points are spaced about 0.8 blocks apart, with at least one. A 27-block beam
        // gives 33 steps.
        int steps = Math.max(1, (int) (from.distanceTo(stop) / 0.8));
        for (int i = 1; i <= steps; i++) {
            Vec3 point = from.lerp(stop, (double) i / steps);
            // The half-width grows linearly along the beam from about 0.6 to 0.6 + spread. At a
            // charge of 0.5 it ends at 3.1.
            double width = 0.6 + spread * ((double) i / steps);
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(point, point).inflate(width),
                    e -> e != player && e.isAlive() && !struck.contains(e.getUUID()))) {
                // The boxes of neighbouring steps overlap, and the UUID set keeps an entity from
                // being hit at more than one step.
                struck.add(target.getUUID());
                // Damage scales with charge, so a charge of 0.5 deals 20.
                target.hurt(player.damageSources().playerAttack(player), MAX_DAMAGE * wound);
                // Only players are depowered. From PERMANENT_AT upward, their powers are stripped
                // instead of suppressed.
                if (target instanceof ServerPlayer caught) depower(caught, permanent, wound);
            }
        }
        level.playSound(null, player.blockPosition(), SoundEvents.BEACON_DEACTIVATE,
                SoundSource.PLAYERS, 2.4F, 0.7F);
        return true;
    }

    /** Suppresses the target's powers for a time scaled by the charge, or strips them all when full. */
    private static void depower(ServerPlayer target, boolean full, float wound) {
        PowerData data = target.getData(GalririaAttachments.POWER.get());
        // A target with no current power is left alone, even by the strip branch.
        if (data.getPowerId().isEmpty()) return;
        if (!full) {
            // Suppression lasts at least 40 ticks. A charge of 0.3 gives 720 ticks, shown as 36
            // seconds. An existing longer suppression is never shortened.
            int ticks = Math.max(40, Math.round(MAX_SUPPRESS * wound));
            if (data.getErasedTicks() < ticks) data.setErasedTicks(ticks);
            target.displayClientMessage(Component.translatable("power.galriria.soldier_boy.suppressed",
                    ticks / 20), true);
            return;
        }
        // The loop walks a snapshot, so it does not depend on whether removeOwnedPower changes the
        // collection that ownedPowerIds returns.
        List<String> owned = List.copyOf(data.ownedPowerIds());
        for (String id : owned) {
            PowerManager.removeOwnedPower(target, id);
        }
        // Passing false sends this notice to chat instead of the action bar.
        target.displayClientMessage(Component.translatable("power.galriria.soldier_boy.stripped"), false);
        if (target.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.LARGE_SMOKE, target.getX(), target.getY() + 1.0, target.getZ(),
                    60, 0.5, 1.0, 0.5, 0.05);
        }
    }

    /**
     * Resets the charge outside the tick cycle, and broadcasts only when there was charge to
     * clear.
     */
    public static void clear(ServerPlayer player) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        if (data.getChestCharge() > 0) {
            data.setChestCharge(0);
            GalririaNetwork.broadcastChest(player, 0F);
        }
    }
}
