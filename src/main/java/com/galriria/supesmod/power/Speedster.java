package com.galriria.supesmod.power;

import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.registry.GalririaAttachments;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <b>Speedforce</b> — gold and red (negative) variants share the same slots:
 * <ul>
 *   <li>0 SPEED      — running; the percent sets the level.</li>
 *   <li>1 VIBRATE    — vibrating.</li>
 *   <li>2 STOP TIME  — stopping time.</li>
 *   <li>3 PORTALS    — running flat out opens a portal to another dimension.</li>
 * </ul>
 *
 * <p><b>The levels.</b> The percent meter reads in fifths, levels 1..5.
 * Level 4 and up throws a bolt; level 5 opens portals.
 */
public final class Speedster {

    private Speedster() {
    }

    /* ----- slots -------------------------------------------------------- */

    public static final int SLOT_SPEED = 0;
    public static final int SLOT_PHASE = 1;
    public static final int SLOT_STOP = 2;
    /**
     * Slot 3 is the portal toggle that SpeedforceTravel reads, despite the name.
     */
    public static final int SLOT_TIME = 3;

    /* ----- the meter ---------------------------------------------------- */

    /** The lowest level. */
    public static final int MIN_LEVEL = 1;
    /**
     * Also sets the meter step: 100 / 5 = 20 percent per level.
     */
    public static final int MAX_LEVEL = 5;

    /** Level used while the speed percent is unset (0). */
    private static final int DEFAULT_LEVEL = 3;

    /** Movement speed multiplier added at each level, 1..5. */
    private static final double[] SPEED = {1.0, 2.2, 4.0, 7.0, 11.0};

    /** Lightning from the running level up. */
    public static final int BOLT_LEVEL = 4;

    /** The portal ability level up. */
    public static final int PORTAL_LEVEL = 5;

    /* ----- identification ---------------------------------------------- */

    /** {@code ARGB 0xFFE8D21E} — gold. */
    public static final int GOLD = 0xFF_E8_D2_1E;
    /** {@code ARGB 0xFFE02020} — deep red. */
    public static final int RED = 0xFF_E0_20_20;

    public static boolean isSpeedforce(Power power) {
        return power == Power.SPEEDFORCE || power == Power.NEGATIVE_SPEEDFORCE;
    }

    /**
     * Checks held power ids, unlike isSpeedforce, which tests a single Power value.
     */
    public static boolean isSpeedster(Player player) {
        PowerData data = player.getData(GalririaAttachments.POWER);
        return data.hasPowerId(Power.SPEEDFORCE.id())
                || data.hasPowerId(Power.NEGATIVE_SPEEDFORCE.id());
    }

    /** The flame colour for a given Speedforce power. */
    public static int colourOf(Power power) {
        // Anything but negative Speedforce, null included, gets gold.
        return power == Power.NEGATIVE_SPEEDFORCE ? RED : GOLD;
    }

    /* ----- reading the wire -------------------------------------------- */

    /** True if the run toggle is on, either forcefield. */
    public static boolean running(PowerData data) {
        // Counts the toggle when held under either Speedforce power id.
        return ownedToggle(data, SLOT_SPEED);
    }

    /** A toggle counts only when held under one of the two Speedforce powers. */
    private static boolean ownedToggle(PowerData data, int slot) {
        return data.toggleFor(Power.SPEEDFORCE.id(), slot)
                || data.toggleFor(Power.NEGATIVE_SPEEDFORCE.id(), slot);
    }

    /** The level, 1..5. At percent 0 the default level applies. */
    public static int level(PowerData data) {
        int percent = data.getPercent(SLOT_SPEED);
        // A percent of 0 or below reads as level 3, not as the lowest level.
        if (percent <= 0) return DEFAULT_LEVEL;
        // Rounds percent / 20 and clamps to 1..5. 30 gives 1.5, rounded to 2; 50 gives 2.5,
        // rounded to 3; 9 gives 0.45, rounded to 0 and raised to 1.
        return Math.max(MIN_LEVEL, Math.min(MAX_LEVEL, Math.round(percent / (float) (100 / MAX_LEVEL))));
    }

