/*
 * Lists the quirks a One For All holder can gain through a dream, each with a tolerance threshold
 * and a tint. availableTo filters them against a player's PowerData.
 */
package com.galriria.supesmod.power;

import java.util.ArrayList;
import java.util.List;

public enum VestigeQuirk {
    BLACKWHIP(Power.BLACKWHIP, 0.15f, 4),
    FLOAT(Power.FLOAT, 0.25f, 6),
    DANGER_SENSE(Power.DANGER_SENSE, 0.25f, 3),
    SMOKESCREEN(Power.SMOKESCREEN, 0.35f, 5),
    FA_JIN(Power.FA_JIN, 0.40f, 1),
    GEARSHIFT(Power.GEARSHIFT, 0.45f, 2),
    TRANSFERENCE(Power.TRANSFERENCE, 0.45f, 0);

    /**
     * Same string that VestigeDream.wakeUp passes as the variant when granting a quirk's power.
     */
    public static final String MARK = "vestige";

    private final Power power;
    private final float tolerance;
    private final int tint;

    VestigeQuirk(Power power, float tolerance, int tint) {
        this.power = power;
        this.tolerance = tolerance;
        this.tint = tint;
    }

    public Power power() { return power; }

    public float tolerance() { return tolerance; }

    public int tint() { return tint; }


    /**
     * Returns an empty list without One For All or with the embers variant. Otherwise it skips
     * quirks already owned and keeps enum order. Example: a ninth wielder at tolerance 0.30 gets
     * Blackwhip, Float and Danger Sense but not Smokescreen (0.35).
     */
    public static List<VestigeQuirk> availableTo(PowerData data) {
        if (!data.hasPowerId(Power.ONE_FOR_ALL.id())) {
            return List.of();
        }
        String variant = data.getVariantFor(Power.ONE_FOR_ALL.id()).orElse("");
        if (OneForAllWielder.isEmbers(variant)) {
            return List.of();
        }
        boolean ninth = OneForAllWielder.isNinth(variant);
        float tolerance = data.getTolerance();
        List<VestigeQuirk> open = new ArrayList<>();
        for (VestigeQuirk quirk : values()) {
            if (data.hasPowerId(quirk.power.id())) {
                continue;
            }
            // Only the ninth wielder earns quirks by tolerance; others can only receive Transference
            boolean earned = ninth ? tolerance >= quirk.tolerance : quirk == TRANSFERENCE;
            if (earned) {
                open.add(quirk);
            }
        }
        return open;
    }
}
