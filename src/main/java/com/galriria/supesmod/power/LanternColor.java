package com.galriria.supesmod.power;

import java.util.Optional;

/**
 * The seven colours of the emotional spectrum.
 *
 * {@link #id()} is the saved and command name; {@link #displayColor()} is its opaque ARGB colour.
 */
public enum LanternColor {

    /**
     * Each colour has alpha FF; rgb() strips it. Constant order sets byIndex, so reordering
     * changes which index picks which colour.
     */
    HOPE  ("hope",       0xFF2E7DE0), // blue
    WILL  ("will",       0xFF2FAE34), // green
    GREED ("greed",      0xFFE08A1E), // orange
    LOVE  ("love",       0xFFC24AC4), // violet
    COMPASSION("compassion", 0xFF5B3FB0), // indigo
    RAGE  ("rage",       0xFFCB2E2E), // red
    FEAR  ("fear",       0xFFE0C022); // yellow

    private final String id;
    private final int displayColor;

    LanternColor(String id, int displayColor) {
        this.id = id;
        this.displayColor = displayColor;
    }

    public String id() { return id; }

    public int displayColor() { return displayColor; }

    /** The colour alone, as 0xRRGGBB. */
    public int rgb() { return displayColor & 0x00FFFFFF; }

    public static Optional<LanternColor> byId(String id) {
        if (id == null) return Optional.empty();
        // Exact, case-sensitive match on the id.
        for (LanternColor c : values()) if (c.id.equals(id)) return Optional.of(c);
        return Optional.empty();
    }

    /** The colour at the given index, wrapping around in both directions. */
    public static LanternColor byIndex(int index) {
        LanternColor[] all = values();
        // floorMod wraps both ways: -1 gives FEAR and 7 gives HOPE.
        return all[Math.floorMod(index, all.length)];
    }
}
