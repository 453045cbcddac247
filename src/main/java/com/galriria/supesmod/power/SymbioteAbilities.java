package com.galriria.supesmod.power;

import java.util.List;

/**
 * Ability sets for the Symbiote power, plus the variant-dependent sets of
 * One For All and the resolver that picks the set for any power.
 */
public final class SymbioteAbilities {
    /** The tendril slot in the ring (last). */
    public static final int SLOT_TENDRILS_PLAIN = 4;
    /**
     * Index 4 is TENDRILS in the shared five-entry list, so both state constants hold the same
     * value.
     */
    public static final int SLOT_TENDRILS_TAINTED = 4;

    private SymbioteAbilities() {}

    /**
     * The ring per state. Both states carry the same five-ability set, so the
     * ring is identical before and after the taint.
     */
    private static final List<PowerAbility> PLAIN = List.of(
            PowerAbility.TRANSFORM,
            PowerAbility.TENDRIL_TRAVERSAL,
            PowerAbility.BIOMASS_PROJECTION,
            PowerAbility.SYMBIOTIC_DEFENSE,
            PowerAbility.TENDRILS);
    /**
     * TAINTED is the same list object as PLAIN, so the tainted ring cannot differ until it gets
     * its own list. SLOT_TENDRILS_TAINTED would then have to follow it.
     */
    private static final List<PowerAbility> TAINTED = PLAIN;

    /**
     * The ability set for a state: <code>false</code> = {@link #PLAIN},
     * <code>true</code> = {@link #TAINTED}.
     */
    public static List<PowerAbility> forState(boolean arachnidTainted) {
        return arachnidTainted ? TAINTED : PLAIN;
    }

    /** Where the tendril ability lives in the current set. */
    public static int tendrilSlot(boolean tainted) {
        return tainted ? SLOT_TENDRILS_TAINTED : SLOT_TENDRILS_PLAIN;
    }

    /** True if {@code ability} sits at {@code slot} in the set for this state. */
    public static boolean isAt(boolean tainted, int slot, PowerAbility ability) {
        List<PowerAbility> list = forState(tainted);
        // A negative or out-of-range slot answers false instead of throwing.
        return slot >= 0 && slot < list.size() && list.get(slot) == ability;
    }

    // -- One For All: ability sets picked by variant (eighth vs ninth, embers or not) ----

    private static final List<PowerAbility> OFA_EIGHTH = List.of(
            PowerAbility.MIGHT_FORM,
            PowerAbility.LINEAR_PRESSURE,
            PowerAbility.SYMBOL_MOBILITY,
            PowerAbility.SMASH_CONTROL,
            PowerAbility.UNITED_STATES_SMASH);

    /**
     * Four abilities, one fewer than the eighth set.
     */
    private static final List<PowerAbility> OFA_NINTH = List.of(
            PowerAbility.FULL_COWLING,
            PowerAbility.SMASH,
            PowerAbility.AIR_FORCE,
            PowerAbility.LEAP);

    /** Embers eighth: the same set as the plain eighth. */
    private static final List<PowerAbility> OFA_EIGHTH_EMBERS = OFA_EIGHTH;
    /** Embers ninth: the ninth set plus Final Smash in the last slot. */
    private static final List<PowerAbility> OFA_NINTH_EMBERS = List.of(
            PowerAbility.FULL_COWLING,
            PowerAbility.SMASH,
            PowerAbility.AIR_FORCE,
            PowerAbility.LEAP,
            PowerAbility.FINAL_SMASH);
    /** Embers ninth with the form off: only Full Cowling remains. */
    private static final List<PowerAbility> OFA_NINTH_EMBERS_DORMANT = List.of(PowerAbility.FULL_COWLING);

    /**
     * The form defaults to on, so an Embers ninth gets the full set with Final Smash.
     */
    public static List<PowerAbility> oneForAll(String variant) {
        return oneForAll(variant, true);
    }

    public static List<PowerAbility> oneForAll(String variant, boolean formOn) {
        // Embers must be tested before ninth. Otherwise an Embers ninth variant falls to the plain
        // ninth set and loses Final Smash.
        if (OneForAllWielder.isEmbers(variant)) {
            if (OneForAllWielder.isNinth(variant)) {
                return formOn ? OFA_NINTH_EMBERS : OFA_NINTH_EMBERS_DORMANT;
            }
            // The form toggle has no effect on an Embers eighth.
            return OFA_EIGHTH_EMBERS;
        }
        return OneForAllWielder.isNinth(variant) ? OFA_NINTH : OFA_EIGHTH;
    }

    /**
     * Resolves the ability list for a player's current power — the dynamic
     * ones by their variant and state, everything else is just
     * {@link Power#abilities()}.
     */
    public static List<PowerAbility> resolve(Power power, boolean arachnidTainted, String variant) {
        return resolve(power, arachnidTainted, variant, true);
    }

    /** {@code formOn} is the form toggle (Embers, Cryokinesis). */
    public static List<PowerAbility> resolve(Power power, boolean arachnidTainted, String variant, boolean formOn) {
        // The visor defaults to off.
        return resolve(power, arachnidTainted, variant, formOn, false);
    }

    /** {@code visor} is the Cyclops visor toggle. */
    public static List<PowerAbility> resolve(Power power, boolean arachnidTainted, String variant, boolean formOn, boolean visor) {
        // With no Fire Storm list, Fire Storm resolves to no abilities.
        return resolve(power, arachnidTainted, variant, formOn, visor, null);
    }

    /** {@code firestorm} is the per-player resolved ability list for Fire Storm. */
    public static List<PowerAbility> resolve(Power power, boolean arachnidTainted, String variant,
                                             boolean formOn, boolean visor, List<PowerAbility> firestorm) {
        // No resolved list: return no abilities rather than the default set.
        if (power == Power.FIRE_STORM && firestorm == null) return List.of();
        if (power == Power.CRYOKINESIS) return Cryokinesis.abilities(formOn);
        if (power == Power.CYCLOPS) return Cyclops.abilities(visor);
        // Never null here, since the null case returned an empty list above.
        if (power == Power.FIRE_STORM) return firestorm;
        if (power == Power.SYMBIOTE) return forState(arachnidTainted);
        if (power == Power.ONE_FOR_ALL) return oneForAll(variant, formOn);
        if (power == Power.VILTRUMITE) return Viltrumite.abilities(variant);
        // The Soul Stone draws its set from the gauntlet powers.
        if (power == Power.SOUL_STONE) return GauntletPowers.soulAbilities(variant);
        return power.abilities();
    }
}
