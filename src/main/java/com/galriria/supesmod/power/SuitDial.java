package com.galriria.supesmod.power;

import java.util.Locale;

/**
 * The dials that tune an armoured warsuit's projectors: Repulsor Power and
 * Unibeam Power set how strong a blast is, Ordnance picks which projector fires.
 *
 * <p>This enum is the shared vocabulary — which dials exist, how many notches
 * each has, and how the GUI words them (the translation convention is
 * {@code gui.galriria.suit_dial.<id>} / {@code .<id>.<index>}).
 */
public enum SuitDial {
    /** Repulsor Power, four notches. */
    REPULSOR_POWER("repulsor_power", 4),
    /** Which of the three projectors the ordnance hint slot fires. */
    ORDNANCE("ordnance", 3),
    /** Unibeam Power, five notches. */
    UNIBEAM_POWER("unibeam_power", 5);

    private final String id;
    private final int options;

    SuitDial(String id, int options) {
        this.id = id;
        this.options = options;
    }

    public String id() { return id; }

    public int options() { return options; }

    /** Translation key of the dial's heading. */
    public String titleKey() { return "gui.galriria.suit_dial." + id; }

    /** Translation key of one option's label. */
    public String optionKey(int index) { return "gui.galriria.suit_dial." + id + "." + index; }

    /**
     * The dial (if any) that tunes a projector ability; null for abilities
     * without one.
     */
    public static SuitDial forAbility(PowerAbility ability) {
        // Abilities without a dial get null, so callers must check for it.
        return switch (ability) {
            case REPULSOR -> REPULSOR_POWER;
            case UNIBEAM -> UNIBEAM_POWER;
            case SUIT_ORDNANCE -> ORDNANCE;
            default -> null;
        };
    }

    /** Which projector the ordnance hint slot fires. */
    public enum Ordnance {
        FLARES, ROCKET, DUAL_REPULSOR;

        /**
         * This keys by constant name, not index. For example, DUAL_REPULSOR gives
         * "gui.galriria.suit_dial.ordnance.dual_repulsor", under the same prefix ORDNANCE.optionKey
         * uses.
         */
        public String labelKey() {
            // Locale.ROOT keeps the lowercasing independent of the server's locale.
            return "gui.galriria.suit_dial.ordnance." + name().toLowerCase(java.util.Locale.ROOT);
        }
    }
}
