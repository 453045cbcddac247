/*
 * Lists the abilities as enum constants, each fixed at construction with a string id, an
 * activation Type, a cooldown in ticks, a hidden flag and a form-gate flag, all read back through
 * plain accessors. The id is the one value other strings are built from: nameKey and iconPath each
 * splice it into a fixed template, so changing an id changes both the translation key and the icon
 * file that are looked up. isFormGatedFor puts two hard-coded overrides in front of the stored
 * form-gate flag, one for two named constants and one for a single Power, and uses the flag only
 * when neither applies.
 */
package com.galriria.supesmod.power;

/**
 * Constants are grouped under section comments that mean nothing to the code. The order they are
 * written in is the order values() returns and the source of each ordinal(), so reordering or
 * inserting entries shifts those ordinals.
 */
public enum PowerAbility {
    /* ─────────────── Cooldown guide ───────────────
         0        passive / manual-off / toggles / form variants
         5–10     instant cosmetic / ultra-fast pulses
         20 (1 s) fast efficient / melee miracles
         40–60    standard basics & core powers
         100–200  strong or semi-heavy
         300–600  signature / AoE
         900–1200 low-end ultimates
         1800+    ultra ultimates
       ───────────────────────────────────────────── */

    WALL_CRAWL ("wall_crawl", Type.TOGGLE, 0, false, false),
    /**
     * 15 ticks falls between the guide's 5–10 and 20 bands. At the guide's 20 ticks per second it
     * comes to 0.75 s.
     */
    WEB_ZIP    ("web_zip", Type.INSTANT, 15, false, false),
    /**
     * A cooldown of 0 means none, as the field note on cooldownTicks says. For an INSTANT entry
     * like this one, that puts it in the guide's zero band alongside the passives and toggles.
     */
    WEB_SHOT   ("web_shot", Type.INSTANT, 0, false, false),

    /**
     * Each constant's first argument becomes its id. For example, this one gives the translation
     * key "ability.galriria.web_shooters" and the icon "textures/gui/ability/web_shooters.png".
     */
    WEB_SHOOTERS ("web_shooters", Type.INSTANT, 0, false, false),
    WEB_YANK     ("web_yank", Type.INSTANT, 0, false, false),
    FRIENDLY_NEIGHBORHOOD ("friendly_neighborhood", Type.INSTANT, 0, false, false),
    
    /**
     * Every TOGGLE entry in the enum passes 0 as its cooldown, which matches the guide's first
     * band for toggles.
     */
    FLAME_ON      ("flame_on", Type.TOGGLE, 0, false, false),         // visual only
    /**
     * The fifth argument is true, so formGated is set. isFormGatedFor therefore returns true for
     * this entry under any power except ONE_FOR_ALL, where the variant decides instead. 20 ticks
     * is the guide's 1 s band.
     */
    FLAME_BLAST   ("flame_blast", Type.INSTANT, 20, false, true),
    /**
     * HELD is one of the three Type values. isHeld() returns true for this entry, while isToggle()
     * returns false.
     */
    FLAME_BEAM    ("flame_beam", Type.HELD, 0, false, true),      // manual off
    INVISIBILITY  ("invisibility", Type.TOGGLE, 0, false, false), // manual off

    FORCEFIELD ("forcefield", Type.HELD, 0, false, false), // bubble drain

    STRETCHY_STRIKE ("stretchy_strike", Type.INSTANT, 15, false, false),
    REED_SLINGSHOT  ("reed_slingshot", Type.INSTANT, 40, false, false),
    /**
     * The cooldown is 0, so this held form has no stored cooldown, like most HELD entries here.
     */
    REED_FORM       ("reed_form", Type.HELD, 0, false, false),
    CONSTRICT       ("constrict", Type.INSTANT, 60, false, false),

    FORCE_PROJECTILE ("force_projectile", Type.INSTANT, 15, false, false),
    FORCE_SHIELD     ("force_shield", Type.HELD, 0, false, false),
    FORCE_PLATFORMS  ("force_platforms", Type.HELD, 0, false, false),
    /**
     * 160 ticks is 8 s at 20 ticks per second, which puts it in the guide's 100–200 "strong or
     * semi-heavy" band.
     */
    FORCE_CRUSH      ("force_crush", Type.INSTANT, 160, false, false),

    FIREBALL       ("fireball", Type.INSTANT, 12, false, true),
    FLARE_DASH     ("flare_dash", Type.INSTANT, 60, false, true),
    HEAT_ABSORPTION("heat_absorption", Type.INSTANT, 200, false, true),
    /**
     * 600 ticks is 30 s, the top of the guide's 300–600 signature band. The constant is also
     * form-gated through its last argument.
     */
    SUPERNOVA      ("supernova", Type.INSTANT, 600, false, true),

    CLOBBER         ("clobber", Type.INSTANT, 40, false, false),
    GROUND_SMASH    ("ground_smash", Type.INSTANT, 100, false, false),
    BOULDER_RIP     ("boulder_rip", Type.INSTANT, 60, false, false),
    BEAR_HUG        ("bear_hug", Type.INSTANT, 60, false, false),
    /**
     * 400 ticks works out to 20 s, inside the signature / AoE band.
     */
    CLOBBERIN_TIME  ("clobberin_time", Type.INSTANT, 400, false, false),

    /**
     * A TOGGLE with 0 cooldown and no form gate. isFormGatedFor still returns true for it when the
     * power is ONE_FOR_ALL and the variant is not the ninth, because that branch ignores the
     * stored flag.
     */
    TRANSFORM      ("transform", Type.TOGGLE, 0, false, false), // bruce cycle

