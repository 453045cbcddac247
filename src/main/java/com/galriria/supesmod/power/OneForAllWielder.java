package com.galriria.supesmod.power;

import java.util.Optional;

/**
 * One For All wielder variants, each with an id and a display color.
 */
public enum OneForAllWielder {
    /**
     * The colours are ARGB with full alpha.
     */
    EIGHTH("eighth", 0xFFE8C74A),
    NINTH("ninth", 0xFF3FA96B),
    /** Eighth in its Embers form. */
    EIGHTH_EMBERS("eighth_embers", 0xFF8A6E2A),
    /** Ninth in its Embers form. */
    NINTH_EMBERS("ninth_embers", 0xFF2A6B45);

    private final String id;
    private final int displayColor;

    OneForAllWielder(String id, int displayColor) {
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
     * Returns empty for an unknown id and for null, because equals on the stored id is false.
     */
    public static Optional<OneForAllWielder> byId(String id) {
        for (OneForAllWielder w : values()) {
            if (w.id.equals(id)) return Optional.of(w);
        }
        return Optional.empty();
    }

    /** True for either Ninth variant. */
    public static boolean isNinth(String variant) {
        // Null-safe, because equals is called on the constant id.
        return NINTH.id.equals(variant) || NINTH_EMBERS.id.equals(variant);
    }

    /** True for either Embers variant. */
    public static boolean isEmbers(String variant) {
        return EIGHTH_EMBERS.id.equals(variant) || NINTH_EMBERS.id.equals(variant);
    }

    /** The Embers id matching the variant's generation. */
    public static String embersOf(String variant) {
        // Any variant that is not Ninth, including an unknown or empty one, maps to Eighth Embers.
        return isNinth(variant) ? NINTH_EMBERS.id : EIGHTH_EMBERS.id;
    }
}
