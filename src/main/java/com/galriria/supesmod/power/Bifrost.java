package com.galriria.supesmod.power;

import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;

/** Thor's Rainbow Bridge: pick a dimension and coordinate, hang in a rainbow
 *  column while it charges, then arrive at the chosen spot. */
public final class Bifrost {
    /** Charge time before arrival, and how long the arrival column shows. */
    public static final int CHARGE_TICKS = 40, ARRIVAL_TICKS = 30;

    private Bifrost() {}

    /** Send a Thor to open the dimension picker. */
    public static void openPicker(ServerPlayer player) { openPicker(player, 0); }

    /** Open the dimension picker listing every reachable dimension. */
    public static void openPicker(ServerPlayer player, int kind) {
        List<String> dims = new ArrayList<>();
        for (ServerLevel l : player.server.getAllLevels()) {
            // Closed dimensions are never offered as a travel target.
            if (reachable(l.dimension())) dims.add(l.dimension().location().toString());
        }
        // Sorted, so the picker lists dimensions in a stable order.
        dims.sort(String::compareTo);
        GalririaNetwork.openBifrost(player, dims, kind);
    }

    /** Dimensions the bridge never offers or lands in. */
    private static final Set<String> CLOSED = Set.of(
        "galriria:vestige_realm", "galriria:void", "galriria:space",
        "galriria:speedforce", "galriria:negative_speedforce", "galriria:rock_of_eternity");

    /** @return whether {@code key}'s realm can host a bifrost arrival. */
    public static boolean reachable(ResourceKey<Level> key) {
        // This check and the String overload below must give the same result for the same
        // dimension.
        return !CLOSED.contains(key.location().toString());
    }

    /** @return true when a bifrost could land at this dimension id; used to
     *  check a requested destination. */
    public static boolean reachable(String id) { return !CLOSED.contains(id); }