    /**
     * The form-gated flag is true here, and the cooldown is 40 ticks (2 s, the guide's standard
     * band).
     */
    SMASH          ("smash", Type.INSTANT, 40, false, true), // effect refinement
    LEAP           ("leap", Type.INSTANT, 30, false, true), // effect refinement
    BLACK_PANTHER_SUIT  ("black_panther_suit", Type.TOGGLE, 0, false, false),

    KINETIC_BURST  ("kinetic_burst", Type.INSTANT, 20, false, true),
    TRANSFER_HAND  ("transfer_hand", Type.HELD, 0, false, false),

    SOUL_SIGHT   ("soul_sight", Type.TOGGLE, 0, false, false),
    /**
     * 100 ticks (5 s) is the lower edge of the strong band.
     */
    SOUL_CURE    ("soul_cure", Type.INSTANT, 100, false, false),
    MIND_BOLT    ("mind_bolt", Type.INSTANT, 20, false, false),
    MIND_BREAK   ("mind_break", Type.INSTANT, 400, false, false),
    MIND_CONTROL ("mind_control", Type.INSTANT, 120, false, false),

    GAUNTLET_CHOOSE ("gauntlet_choose", Type.INSTANT, 0, false, false),
    /**
     * 200 ticks is 10 s, which the guide places at the top of the 100–200 band.
     */
    GAUNTLET_INVOKE ("gauntlet_invoke", Type.INSTANT, 200, false, false),
 // heavy ultimate

    REALITY_UNSEEN  ("reality_unseen", Type.TOGGLE, 0, false, false),
    REALITY_SIZE    ("reality_size", Type.TOGGLE, 0, false, false),
    REALITY_BUBBLES ("reality_bubbles", Type.INSTANT, 20, false, false),
    /**
     * 10 ticks, half a second, is the upper end of the guide's ultra-fast 5–10 band.
     */
    REALITY_COPY    ("reality_copy", Type.INSTANT, 10, false, false),

    TIME_STOP    ("time_stop", Type.TOGGLE, 0, false, false), // manual off
    TIME_SHIFT   ("time_shift", Type.HELD, 0, false, false), // passive aura
    TIME_OF_DAY  ("time_of_day", Type.HELD, 0, false, false), // passive aura
    TIME_LOOP    ("time_loop", Type.TOGGLE, 0, false, false),

    SPACE_GRAB   ("space_grab", Type.INSTANT, 40, false, false),
    SPACE_SHIELD ("space_shield", Type.TOGGLE, 0, false, false), // manual off
    SPACE_BLINK  ("space_blink", Type.INSTANT, 60, false, false),
    SPACE_PORTAL ("space_portal", Type.INSTANT, 200, false, false),

    // Thor
    POWER_BEAM ("power_beam", Type.HELD, 0, false, false),
    /**
     * This is a HELD entry that still carries a 60-tick cooldown (3 s), so being HELD does not
     * force the cooldown to 0.
     */
    POWER_SMASH ("power_smash", Type.HELD, 60, false, false),
    POWER_REINFORCE ("power_reinforce", Type.INSTANT, 20, false, false),
    /**
     * 1200 ticks is 60 s, the upper end of the guide's 900–1200 low-end ultimate band.
     */
    FINAL_SMASH ("final_smash", Type.INSTANT, 1200, false, false),

    // Saitama
    HEAVY_BLOW ("heavy_blow", Type.INSTANT, 30, false, true),
    TERRAIN_TEAR ("terrain_tear", Type.INSTANT, 80, false, true),
    /**
     * 1800 ticks is 90 s, the start of the guide's 1800+ ultra-ultimate band. It is form-gated
     * like its two neighbours.
     */
    WORLDBREAKER ("worldbreaker", Type.INSTANT, 1800, false, true),

    // Bardock
    SCORCHING_STRIKE ("scorching_strike", Type.INSTANT, 30, false, true),
    HEAT_VENT ("heat_vent", Type.INSTANT, 60, false, true),
    /**
     * 2400 ticks is 120 s. That is the largest cooldown in the enum, shared only with
     * DELAWARE_DETROIT_SMASH.
     */
    GAMMA_BOMB ("gamma_bomb", Type.INSTANT, 2400, false, true),

    // Raging Bull
    BRUTAL_COMBO ("brutal_combo", Type.INSTANT, 40, false, true),
    JUGGERNAUT_CHARGE ("juggernaut_charge", Type.INSTANT, 140, false, true),
    BONE_SPIKES ("bone_spikes", Type.INSTANT, 50, false, true),
    APEX_PREDATOR ("apex_predator", Type.INSTANT, 600, false, true),

    UNITED_SMASH ("united_smash", Type.INSTANT, 1200, false, false),

    // ── Izuku ─────────────────────────────────
    DELAWARE_SMASH ("delaware_smash", Type.INSTANT, 20, false, false),
    SHOOT_STYLE ("shoot_style", Type.INSTANT, 25, false, false),
    ST_LOUIS_SMASH ("st_louis_smash", Type.INSTANT, 80, false, false),
    /**
     * Also 2400 ticks (120 s), tying GAMMA_BOMB for the longest cooldown declared.
     */
    DELAWARE_DETROIT_SMASH ("delaware_detroit_smash", Type.INSTANT, 2400, false, false),
    /**
     * The id here is a plain string. isFormGatedFor does not compare against this constant; it
     * checks the variant string through OneForAllWielder.isNinth.
     */
    NINTH_PLUS_ULTRA ("ninth_plus_ultra", Type.INSTANT, 0, false, false),

