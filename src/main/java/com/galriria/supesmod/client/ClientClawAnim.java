package com.galriria.supesmod.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Eased claw-slide progress for rendering. Each slide advances one step per tick toward fully out
 *  or fully in and is interpolated and eased between ticks; an entity's entry is dropped once both
 *  slides are fully in. */
public final class ClientClawAnim {
    private ClientClawAnim() {}

    /**
     * A full slide takes three ticks: 0, 1/3, 2/3, 1.
     */
    private static final float TICKS = 3f;

    private record Slide(float prev, float cur, boolean out) {}
    private record Claws(Slide mid, Slide out) {}

    private static final Map<Integer, Claws> STATE = new ConcurrentHashMap<>();

    /** Advance one step toward the slide's target extreme (out ⇒ 1, in ⇒ 0), clamped. */
    private static Slide step(Slide s, boolean out) {
        // A slide with no state yet starts fully in.
        float cur = s == null ? 0f : s.cur();
        float next = out ? Math.min(1f, cur + 1f / TICKS) : Math.max(0f, cur - 1f / TICKS);
        // prev keeps the old position so rendering can interpolate between the two ticks.
        return new Slide(cur, next, out);
    }

    public static void tick(int entityId, boolean out, boolean hand) {
        Claws old = STATE.get(entityId);
        Slide mid = step(old == null ? null : old.mid(), out);
        // The outer slide only extends when the claws are out and hand is false. With hand set,
        // only the middle slide moves.
        Slide outr = step(old == null ? null : old.out(), out && !hand);
        // Removal waits until prev is 0 as well, so the last step of a retract (1/3 → 0) is still
        // interpolated.
        if (mid.cur() <= 0f && mid.prev() <= 0f && outr.cur() <= 0f && outr.prev() <= 0f) STATE.remove(entityId);
        else STATE.put(entityId, new Claws(mid, outr));
    }

    public static float middle(int entityId, float a) {
        Claws c = STATE.get(entityId);
        return c == null ? 0f : ease(c.mid(), a);
    }

    public static float outer(int entityId, float a) {
        Claws c = STATE.get(entityId);
        return c == null ? 0f : ease(c.out(), a);
    }

    public static float any(int entityId, float a) { return Math.max(middle(entityId, a), outer(entityId, a)); }

    private static float ease(Slide s, float a) {
        // a is the fraction of the tick elapsed, 0..1, blending prev into cur.
        float p = s.prev() + (s.cur() - s.prev()) * a;
        // Example at p = 0.5: extending shows 0.75 and retracting shows 0.25.
        return s.out() ? 1f - (1f - p) * (1f - p) : p * p; // ease out, accelerate in
    }

    public static void clear() { STATE.clear(); }
}