    /** Validate and start the travel to the picked realm + coordinate. The
     *  x/z are range-checked; the y is clamped to the realm's build height. */
    public static void beginTravel(ServerPlayer player, String dimensionId, int x, int y, int z) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        if (data.getPower().orElse(null) != Power.THOR) return;
        // The checks run in order: Thor is active, no crossing is under way, the cooldown has
        // expired.
        if (data.getBifrostTicks() > 0) return;   // already crossing
        int cd = ThorAbilities.cooldownSlot(PowerAbility.BIFROST);
        if (data.getCooldown(cd) > 0) return;
        ResourceLocation loc = ResourceLocation.tryParse(dimensionId);
        // tryParse yields null for a malformed id, and that is reported as no realm.
        ServerLevel dest = loc == null ? null
            : player.server.getLevel(ResourceKey.create(
                Registries.DIMENSION, loc));
        // Never travel into a closed realm.
        if (dest == null || !reachable(dimensionId)) {
            player.displayClientMessage(Component.translatable("power.galriria.bifrost.no_realm"), true);
            return;
        }
        // x and z beyond ±29,999,984 are refused rather than clamped, unlike y.
        if (Math.abs(x) > 29_999_984 || Math.abs(z) > 29_999_984) {
            player.displayClientMessage(Component.translatable("power.galriria.bifrost.out_of_bounds"), true);
            return;
        }
        // Clamp y into the destination's build height.
        y = Math.max(dest.getMinBuildHeight(), Math.min(dest.getMaxBuildHeight() - 1, y));
        data.setBifrostTarget(dimensionId, x, y, z);
        data.setBifrostTicks(CHARGE_TICKS);
        // The cooldown starts here, so it is spent even if arrival later fails.
        data.setCooldown(cd, PowerAbility.BIFROST.cooldownTicks());
        PowerManager.sync(player);
        // Rainbow column at the caster while the bridge charges.
        column(player.serverLevel(), player.position(), CHARGE_TICKS);
        player.serverLevel().playSound(null, player.blockPosition(),
            SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.2f, 1.4f);
        player.displayClientMessage(Component.translatable("power.galriria.bifrost.opening"), true);
    }

    /** Drive a player mid-travel: pin them rising (so they visibly hang over
     *  the pillar), hum every few ticks, and send them to the destination
     *  the moment the charge expires. */
    public static void tick(ServerPlayer player, PowerData data) {
        int left = data.getBifrostTicks();
        if (left <= 0) return;
        // Decremented before the arrival check, so a 40-tick charge arrives on its 40th tick.
        data.setBifrostTicks(left - 1);

        // Hold against gravity and flight so the pillar reads beneath a
        // suspended, rising figure.
        player.setDeltaMovement(0.0, 0.02, 0.0);
        player.hurtMarked = true;
        player.fallDistance = 0.0f;

        if (player.tickCount % 6 == 0) {
            player.serverLevel().playSound(null, player.blockPosition(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS,
                0.7f, 0.6f + 0.5f * (1.0f - left / (float) CHARGE_TICKS));
        }
        if (left - 1 <= 0) arrive(player, data);
    }

    /** Land the player in the destination realm at the chosen coordinate and
     *  show the bridge column at the landing point. */
    private static void arrive(ServerPlayer player, PowerData data) {
        String dimId = data.getBifrostDimension();
        int tx = data.getBifrostX(), ty = data.getBifrostY(), tz = data.getBifrostZ();
        // The target is cleared before the lookup, so a vanished realm leaves no stale
        // destination.
        data.setBifrostTarget("", 0, 0, 0);

        ResourceLocation loc = ResourceLocation.tryParse(dimId);
        ServerLevel dest = loc == null ? null
            : player.server.getLevel(ResourceKey.create(
                Registries.DIMENSION, loc));
        if (dest == null) {
            player.displayClientMessage(Component.translatable("power.galriria.bifrost.no_realm"), true);
            return;
        }

        // Nidavellir is prepared first and has its own landing point; other
        // realms land on a safe spot near the chosen mark.
        Vec3 landing;
        if (Nidavellir.is(dest)) {
            Nidavellir.prepare(dest);
            landing = Nidavellir.landing();
        } else {
            landing = safeLanding(dest, tx, ty, tz);
        }
        // Arrives with zero velocity.
        player.changeDimension(new DimensionTransition(dest, landing,
            Vec3.ZERO, player.getYRot(), player.getXRot(), DimensionTransition.DO_NOTHING));

        // Re-key the bridge at the landing so it reads AT the new position.
        column(dest, landing, ARRIVAL_TICKS);
        dest.playSound(null, BlockPos.containing(landing),
            SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.2f, 1.2f);
        // Cleared again after the move, so the landing does no fall damage.
        player.fallDistance = 0.0f;
        player.displayClientMessage(Component.translatable("power.galriria.bifrost.arrived",
            dimId, Mth.floor(landing.x), Mth.floor(landing.y), Mth.floor(landing.z)), true);
    }

    /** Find a spot with two air blocks: the requested height if clear, else
     *  the first clear spot above it, else the surface height. */
    private static Vec3 safeLanding(ServerLevel level, int x, int y, int z) {
        // Loads the chunk so the block reads below see real blocks. The >> 4 shift floors negative
        // coordinates, so x = -1 gives chunk -1.
        level.getChunk(x >> 4, z >> 4); // make sure the column exists
        int min = level.getMinBuildHeight();
        // Kept 2 below the top, so the y + 1 check stays inside the world.
        int max = level.getMaxBuildHeight() - 2;
        y = Math.max(min, Math.min(max, y));

        // The chosen height if it's open, otherwise the first open 2-block
        // space at or above it.
        if (clearAt(level, x, y, z)) return new Vec3(x + 0.5, y, z + 0.5);
        for (int probe = y; probe <= max; probe++) {
            if (clearAt(level, x, probe, z)) return new Vec3(x + 0.5, probe, z + 0.5);
        }
        // No open space above: fall back to the surface height.
        int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return new Vec3(x + 0.5, Math.max(min, Math.min(max, surface)), z + 0.5);
    }

    /**
     * Both blocks must be air; a fluid block counts as not clear.
     */
    private static boolean clearAt(ServerLevel level, int x, int y, int z) {
        return level.getBlockState(new BlockPos(x, y, z)).isAir()
            && level.getBlockState(new BlockPos(x, y + 1, z)).isAir();
    }

    /** Broadcast the rainbow column at a point for the given ticks. */
    private static void column(ServerLevel level, Vec3 at, int ticks) {
        GalririaNetwork.broadcastBifrost(level, at, ticks);
    }
}
