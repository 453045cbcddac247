package com.galriria.supesmod.power;

/**
 * The vertical double-jump: an extra mid-air leap granted by a few powers
 * (Arachnid, Symbiote, Gambit, Super Soldier and the Panther line). Powers
 * without one return {@code null}.
 */
public enum DoubleJump {
    ARACHNID(0.56, 0.18, 22),
    SOLDIER(0.46, 0.10, 16),
    PANTHER(0.50, 0.22, 20),
    SYMBIOTE(0.62, 0.20, 16),
    GAMBIT(0.58, 0.26, 18);

    private final double lift;
    private final double carry;
    private final int ticks;

    DoubleJump(double lift, double carry, int ticks) {
        this.lift = lift;
        this.carry = carry;
        this.ticks = ticks;
    }

    /** Upward strength of the jump. */
    public double lift() {
        return lift;
    }

    /** Forward carry of the jump. */
    public double carry() {
        return carry;
    }

    /** Duration value of the jump, in ticks. */
    public int ticks() {
        return ticks;
    }

    /** The double jump a held power grants, or {@code null} for powers that have none. */
    public static DoubleJump of(Power power) {
        if (power == null) {
            return null;
        }
        return switch (power) {
            case ARACHNID -> ARACHNID;
            case SYMBIOTE -> SYMBIOTE;
            case GAMBIT -> GAMBIT;
            case SUPER_SOLDIER -> SOLDIER;
            // Heart herb and Black Panther share the panther jump.
            case HEART_HERB, BLACK_PANTHER -> PANTHER;
            // Powers with no jump fall through to null, and so does a null power.
            default -> null;
        };
    }

    /** The double jump this state grants, or {@code null}. */
    public static DoubleJump forData(PowerData data) {
        if (data == null) {
            return null;
        }
        // The held power is checked first, so its jump wins over any jump from an owned but unheld
        // power.
        DoubleJump held = data.getPower().map(DoubleJump::of).orElse(null);
        if (held != null) {
            return held;
        }
        // Otherwise, the first owned power that grants one.
        for (String id : data.ownedPowerIds()) {
            DoubleJump jump = Power.byId(id).map(DoubleJump::of).orElse(null);
            if (jump != null) {
                return jump;
            }
        }
        return null;
    }
}