    // ── Momo ──────────────────────────────────
    LINEAR_PRESSURE ("linear_pressure", Type.INSTANT, 30, false, false),
    SYMBOL_MOBILITY ("symbol_mobility", Type.INSTANT, 30, false, false),
    SMASH_CONTROL ("smash_control", Type.INSTANT, 80, false, false),
    /**
     * Another HELD entry with a nonzero cooldown: 400 ticks, or 20 s.
     */
    UNITED_STATES_SMASH ("united_states_smash", Type.HELD, 400, false, false),

    // ── Tenya ─────────────────────────────────
    SMOKESCREEN ("smokescreen", Type.INSTANT, 80, false, false),
    OVERDRIVE ("overdrive", Type.TOGGLE, 0, false, false),

    // ── TSUYU ─────────────────────────────────
    SEIZE ("seize", Type.INSTANT, 60, false, false),
    LAUNCH ("launch", Type.INSTANT, 80, false, false),

    // ── Shota ─────────────────────────────────
    WHIP_PULL ("whip_pull", Type.INSTANT, 20, false, false),
    WHIP_BIND ("whip_bind", Type.INSTANT, 70, false, false),
    WHIP_SWING ("whip_swing", Type.INSTANT, 10, false, false),

    // ── Toga ──────────────────────────────────
    TENDRIL_STRIKE ("tendril_strike", Type.INSTANT, 0, false, false),
    DARK_TRAVERSAL ("dark_traversal", Type.INSTANT, 0, false, false),
    ENTITY_MANIPULATION ("entity_manipulation", Type.INSTANT, 0, false, false),
    CROWD_CONTROL ("crowd_control", Type.INSTANT, 0, false, false),
    
    // Half Cold Half Hot //
    ICE_WALL ("ice_wall", Type.INSTANT, 50, false, false),
    FLAME_SWEEP ("flame_sweep", Type.INSTANT, 50, false, false),
    GREAT_GLACIER ("great_glacier", Type.INSTANT, 160, false, false),

    HALF_ICE_SLIDE ("half_ice_slide", Type.HELD, 0, false, false),

    HC_GLACIAL ("hc_glacial", Type.INSTANT, 40, false, false),
    HC_HELLFIRE ("hc_hellfire", Type.HELD, 0, false, false),
    HC_SHOCK ("hc_shock", Type.INSTANT, 30, false, false),
    /**
     * INSTANT with a 0 cooldown, so cooldownTicks() returns 0 for it.
     */
    HC_ULTIMATE ("hc_ultimate", Type.INSTANT, 0, false, false), // antarctic eruption

    // Todoroki
    HEAT_SURGE ("heat_surge", Type.INSTANT, 160, false, false),

    // Iceborn
    ICE_ARMOUR ("ice_armour", Type.TOGGLE, 0, false, false),
    ICE_SLIDE ("ice_slide", Type.HELD, 0, false, false),
    GLACIER ("glacier", Type.INSTANT, 60, false, false),
    AVALANCHE ("avalanche", Type.INSTANT, 80, false, false),
    DEEP_FREEZE ("deep_freeze", Type.INSTANT, 240, false, false),

    // Firestorm
    FLASHFIRE ("flashfire", Type.TOGGLE, 0, false, false),
    FL_MOBILITY ("fl_mobility", Type.INSTANT, 10, false, true),
    FL_OFFENSE ("fl_offense", Type.INSTANT, 30, false, true),
    FL_HAZE ("fl_haze", Type.INSTANT, 400, false, true),
    /**
     * 1800 ticks (90 s) with the form gate set, so outside ONE_FOR_ALL it reports as gated.
     */
    FL_ULTIMATE ("fl_ultimate", Type.INSTANT, 1800, false, true), // supernova wave

    // Infernokai
    JET_BURN ("jet_burn", Type.INSTANT, 30, false, true),
    HELL_SPIDER ("hell_spider", Type.INSTANT, 60, false, true),
    PROMINENCE_BURN ("prominence_burn", Type.INSTANT, 200, false, true),

    // Universal Eyes
    HOSTILE_SCAN ("hostile_scan", Type.TOGGLE, 0, false, false),
    POWERED_SCAN ("powered_scan", Type.TOGGLE, 0, false, false),

    // ── Bakugo ────────────────────────────────
    EXPLOSION_BLAST ("explosion_blast", Type.INSTANT, 0, false, false),  // noise + AoE
    EXP_MOBILITY ("exp_mobility", Type.HELD, 0, false, false),
    EXP_CLOSE ("exp_close", Type.INSTANT, 15, false, false),
    EXP_AP ("exp_ap", Type.INSTANT, 30, false, false),
    EXP_GRAPPLE ("exp_grapple", Type.INSTANT, 60, false, false),
    EXP_ULTIMATE ("exp_ultimate", Type.INSTANT, 0, false, false),

   
    /**
     * For a HELD entry the cooldown of 0 applies as for any other. Only the type field tells held
     * entries apart from instant ones.
     */
    BLAST_PROPULSION ("blast_propulsion", Type.HELD, 0, false, false), // hand-out boost
    AP_SHOT         ("ap_shot", Type.INSTANT, 40, false, false),
    HOWITZER_IMPACT ("howitzer_impact", Type.INSTANT, 200, false, false),

