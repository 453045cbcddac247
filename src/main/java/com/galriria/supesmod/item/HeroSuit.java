package com.galriria.supesmod.item;

/**
 * The hero-suit variant catalogue: each variant is a full armor set of
 * {@link HeroSuitItem} pieces.
 */
public enum HeroSuit {
    CAPTAIN_AMERICA("captain_america"),
    SPIDER_MAN("spider_man"),
    SUPERMAN("superman"),
    SUPERGIRL("supergirl"),
    FANTASTIC_FOUR("fantastic_four"),
    INVINCIBLE("invincible"),
    WOLVERINE("wolverine"),
    BATMAN("batman"),
    BATMAN_BEYOND("batman_beyond");

    private final String id;

    HeroSuit(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /** Durability multiplier of this suit's pieces. */
    public int durability() {
        // Must list every constant. A new variant without a case will not compile.
        return switch (this) {
            case CAPTAIN_AMERICA -> 25;
            case SUPERMAN -> 40;
            case INVINCIBLE -> 30;
            case BATMAN -> 28;
            case BATMAN_BEYOND -> 33;
            case SUPERGIRL -> 33;
            case FANTASTIC_FOUR, WOLVERINE -> 20;
            case SPIDER_MAN -> 15;
        };
    }

    /** Every hero suit has a helmet except Superman's, Supergirl's and
     *  the Fantastic Four's. */
    public boolean helmet() {
        // Any variant not named here is given a helmet.
        return this != SUPERMAN && this != SUPERGIRL && this != FANTASTIC_FOUR;
    }

    /** Lang key for the suit name: {@code suit.galriria.<id>}. */
    public String nameKey() {
        // HeroSuitItem builds this same key from an alternate id, so both must keep the
        // suit.galriria. prefix.
        return "suit.galriria." + id;
    }
}
