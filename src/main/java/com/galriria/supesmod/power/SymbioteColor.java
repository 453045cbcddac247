/*
 * Eight symbiote colour options, each pairing a string id with a packed display colour int; byId
 * maps a stored id back to a constant, and byIndex maps any integer onto declaration order so
 * colours can be cycled.
 */
package com.galriria.supesmod.power;

import java.util.Optional;

/** The symbiote colour options, each with its display colour. */
public enum SymbioteColor {
    BLACK("black", 0xFF33333A),
    RED("red", 0xFFC33030),
    ORANGE("orange", 0xFFCC7322),
    YELLOW("yellow", 0xFFCFB531),
    GREEN("green", 0xFF3CAE42),
    BLUE("blue", 0xFF3670CE),
    INDIGO("indigo", 0xFF5B48B0),
    VIOLET("violet", 0xFF9748C0);

    private final String id;
    private final int displayColor;

    SymbioteColor(String id, int displayColor) {
        this.id = id;
        this.displayColor = displayColor;
    }

    public String id() {
        return id;
    }

    public int displayColor() {
        return displayColor;
    }

    /**
     * A null or unknown id yields Optional.empty() instead of throwing.
     */
    public static Optional<SymbioteColor> byId(String id) {
        if (id != null) {
            for (SymbioteColor c : values()) {
                if (c.id.equals(id)) return Optional.of(c);
            }
        }
        return Optional.empty();
    }

    /** Cycle-tolerant lookup (floor-mod, so descending indices wrap correctly). */
    public static SymbioteColor byIndex(int index) {
        SymbioteColor[] v = values();
        // floorMod keeps the result within 0..7, so -1 gives VIOLET and 8 gives BLACK.
        return v[Math.floorMod(index, v.length)];
    }
}