    // ── Bnha ────────────────────────────────
    // Toshinori
    ABSORB ("absorb", Type.TOGGLE, 0, false, false),
    DISCHARGE ("discharge", Type.INSTANT, 30, false, false),
    SA_PUNCH ("sa_punch", Type.INSTANT, 20, false, false),
    SA_CRATER ("sa_crater", Type.INSTANT, 40, false, false),

    // Hawks
    ERASURE ("erasure", Type.HELD, 0, false, false), // held fireball
    
    // Shigaraki
    TENDRILS ("tendrils", Type.TOGGLE, 0, false, false),  // manual cancel

    /**
     * Form-gated with a 0 cooldown. The gate and the cooldown are independent fields, so either
     * can be set without the other.
     */
    TENDRIL_TRAVERSAL ("tendril_traversal", Type.INSTANT, 0, false, true), // slide/jumps
    BIOMASS_PROJECTION ("biomass_projection", Type.INSTANT, 0, false, true),
    SYMBIOTIC_DEFENSE  ("symbiotic_defense", Type.TOGGLE, 0, false, true), // manual off

    // Shoto Todoroki
    CRYO_BOLT   ("cryo_bolt", Type.INSTANT, 0, false, false),
    CRYO_BEAM ("cryo_beam", Type.HELD, 0, false, false),
    ICE_FORM ("ice_form", Type.TOGGLE, 0, false, false),
    CRYO_SLIDE ("cryo_slide", Type.HELD, 0, false, false),
    CRYO_GLACIER ("cryo_glacier", Type.HELD, 0, false, false),

    // The Moth
    PHASE ("phase", Type.HELD, 0, false, false),
    STEEL_FORM ("steel_form", Type.TOGGLE, 0, false, false), // hold


    // The Hurricane
    WEATHER_CHANGE ("weather_change", Type.HELD, 0, false, false),

    CLAWS ("claws", Type.TOGGLE, 0, false, false), // manual toggle off
    CLAW_MASTERY ("claw_mastery", Type.INSTANT, 0, false, false),
    BRUTAL_TRAVERSAL ("brutal_traversal", Type.TOGGLE, 0, false, false), // manual off

    UNSTOPPABLE_FORCE ("unstoppable_force", Type.HELD, 0, false, false),
    BERSERKER_BARRAGE ("berserker_barrage", Type.INSTANT, 0, false, false),


    // ── Stane (hold) ─────────────────────────
    SUIT_FLAMETHROWER ("suit_flamethrower", Type.HELD, 0, false, false),
    REPULSOR ("repulsor", Type.HELD, 0, false, false),
    UNIBEAM ("unibeam", Type.INSTANT, 60, false, false),

    // ── Suit ordnance (hold) ─────────────────
    SUIT_ORDNANCE ("suit_ordnance", Type.HELD, 40, false, false),
    SUIT_AB4 ("suit_ab4", Type.INSTANT, 0, false, false),
    SUIT_AB5 ("suit_ab5", Type.INSTANT, 0, false, false),

    // ── Eren ──────────────────────────────────
    TITAN_SHIFT ("titan_shift", Type.INSTANT, 0, false, false),
    ATK_HARDEN ("atk_harden", Type.INSTANT, 0, false, false),      // 1 s mega-resist
    ATK_ROAR ("atk_roar", Type.INSTANT, 0, false, false),         // fear+slow AoE
    ATK_BERSERK ("atk_berserk", Type.INSTANT, 0, false, false),     // Rage for 10 s
    ARM_SHED ("arm_shed", Type.INSTANT, 0, false, false),         // party ping
    ARM_FORTRESS ("arm_fortress", Type.INSTANT, 0, false, false),    // armoured wall
    COL_STEAM    ("col_steam", Type.TOGGLE, 0, false, false),

    // ── Shazam ─────────────────────────────────────
    SHAZAM_TRANSFORM ("shazam_transform", Type.TOGGLE,  0,  false, false), // switch Captain↔Champion

    SHAZAM_HERCULES  ("shazam_hercules", Type.INSTANT, 0, false, true),  // infinite Strength
    SHAZAM_ZEUS      ("shazam_zeus", Type.HELD,    0, false, true),  // lightning bolts
    SHAZAM_WISDOM    ("shazam_wisdom", Type.INSTANT, 0, false, true),

    // ── Lex ──────────────────────────────────────

    LEX_DROP  ("lex_drop", Type.INSTANT, 200, false, false),        // punch grill
    LEX_BEAM  ("lex_beam", Type.HELD,     0, false, false),        // energy beam
    LEX_AXE   ("lex_axe",  Type.INSTANT, 400, false, false),        // axe stab

    // ── Eyepatch ────────────────────────────
    CHEST_BLAST ("chest_blast", Type.HELD, 600, false, false),

    // ── Yamato ──────────────────────────────
    SWORD_THROW  ("sword_throw", Type.INSTANT, 20, false, false),  // mob-only
    ICE_BLAST    ("ice_blast", Type.INSTANT, 0, false, false),
    FUSE         ("fuse", Type.TOGGLE, 0, false, false),
    FIRE_WALL ("fire_wall", Type.INSTANT, 60, false, true),      // 3x2 wall

    // ── Flash ────────────────────────────────────
    /* toggles */
    SPEED_TOGGLE      ("speed_toggle", Type.TOGGLE,  0, false, false), // manual Quickness+(pulse) flag
    SPEED_PHASE       ("speed_phase", Type.HELD,    0, false, false),
    SPEED_STOP        ("speed_stop", Type.TOGGLE, 0, false, false), // manual off
    /* instant with cooldown */
    SPEED_BOLT ("speed_bolt", Type.INSTANT, 10, true, false), // passive proc
    SPEEDFORCE_TRAVEL ("speedforce_travel", Type.TOGGLE, 0, false, false), // manual off

