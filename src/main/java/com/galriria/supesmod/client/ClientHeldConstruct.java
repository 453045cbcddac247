package com.galriria.supesmod.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.Vec3;

/**
 * Held-construct state per entity, kept in a concurrent map so it can be written and read
 * from different threads.
 */
public final class ClientHeldConstruct {
    private ClientHeldConstruct() {}

    /**
     * One entity's held construct. {@code charge} drives {@link #grown}; {@code action > 0}
     * plays the throw arc in {@link #armThrow}.
     */
    public record Held(String construct, int charge, int wick, float distance,
                       boolean placed, Vec3 at, int action, boolean mainHand, int turn) {}

    /** entityId → held construct. Absent = not holding one. */
    private static final Map<Integer, Held> OUT = new ConcurrentHashMap<>();

    public static void set(int entityId, String construct, int charge, int wick,
                           float distance, boolean placed,
                           double x, double y, double z, int action, boolean mainHand, int turn) {
        // A null or empty construct removes the entry and ignores every other argument.
        if (construct == null || construct.isEmpty()) OUT.remove(entityId);
        else OUT.put(entityId, new Held(construct, charge, wick, distance,
                placed, new Vec3(x, y, z), action, mainHand, turn));
    }

    public static Held of(int entityId) { return OUT.get(entityId); }

    public static boolean holding(int entityId) { return OUT.containsKey(entityId); }

    /** 0..1 growth from the charge count, full at 70. */
    public static float grown(int entityId) {
        Held held = OUT.get(entityId);
        // Charge 35 gives 0.5, and anything over 70 gives 1. A negative charge yields a negative
        // value.
        return held == null ? 0f : Math.min(1f, held.charge() / 70f);
    }

    /**
     * Arm throw amount: while an action runs (1..10) it rises to 1 and falls back to 0;
     * otherwise it is the negative growth.
     */
    public static float armThrow(int entityId) {
        Held h = OUT.get(entityId);
        if (h == null) return 0f;
        if (h.action() > 0) {
            float t = Math.min(1f, h.action() / 10f);
            // A triangle wave: action 2 gives 0.4, action 5 peaks at 1, and action 10 or more
            // gives 0.
            return t < 0.5f ? t / 0.5f : 1f - (t - 0.5f) / 0.5f;
        }
        // Ranges from 0 down to -1 while charging, the sign opposite to the throw.
        return -grown(entityId);
    }

    public static void clear() {
        OUT.clear();
    }
}
