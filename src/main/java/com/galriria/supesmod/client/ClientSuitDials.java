package com.galriria.supesmod.client;

import com.galriria.supesmod.power.SuitDial;

import java.util.Arrays;

/**
 * The wearer's suit dial settings (CLIENT ONLY), one index per {@link SuitDial},
 * each kept within that dial's number of options.
 */
public final class ClientSuitDials {
    private ClientSuitDials() {}

    /**
     * One slot per dial, indexed by ordinal, all starting at the first option.
     */
    private static final int[] DIALS = new int[SuitDial.values().length];

    public static void set(int[] values) {
        // Extra values are ignored and dials without a value keep their setting; floorMod wraps
        // negatives, e.g. -1 with 4 options gives 3.
        for (int i = 0; i < DIALS.length && i < values.length; i++) {
            DIALS[i] = Math.floorMod(values[i], SuitDial.values()[i].options());
        }
    }

    public static int get(SuitDial dial) {
        return DIALS[dial.ordinal()];
    }

    /** Set one dial directly, wrapped into its range of options. */
    public static void set(SuitDial dial, int index) {
        DIALS[dial.ordinal()] = Math.floorMod(index, dial.options());
    }

    /** Reset every dial to its first option. */
    public static void clear() {
        Arrays.fill(DIALS, 0);
    }
}
