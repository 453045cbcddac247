package com.galriria.supesmod.power;

/**
 * Whether the gamma bomb breaks blocks; backed by {@link GalririaRules}.
 */
public final class GammaConfig {
    private GammaConfig() {}

    /**
     * Both accessors use the GAMMA_BOMB destruction rule; this class keeps no flag of its own.
     */
    public static boolean bombBreaksBlocks() {
        return GalririaRules.allows(GalririaRules.Destruction.GAMMA_BOMB);
    }

    public static void setBombBreaksBlocks(boolean value) {
        GalririaRules.set(GalririaRules.Destruction.GAMMA_BOMB, value);
    }
}
