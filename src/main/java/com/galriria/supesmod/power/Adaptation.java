package com.galriria.supesmod.power;

import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;

/**
 * Adaptation's constant trickle: a top-up of whatever ailment it's straining under, recast well
 * before it lapses, and, only on a hit that would end him, an escape to open ground up to
 * {@link #ESCAPE_RANGE} blocks away.
 */
public final class Adaptation {
    private Adaptation() {}

    /** Hotkey slot for the escape. */
    public static final int SLOT_ESCAPE = 0;
    /** Ticks before the escape can fire again. */
    public static final int ESCAPE_COOLDOWN = 3600;

    /**
     * Holds the game time at which the escape is ready again. A player who has never escaped has
     * no entry, which reads as 0, so the first lethal hit can always trigger it.
     */
    private static final String ESCAPE_KEY = "galriria_adaptation_escape_until";
    /** Farthest distance, in blocks, the escape may carry him. */
    private static final int ESCAPE_RANGE = 64;
    /** Recast an ailment's effect once it has fewer than this many ticks left. */
    private static final int TOP_UP = 60;

    /**
     * This reads the attachment directly, whereas tick relies on the PowerData its caller passes
     * in.
     */
    public static boolean has(Player player) {
        return player.getData(GalririaAttachments.POWER.get()).hasPowerId(Power.ADAPTATION.id());
    }

    /** Ambient pass: cheap effect top-ups, plus Slow Falling when a fall would kill him. */
    public static void tick(ServerPlayer player, PowerData data) {
        if (!data.hasPowerId(Power.ADAPTATION.id())) return;

        // Either test is enough: eyes under water, or body in water. So wading and full submersion
        // both get the top-up.
        if (player.isEyeInFluid(FluidTags.WATER) || player.isInWater()) {
            give(player, MobEffects.WATER_BREATHING);
            give(player, MobEffects.DOLPHINS_GRACE);
        }
        if (player.isOnFire() || player.isInLava()
                || player.level().getFluidState(player.blockPosition()).getType() == Fluids.LAVA) {
            give(player, MobEffects.FIRE_RESISTANCE);
        }
        // A fall his accumulated height will convert to certain death: Slow Falling only then,
        // re-asserted while he's still falling.
        if (fallWouldKill(player)) give(player, MobEffects.SLOW_FALLING);
    }

    /** True only while falling and the fall damage so far would be lethal. */
    private static boolean fallWouldKill(ServerPlayer player) {
        if (player.onGround() || player.getDeltaMovement().y >= 0) return false; // not actually falling
        // This mirrors the base fall-damage rule of one point per block past the first three. It
        // ignores armour, effects and landing blocks. For example, 23 blocks fallen gives 20
        // damage, which is lethal at 20 health.
        float damage = player.fallDistance - 3.0F;
        return damage > 0 && damage >= player.getHealth();
    }

    private static void give(ServerPlayer player, Holder<MobEffect> effect) {
        MobEffectInstance existing = player.getEffect(effect);
        // Casting for 120 ticks and recasting under 60 keeps the effect unbroken. It refreshes
        // roughly every 60 ticks rather than every tick.
        if (existing == null || existing.getDuration() < TOP_UP) {
            // Not ambient, no particles, icon shown.
            player.addEffect(new MobEffectInstance(effect, TOP_UP * 2, 0, false, false, true));
        }
    }

    /**
     * The desperate form: only when {@code incoming} is at least his current health, and only once
     * {@link #ESCAPE_COOLDOWN} has run since the last escape. Returns true if it fired.
     */
    public static boolean escape(ServerPlayer player, float incoming, DamageSource source) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        if (!data.hasPowerId(Power.ADAPTATION.id())) return false;
        // Damage equal to his current health counts as lethal and qualifies.
        if (incoming < player.getHealth()) return false; // not lethal

        long now = player.level().getGameTime();
        if (now < player.getPersistentData().getLong(ESCAPE_KEY)) return false; // still cooling down

        // The cooldown is only stamped after a successful displacement, so a failed search costs
        // nothing and the next lethal hit tries again.
        if (!displace(player)) return false; // no viable ground in range; leave the hit to land

        player.getPersistentData().putLong(ESCAPE_KEY, now + ESCAPE_COOLDOWN);
        player.setData(GalririaAttachments.POWER.get(), data);
        PowerManager.sync(player); // commit + push to the client
        player.displayClientMessage(
                Component.translatable("power.galriria.adaptation.escaped").withStyle(ChatFormatting.AQUA), true);
        return true;
    }

    /**
     * Teleport him to open ground 16 to {@link #ESCAPE_RANGE} blocks away in a random direction,
     * trying up to 24 spots. Returns false if none was free.
     */
    private static boolean displace(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        RandomSource rng = player.getRandom();
        for (int attempt = 0; attempt < 24; attempt++) {
            double angle = rng.nextDouble() * Math.PI * 2;
            // Distance is uniform over 16 to 64 blocks, so the escape never lands closer than 16.
            double distance = 16 + rng.nextDouble() * (ESCAPE_RANGE - 16);
            int x = (int) Math.round(player.getX() + Math.cos(angle) * distance);
            int z = (int) Math.round(player.getZ() + Math.sin(angle) * distance);
            // Only the x and z of this position matter, because the heightmap (or, under a
            // ceiling, a scan below the roof) gives the ground of that column.
            BlockPos surface = level.dimensionType().hasCeiling()
                    ? groundUnderCeiling(level, x, z)
                    : level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
            // Columns whose heightmap sits at the world floor have no ground to stand on, so they
            // are skipped.
            if (surface.getY() <= level.getMinBuildHeight() + 1) continue; // void / no real column here
            BlockPos stand = surface.above();
            // Needs two air blocks, for his feet and head, or the spot is rejected.
            if (!level.getBlockState(stand).isAir() || !level.getBlockState(stand.above()).isAir()) continue;
            // The first burst marks the spot he leaves; the second, after the teleport, marks
            // where he lands.
            fade(level, player.position());
            // Adding 0.5 centres him on the block. The empty flag set makes all coordinates and
            // rotations absolute, and his facing is kept.
            player.teleportTo(level, stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5,
                    Set.of(), player.getYRot(), player.getXRot());
            // Without this reset, the fall built up before the escape would still hit him at the
            // destination.
            player.resetFallDistance();
            fade(level, player.position());
            // The null player means everyone in range hears it, him included.
            level.playSound(null, stand, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1f, 1.2f);
            return true;
        }
        return false;
    }

    /** Under a ceiling: the highest solid block below the roof with two air blocks above it. */
    private static BlockPos groundUnderCeiling(ServerLevel level, int x, int z) {
        int top = level.getMinBuildHeight() + level.dimensionType().logicalHeight() - 1;
        for (int y = top; y > level.getMinBuildHeight(); y--) {
            BlockPos floor = new BlockPos(x, y - 1, z);
            if (Heightmap.Types.MOTION_BLOCKING_NO_LEAVES.isOpaque().test(level.getBlockState(floor))
                    && level.getBlockState(floor.above()).isAir() && level.getBlockState(floor.above(2)).isAir()) {
                return floor;
            }
        }
        return new BlockPos(x, level.getMinBuildHeight(), z);
    }

    private static void fade(ServerLevel level, Vec3 at) {
        level.sendParticles(ParticleTypes.PORTAL, at.x, at.y + 1.0, at.z, 60, 0.4, 0.9, 0.4, 0.4);
    }
}
