package com.galriria.supesmod.power;

import java.util.List;

public final class ThorAbilities {

    private ThorAbilities() {}

    /** Owner with the hammer at hand, or with nothing away. */
    private static final List<PowerAbility> OWNER = List.of(
            PowerAbility.ELECTROKINESIS, PowerAbility.ASGARDIAN_BRAWLER,
            PowerAbility.BIFROST, PowerAbility.GOD_OF_THUNDER);

    /** Owner whose hammer is away also gets CALL_HAMMER. */
    private static final List<PowerAbility> OWNER_AWAY = List.of(
            PowerAbility.ELECTROKINESIS, PowerAbility.ASGARDIAN_BRAWLER,
            PowerAbility.BIFROST, PowerAbility.GOD_OF_THUNDER, PowerAbility.CALL_HAMMER);

    /** Non-owner holding the hammer. */
    private static final List<PowerAbility> WIELDER_ONLY = List.of(
            PowerAbility.ELECTROKINESIS, PowerAbility.ASGARDIAN_BRAWLER);

    /** Non-owner with a hammer away: only the recall. */
    private static final List<PowerAbility> WIELDER_AWAY = List.of(PowerAbility.CALL_HAMMER);

    /** Same as the three-argument form, assuming something is away. */
    public static List<PowerAbility> forState(boolean hasThorPower, boolean holdsMjolnir) {
        // Defaults to a hammer being away, so an owner without the hammer in hand gets
        // CALL_HAMMER.
        return forState(hasThorPower, holdsMjolnir, true);
    }

    /**
     * The abilities granted for the given state.
     * @param hasThorPower  whether the player has the Thor power
     * @param holdsMjolnir  whether the player holds Mjolnir
     * @param anythingAway  whether a hammer is away from the player
     */
    public static List<PowerAbility> forState(boolean hasThorPower, boolean holdsMjolnir,
                                              boolean anythingAway) {
        // An owner holding Mjolnir gets no recall, even when a hammer is away.
        if (hasThorPower)           return (anythingAway && !holdsMjolnir) ? OWNER_AWAY : OWNER;
        // A non-owner holding Mjolnir gets only these two, whether or not a hammer is away.
        if (holdsMjolnir)           return WIELDER_ONLY;
        // A player with neither the power nor any hammer gets an empty list.
        return anythingAway ? WIELDER_AWAY : List.of();
    }

    /**
     * Same as the four-argument form with nothing away.
     */
    public static boolean active(boolean thorIsActive, boolean holdsMjolnir, boolean hasAnyPower) {
        // Defaults to nothing away, unlike the two-argument forState, which assumes something is.
        return active(thorIsActive, holdsMjolnir, hasAnyPower, false);
    }

    /**
     * Whether the Thor abilities are active: always for an active Thor, otherwise for a player without
     * any power who holds Mjolnir or has a hammer away.
     */
    public static boolean active(boolean thorIsActive, boolean holdsMjolnir, boolean hasAnyPower,
                                 boolean anythingAway) {
        // && binds before ||, so this reads thorIsActive || ((holdsMjolnir || anythingAway) &&
        // !hasAnyPower).
        return thorIsActive || (holdsMjolnir || anythingAway) && !hasAnyPower;
    }

    /**
     * Cooldown slot for an ability; unlisted abilities share slot 4.
     */
    public static int cooldownSlot(PowerAbility ability) {
        // Each pair listed on one line shares a slot, as does every unlisted ability in slot 4.
        return switch (ability) {
            case LIGHTNING_STRIKE, ELECTROKINESIS -> 0;
            case LIGHTNING_BEAM, ASGARDIAN_BRAWLER -> 1;
            case CALL_HAMMER -> 2;
            case BIFROST -> 3;
            default -> 4;
        };
    }
}
