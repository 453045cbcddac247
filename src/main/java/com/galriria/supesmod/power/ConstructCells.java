package com.galriria.supesmod.power;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * Block positions currently held by constructs, tracked separately for the server side and
 * the client side. All access to a side's set is synchronized on that set.
 */
public final class ConstructCells {

    private ConstructCells() {}

    /**
     * Separate sets keep the two sides apart even when both run in one process. Each set is its
     * own lock, the same mutex synchronizedSet uses internally.
     */
    private static final Set<BlockPos> SERVER = Collections.synchronizedSet(new HashSet<>());
    private static final Set<BlockPos> CLIENT = Collections.synchronizedSet(new HashSet<>());

    private static Set<BlockPos> side(boolean clientSide) {
        return clientSide ? CLIENT : SERVER;
    }

    /**
     * Per-thread flag for {@link #holdsEither}: while it is set, that check reports no position
     * as held.
     */
    private static final ThreadLocal<Boolean> CHOOSING = ThreadLocal.withInitial(() -> false);

    /** Sets or clears the per-thread choosing flag. */
    public static void choosing(boolean on) {
        CHOOSING.set(on);
    }

    /**
     * True when either side holds {@code pos}; always false while this thread is choosing.
     */
    public static boolean holdsEither(BlockPos pos) {
        // The flag is per thread, so setting it on one thread never hides cells from another.
        if (CHOOSING.get()) return false;
        return holds(false, pos) || holds(true, pos);
    }

    public static boolean holds(boolean clientSide, BlockPos pos) {
        Set<BlockPos> set = side(clientSide);
        synchronized (set) {
            return set.contains(pos);
        }
    }

    public static void add(boolean clientSide, Iterable<BlockPos> cells) {
        Set<BlockPos> set = side(clientSide);
        synchronized (set) {
            // Stored as immutable copies: a caller reusing a mutable BlockPos would otherwise
            // change an entry's hash after insertion.
            for (BlockPos p : cells) set.add(p.immutable());
        }
    }

    public static void remove(boolean clientSide, Iterable<BlockPos> cells) {
        Set<BlockPos> set = side(clientSide);
        synchronized (set) {
            // Removal goes by equals/hashCode, so a mutable position works here without a copy.
            for (BlockPos p : cells) set.remove(p);
        }
    }

    public static void replace(boolean clientSide, Iterable<BlockPos> cells) {
        Set<BlockPos> set = side(clientSide);
        // Clear and refill happen under one lock, so a concurrent holds() never sees the set half
        // rebuilt.
        synchronized (set) {
            set.clear();
            for (BlockPos p : cells) set.add(p.immutable());
        }
    }

    public static void clear(boolean clientSide) {
        Set<BlockPos> set = side(clientSide);
        synchronized (set) {
            set.clear();
        }
    }
}
