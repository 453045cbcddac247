package com.galriria.supesmod.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The suit-up fold animation (CLIENT ONLY): per entity, whether the suit is
 * folding on or off and when it started, run over {@link #TICKS} ticks.
 */
public final class ClientSuitUp {
    private ClientSuitUp() {}

    /** Length of the fold, in ticks. */
    public static final int TICKS = 16;

    /** The direction of a fold and the game time it started. */
    public record Folding(boolean up, long at) {}
    private static final Map<Integer, Folding> ACTIVE = new ConcurrentHashMap<>();

    public static void start(int entityId, boolean up, long gameTime) {
        // A new start replaces any running fold and restarts its clock.
        ACTIVE.put(entityId, new Folding(up, gameTime));
    }

    /** 0 .. 1 through the fold (rising for up, falling for down), or -1 when
     *  no fold is running. */
    public static float progress(int entityId, long gameTime, float partial) {
        Folding f = ACTIVE.get(entityId);
        if (f == null) return -1F;
        // The partial tick gives sub-tick progress between game ticks.
        float age = (gameTime - f.at()) + partial;
        // The entry is removed only when read past the end; at exactly TICKS it still reports the
        // final value.
        if (age > TICKS) { ACTIVE.remove(entityId); return -1F; }
        float t = Math.max(0F, Math.min(1F, age / (float) TICKS));
        return f.up() ? t : 1F - t;
    }

    public static void clear() { ACTIVE.clear(); }
}
