package com.galriria.supesmod.power;

/**
 * A blast's kind. Carries its colours (core and glow), how hard it hits and
 * how far it reaches across the charge range, whether it sets fire, and
 * whether it breaks blocks.
 */
public enum BlastType {
    /** Fire blast; sets fire. */
    FLAME      ("flame",       0xFFFFF0C4, 0xFFFF6A12,   6f, 14f, 2.0f, 4.5f, true),
    /** Energy beam. */
    ENERGY     ("energy",      0xFFFFF6D2, 0xFFFFC016,   8f, 18f, 2.2f, 5.0f, false),
    /** Turret bolt. */
    SENTRY     ("sentry",      0xFFFFF3D8, 0xFFFF9A0F,   9f, 22f, 2.5f, 5.5f, false),
    /** Void blast. */
    VOID       ("void",        0xFFFF6A6A, 0xFF12010A,  12f, 30f, 3.0f, 6.5f, false),
    /** Smash; breaks blocks. */
    SMASH      ("smash",       0xFFFFFFFF, 0xFF6FE8A8,  10f, 34f, 2.5f, 7.0f, false),
    /** Explosive shot; breaks blocks and sets fire. */
    EXPLOSION  ("explosion",   0xFFFFF4D8, 0xFFFF8A1E,   7f, 26f, 2.0f, 5.5f, true),
    /** Final Smash: a fixed 600 damage at any charge; breaks blocks. */
    FINAL_SMASH("final_smash", 0xFFFFFFFF, 0xFF3FE8C8, 600f, 600f, 14f, 20f, false),
    /** United Smash: a fixed 500 damage at any charge; breaks blocks. */
    UNITED_SMASH("united_smash", 0xFFFFFFFF, 0xFF6FE8A8, 500f, 500f, 11f, 16f, false),
    /** Power Smash; breaks blocks. */
    POWER_SMASH ("power_smash", 0xFFFFC8F0, 0xFF9A28E8, 25f, 100f, 4.0f, 12f, false),
    /** Lantern ring shot. */
    LANTERN    ("lantern",     0xFFFFFFFF, 0xFF2FAE34,   7f, 20f, 2.0f, 4.5f, false),
    /** Cryo bolt. */
    CRYO       ("cryo",        0xFFEAFBFF, 0xFF4FA6FF,   5f, 16f, 1.6f, 3.2f, false);

    private final String id;
    private final int coreColor;
    private final int glowColor;
    private final float minDamage, maxDamage;
    private final float minRadius, maxRadius;
    private final boolean ignites;

    /** Ticks of charging for a full-power shot. */
    public static final int FULL_CHARGE_TICKS = 40;

    /**
     * Arguments run id, core colour, glow colour, damage at zero and full charge, radius at zero
     * and full charge, then whether it ignites. Every colour here has 0xFF as its top byte.
     */
    BlastType(String id, int coreColor, int glowColor, float minDamage,
              float maxDamage, float minRadius, float maxRadius, boolean ignites) {
        this.id = id;
        this.coreColor = coreColor;
        this.glowColor = glowColor;
        this.minDamage = minDamage;
        this.maxDamage = maxDamage;
        this.minRadius = minRadius;
        this.maxRadius = maxRadius;
        this.ignites = ignites;
    }

    public String id()       { return id; }
    public int coreColor()   { return coreColor; }
    public int glowColor()   { return glowColor; }
    public boolean ignites() { return ignites; }

    /** Whether this blast breaks blocks: the smash family and the explosion. */
    public boolean breaksBlocks() {
        return this == SMASH || this == EXPLOSION || this == FINAL_SMASH
                || this == UNITED_SMASH || this == POWER_SMASH;
    }

    /** Damage for a shot at the given charge level (0 = flick, 1 = full). */
    public float damageAt(float level) {
        // Linear between the two damages. For example, ENERGY at level 0.5 gives 8 + 10 × 0.5 =
        // 13. Levels outside 0..1 give the end values.
        return minDamage + (maxDamage - minDamage) * clamp(level);
    }

    /** Blow-out radius for a shot at the given charge level. */
    public float radiusAt(float level) {
        return minRadius + (maxRadius - minRadius) * clamp(level);
    }

    /** Ball / ring size as a fraction of full — a flick is visibly smaller
     *  than a full-charge shot. */
    public float sizeAt(float level) {
        // Runs from 0.35 for a flick to 1.0 at full charge. Level 0.5 gives 0.675.
        return 0.35f + 0.65f * clamp(level);
    }

    private static float clamp(float level) {
        // A NaN level passes through both min and max as NaN.
        return Math.max(0f, Math.min(1f, level));
    }

    /** The blast an ability fires, or {@code null} if it fires none.
     *  CRYO_BOLT and ICE_BLAST share CRYO. */
    public static BlastType forAbility(PowerAbility ability) {
        return switch (ability) {
            case FLAME_BLAST     -> FLAME;
            case ENERGY_BLAST    -> ENERGY;
            case SENTRY_BLAST    -> SENTRY;
            case VOID_BLAST      -> VOID;
            case EXPLOSION_BLAST -> EXPLOSION;
            case POWER_SMASH     -> POWER_SMASH;
            case CRYO_BOLT, ICE_BLAST -> CRYO;
            // A null ability makes the switch throw NullPointerException. Callers must handle the
            // null result.
            default              -> null;
        };
    }

    /**
     * Matches the lowercase id, not the constant name. Unknown ids and a null id both return null.
     */
    public static BlastType byId(String id) {
        for (BlastType t : values()) {
            if (t.id.equals(id)) return t;
        }
        return null;
    }
}
