package com.galriria.supesmod.power;

/**
 * Settings for the Supernova. The radius is held in server memory only.
 */
public final class TorchConfig {
    private TorchConfig() {}

    /**
     * Defaults to 8 and is not saved, so a restart returns it to 8.
     */
    private static int novaRadius = 8;

    /**
     * Whether the Supernova breaks the blocks in its radius. Backed by the Supernova rule of the
     * Destruction domain (see {@link GalririaRules}).
     */
    public static boolean novaBreaksBlocks() {
        return GalririaRules.allows(GalririaRules.Destruction.SUPERNOVA);
    }

    public static void setNovaBreaksBlocks(boolean value) {
        GalririaRules.set(GalririaRules.Destruction.SUPERNOVA, value);
    }

    /** Supernova blast radius, clamped to 0..24. */
    public static int novaRadius() {
        return novaRadius;
    }

    public static void setNovaRadius(int value) {
        // For example, 30 becomes 24 and -3 becomes 0.
        novaRadius = Math.max(0, Math.min(24, value));
    }
}