    // ── Magneto ─────────────────────────────────
    /* active abilities */
    METAL_BOLT     ("metal_bolt", Type.INSTANT, 20, false, false),
    /**
     * 5 ticks, a quarter second, is the smallest nonzero cooldown in the enum, shared only with
     * ENG_GEAR.
     */
    METAL_ARSENAL  ("metal_arsenal", Type.INSTANT, 5, false, false),
    METAL_SHAPE    ("metal_shape", Type.HELD, 0, false, false),
    METAL_METEOR   ("metal_meteor", Type.HELD, 0, false, false),

    // ── Doom ─────────────────────────────────────
    FERROUS_OFFENSE ("ferrous_offense", Type.INSTANT, 0, false, false),
    BATTLEFIELD_MANIPULATION ("battlefield_manipulation", Type.INSTANT, 0, false, false),
    EMP_PULSE ("emp_pulse", Type.INSTANT, 0, false, false),
    MAGNETIC_FIELD ("magnetic_field", Type.INSTANT, 0, false, false),
    ABSORB_POWER ("absorb_power", Type.HELD, 0, false, false),

    BLINK       ("blink", Type.INSTANT, 20, false, false),
    GROUP_BLINK ("group_blink", Type.INSTANT, 60, false, false),
    CLOSE_EYES  ("close_eyes", Type.HELD, 0, false, false),          // manual deactivate
    OPTIC_OUTPUT("optic_output", Type.INSTANT, 0, false, false),
    OPTIC_BLAST ("optic_blast", Type.HELD, 0, false, false),

    FLOAT       ("float", Type.TOGGLE, 0, false, false),
    RECIPRO_BURST("recipro_burst", Type.INSTANT, 0, false, false),

    // ── Silk Spectre ────────────────────────────
    ENG_GEAR    ("eng_gear", Type.INSTANT, 5, false, false),
    ENG_EXHAUST ("eng_exhaust", Type.INSTANT, 20, false, false),
    ENG_DASH    ("eng_dash", Type.INSTANT, 40, false, false),
    ENG_CROWD   ("eng_crowd", Type.INSTANT, 80, false, false),
    ENG_ULTIMATE("eng_ultimate", Type.INSTANT, 0, false, false),

    // ── Bones ───────────────────────────────
    RECIPRO_EXTEND("recipro_extend", Type.TOGGLE, 0, false, false), // manual deactivate

    // ── Sylar ───────────────────────────
    FA_JIN_RELEASE  ("fa_jin_release", Type.INSTANT, 20, false, false),    // push
    PROJECTILE_SHIFT("projectile_shift", Type.INSTANT, 0, false, false), // fireball swap
    ITEM_RECALL     ("item_recall", Type.INSTANT, 0, false, false),
    MINOR_ADJUST    ("minor_adjust", Type.INSTANT, 0, false, false),

    // ── Parker ───────────────────────────
    GEAR_SELECT ("gear_select", Type.INSTANT, 0, false, false),
    GEAR_ENGAGE ("gear_engage", Type.INSTANT, 0, false, false),

    KINETIC_PUNCH ("kinetic_punch", Type.INSTANT, 20, false, false),
    KINETIC_LEAP ("kinetic_leap", Type.INSTANT, 20, false, false),
    KINETIC_BODY ("kinetic_body", Type.INSTANT, 20, false, false),

    STOCKPILE_CHARGE("stockpile_charge", Type.HELD, 0, false, false),
    /**
     * isFormGatedFor returns false for this constant before it looks at the power or the variant.
     * That holds even under ONE_FOR_ALL, where every other entry's answer depends on the variant.
     */
    MIGHT_FORM       ("might_form", Type.TOGGLE, 0, false, false), // form switch
    /**
     * This gets the same unconditional false from isFormGatedFor as MIGHT_FORM, by identity
     * comparison at the top of that method.
     */
    FULL_COWLING("full_cowling", Type.TOGGLE, 0, false, false),
    AIR_FORCE ("air_force", Type.INSTANT, 30, false, true),

    // ── Green Lantern ────────────────────────────────────
    LANTERN_SUIT      ("lantern_suit", Type.TOGGLE, 0, false, false), // manual off
    LANTERN_CONSTRUCT ("lantern_construct", Type.INSTANT, 0, false, false),
    /**
     * Form-gated and HELD with no cooldown. isFormGatedFor returns true for it under any power
     * other than ONE_FOR_ALL.
     */
    LANTERN_WALL      ("lantern_wall", Type.HELD, 0, false, true),
    LANTERN_BEAM      ("lantern_beam", Type.HELD, 0, false, true),

    // ── Superman ─────────────────────────────
    LASER_VISION("laser_vision", Type.HELD, 0, false, false),
    FROST_BREATH("frost_breath", Type.HELD, 0, false, false),
    XRAY_VISION ("xray_vision", Type.HELD, 0, false, false),
    SOLAR_FLARE ("solar_flare", Type.INSTANT, 0, false, false),

    // ── Heat ─────────────────────────────────
    KRYPTONIAN_MOBILITY("kryptonian_mobility", Type.INSTANT, 0, false, false),

