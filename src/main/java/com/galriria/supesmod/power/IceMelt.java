package com.galriria.supesmod.power;

import com.galriria.supesmod.registry.GalririaBlocks;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * <b>The melt ledger.</b> Every spot the {@link Ice} power freezes is recorded here with the block
 * that was there before, and comes due after {@link #MELT_TICKS}; each server tick the due spots
 * get their original blocks back. Forcefield spots are tracked separately and restored after
 * {@link #FORCE_TICKS}.
 *
 * <p>It lives in memory on the server only and is not persisted.
 */
public final class IceMelt {
    /** Game ticks until a frozen patch melts. */
    public static final int MELT_TICKS = 600; // 30s

    private IceMelt() {}

    /** One spot to restore. */
    private record Melt(ResourceKey<Level> dimension, BlockPos pos, BlockState was, long due) {}

    /** The pending melts, soonest first, so a tick that finds one not yet due knows the rest aren't either. */
    private static final Deque<Melt> PENDING = new ArrayDeque<>();

    /** Track a freshly-frozen spot. Anywhere {@linkplain Biome#coldEnoughToSnow snow falls}, the ice stays. */
    public static void track(ServerLevel level, BlockPos pos, BlockState was) {
        Biome biome = level.getBiome(pos).value();
        // Nothing is recorded in snowy spots, so ice placed there is permanent.
        if (biome.coldEnoughToSnow(pos)) return;
        // The position is copied so a reused mutable position from the caller cannot change the
        // entry.
        PENDING.addLast(new Melt(level.dimension(), pos.immutable(), was, level.getGameTime() + MELT_TICKS));
    }

    /** Game ticks a forcefield spot holds before it is restored. */
    public static final int FORCE_TICKS = 60; // 3s

    /** Track a spot solidified by the forcefield, keyed by the spot; a later call for the same spot
     *  replaces the earlier entry. */
    public static void trackForce(ServerLevel level, BlockPos pos, BlockState was) {
        // Re-tracking overwrites the stored block. If the spot is already forcefield, forcefield
        // would become the block to restore, so extending an entry goes through keepForce instead.
        FORCE.put(new Spot(level.dimension(), pos.immutable()),
                new Melt(level.dimension(), pos.immutable(), was, level.getGameTime() + FORCE_TICKS));
    }

    /** Push back the restore of an already-tracked forcefield spot by another {@link #FORCE_TICKS}. */
    public static void keepForce(ServerLevel level, BlockPos pos) {
        var spot = new Spot(level.dimension(), pos.immutable());
        // Untracked spots are ignored. Only the due time moves; the stored block is kept.
        Melt had = FORCE.get(spot);
        if (had != null) {
            FORCE.put(spot, new Melt(had.dimension(), had.pos(), had.was(), level.getGameTime() + FORCE_TICKS));
        }
    }

    /** Key for a forcefield spot: its dimension and position. */
    private record Spot(ResourceKey<Level> dimension, BlockPos pos) {}

    /** The forcefield ledger, one entry per spot. */
    private static final Map<Spot, Melt> FORCE = new HashMap<>();

    private static void tickForce(MinecraftServer server) {
        if (FORCE.isEmpty()) return;
        // The map is unordered, so every entry is checked each tick with no early exit.
        var it = FORCE.values().iterator();
        while (it.hasNext()) {
            Melt next = it.next();
            ServerLevel level = server.getLevel(next.dimension);
            // If the server no longer has the level, its entries are dropped without restoring.
            if (level == null) { it.remove(); continue; }
            if (level.getGameTime() < next.due) continue;
            it.remove();
            // Only restore it if it's still forcefield, never delete whatever's there now.
            if (level.getBlockState(next.pos).is(GalririaBlocks.FORCEFIELD.get())) {
                level.setBlock(next.pos, next.was, 3);
            }
        }
    }

    /** Restore everything that has come due. */
    public static void tick(MinecraftServer server) {
        // The forcefield ledger is ticked before the queue, which can return early.
        tickForce(server);
        while (!PENDING.isEmpty()) {
            Melt next = PENDING.peekFirst();
            ServerLevel level = server.getLevel(next.dimension);
            if (level == null) { PENDING.pollFirst(); continue; } // dimension gone
            if (level.getGameTime() < next.due) return;
            PENDING.pollFirst();
            // Only restore spots still holding ice or snow; anything else was changed since.
            BlockState now = level.getBlockState(next.pos);
            if (now.is(Blocks.ICE) || now.is(Blocks.PACKED_ICE) || now.is(Blocks.SNOW)) {
                level.setBlock(next.pos, next.was, 3);
            }
        }
    }

    /** Drop both ledgers without restoring anything. */
    public static void forget() {
        // Whatever is still frozen or forcefield at this point stays as it is for good.
        PENDING.clear();
        FORCE.clear();
    }
}
