package com.galriria.supesmod.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;

/** Whip holds and the impact flashes they spawn. */
public final class ClientWhips {

    private ClientWhips() {
    }

    /** Targets are entity ids; kind is the whip kind code. */
    public record Hold(List<Integer> targets, int kind) {
    }

    private static final Map<Integer, Hold> WHIPS = new ConcurrentHashMap<>();

    /** A transient strike flash at an anchor point, from a holder's hand. */
    public record Flash(int holderId, int targetId, double x, double y, double z, long expiresAt) {
    }

    private static final List<Flash> FLASHES = new CopyOnWriteArrayList<>();

    public static void set(int holderId, List<Integer> targetIds, int kind) {
        // A null or empty list removes the hold, so a stored hold always has at least one target.
        if (targetIds == null || targetIds.isEmpty()) {
            WHIPS.remove(holderId);
        } else {
            // List.copyOf makes an unmodifiable copy, so later changes to the caller's list don't
            // leak in; it throws on null elements.
            WHIPS.put(holderId, new Hold(List.copyOf(targetIds), kind));
        }
    }

    public static Map<Integer, Hold> all() {
        return WHIPS;
    }

    /** Add a flash that expires after the given tick-span. */
    public static void flash(int holderId, int targetId, double x, double y, double z, int ticks) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // Expiry is an absolute game time. With no level loaded the flash is dropped.
        FLASHES.add(new Flash(holderId, targetId, x, y, z, mc.level.getGameTime() + ticks));
    }

    /** Snapshot flashes still alive at the given game-time, pruning the rest. */
    public static List<Flash> flashes(long gameTime) {
        if (FLASHES.isEmpty()) {
            return List.of();
        }
        List<Flash> live = new ArrayList<>(FLASHES.size());
        for (Flash f : FLASHES) {
            // A flash lives while gameTime < expiresAt. Added at 100 for 5 ticks, it is returned
            // through 104 and pruned at 105.
            if (f.expiresAt() <= gameTime) {
                // Removing during the loop is allowed because CopyOnWriteArrayList iterates a
                // snapshot.
                FLASHES.remove(f);
            } else {
                live.add(f);
            }
        }
        return live;
    }

    public static void clear() {
        WHIPS.clear();
        FLASHES.clear();
    }
}
