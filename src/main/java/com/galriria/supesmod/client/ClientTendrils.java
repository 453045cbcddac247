package com.galriria.supesmod.client;

/** Client-side state of projected limbs: emergence, push and strike animations. */
public final class ClientTendrils {
    private ClientTendrils() {}

    /** Ticks over which the push-out plays in the renderer. */
    public static final float PUSH_TICKS = 13.0f;

    /**
     * A projected limb's emergence: {@code current} steps toward {@code OUT}
     * once per tick; frames interpolate between it and {@code previous} in
     * {@link #emerge(int, float)}.
     */
    private record Grow(float previous, float current) {}

    /** Ticks over which the strike plays in the renderer. */
    public static final float STRIKE_TICKS = 7.0f;
    /** Ticks for a limb to fully grow out. */
    public static final float GROW_TICKS = 9.0f;

    /**
     * All state is keyed by entity id.
     */
    private static final java.util.Map<Integer, Grow> EMERGE = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<Integer, Long> PUSHED = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<Integer, Long> STRUCK = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<Integer, Integer> AT = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Start the strike on a player's arm, aimed at {@code targetId}; it plays
     * over {@link #STRIKE_TICKS}.
     */
    public static void strike(int entityId, int targetId) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level != null) {
            // Stored as game time so progress counts ticks; with no level loaded the strike is
            // dropped.
            STRUCK.put(entityId, mc.level.getGameTime());
            AT.put(entityId, targetId);
        }
    }

    /**
     * A struck arm's progress: {@code 0→1} over the strike, then 1 once the
     * strike has cleared itself.
     */
    public static float strikeProgress(int entityId, float partialTick) {
        Long at = STRUCK.get(entityId);
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // No strike reads as already finished.
        if (at == null || mc.level == null) return 1.0f;
        float age = (mc.level.getGameTime() - at) + partialTick;
        // Expiry is cleared on the first read after the strike ends, and the target goes with it
        // so struckAt returns −1 again.
        if (age >= STRIKE_TICKS) {
            STRUCK.remove(entityId);
            AT.remove(entityId);
            return 1.0f;
        }
        // Keeps the result at or above zero if the level's game time is behind the stored start.
        return Math.max(0.0f, age / STRIKE_TICKS);
    }

    /** The entity id a struck player's arm is aimed at, {@code -1} if none. */
    public static int struckAt(int entityId) {
        return AT.getOrDefault(entityId, -1);
    }

    /** Entities whose limbs are pushed out. */
    private static final java.util.Set<Integer> OUT =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    public static void setOut(int entityId, boolean out) {
        if (out) OUT.add(entityId);
        else {
            // Push and strike state are dropped at once, but emergence stays so tickAll can shrink
            // the limb back.
            OUT.remove(entityId);
            PUSHED.remove(entityId);
            STRUCK.remove(entityId);
            AT.remove(entityId);
        }
    }

    public static boolean out(int entityId) {
        return OUT.contains(entityId);
    }

    /**
     * Advance emergence for every projected limb by one tick. Called once per
     * client tick; a limb rises while OUT and withdraws otherwise.
     */
    public static void tickAll() {
        for (int id : OUT) grow(id, true);
        // Copied because grow may remove entries from EMERGE during the loop.
        for (int id : new java.util.ArrayList<>(EMERGE.keySet())) {
            if (!OUT.contains(id)) grow(id, false);
        }
    }

    private static void grow(int entityId, boolean out) {
        // Nine steps of 1/9 take a limb from 0 to 1, matching GROW_TICKS.
        final float RATE = 1.0f / 9.0f;      // fully out / in over ~9 ticks
        Grow now = EMERGE.get(entityId);
        float prev = now == null ? 0.0f : now.current();
        float next = out ? Math.min(1.0f, prev + RATE) : Math.max(0.0f, prev - RATE);
        // The entry is removed only on the tick after it reaches zero, so the last shrink from
        // prev to 0 still interpolates.
        if (!out && next <= 0.0f && prev <= 0.0f) {
            EMERGE.remove(entityId);
            PUSHED.remove(entityId);
            STEPPED.remove(entityId);
            STRUCK.remove(entityId);
            AT.remove(entityId);
        } else {
            EMERGE.put(entityId, new Grow(prev, next));
        }
    }

    /**
     * The eased emergence of a limb, {@code 0→1}: {@code previous} →
     * {@code current} interpolated at this frame's partial tick, then eased,
     * so the rise has no one-frame pop and no tick-rate stutter.
     */
    public static float emerge(int entityId, float partialTick) {
        Grow g = EMERGE.get(entityId);
        if (g == null) return 0.0f;
        // Interpolates between the last two tick values, with partialTick in 0..1.
        float t = g.previous() + (g.current() - g.previous()) * partialTick;
        return t * t * (3.0f - 2.0f * t);       // ease the lerped value (true smoothstep)
    }

    /** Entities whose current push is a step. */
    private static final java.util.Set<Integer> STEPPED =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Start the push on a player; {@code step} marks it as a step. */
    public static void push(int entityId, boolean step) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level != null) {
            PUSHED.put(entityId, mc.level.getGameTime());
            // Each push replaces the step flag left by the previous one.
            if (step) STEPPED.add(entityId);
            else STEPPED.remove(entityId);
        }
    }

    /** Whether a pushing player's push is a step. */
    public static boolean pushIsStep(int entityId) {
        return STEPPED.contains(entityId);
    }

    /**
     * The push progress, {@code 0→1} over {@link #PUSH_TICKS}. {@code 1}
     * once it completes (the push clears itself), so a re-push starts the
     * cycle fresh.
     */
    public static float pushProgress(int entityId, float partialTick) {
        Long at = PUSHED.get(entityId);
        if (at == null) return 1.0f;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level == null) return 1.0f;
        float age = (mc.level.getGameTime() - at) + partialTick;
        // Cleared on the first read after the push ends, and the step flag with it.
        if (age >= PUSH_TICKS) {
            PUSHED.remove(entityId);
            STEPPED.remove(entityId);
            return 1.0f;
        }
        return Math.max(0.0f, age / PUSH_TICKS);
    }

    /**
     * Drops state for every entity at once.
     */
    public static void clear() {
        PUSHED.clear();
        STEPPED.clear();
        OUT.clear();
        EMERGE.clear();
        STRUCK.clear();
        AT.clear();
    }
}
