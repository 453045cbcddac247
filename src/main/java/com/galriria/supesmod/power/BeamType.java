package com.galriria.supesmod.power;

/** Every beam family: where the ray starts, its colors, widths and reach. */
public enum BeamType {
    /**
     * The argument order is id, origin, core ARGB, glow ARGB, core width, glow width, range. The
     * top byte 0xFF makes every color fully opaque.
     */
    LASER("laser", Origin.EYES, 0xFFFFD9D0, 0xFFFF2214, 0.025f, 0.05f, 64.0),
    LANTERN("lantern", Origin.HANDS, 0xFFFFFFFF, 0xFF2FAE34, 0.03f, 0.065f, 36.0),
    FROST("frost", Origin.MOUTH, 0xFFEAFBFF, 0xFF4FA6FF, 0.035f, 0.07f, 16.0),
    FLAME("flame", Origin.HANDS, 0xFFFFF0C4, 0xFFFF6A12, 0.05f, 0.10f, 20.0),
    ENERGY("energy", Origin.HANDS, 0xFFFFF6D2, 0xFFFFC016, 0.05f, 0.10f, 20.0),
    SENTRY("sentry", Origin.HANDS, 0xFFFFF3D8, 0xFFFF9A0F, 0.06f, 0.12f, 24.0),
    VOID("void", Origin.HANDS, 0xFFFF6A6A, 0xFF12010A, 0.07f, 0.15f, 24.0),
    LIGHTNING("lightning", Origin.HANDS, 0xFFF2FBFF, 0xFF7FC4FF, 0.05f, 0.11f, 28.0),
    HELLFIRE("hellfire", Origin.MOUTH, 0xFFFFE9B0, 0xFFFF5A08, 0.06f, 0.13f, 18.0),
    POWER_STONE("power_stone", Origin.OFF_HAND, 0xFFF0C8FF, 0xFF8A18E8, 0.12f, 0.26f, 32.0),
    /** Optic family: {@link #OPTIC} fires from the eyes, {@link #OPTIC_VISOR}
     *  from the visor. */
    OPTIC("optic", Origin.EYES, 0xFFFFD9D0, 0xFFFF2214, 0.035f, 0.075f, 48.0),
    /**
     * Wider and longer-reaching than OPTIC, from the same colors.
     */
    OPTIC_VISOR("optic_visor", Origin.VISOR, 0xFFFFD9D0, 0xFFFF2214, 0.045f, 0.095f, 64.0),
    CRYO("cryo", Origin.HANDS, 0xFFEAFBFF, 0xFF6FC8FF, 0.045f, 0.1f, 22.0),
    WATER("water", Origin.HANDS, 0xFFE8FBFF, 0xFF1F9FC8, 0.07f, 0.16f, 18.0),
    /**
     * CHEST and OPTIC are never returned by forAbility; they are reachable only through byId.
     */
    CHEST("chest", Origin.CHEST, 0xFFFFFBE0, 0xFFF2D43A, 0.22f, 0.48f, 40.0);

    /** Reach of the flame beam (blocks). */
    public static final double FLAME_REACH = 20.0;

    /** Where the ray is shot from. */
    public enum Origin { EYES, MOUTH, HANDS, OFF_HAND, VISOR, CHEST }

    private final String id;
    private final Origin origin;
    private final int coreColor;
    private final int glowColor;
    private final float coreWidth;
    private final float glowWidth;
    private final double range;

    BeamType(String id, Origin origin, int coreColor, int glowColor, float coreWidth, float glowWidth, double range) {
        this.id = id;
        this.origin = origin;
        this.coreColor = coreColor;
        this.glowColor = glowColor;
        this.coreWidth = coreWidth;
        this.glowWidth = glowWidth;
        this.range = range;
    }

    /** Stable id, resolved back through {@link #byId}. */
    public String id() { return id; }

    /** Where this beam is shot from (see {@link Origin}). */
    public Origin origin() { return origin; }

    /** Core-ray ARGB fill. */
    public int coreColor() { return coreColor; }

    /** Glow-sheet ARGB tint. */
    public int glowColor() { return glowColor; }

    /** Core ribbon width (blocks). */
    public float coreWidth() { return coreWidth; }

    /** Glow ribbon width — a little wider than the core. */
    public float glowWidth() { return glowWidth; }

    /** Max reach (blocks). */
    public double range() { return range; }

    /** The beam family for a {@link PowerAbility}, or {@code null} if that
     *  ability has no beam. */
    public static BeamType forAbility(PowerAbility ability) {
        // OPTIC_BLAST maps to the visor beam and FLAME_BREATH to HELLFIRE. Callers must handle the
        // null returned for beamless abilities.
        return switch (ability) {
            case LASER_VISION    -> LASER;
            case LANTERN_BEAM    -> LANTERN;
            case FROST_BREATH    -> FROST;
            case FLAME_BEAM      -> FLAME;
            case ENERGY_BEAM     -> ENERGY;
            case SENTRY_BEAM     -> SENTRY;
            case VOID_BEAM       -> VOID;
            case LIGHTNING_BEAM  -> LIGHTNING;
            case FLAME_BREATH    -> HELLFIRE;
            case POWER_BEAM      -> POWER_STONE;
            case OPTIC_BLAST     -> OPTIC_VISOR;
            case CRYO_BEAM       -> CRYO;
            case HYDROKINESIS    -> WATER;
            default              -> null;
        };
    }

    /** Resolve the beam for an id, or {@code null} if unknown. */
    public static BeamType byId(String id) {
        // A linear, case-sensitive scan. A null id matches nothing and returns null.
        for (BeamType b : values()) if (b.id.equals(id)) return b;
        return null;
    }
}
