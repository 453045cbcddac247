package com.galriria.supesmod.power;

import java.util.List;

/**
 * The Sentry's ability rosters: a base set, and a Void set used while the Void state is active.
 */
public final class SentryAbilities {

    private static final List<PowerAbility> BASE = List.of(
            PowerAbility.MOLECULAR_STRIKE,
            PowerAbility.GOLDEN_REPEL,
            PowerAbility.VITALITY_AURA,
            PowerAbility.SENTRY_BEAM);

    private static final List<PowerAbility> VOID = List.of(
            PowerAbility.SHADOW_TENDRIL,
            PowerAbility.ANTIMATTER_SPHERE,
            PowerAbility.SHADOW_STEP,
            PowerAbility.BANISHMENT,
            PowerAbility.VOID_REALM);

    /** The live roster for the current state. */
    public static List<PowerAbility> forState(boolean voidActive) {
        // Returns the shared immutable lists.
        return voidActive ? VOID : BASE;
    }

    /** Base and Void abilities share cooldown slots 0–3; anything else uses slot 4. */
    public static int cooldownSlot(PowerAbility ability) {
        // Base and Void abilities at the same index share a slot, so a cooldown carries over when
        // the Void state toggles. CONSUMING_SHADOW, in neither roster, also uses slot 3.
        return switch (ability) {
            case MOLECULAR_STRIKE, SHADOW_TENDRIL -> 0;
            case GOLDEN_REPEL, ANTIMATTER_SPHERE -> 1;
            case VITALITY_AURA, SHADOW_STEP -> 2;
            case SENTRY_BEAM, BANISHMENT, CONSUMING_SHADOW -> 3;
            default -> 4;
        };
    }

    private SentryAbilities() {}
}