    // ── Matter Master ────────────────────────────────
    MATTER_ABSORPTION("matter_absorption", Type.INSTANT, 0, false, false),
    BIOMELD_WEAPONRY ("biomeld_weaponry", Type.INSTANT, 0, false, false),
    MATTER_PROJECTION("matter_projection", Type.INSTANT, 0, false, false),

    // ── Sandman ──────────────────────────────
    SAND_CONSTRUCTS          ("sand_constructs", Type.INSTANT, 0, false, false),
    PARTICLE_DISPLACEMENT    ("particle_displacement", Type.INSTANT, 0, false, false),
    MASS_MANIPULATION        ("mass_manipulation", Type.INSTANT, 0, false, false),
    ENVIRONMENTAL_CONTROL    ("environmental_control", Type.INSTANT, 0, false, false),
    LIVING_SANDBOX         ("living_sandbox", Type.INSTANT, 0, false, false),

    // ── Aquaman ──────────────────────────────
    TRIDENT_MASTERY ("trident_mastery", Type.INSTANT, 0, false, false),
    KINETIC_PROJECTION ("kinetic_projection", Type.INSTANT, 0, false, false),
    BO_STAFF ("bo_staff", Type.INSTANT, 0, false, false),

    // ── Joker ────────────────────────────────
    ENVIRONMENTAL_SABOTAGE("environmental_sabotage", Type.INSTANT, 0, false, false),
    SLEIGHT_OF_HAND ("sleight_of_hand", Type.INSTANT, 0, false, false),
    ROYAL_FLUSH("royal_flush", Type.INSTANT, 0, false, false),

    // ── Electro ──────────────────────────────
    VOLTAGE_PROJECTION("voltage_projection", Type.HELD, 0, false, false),
    STATIC_TRAVERSAL  ("static_traversal", Type.INSTANT, 0, false, false),
    ENERGY_SIPHON("energy_siphon", Type.INSTANT, 0, false, false),
    MAGNETIC_POLARITY("magnetic_polarity", Type.INSTANT, 0, false, false),

    // ── Storm ─────────────────────────────────
    STORM_ELECTRO ("storm_electrokinesis", Type.INSTANT, 0, false, false),
    AEROKINESIS("aerokinesis", Type.INSTANT, 0, false, false),
    THERMAL_MANIPULATION("thermal_manipulation", Type.INSTANT, 0, false, false),
    SKY_CONTROL ("sky_control", Type.INSTANT, 0, false, false),
    OMEGA_LEVEL  ("omega_level", Type.INSTANT, 0, false, false),

    // ── Brawler ──────────────────────────────────
    HEAVY_BRAWLER ("heavy_brawler", Type.INSTANT, 0, false, true),
    SEISMIC_IMPACT("seismic_impact", Type.INSTANT, 0, false, true),
    VANGUARD ("vanguard", Type.INSTANT, 0, false, true),
    KINETIC_TRAVERSAL ("kinetic_traversal", Type.INSTANT, 0, false, true),

    // ── Haven ─────────────────────────────────────
    SIPHON_TOUCH ("siphon_touch", Type.HELD, 0, false, false),
    BRAWLERS_STRIKE("brawlers_strike", Type.INSTANT, 0, false, false),
    AERIAL_ASSAULT("aerial_assault", Type.INSTANT, 0, false, false),

    // ── Harry ────────────────────────────────────
    COGNITIVE_SIPHON("cognitive_siphon", Type.INSTANT, 0, false, false),


    /**
     * Each STOLEN_ entry has its own id, so each gets its own translation key and icon path, even
     * though all share INSTANT, 0 and no flags.
     */
    STOLEN_TELEPORT ("stolen_teleport", Type.INSTANT, 0, false, false),
    STOLEN_DETONATE ("stolen_detonate", Type.INSTANT, 0, false, false),
    STOLEN_FIREBALL ("stolen_fireball", Type.INSTANT, 0, false, false),

    STOLEN_WITHER   ("stolen_wither", Type.INSTANT, 0, false, false),
    STOLEN_SONIC    ("stolen_sonic", Type.INSTANT, 0, false, false),

    STOLEN_FANGS    ("stolen_fangs", Type.INSTANT, 0, false, false),
    STOLEN_LEVITATE ("stolen_levitate", Type.INSTANT, 0, false, false),

    // ── Charles ──────────────────────────────────
    TELEPATHIC_ASSAULT("telepathic_assault", Type.INSTANT, 0, false, false),

    COGNITIVE_MANIPULATION("cognitive_manipulation", Type.INSTANT, 0, false, false),

    // ── Kitty ────────────────────────────────────
    ASTRAL_PROJECTION       ("astral_projection", Type.INSTANT, 0, false, false),

    MIND_OVER_MATTER        ("mind_over_matter", Type.INSTANT, 0, false, false),

    // ── Multiple Man ───────────────────────────────
    CEREBRO         ("cerebro", Type.INSTANT, 0, false, false),

    TK_GRIP("tk_grip", Type.INSTANT, 0, false, false),

    // ── Raven ─────────────────────────────────────
    PSIONIC_PROJECTION ("psionic_projection", Type.INSTANT, 0, false, false),

    // ── Jean ──────────────────────────────────────
    ENVIRONMENTAL_TK ("environmental_tk", Type.INSTANT, 0, false, false),

    // ── Emma ──────────────────────────────────────
    PSIONIC_SHIELDS("psionic_shields", Type.INSTANT, 0, false, false),
    TELEPATHIC_NETWORK ("telepathic_network", Type.INSTANT, 0, false, false),

