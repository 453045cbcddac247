package com.galriria.supesmod.power;

import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.registry.GalririaAttachments;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The symbiote's tendrils. While toggled out they give step assist, periodically strike and knock
 * back nearby enemies, and can launch the wearer along the look direction.
 */
public final class Tendrils {

    public static final int COUNT = 4;

    private static final double REACH = 4.5;
    /** Ticks between tendril strikes on nearby enemies. */
    private static final int CADENCE = 12;
    private static final float DAMAGE = 6.0f;

    /** Launch velocity factors: horizontal, look-pitch and flat-arc components. */
    private static final double THROW_HORIZONTAL = 0.95;
    private static final double THROW_VERTICAL = 0.62;
    private static final double THROW_ARC = 0.34;


    private Tendrils() {}

    /** Whether the symbiote's tendril toggle is on. */
    public static boolean out(Player player) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        return out(data);
    }

    public static boolean out(PowerData data) {
        if (!data.hasPowerId(Power.SYMBIOTE.id())) return false;
        // A missing symbiote entry counts as not tainted, and the tainted flag picks which toggle
        // slot holds the tendrils.
        boolean tainted = data.symbiote().map(PowerData.Owned::arachnidSkin).orElse(false);
        return data.toggleFor(Power.SYMBIOTE.id(),
                SymbioteAbilities.tendrilSlot(tainted));
    }

    /** Extra step height granted while the tendrils are out. */
    private static final double STEP_HEIGHT = 0.6;

    private static final net.minecraft.resources.ResourceLocation STEP_ID =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("galriria", "tendril_step");

    /** Adds the step-height modifier when wanted and removes it otherwise. */
    private static void stepAssist(ServerPlayer player, boolean wanted) {
        var step = player.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.STEP_HEIGHT);
        if (step == null) return;
        // Runs every tick, so the add is guarded by this check and the same modifier id is never
        // applied twice.
        boolean has = step.getModifier(STEP_ID) != null;
        if (wanted && !has) {
            step.addTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                    STEP_ID, STEP_HEIGHT,
                    net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE));
        } else if (!wanted && has) {
            step.removeModifier(STEP_ID);
        }
    }

    /** Removes the tendril step assist. */
    public static void clear(ServerPlayer player) {
        stepAssist(player, false);
    }

    /** Returns true when a plausible player step has just happened and hasn't started a cooldown. */
    private static boolean tookAStep(ServerPlayer player, PowerData data) {
        // The last Y is stored before the cooldown check, so each climb is measured against the
        // previous tick only, cooldown or not.
        double now = player.getY();
        double climbed = now - data.getTendrilLastY();
        data.setTendrilLastY(now);
        // During the cooldown just keep tracking the altitude.
        if (data.getTendrilStepCooldown() > 0) {
            data.setTendrilStepCooldown(data.getTendrilStepCooldown() - 1);
            return false;
        }
        // Must be a step up, only on the ground and moving horizontally, but not too large a climb.
        net.minecraft.world.phys.Vec3 m = player.getDeltaMovement();
        // Compares squared horizontal speed against 0.04 blocks per tick, squared to 0.0016, to
        // avoid a square root.
        boolean walking = m.x * m.x + m.z * m.z > 0.04 * 0.04;
        if (player.onGround()
                && walking
                && climbed >= 0.35 && climbed <= 1.6) {
            // The next 8 ticks only decrement this, so one step gives one push effect.
            data.setTendrilStepCooldown(8); // 8 ticks
            return true;
        }
        return false;
    }

    /** Per-tick tendril update: step assist, step effects and periodic strikes on nearby enemies. */
    public static void tick(ServerPlayer player, com.galriria.supesmod.power.PowerData data) {
        boolean out = out(data);
        // Applied before the early return, so putting the tendrils away removes the step assist on
        // the very next tick.
        stepAssist(player, out);
        if (!out) return;
        if (tookAStep(player, data))
            com.galriria.supesmod.network.GalririaNetwork.broadcastTendrilPush(player, true);

        ServerLevel level = player.serverLevel();

        // Strike nearby enemies every CADENCE ticks.
        if (player.tickCount % CADENCE != 0) return;

        AABB around = player.getBoundingBox().inflate(REACH);
        int struck = 0;
        LivingEntity first = null;
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, around,
                e -> e != player && e.isAlive() && e instanceof Enemy)) {
            if (first == null) first = target;
            target.hurt(player.damageSources().playerAttack(player), DAMAGE);
            Vec3 away = target.position().subtract(player.position()).normalize();
            // Knockback pushes opposite to the vector it is given, so the negated offset drives
            // the target away from the player.
            target.knockback(0.4, -away.x, -away.z);
            // Marks the changed velocity so it is sent to clients.
            target.hurtMarked = true;
            // At most 4 enemies are hit per strike.
            if (++struck >= 4) break;
        }
        if (struck > 0 && first != null)
            GalririaNetwork.broadcastTendrilStrike(player, first.getId());
        if (struck > 0) level.playSound(null, player.blockPosition(),
                SoundEvents.SLIME_ATTACK, SoundSource.PLAYERS, 0.8f, 0.7f);
    }

    /**
     * Launches the player along the look direction with an upward arc and resets fall distance.
     */
    public static void launch(ServerPlayer player) {
        // The planar magnitude of the look-vector, which is the effective magnitude of the horizontal throw.
        net.minecraft.world.phys.Vec3 aim = player.getLookAngle();
        // For a unit look vector this equals the cosine of the pitch: 1 looking level, about 0.707
        // at 45 degrees, 0 straight up or down.
        double flat = Math.sqrt(aim.x * aim.x + aim.z * aim.z);

        double vx = 0;
        double vz = 0;
        net.minecraft.world.phys.Vec3 horizontal = new net.minecraft.world.phys.Vec3(aim.x, 0, aim.z);
        // Looking straight up or down leaves no horizontal direction to normalize, so the throw is
        // purely vertical.
        if (horizontal.lengthSqr() > 0.0001) {
            net.minecraft.world.phys.Vec3 dir = horizontal.normalize();
            // Horizontal unit direction scaled by the planar magnitude.
            vx = dir.x * THROW_HORIZONTAL * flat;
            vz = dir.z * THROW_HORIZONTAL * flat;
        }

        // Looking level gives 0.34 + 0.42 = 0.76; 45 degrees up gives about 0.44 + 0.24 + 0.42 =
        // 1.10; straight down gives −0.62 + 0.42 = −0.20.
        double vy = THROW_VERTICAL * aim.y + THROW_ARC * flat + 0.42;

        player.setDeltaMovement(vx, vy, vz);
        player.hasImpulse = true;
        // Clears any fall already built up, so a launch in mid-fall does not carry that fall
        // damage.
        player.fallDistance = 0f;
        // The client moves its own player, so the new velocity is sent explicitly.
        player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket(player));

        ServerLevel level = player.serverLevel();
        level.playSound(null, player.blockPosition(),
                SoundEvents.SLIME_JUMP, SoundSource.PLAYERS, 0.9f, 0.6f);
        GalririaNetwork.broadcastTendrilPush(player, false);
    }
}
