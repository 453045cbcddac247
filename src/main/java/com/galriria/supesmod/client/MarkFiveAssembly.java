package com.galriria.supesmod.client;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * The Mark Five suit assembly, client side, keyed by entity id.
 *
 * <p>A fold starts at the level's game time. Each piece has the frame it
 * comes in and the frame it is set; renderers read the progress from here,
 * interpolated by render partial-ticks.
 */
public final class MarkFiveAssembly {

    /** Total length of the assembly, in ticks. */
    public static final int TICKS = 84;

    private MarkFiveAssembly() {}

    /** A running fold: the game time it started. */
    private record Fold(long began) {}

    private static final java.util.Map<Integer, Fold> ACTIVE = new java.util.concurrent.ConcurrentHashMap<>();

    /** Starts a fold for an entity at the current game time. */
    public static void start(int entityId) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Restarting for an entity already folding replaces its fold and begins again from frame
        // 0. With no level, nothing starts.
        if (mc.level != null) ACTIVE.put(entityId, new Fold(mc.level.getGameTime()));
    }

    /** The current frame for an entity: -1 when at rest, else 0..TICKS. */
    public static float clock(int entityId, float partial) {
        Fold fold = ACTIVE.get(entityId);
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (fold == null || mc.level == null) return -1;
        // Game ticks since the start plus partial; e.g. 10 ticks in at partial 0.5 gives frame
        // 10.5.
        float now = (mc.level.getGameTime() - fold.began()) + partial;
        // Reading past the end also drops the fold, so any caller, even folding(), can end it. The
        // concurrent map tolerates that removal while tick() iterates.
        if (now > TICKS) {
            ACTIVE.remove(entityId);
            return -1;
        }
        // The clamp keeps the frame from going negative if game time reads earlier than the start.
        return Math.max(0, now);
    }

    /** True while a fold is running for the entity. */
    public static boolean folding(int entityId) {
        return clock(entityId, 0) >= 0;
    }

    /**
     * One piece's progress: -1 before it comes in, then 0 to 1 until it is
     * set; 1 when no fold is running.
     */
    public static float piece(int entityId, EquipmentSlot slot, float partial) {
        float now = clock(entityId, partial);
        if (now < 0) return 1;
        int in, set;
        switch (slot) {
            case CHEST: in = 46; set = 60; break;
            case LEGS:  in = 54; set = 67; break;
            case FEET:  in = 60; set = 72; break;
            case HEAD:  in = 70; set = 82; break;
            default:    in = 44; set = 55; break;  // arms and any other slot
        }
        if (now < in) return -1; // not in yet: do not draw
        // E.g. the chest at frame 53 is (53 - 46) / 14 = 0.5 of the way set.
        return Math.min(1, (now - in) / (float) (set - in));
    }

    /** The case drawing in: -1 with no fold or after DRAWN_IN, 0 until LIFTED, then 0 to 1. */
    public static float caseAt(int entityId, float partial) {
        float now = clock(entityId, partial);
        // ARMS_IN and DRAWN_IN are both 44, so either bound gives the same cut-off.
        if (now < 0 || now > ARMS_IN) return -1;
        if (now < 38) return 0;
        // The case lifts over frames 38 to 44; at frame 41 it is half drawn in.
        return Math.min(1, (now - 38) / 6f);     // 38..44
    }

    // --- frames for each piece: when it comes in and when it is set ---

    private static final int ARMS_IN = 44, ARMS_SET = 55, CHEST_IN = 46, CHEST_SET = 60,
            LEGS_IN = 54, LEGS_SET = 67, FEET_IN = 60, FEET_SET = 72,
            HEAD_IN = 70, HEAD_SET = 82;
    public static final int FACEPLATE = 80;
    public static final int THROW_DOWN = 0, ON_GROUND = 9, OPENING = 12, UNFOLDED = 28,
            REACH = 30, LIFTED = 38, DRAWN_IN = 44;

    /** The case's fall: 0 to 1 by ON_GROUND; 1 when no fold is running. */
    public static float caseFall(int entityId, float partial) {
        float now = clock(entityId, partial);
        if (now < 0) return 1;
        return Math.min(1, now / (float) ON_GROUND);
    }

    /** How far the case has opened: 0 before OPENING, 1 by UNFOLDED. */
    public static float caseOpen(int entityId, float partial) {
        float now = clock(entityId, partial);
        // With no fold, the clock reads -1, so this reports closed (0).
        if (now < OPENING) return 0;
        return Math.min(1, (now - OPENING) / (float) (UNFOLDED - OPENING));
    }

    /**
     * 0 standing, 1 fully stooped: rises over the first 45% of frames 22..44
     * and falls back over the rest, smoothed.
     */
    public static float stoop(int entityId, float partial) {
        float now = clock(entityId, partial);
        // Runs over frames 22 to 44. The peak is at t = 0.45, about frame 31.9. The final step is
        // smoothstep, 3t² - 2t³.
        float down = UNFOLDED - 6, up = UNFOLDED + 16;
        if (now < 0 || now < down || now > up) return 0;
        float t = (now - down) / (up - down);
        float leg = t < 0.45f ? t / 0.45f : 1f - (t - 0.45f) / (1f - 0.45f);
        leg = Math.max(0, Math.min(1, leg));
        return leg * leg * (3f - 2f * leg);
    }

    /** The arms: -1 before ARMS_IN, then 0 to 1 by ARMS_SET; 1 when no fold is running. */
    public static float arms(int entityId, float partial) {
        float now = clock(entityId, partial);
        if (now < 0) return 1;
        if (now < ARMS_IN) return -1;
        return Math.min(1, (now - ARMS_IN) / (float) (ARMS_SET - ARMS_IN));
    }

    /** True while a fold runs and the faceplate has not shut yet. */
    public static boolean faceOpen(int entityId, float partial) {
        float now = clock(entityId, partial);
        return now >= 0 && now < FACEPLATE;
    }

    // --- one sound per cue, not per frame ---

    private static final int[] CUES =
            {ON_GROUND, OPENING, UNFOLDED, DRAWN_IN, ARMS_SET, CHEST_SET, LEGS_SET, FEET_SET, FACEPLATE};
    /** Pitch for each cue. */
    private static final float[] PITCH = {0.95f, 1.60f, 1.50f, 1.10f, 1.45f, 1.15f, 1.30f, 1.35f, 0.80f};

    /** Plays each cue's sound on the tick it is reached. */
    public static void tick() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level == null || mc.isPaused() || ACTIVE.isEmpty()) return;
        for (java.util.Map.Entry<Integer, Fold> entry : ACTIVE.entrySet()) {
            net.minecraft.world.entity.Entity body = mc.level.getEntity(entry.getKey());
            // This check also skips ids with no loaded entity, since null fails instanceof.
            if (!(body instanceof net.minecraft.world.entity.Entity)) continue;
            long age = mc.level.getGameTime() - entry.getValue().began();
            for (int i = 0; i < CUES.length; i++) {
                // Exact tick equality makes each cue sound on one tick only, not on every frame
                // drawn.
                if (age == CUES[i]) {
                    // the last cue (faceplate) lands heavy; the rest are metal clicks
                    mc.level.playLocalSound(body.getX(), body.getY() + 1.0, body.getZ(),
                            i == CUES.length - 1 ? net.minecraft.sounds.SoundEvents.NETHERITE_BLOCK_PLACE
                                    : net.minecraft.sounds.SoundEvents.IRON_DOOR_CLOSE,
                            net.minecraft.sounds.SoundSource.PLAYERS, 0.85f, PITCH[i], false);
                }
            }
        }
    }

    /** Drops every running fold. */
    public static void clear() {
        ACTIVE.clear();
    }
}