    // ── Scott ────────────────────────────────────────────
    COSMIC_TELEKINESIS("cosmic_telekinesis", Type.INSTANT, 0, false, false),
    IGNITE_ATMOSPHERE ("ignite_atmosphere", Type.INSTANT, 0, false, false),

    // ── Charles ────────────────────────────────────────────
    TELEPATHIC_DOMINATION ("telepathic_domination", Type.INSTANT, 0, false, false),
    AVATAR_FLIGHT         ("avatar_flight", Type.INSTANT, 0, false, false),
    DARK_PHOENIX("dark_phoenix", Type.INSTANT, 0, false, false),

    // ── Aqua ─────────────────────────────────────
    HYDROKINESIS("hydrokinesis", Type.HELD, 0, false, false),
    AQUATIC_MOBILITY("aquatic_mobility", Type.INSTANT, 0, false, false),
    MARINE_TELEPATHY("marine_telepathy", Type.INSTANT, 0, false, false),
    SEVEN_SEAS ("seven_seas", Type.INSTANT, 0, false, false),

    // ── Slayer ────────────────────────────────────
    SURGICAL_STRIKE("surgical_strike", Type.INSTANT, 0, false, false),
    CONQUERORS_FLIGHT("conquerors_flight", Type.INSTANT, 0, false, false),
    IRON_GRIP            ("iron_grip", Type.INSTANT, 0, false, false),

    // ── Panther ───────────────────────────────
    SONIC_CLAP("sonic_clap", Type.INSTANT, 0, false, false),
    BRAWLERS_COMBO ("brawlers_combo", Type.INSTANT, 0, false, false),
    INTERCEPTION_DASH("interception_dash", Type.INSTANT, 0, false, false),


    // ── Cyclone ─────────────────────────────
    SECOND_WIND("second_wind", Type.INSTANT, 0, false, false),

    // ── Hammer ────────────────────────────
    KINETIC_CLAP ("kinetic_clap", Type.INSTANT, 0, false, false),

    // ── Ronan ─────────────────────────────
    BLOODLUSTED("bloodlusted", Type.INSTANT, 0, false, false),
    UNBOUND_STRENGTH("unbound_strength", Type.HELD, 0, false, false),

    // ── Nova ─────────────────────────────────────
    ENERGY_FISTS("energy_fists", Type.TOGGLE, 0, false, false),

    PHOTON_BLAST("photon_blast", Type.HELD, 0, false, false),
    COSMIC_VELOCITY ("cosmic_velocity", Type.INSTANT, 40, false, false),
    PHOTON_SHOCKWAVE("photon_shockwave", Type.INSTANT, 100, false, false),


    // ── Ebony Maw ────────────────────────────────
    BINARY("binary", Type.INSTANT, 0, false, false),

    // ── Blaze ────────────────────────────────────
    ENERGY_BLAST ("energy_blast", Type.INSTANT, 30, false, false),
    ENERGY_BEAM("energy_beam", Type.HELD, 0, false, false),

    // ── Thor ─────────────────────────────────────
    CALL_HAMMER("call_hammer", Type.INSTANT, 40, false, false),
    THROW_HAMMER("throw_hammer", Type.HELD, 0, false, false),
    LIGHTNING_STRIKE    ("lightning_strike", Type.INSTANT, 20, false, false),
    LIGHTNING_BEAM ("lightning_beam", Type.INSTANT, 20, false, false),
    GOD_MODE("god_mode", Type.INSTANT, 0, false, false),
    /**
     * 600 ticks, which is 30 s, the top of the signature band.
     */
    BIFROST ("bifrost", Type.INSTANT, 600, false, false),

    ELECTROKINESIS("electrokinesis", Type.INSTANT, 0, false, false),
    ASGARDIAN_BRAWLER("asgardian_brawler", Type.INSTANT, 0, false, false),
    GOD_OF_THUNDER ("god_of_thunder", Type.INSTANT, 0, false, false),

    // ── Danny ───────────────────────────────────
    FLAME_BREATH("flame_breath", Type.HELD, 0, false, true),
    HELLFIRE_FORGE ("hellfire_forge", Type.INSTANT, 40, false, true),
    /**
     * 1200 ticks (60 s) together with the form gate. Outside ONE_FOR_ALL, isFormGatedFor reports
     * true for it.
     */
    PENANCE_STARE("penance_stare", Type.INSTANT, 1200, false, true),
    HELLFIRE_PROJECTION ("hellfire_projection", Type.INSTANT, 0, false, true),

    // ── Vlad ──────────────────────────────────
    DEMONIC_INFUSION("demonic_infusion", Type.INSTANT, 0, false, true),

    // ── Walker ───────────────────────────────
    HELL_STEED  ("hell_steed", Type.TOGGLE, 0, false, true), // summon / dismiss



    // ── Apocalypse ────────────────────────────
    STEAL ("steal", Type.HELD, 0, false, false),
    TRANSFER ("transfer", Type.HELD, 0, false, false),
    POWER_VAULT ("power_vault", Type.INSTANT, 0, false, false),

    SENTRY_BLAST ("sentry_blast", Type.INSTANT, 30, false, false),
    SENTRY_BEAM ("sentry_beam", Type.INSTANT, 40, false, false),

    VOID_TAKEOVER ("void_takeover", Type.INSTANT, 0, false, false),

    // ── Fin ─────────────────────────────────
    MOLECULAR_STRIKE("molecular_strike",  Type.INSTANT,   20, false, false), // attack buff
    /**
     * 160 ticks works out to 8 s, in the strong band. Extra spaces in the argument list are only
     * alignment.
     */
    GOLDEN_REPEL("golden_repel",     Type.INSTANT,  160, false, false), // shield burst

