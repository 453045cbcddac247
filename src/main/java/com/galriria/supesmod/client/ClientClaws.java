package com.galriria.supesmod.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Client mirror of each entity's claw state, driving the slide animation in {@link ClientClawAnim}. */
public final class ClientClaws {
    private ClientClaws() {}

    public record State(boolean out, boolean single) {}

    /** out=true ⇒ claws extended; single=true ⇒ only the single middle claw is extended. */
    public static void set(int entityId, boolean out, boolean single) {
        // extending takes the variant just sent; a retract keeps the variant it was out as
        State prev = STATE.get(entityId);
        // With no earlier state, a retract records single as false.
        boolean h = out ? single : (prev != null && prev.single());
        STATE.put(entityId, new State(out, h));
    }

    public static boolean out(int entityId) {
        State s = STATE.get(entityId);
        return s != null && s.out();
    }

    public static boolean single(int entityId) {
        State s = STATE.get(entityId);
        return s != null && s.single();
    }

    /** Per-tick drive for the slide animation: advance every claw transition and drop the map
     *  entry once the claws are retracted and the animation has fully finished. */
    public static void tickAll() {
        for (var it = STATE.entrySet().iterator(); it.hasNext(); ) {
            var e = it.next();
            int id = e.getKey();
            State s = e.getValue();
            // single is passed as hand, so a single claw moves only the middle slide.
            ClientClawAnim.tick(id, s.out(), s.single());
            // any(id, 1f) reads only the current step and any(id, 0f) the previous one, so the entry
            // goes once a retracted claw's current and previous positions both reach 0.
            if (!s.out() && ClientClawAnim.any(id, 1f) <= 0f && ClientClawAnim.any(id, 0f) <= 0f) it.remove();
        }
    }

    public static void clear() {
        STATE.clear();
    }

    private static final Map<Integer, State> STATE = new ConcurrentHashMap<>();
}
