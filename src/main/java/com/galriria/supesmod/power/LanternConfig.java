package com.galriria.supesmod.power;

/**
 * Runtime settings for the Lantern power. {@link #energyDepletion} decides whether Lantern energy drains.
 */
public final class LanternConfig {
    private LanternConfig() {}

    /**
     * Held only in memory, so it returns to true on every start.
     */
    private static boolean energyDepletion = true;

    public static boolean energyDepletion() { return energyDepletion; }
    public static void setEnergyDepletion(boolean value) { energyDepletion = value; }
}