    // ── Thanos ─────────────────────────────────────
    VITALITY_AURA ("vitality_aura", Type.INSTANT, 600, false, false),

    // ── Loki ──────────────────────────────────
    SHADOW_TENDRIL("shadow_tendril", Type.INSTANT, 20,  false, false), // AoE snare
    ANTIMATTER_SPHERE("antimatter_sphere", Type.INSTANT,160,  false, false),
    SHADOW_STEP    ("shadow_step", Type.INSTANT, 60,  false, false), // dash invis
    CONSUMING_SHADOW("consuming_shadow", Type.INSTANT,300, false, false), // AoE pull
    /**
     * 1200 ticks, 60 s, which the guide names a low-end ultimate.
     */
    VOID_REALM ("void_realm", Type.INSTANT,1200,false, false), // low-end ult

    // ── Kid Loki ─────────────────────────────
    VOID_BLAST("void_blast", Type.INSTANT, 30,  false, false),
    VOID_BEAM("void_beam", Type.INSTANT, 40, false, false),
    ENERGY_UNLEASH ("energy_unleash", Type.INSTANT, 200,false, false),

    // ── David Haller ─────────────────────────────────────
    SIZE_CHANGE      ("size_change", Type.TOGGLE, 0, false, false),

    // ───────── Zero ─────────────────────────
    BANISHMENT ("banishment", Type.INSTANT, 600, false, false);




    /**
     * Both nameKey and iconPath are built from this value and nothing else. Two constants given
     * the same id would therefore share a translation key and an icon file, because nothing here
     * enforces uniqueness.
     */
    private final String id;
    /**
     * This is the only field the two predicates isToggle and isHeld read. INSTANT has no predicate
     * of its own and is checked as type() == Type.INSTANT.
     */
    private final Type type;
    /**
     * The value is counted in game ticks. Going by the guide, 20 ticks is 1 s, so 60 ticks is 3 s
     * and 2400 ticks is 120 s.
     */
    private final int cooldownTicks;       // 0 = none
    /**
     * This value is exposed only through isHidden(). In the constant list above, SPEED_BOLT is the
     * one entry that sets it.
     */
    private final boolean hidden;
    /**
     * This stored value is what isFormGated() returns. isFormGatedFor only falls back to it when
     * neither of its two overrides applies.
     */
    private final boolean formGated; // ability requires the user to be in the matching variant

    /**
     * There are three activation kinds. The enum only records which one each ability has; nothing
     * in this enum acts on the kind beyond the two predicates.
     */
    public enum Type {
        INSTANT,
        TOGGLE,
        HELD
    }

    /**
     * Argument order is id, type, cooldown, hidden, formGated, matching every constant above. Enum
     * constructors are implicitly private, so this list is the complete set of instances.
     */
    PowerAbility(String id, Type type, int cooldownTicks, boolean hidden, boolean formGated) {
        this.id = id; this.type = type; this.cooldownTicks = cooldownTicks;
        this.hidden = hidden; this.formGated = formGated;
    }
    /**
     * The accessors return the fields unchanged, so for example cooldownTicks() on FINAL_SMASH
     * gives 1200.
     */
    public String id() { return id; }
    public Type type() { return type; }
    /**
     * Both predicates compare with ==, which is correct for enum constants because each Type value
     * is a single instance.
     */
    public boolean isToggle() { return type == Type.TOGGLE; }
    public boolean isHeld()   { return type == Type.HELD; }
    /**
     * The result is raw ticks with no conversion to seconds. A 0 here means no cooldown.
     */
    public int cooldownTicks(){ return cooldownTicks; }
    public boolean isHidden() { return hidden; }

    /* ---------- form-gate ---------- */
    /**
     * Might Form and Full Cowling are never gated; for One For All every other
     * ability is gated unless the variant is the ninth; otherwise the fixed flag applies.
     */
    public boolean isFormGatedFor(Power power, String variant) {
        // This check runs first, so these two constants return false even when the power is
        // ONE_FOR_ALL and the variant is not the ninth. The comparison is by identity, which works
        // for enum constants.
        if (this == MIGHT_FORM || this == FULL_COWLING) return false;   // special cases

        // The check compares with ==, so a null power does not throw; it simply fails the check
        // and falls through to the stored flag. For ONE_FOR_ALL the stored formGated is ignored
        // entirely. For example, FLAME_BLAST (flag true) gives false with a ninth variant, while
        // WEB_ZIP (flag false) gives true with any other variant.
        if (power == Power.ONE_FOR_ALL)
            return !OneForAllWielder.isNinth(variant);   // respect his split

        // This is reached for every power except ONE_FOR_ALL, and for MIGHT_FORM and FULL_COWLING
        // never. The result is the constant's own last constructor argument, so FLAME_BLAST gives
        // true and WEB_ZIP gives false.
        return formGated;
    }

    /* variant-independent form-gate flag */
    public boolean isFormGated() { return formGated; }

    /**
     * This is the translation key built from the id. For example, WEB_ZIP gives
     * "ability.galriria.web_zip". The icon path below uses the same id, so the same constant gives
     * "textures/gui/ability/web_zip.png".
     */
    public String nameKey() { return "ability.galriria." + id; }

    /** PNG icon path inside textures. */
    public String iconPath() { return "textures/gui/ability/" + id + ".png"; }

}
