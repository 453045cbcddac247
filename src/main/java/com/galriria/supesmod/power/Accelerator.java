package com.galriria.supesmod.power;

import com.galriria.supesmod.registry.GalririaAttachments;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The particle accelerator origin: a struck player is held in a lightning phase, dissolves,
 * spends a while in a speed force realm if that dimension exists, and is then granted a power.
 */
public final class Accelerator {

    /** Lightning phase length, then the dissolve phase length. */
    public static final int WAVE_TICKS = 70;
    public static final int DISSOLVE_TICKS = 90;
    /** Time in the speed force realm (only when the realm dimension exists): 60 seconds. */
    public static final int REALM_TICKS = 60 * 20;

    /**
     * Lightning waves: {tick offset, strike count}.
     */
    private static final int[][] WAVES = {{0, 8}, {18, 12}, {36, 16}, {54, 20}};
    private static final int TOTAL = WAVE_TICKS + DISSOLVE_TICKS;

    private static final ResourceKey<Level> GOLD = realm("speedforce");
    private static final ResourceKey<Level> RED = realm("negative_speedforce");

    private static ResourceKey<Level> realm(String path) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("galriria", path));
    }

    /** Strength II or higher selects the negative speed force. */
    public static Power becoming(ServerPlayer player) {
        MobEffectInstance overdrive = player.getEffect(MobEffects.DAMAGE_BOOST);
        // Amplifier 1 is Strength II.
        return overdrive != null && overdrive.getAmplifier() >= 1
                ? Power.NEGATIVE_SPEEDFORCE : Power.SPEEDFORCE;
    }

    public static boolean dissolving(Player player) {
        return player.getData(GalririaAttachments.DISSOLVE_END.get()) > player.level().getGameTime();
    }

    public static boolean inRealm(Player player) {
        return player.getData(GalririaAttachments.SPEEDFORCE_UNTIL.get()) > player.level().getGameTime();
    }

    /** True while dissolving or in the realm. */
    public static boolean sheltered(Player player) {
        return dissolving(player) || inRealm(player);
    }

    /** 0 during the lightning phase, then ramps 0→1 through the dissolve; -1 if no dissolve is set. */
    public static float dissolveProgress(Player player) {
        long end = player.getData(GalririaAttachments.DISSOLVE_END.get());
        if (end <= 0) return -1f;
        // Ticks since the strike, since DISSOLVE_END was set to strike time + TOTAL. With TOTAL
        // 160 and a strike at 1000, end is 1160; at 1100 elapsed is 100, so progress is (100 - 70)
        // / 90 ≈ 0.33.
        long elapsed = TOTAL - (end - player.level().getGameTime());
        if (elapsed < WAVE_TICKS) return 0f;
        return Math.max(0f, Math.min(1f, (elapsed - WAVE_TICKS) / (float) DISSOLVE_TICKS));
    }

    /**
     * Starts the sequence: records the pending power, when the dissolve ends and the machine
     * position to return to.
     */
    public static void strike(ServerLevel level, ServerPlayer player, Power becoming, net.minecraft.core.BlockPos machine) {
        player.setData(GalririaAttachments.ACCELERATOR_PENDING.get(), becoming.id());
        // One deadline covers both the lightning and the dissolve phases, so dissolving() is
        // already true during the lightning.
        player.setData(GalririaAttachments.DISSOLVE_END.get(), level.getGameTime() + TOTAL);
        // return point: "dimension;x;y;z" of the machine
        player.setData(GalririaAttachments.ACCELERATOR_RETURN.get(), level.dimension().location()
                + ";" + machine.getX() + ";" + machine.getY() + ";" + machine.getZ());
        player.displayClientMessage(Component.translatable("power.galriria.accelerator.struck"), true);
    }

    public static void tick(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();

        long dissolveEnd = player.getData(GalririaAttachments.DISSOLVE_END.get());
        if (dissolveEnd > 0) {
            if (now >= dissolveEnd) {
                // Cleared before moving on so the next tick does not start the transfer again; a
                // zero end also makes dissolveProgress return -1.
                player.setData(GalririaAttachments.DISSOLVE_END.get(), 0L);
                intoTheSpeedForce(level, player);
            } else {
                long elapsed = TOTAL - (dissolveEnd - now);
                if (elapsed < WAVE_TICKS) shocked(level, player, elapsed);
                else comingApart(level, player, (elapsed - WAVE_TICKS) / (float) DISSOLVE_TICKS);
            }
            // While a sequence is pending, the realm timer is never checked in the same tick.
            return;
        }

        long until = player.getData(GalririaAttachments.SPEEDFORCE_UNTIL.get());
        if (until > 0) {
            if (now < until) inside(level, player, until - now);
            else {
                player.setData(GalririaAttachments.SPEEDFORCE_UNTIL.get(), 0L);
                putBack(player);
            }
        }
    }

    /** Lightning phase: holds the player in place and strikes rings of visual lightning around them. */
    private static void shocked(ServerLevel level, ServerPlayer player, long elapsed) {
        // held in place
        player.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        // Marks the velocity to be sent to the client, so the hold also applies on the client.
        player.hurtMarked = true;
        player.fallDistance = 0f;
        for (int[] wave : WAVES) {
            // Waves fire only on an exact tick match, so each ring strikes once; every offset is
            // below WAVE_TICKS.
            if (elapsed == wave[0]) {
                // the ring widens with each wave's bolt count
                double radius = 1.5 + (wave[1] - 8) * 0.45;
                for (int i = 0; i < wave[1]; i++) {
                    // The wave offset turns each ring, by 1.62 radians for the wave at 18, so its
                    // bolts do not line up with the previous ring.
                    double a = (double) i / wave[1] * Math.PI * 2 + wave[0] * 0.09;
                    bolt(level, player.getX() + Math.cos(a) * radius, player.getZ() + Math.sin(a) * radius);
                }
                level.playSound(null, player.blockPosition(), SoundEvents.LIGHTNING_BOLT_THUNDER,
                        SoundSource.WEATHER, 4f, 0.7f + wave[0] * 0.004f);
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, player.getX(), player.getY() + 1,
                        player.getZ(), 60, 0.6, 1.0, 0.6, 0.6);
            }
        }
        // sparks around them every other tick
        if (player.tickCount % 2 == 0) {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, player.getX(), player.getY() + 1,
                    player.getZ(), 3, 0.35, 0.9, 0.35, 0.08);
        }
    }

    /** A visual-only lightning bolt at ground height. */
    private static void bolt(ServerLevel level, double x, double z) {
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
        if (bolt == null) return;
        bolt.moveTo(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) x, (int) z), z);
        bolt.setVisualOnly(true);
        level.addFreshEntity(bolt);
    }

    /**
     * Dissolve phase: sparks build up, then the player turns invisible and a particle column
     * rises away from them.
     */
    private static void comingApart(ServerLevel level, ServerPlayer player, float progress) {
        player.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        player.hurtMarked = true;
        player.fallDistance = 0f;
        double x = player.getX(), y = player.getY() + 1.0, z = player.getZ();
        // At 0.55 progress, about 50 ticks into the dissolve, the build-up turns into the break.
        if (progress < 0.55f) {
            // build-up before the break
            float g = progress / 0.55f;
            level.sendParticles(ParticleTypes.END_ROD, x, y, z, 2 + (int) (g * 14), 0.32, 0.85, 0.32, 0.02 + g * 0.05);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, y, z, 4 + (int) (g * 26), 0.35, 0.9, 0.35, 0.05 + g * 0.20);
            if (player.tickCount % 5 == 0)
                level.playSound(null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.5f, 0.7f + g * 1.1f);
        } else {
            // Invisibility works as a once-only flag, so the flash and sound play only on the
            // first tick after the break.
            if (!player.isInvisible()) {
                player.setInvisible(true);
                level.sendParticles(ParticleTypes.FLASH, x, y, z, 4, 0.2, 0.3, 0.2, 0);
                level.sendParticles(ParticleTypes.END_ROD, x, y, z, 80, 0.4, 0.9, 0.4, 0.45);
                level.playSound(null, player.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.4f, 1.9f);
            }
            // Rescales the last 0.45 of progress to 0..1. At progress 0.775 this gives 0.5, so
            // rise is 4.5 blocks, spread is 1.75 and dust is 8.
            float disintegrating = (progress - 0.55f) / 0.45f;
            double rise = y + disintegrating * 9.0;
            double spread = 7.0 * disintegrating * disintegrating;
            // Keeps at least one particle as the column fades to nothing.
            int dust = Math.max(1, (int) (16 * (1f - disintegrating)));
            // a thinning column that climbs and drifts away
            level.sendParticles(ParticleTypes.END_ROD, x + spread * 0.35, rise, z - spread, dust, 0.25 + disintegrating, 0.3, 0.25 + disintegrating, 0.03);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, x + spread * 0.35, rise, z - spread, dust * 2, 0.3 + disintegrating, 0.35, 0.3 + disintegrating, 0.12);
        }
    }

    /**
     * End of the dissolve. Without the realm dimension the power is granted on the spot;
     * otherwise the player is sent into the realm for REALM_TICKS together with an echo.
     */
    private static void intoTheSpeedForce(ServerLevel level, ServerPlayer player) {
        Power becoming = pending(player);
        // The realm follows the pending power. Without that dimension, SPEEDFORCE_UNTIL is never
        // set, so putBack never runs.
        ServerLevel realmLevel = player.server.getLevel(becoming == Power.NEGATIVE_SPEEDFORCE ? RED : GOLD);
        if (realmLevel == null) {
            player.setInvisible(false);
            grant(player, becoming);
            return;
        }
        level.sendParticles(ParticleTypes.FLASH, player.getX(), player.getY() + 1, player.getZ(), 6, 0.2, 0.4, 0.2, 0);
        player.setInvisible(false);
        // An empty relative set means absolute coordinates; pitch is reset to level.
        player.teleportTo(realmLevel, 0.5, 2.0, 0.5, java.util.Set.of(), player.getYRot(), 0f);
        player.resetFallDistance();
        // The deadline is taken from the realm level's clock, which tick reads through
        // player.level() once the player is there.
        player.setData(GalririaAttachments.SPEEDFORCE_UNTIL.get(), realmLevel.getGameTime() + REALM_TICKS);
        realmLevel.playSound(null, player.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.6f, 1.4f);
        realmLevel.addFreshEntity(new com.galriria.supesmod.entity.SpeedforceEchoEntity(realmLevel, player));
        player.displayClientMessage(Component.translatable("power.galriria.accelerator.inside"), false);
    }

    /** Realm time: kept fed; speed and a countdown until the last 10 seconds, then held in place. */
    private static void inside(ServerLevel level, ServerPlayer player, long left) {
        player.resetFallDistance();
        player.getFoodData().setFoodLevel(20);
        // 200 ticks is the last 10 seconds.
        if (left <= 200) {
            // last 10 seconds: held still
            player.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            player.hurtMarked = true;
            if (left % 20 == 0)
                level.sendParticles(ParticleTypes.END_ROD, player.getX(), player.getY() + 1.2, player.getZ(), 8, 0.4, 0.5, 0.4, 0.02);
        } else {
            // A 40-tick effect is renewed every tick, so it never lapses here. It wears off within
            // 2 seconds once the hold begins.
            player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.MOVEMENT_SPEED, 40, 1, false, false, false));
            if (left % 20 == 0)
                player.displayClientMessage(Component.translatable("power.galriria.accelerator.counting", left / 20), true);
            if (player.tickCount % 3 == 0)
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, player.getX(), player.getY() + 1,
                        player.getZ(), 4, 0.5, 1.0, 0.5, 0.25);
        }
    }

    /**
     * Leaves the realm: removes the player's echoes, returns them next to the machine if the
     * stored return point is valid, heals them and grants the pending power.
     */
    private static void putBack(ServerPlayer player) {
        if (player.level() instanceof ServerLevel realmLevel) {
            for (com.galriria.supesmod.entity.SpeedforceEchoEntity echo : realmLevel.getEntitiesOfClass(
                    com.galriria.supesmod.entity.SpeedforceEchoEntity.class, player.getBoundingBox().inflate(64))) {
                if (player.getUUID().equals(echo.ownerId()))
                    echo.discard();
            }
        }
        String home = player.getData(GalririaAttachments.ACCELERATOR_RETURN.get());
        // The stored point is cleared before it is parsed, so a bad value is never read twice.
        player.setData(GalririaAttachments.ACCELERATOR_RETURN.get(), "");
        player.setInvisible(false);
        ServerLevel level = null;
        // If parsing fails, level stays null and the player is not moved.
        double x = player.getX(), y = player.getY(), z = player.getZ();
        String[] parts = home.split(";");
        // The format written by strike is "dimension;x;y;z". A dimension id uses ':' rather than
        // ';', so a valid value splits into four parts.
        if (parts.length == 4) {
            level = player.server.getLevel(net.minecraft.resources.ResourceKey.create(
                    net.minecraft.core.registries.Registries.DIMENSION,
                    net.minecraft.resources.ResourceLocation.parse(parts[0])));
            try {
                // two blocks north of the machine
                x = Integer.parseInt(parts[1]) + 0.5;
                y = Integer.parseInt(parts[2]) + 1.0;
                // Negative z is north. A machine at (10, 64, -5) returns the player to (10.5,
                // 65.0, -6.5).
                z = Integer.parseInt(parts[3]) - 2.0 + 0.5;
            } catch (NumberFormatException ignored) {
                level = null;
            }
        }
        if (level != null)
            player.teleportTo(level, x, y, z, java.util.Set.of(), player.getYRot(), 0f);
        player.resetFallDistance();
        player.setHealth(player.getMaxHealth());
        // Read before grant, because grant clears the pending id.
        Power woken = pending(player);
        grant(player, woken);
        // Uses the player's level after any teleport, so the effects appear at the return point.
        if (player.level() instanceof ServerLevel out) {
            out.sendParticles(ParticleTypes.ELECTRIC_SPARK, player.getX(), player.getY() + 1,
                    player.getZ(), 90, 0.6, 1.0, 0.6, 0.4);
            out.playSound(null, player.blockPosition(), SoundEvents.LIGHTNING_BOLT_THUNDER,
                    SoundSource.PLAYERS, 1.2f, 1.4f);
        }
    }

    private static Power pending(ServerPlayer player) {
        // An empty or unknown id falls back to SPEEDFORCE.
        return Power.byId(player.getData(GalririaAttachments.ACCELERATOR_PENDING.get()))
                .orElse(Power.SPEEDFORCE);
    }

    /** Clears the pending power and grants it only if the player has no power yet. */
    private static void grant(ServerPlayer player, Power power) {
        // Cleared first. The power is granted only if the player has none, while the speed boost
        // and message are always given.
        player.setData(GalririaAttachments.ACCELERATOR_PENDING.get(), "");
        if (PowerManager.get(player).isEmpty())
            PowerManager.grant(player, power);
        player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.MOVEMENT_SPEED, 100, 2, false, false, false));
        player.displayClientMessage(
                Component.translatable("power.galriria.accelerator.awakened", Component.translatable(power.nameKey())), true);
    }

}
