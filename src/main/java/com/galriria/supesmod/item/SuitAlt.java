/*
 * Lists the alternate skins, each keyed by a string id and tied to a HeroSuit, and finds the alt
 * chosen on an item stack. The chosen id lives in the SUIT_ALT data component. on() reads it and
 * treats an empty value as unset, and SkinSuit.skinId(stack) returns that id or falls back to the
 * suit's default skin. ALL is the one list that both of() and byId() scan, so a new entry becomes
 * listable for its hero and findable by id at once. helmet() combines the hero's own helmet flag
 * with a small override set.
 */
package com.galriria.supesmod.item;

import com.galriria.supesmod.registry.GalririaDataComponents;

import java.util.List;
import java.util.Set;

import net.minecraft.world.item.ItemStack;

/**
 * An alternate skin variant for a {@link HeroSuit}.
 */
public record SuitAlt(String id, HeroSuit hero) {
    /** The translation key of this alt's name. */
    public String nameKey() {
        // The key is built by prefixing, so an id "abc" gives "suit.galriria.abc". Every entry in
        // ALL needs a matching translation, or the raw key is displayed.
        return "suit.galriria." + id;
    }

    /**
     * List.of fixes the order and rejects changes. of() returns alts in this order, and byId takes
     * the first match, so any later entry reusing an id would never be found. Entries are grouped
     * by hero, and each alt names its HeroSuit, not the other way round.
     */
    public static final List<SuitAlt> ALL = List.of(new SuitAlt("spider_man_tobey", HeroSuit.SPIDER_MAN),
            new SuitAlt("spider_man_tasm", HeroSuit.SPIDER_MAN), new SuitAlt("spider_man_tasm2", HeroSuit.SPIDER_MAN),
            new SuitAlt("spider_man_civil_war", HeroSuit.SPIDER_MAN),
            new SuitAlt("spider_man_far_from_home", HeroSuit.SPIDER_MAN),
            new SuitAlt("spider_man_no_way_home", HeroSuit.SPIDER_MAN),
            new SuitAlt("spider_man_self_made", HeroSuit.SPIDER_MAN),
            new SuitAlt("spider_man_secret_wars", HeroSuit.SPIDER_MAN),
            new SuitAlt("captain_america_2012", HeroSuit.CAPTAIN_AMERICA),
            new SuitAlt("captain_america_winter_soldier", HeroSuit.CAPTAIN_AMERICA),
            new SuitAlt("captain_america_infinity_war", HeroSuit.CAPTAIN_AMERICA),
            new SuitAlt("captain_america_endgame", HeroSuit.CAPTAIN_AMERICA),
            new SuitAlt("captain_america_john_walker", HeroSuit.CAPTAIN_AMERICA),
            new SuitAlt("superman_bizarro", HeroSuit.SUPERMAN), new SuitAlt("superman_cyborg", HeroSuit.SUPERMAN),
            new SuitAlt("superman_lord", HeroSuit.SUPERMAN), new SuitAlt("superman_absolute", HeroSuit.SUPERMAN),
            new SuitAlt("superman_bvs", HeroSuit.SUPERMAN), new SuitAlt("superman_beyond", HeroSuit.SUPERMAN),
            new SuitAlt("superman_dcu_2025", HeroSuit.SUPERMAN), new SuitAlt("superman_red_son", HeroSuit.SUPERMAN),
            new SuitAlt("superman_and_lois", HeroSuit.SUPERMAN), new SuitAlt("superman_classic", HeroSuit.SUPERMAN),
            new SuitAlt("superman_black", HeroSuit.SUPERMAN), new SuitAlt("superman_comic", HeroSuit.SUPERMAN),
            new SuitAlt("supergirl_cw", HeroSuit.SUPERGIRL), new SuitAlt("supergirl_dceu", HeroSuit.SUPERGIRL),
            new SuitAlt("supergirl_earth_x", HeroSuit.SUPERGIRL),
            new SuitAlt("fantastic_four_mr_fantastic", HeroSuit.FANTASTIC_FOUR),
            new SuitAlt("invincible_bulletproof", HeroSuit.INVINCIBLE),
            new SuitAlt("invincible_cw", HeroSuit.INVINCIBLE), new SuitAlt("invincible_cowl", HeroSuit.INVINCIBLE),
            new SuitAlt("invincible_dark", HeroSuit.INVINCIBLE), new SuitAlt("invincible_flaxan", HeroSuit.INVINCIBLE),
            new SuitAlt("invincible_blue_suit", HeroSuit.INVINCIBLE),
            new SuitAlt("invincible_lensless", HeroSuit.INVINCIBLE),
            new SuitAlt("invincible_light", HeroSuit.INVINCIBLE),
            new SuitAlt("invincible_long_haired", HeroSuit.INVINCIBLE),
            new SuitAlt("invincible_mohawk", HeroSuit.INVINCIBLE),
            new SuitAlt("invincible_mustache", HeroSuit.INVINCIBLE),
            new SuitAlt("invincible_kid_omni_man", HeroSuit.INVINCIBLE),
            new SuitAlt("invincible_omni", HeroSuit.INVINCIBLE),
            new SuitAlt("invincible_omni_man", HeroSuit.INVINCIBLE),
            new SuitAlt("invincible_prisoner", HeroSuit.INVINCIBLE),
            new SuitAlt("invincible_retro", HeroSuit.INVINCIBLE),
            new SuitAlt("invincible_shiesty", HeroSuit.INVINCIBLE),
            new SuitAlt("invincible_sinister", HeroSuit.INVINCIBLE),
            new SuitAlt("invincible_stripe", HeroSuit.INVINCIBLE),
            new SuitAlt("invincible_unmasked", HeroSuit.INVINCIBLE),
            new SuitAlt("invincible_viltrum", HeroSuit.INVINCIBLE),
            new SuitAlt("invincible_viltrumite_steve", HeroSuit.INVINCIBLE),
            new SuitAlt("wolverine_logan_game", HeroSuit.WOLVERINE),
            new SuitAlt("wolverine_deadpool_and_wolverine", HeroSuit.WOLVERINE),
            new SuitAlt("wolverine_astonishing", HeroSuit.WOLVERINE), new SuitAlt("wolverine_fox", HeroSuit.WOLVERINE),
            new SuitAlt("wolverine_legendary", HeroSuit.WOLVERINE),
            new SuitAlt("wolverine_x_force", HeroSuit.WOLVERINE),
            new SuitAlt("wolverine_ultimate_red", HeroSuit.WOLVERINE),
            new SuitAlt("wolverine_origins", HeroSuit.WOLVERINE), new SuitAlt("batman_absolute", HeroSuit.BATMAN),
            new SuitAlt("batman_66", HeroSuit.BATMAN), new SuitAlt("batman_arkham_knight", HeroSuit.BATMAN),
            new SuitAlt("batman_worlds_finest", HeroSuit.BATMAN),
            new SuitAlt("batman_first_appearance", HeroSuit.BATMAN), new SuitAlt("batman_rebirth", HeroSuit.BATMAN),
            new SuitAlt("batman_2022", HeroSuit.BATMAN), new SuitAlt("batman_classic", HeroSuit.BATMAN),
            new SuitAlt("batman_rebirth_comics", HeroSuit.BATMAN), new SuitAlt("batman_dceu", HeroSuit.BATMAN),
            new SuitAlt("batman_flashpoint", HeroSuit.BATMAN), new SuitAlt("batman_2004", HeroSuit.BATMAN));
    /**
     * This id is not an entry of ALL, so byId(RAIMI_SYMBIOTE) returns null and of() never lists
     * it.
     */
    public static final String RAIMI_SYMBIOTE = "spider_man_raimi_symbiote";
    /** Alts that have a helmet even when their hero's base suit doesn't. */
    private static final Set<String> HEADED = Set.of("superman_cyborg");

    /** All alts for {@code hero}. */
    public static List<SuitAlt> of(HeroSuit hero) {
        // Each call filters the whole of ALL again. Stream.toList returns a list that cannot be
        // modified, and it is empty for a hero with no alts.
        return ALL.stream().filter(a -> a.hero() == hero).toList();
    }

    /** The alt with {@code id}, or null if none. */
    public static SuitAlt byId(String id) {
        // Matching is exact and case-sensitive with String.equals, as a linear scan. An unknown
        // id, or a null id (equals(null) is false), yields null.
        return ALL.stream().filter(a -> a.id().equals(id)).findFirst().orElse(null);
    }

    /** The alt id set on this stack, or null if none. */
    public static String on(ItemStack stack) {
        String id = stack.get(GalririaDataComponents.SUIT_ALT.get());
        // A missing component and a stored "" both become null, so callers test only for null. In
        // that case SkinSuit.skinId uses the suit's default.
        return id == null || id.isEmpty() ? null : id;
    }

    /**
     * The id in HEADED gets true even when hero.helmet() is false; every other alt simply mirrors
     * its hero's flag.
     */
    public boolean helmet() { return hero.helmet() || HEADED.contains(id); }
}