    /** The percent that reads as {@code level}. */
    public static int percentFor(int level) {
        // Clamps first, then scales: level 3 gives 60, level 7 gives 100. level(percentFor(n))
        // returns n for 1..5.
        return Math.max(MIN_LEVEL, Math.min(MAX_LEVEL, level)) * (100 / MAX_LEVEL);
    }

    /** The running level, or 0 when the run is off. */
    public static int activeLevel(Player player) {
        PowerData data = player.getData(GalririaAttachments.POWER);
        return running(data) ? level(data) : 0;
    }

    /** Horizontal speed, squared, from his own movement. */
    public static double groundSpeedSqr(ServerPlayer player) {
        Vec3 m = player.getKnownMovement();
        // Vertical movement is ignored, so falling or jumping alone does not count.
        return m.x * m.x + m.z * m.z;
    }

    /** Moving at all, horizontally. */
    public static boolean moving(ServerPlayer player) {
        // The squared threshold 0.01 means faster than 0.1 blocks per tick horizontally.
        return groundSpeedSqr(player) > 1.0e-2;
    }

    /* ----- per-tick ----------------------------------------------------- */

    /** Per tick: bolt cooldown, speed modifier, flame sync, time stop and portal travel. */
    public static void tick(ServerPlayer player, PowerData data) {
        // The bolt cooldown counts down here once per tick, so it only advances while this tick is
        // called.
        if (data.getBoltCooldown() > 0) data.setBoltCooldown(data.getBoltCooldown() - 1);

        int at = running(data) ? level(data) : 0;
        // Level 0 when the run is off removes the modifier.
        applySpeed(player, at);

        // Broadcast the speed level only when it changes.
        if (at != data.getSpeedShown()) {
            data.setSpeedShown(at);
            GalririaNetwork.broadcastSpeed(player, at,
                    colourOf(data.getPower().orElse(null)));
        }

        TimeStone.tickStopFor(player, data);
        // Travel ticks even with the run off, so a portal can still close and a corridor crossing
        // can still count still ticks.
        SpeedforceTravel.tick(player, data);
    }

    /** Id of the movement speed modifier. */
    private static final ResourceLocation SPEED_ID =
            ResourceLocation.fromNamespaceAndPath("galriria", "speedforce_run");

