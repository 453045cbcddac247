package com.galriria.supesmod.client;

import com.galriria.supesmod.power.DoubleJump;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

/**
 * Which double-jump flourish each body in the world is doing, and how far through it they are.
 *
 * Progress is measured against the level's game time from when the flourish began, a clock every
 * viewer shares, so bodies seen after the start still show the flourish at the right point.
 */
public final class ClientDoubleJump {

    private ClientDoubleJump() {}

    private record Flourish(DoubleJump kind, long began) {}

    private static final Map<Integer, Flourish> BODIES = new ConcurrentHashMap<>();

    public static void start(int entityId, int kind) {
        DoubleJump[] kinds = DoubleJump.values();
        // An id outside DoubleJump's range is ignored, and any flourish already running for that
        // entity is left as it was.
        if (kind < 0 || kind >= kinds.length) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // A new flourish replaces any earlier one for the same entity, restarting its clock.
        BODIES.put(entityId, new Flourish(kinds[kind], mc.level.getGameTime()));
    }

    /** The flourish a body is doing, or null if it has none or it has finished. */
    public static DoubleJump kind(int entityId) {
        Flourish f = BODIES.get(entityId);
        if (f == null) {
            return null;
        }
        // Calling progress also removes a finished entry, so asking for the kind clears it.
        return progress(entityId, 0f) >= 1f ? null : f.kind();
    }

    /** Measured from when the body ACTED, by a clock every viewer agrees on. Done, after that. */
    public static float progress(int entityId, float partialTick) {
        Flourish f = BODIES.get(entityId);
        Minecraft mc = Minecraft.getInstance();
        if (f == null || mc.level == null) {
            return 1f;
        }
        float elapsed = (mc.level.getGameTime() - f.began()) + partialTick;
        // With 10 ticks, 5 elapsed and partial 0.5, this is 0.55.
        float t = elapsed / f.kind().ticks();
        if (t >= 1f) {
            BODIES.remove(entityId);
            return 1f;
        }
        // The result is clamped at 0 for a start later than the current game time.
        return Math.max(0f, t);
    }

    /** Forgets every flourish. */
    public static void clear() {
        BODIES.clear();
    }
}