    private static void applySpeed(ServerPlayer player, int level) {
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        AttributeModifier existing = speed.getModifier(SPEED_ID);

        // level() keeps levels in 1..5, so the index stays in 0..4.
        double want = level <= 0 ? 0.0 : SPEED[level - 1];
        if (want <= 0.0) {
            if (existing != null) speed.removeModifier(SPEED_ID);
            return;
        }
        if (existing != null) {
            // Leaves a matching modifier alone instead of removing and re-adding it every tick.
            if (Math.abs(existing.amount() - want) < 1.0e-6) return;
            speed.removeModifier(SPEED_ID);
        }
        // ADD_MULTIPLIED_TOTAL scales the total by 1 + amount: level 1 doubles the speed, and
        // level 5 multiplies it by 12. The modifier is transient, so it is not saved with the
        // player.
        speed.addTransientModifier(new AttributeModifier(SPEED_ID, want,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    /* ----- the bolt (level 4+) ------------------------------------------ */

    /** Damage dealt to each entity near the impact. */
    private static final float BOLT_DAMAGE = 9.0F;
    /** Reach of the bolt, in blocks. */
    private static final double BOLT_RANGE = 48.0;

    /**
     * Throws a visual lightning bolt where he looks, damaging what is near the
     * impact. Needs the run on at the bolt level and the player moving.
     */
    public static boolean throwBolt(ServerPlayer player, PowerData data) {
        Power power = data.getPower().orElse(null);
        if (!isSpeedforce(power)) return false;
        if (!running(data) || level(data) < BOLT_LEVEL) {
            player.displayClientMessage(Component.translatable("power.galriria.speed.too_slow"), true);
            return false;
        }
        // Checked before the cooldown so a throw while standing still costs nothing.
        if (!moving(player)) {
            player.displayClientMessage(Component.translatable("power.galriria.speed.stood_still"), true);
            return false;
        }
        if (data.getBoltCooldown() > 0) return false;
        // The cooldown starts before the bolt is placed, so every throw that gets this far spends
        // it.
        data.setBoltCooldown(PowerAbility.SPEED_BOLT.cooldownTicks());

        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(BOLT_RANGE));
        BlockHitResult hit = level.clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));

        // A miss puts the impact at the far end of the 48-block ray, in the air.
        Vec3 at = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : end;

        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
        if (bolt != null) {
            bolt.moveTo(at.x, at.y, at.z);
            bolt.setCause(player);
            // Visual only, so the bolt itself deals no damage; the damage below is dealt
            // separately.
            bolt.setVisualOnly(true);
            level.addFreshEntity(bolt);
        }

        // Dust particles in the power's colour trace the bolt.
        int colour = colourOf(power);
        // Unpacks the RGB bytes and drops alpha. GOLD gives 232, 210, 30 over 255, about 0.91,
        // 0.82, 0.12.
        Vector3f rgb = new Vector3f(((colour >> 16) & 0xFF) / 255.0F,
                ((colour >> 8) & 0xFF) / 255.0F, (colour & 0xFF) / 255.0F);
        for (int i = 0; i < 24; i++) {
            // i runs 0..23, so the trail stops one step short of the impact, which gets its own
            // larger burst.
            Vec3 pt = eye.lerp(at, i / 24.0);
            level.sendParticles(new DustParticleOptions(rgb, 1.8F),
                    pt.x, pt.y, pt.z, 2, 0.15, 0.15, 0.15, 0.0);
        }
        level.sendParticles(new DustParticleOptions(rgb, 3.0F),
                at.x, at.y, at.z, 60, 0.8, 0.8, 0.8, 0.1);

        // Damage everything alive near the impact except the thrower.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(3.0), e -> e != player && e.isAlive())) {
            // The search box is a cube reaching 3 blocks from the impact on every axis. Each
            // target takes 9 as player attack damage.
            target.hurt(player.damageSources().playerAttack(player), BOLT_DAMAGE);
        }

        level.playSound(null, BlockPos.containing(at), SoundEvents.LIGHTNING_BOLT_IMPACT,
                SoundSource.PLAYERS, 2.0F, 1.4F);
        return true;
    }

    /* ----- slot readers ------------------------------------------------- */

    /** True if the stop toggle is on, either forcefield. */
    public static boolean stopping(PowerData data) {
        return ownedToggle(data, SLOT_STOP);
    }

    /** True if he is vibrating. */
    public static boolean vibrating(PowerData data) {
        // Either the vibrating flag or the vibrate toggle is enough.
        return isSpeedforce(data.getPower().orElse(null))
                && (data.isVibrating() || data.getToggle(SLOT_PHASE));
    }

    /** Call when the vibrate slot goes active or inactive. */
    public static void broadcastVibration(ServerPlayer player, PowerData data) {
        // The flag lets clients tell red from gold.
        GalririaNetwork.broadcastVibration(player, vibrating(data),
                data.getPower().orElse(null) == Power.NEGATIVE_SPEEDFORCE);
    }

    /* ----- cleanup ------------------------------------------------------ */

    /** Drop the speed, the flame, the time stop, the run and the vibration. */
    public static void clear(ServerPlayer player) {
        applySpeed(player, 0);
        PowerData data = player.getData(GalririaAttachments.POWER);
        if (data.getSpeedShown() != 0) {
            data.setSpeedShown(0);
            // Level 0 goes out with gold whatever the power.
            GalririaNetwork.broadcastSpeed(player, 0, Speedster.GOLD);
        }
        // Thaw frozen time unless time stop is still on.
        if (!TimeStone.stopping(data)) {
            TimeStone.thawFor(player);
        }
        // Closes an open portal and drops the wind-up; a corridor crossing is left running.
        SpeedforceTravel.clear(player);

        PowerData data2 = player.getData(GalririaAttachments.POWER);
        if (data2.isVibrating()) {
            data2.setVibrating(false);
        }
        // Clients are told vibration is off even when the flag was already clear.
        GalririaNetwork.broadcastVibration(player, false, false);
    }
}
