/*
 * Defines every selectable power as a fixed table of data: a string id, a category, passive
 * attribute modifiers, a regeneration level, the granted abilities, a flag for a transformation
 * form, the form's own modifiers and the form's scale. Each constant passes these eight values, in
 * that order, to the constructor, and the constructor only stores them. The attribute lists are
 * built from AttrSpec records through the attr factory and the form helper methods. Callers look a
 * power up with byId, which first runs a stored id through migrate, or with byCategory, and then
 * read the stored values through the accessors.
 */
package com.galriria.supesmod.power;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.common.NeoForgeMod;

/**
 * The selectable powers: passive attributes, regeneration level, granted {@link PowerAbility}
 * ids and an optional transformation form with its own attributes and scale.
 */
public enum Power {
    /**
     * Arguments are id, category, passive modifiers, regeneration level, abilities, form flag,
     * form modifiers and form scale. With ADD_MULTIPLIED_TOTAL the final attribute value is
     * multiplied by one plus the amount, so 1.0 here doubles movement speed. The empty ability
     * list makes isPassive return true.
     */
    SUPER_SOLDIER("super_soldier", PowerCategory.SCIENCE,
            List.of(attr(Attributes.MAX_HEALTH, 8, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.ATTACK_DAMAGE, 3, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.ARMOR_TOUGHNESS, 5, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.MOVEMENT_SPEED, 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
                    attr(Attributes.JUMP_STRENGTH, 0.1, AttributeModifier.Operation.ADD_VALUE)),
            1, List.of(), false, List.of(), 1.0),
    /**
     * The modifier list, regeneration level and form values match SUPER_SOLDIER exactly; only the
     * id and category differ, so byCategory files the two under different categories.
     */
    HEART_HERB("heart_herb", PowerCategory.MYSTIC,
            List.of(attr(Attributes.MAX_HEALTH, 8, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.ATTACK_DAMAGE, 3, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.ARMOR_TOUGHNESS, 5, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.MOVEMENT_SPEED, 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
                    attr(Attributes.JUMP_STRENGTH, 0.1, AttributeModifier.Operation.ADD_VALUE)),
            1, List.of(), false, List.of(), 1.0),
    /**
     * Regeneration level 2 with five granted abilities; the 1.5 multiplier gives two and a half
     * times the computed movement speed.
     */
    ARACHNID("arachnid", PowerCategory.SCIENCE,
            List.of(attr(Attributes.MAX_HEALTH, 10, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.ATTACK_DAMAGE, 5, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.ARMOR_TOUGHNESS, 6, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.MOVEMENT_SPEED, 1.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
                    attr(Attributes.JUMP_STRENGTH, 0.2, AttributeModifier.Operation.ADD_VALUE)),
            2, List.of(PowerAbility.WEB_SHOOTERS, PowerAbility.WEB_ZIP, PowerAbility.WEB_YANK, PowerAbility.WALL_CRAWL, PowerAbility.FRIENDLY_NEIGHBORHOOD), false, List.of(), 1.0),
    /**
     * The form flag is true while the form modifier list is empty and the scale is 1.0, so hasForm
     * reports a form that brings no attribute or size change from this table.
     */
    HUMAN_TORCH("human_torch", PowerCategory.COSMIC_STORM, List.of(), 0, List.of(
            PowerAbility.FLAME_ON, PowerAbility.FIREBALL, PowerAbility.FLARE_DASH,
            PowerAbility.HEAT_ABSORPTION, PowerAbility.SUPERNOVA), true, List.of(), 1.0),
    /**
     * SCALE is in the passive list here, not in formScale, so the +0.5 size applies without any
     * transformation; the -0.5 multiplier on swim speed halves the final value.
     */
    THING("thing", PowerCategory.COSMIC_STORM,
            List.of(attr(Attributes.MAX_HEALTH, 20, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.ATTACK_DAMAGE, 6, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.ARMOR, 20, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.ARMOR_TOUGHNESS, 12, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.KNOCKBACK_RESISTANCE, 0.9, AttributeModifier.Operation.ADD_VALUE),
                    attr(NeoForgeMod.SWIM_SPEED, -0.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
                    attr(Attributes.SCALE, 0.5, AttributeModifier.Operation.ADD_VALUE)),
            0, List.of(PowerAbility.CLOBBER, PowerAbility.GROUND_SMASH,
                    PowerAbility.BOULDER_RIP, PowerAbility.BEAR_HUG,
                    PowerAbility.CLOBBERIN_TIME), false, List.of(), 1.0),
    /**
     * Carries no passive modifiers, no regeneration and no form; its effect comes only from its
     * five abilities.
     */
    INVISIBLE_WOMAN("invisible_woman", PowerCategory.COSMIC_STORM, List.of(), 0, List.of(
            PowerAbility.FORCE_PROJECTILE, PowerAbility.INVISIBILITY,
            PowerAbility.FORCE_SHIELD, PowerAbility.FORCE_PLATFORMS,
            PowerAbility.FORCE_CRUSH), false, List.of(), 1.0),
    /**
     * Longer block and entity reach plus one extra block of step height, applied passively with no
     * form.
     */
    MR_FANTASTIC("mr_fantastic", PowerCategory.COSMIC_STORM,
            List.of(attr(Attributes.BLOCK_INTERACTION_RANGE, 5.5, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.ENTITY_INTERACTION_RANGE, 7, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.STEP_HEIGHT, 1, AttributeModifier.Operation.ADD_VALUE)),
            0, List.of(PowerAbility.STRETCHY_STRIKE, PowerAbility.REED_SLINGSHOT,
                    PowerAbility.REED_FORM, PowerAbility.CONSTRICT), false, List.of(), 1.0),
    /**
     * 25.0 / 3 is double division, about 8.33; writing 25 / 3 would be integer division and give
     * 8. The form modifiers come from attackTitanForm.
     */
    ATTACK_TITAN("attack_titan", PowerCategory.TITAN, List.of(), 1, List.of(
            PowerAbility.TITAN_SHIFT, PowerAbility.ATK_HARDEN, PowerAbility.ATK_ROAR, PowerAbility.ATK_BERSERK), true, attackTitanForm(), 25.0 / 3),
    /**
     * Uses the same form scale as ATTACK_TITAN but the heavier armoredTitanForm modifiers, and
     * shares the TITAN_SHIFT ability.
     */
    ARMORED_TITAN("armored_titan", PowerCategory.TITAN, List.of(), 1, List.of(
            PowerAbility.TITAN_SHIFT, PowerAbility.ARM_SHED, PowerAbility.ARM_FORTRESS), true, armoredTitanForm(), 25.0 / 3),
    /**
     * The largest form scale in the table, 16.0, paired with colossalTitanForm.
     */
    COLOSSAL_TITAN("colossal_titan", PowerCategory.TITAN, List.of(), 1, List.of(
            PowerAbility.TITAN_SHIFT, PowerAbility.COL_STEAM), true, colossalTitanForm(), 16.0),
    /**
     * The form modifiers come from shazamForm; the scale stays 1.0, so only stats change on
     * transformation.
     */
    SHAZAM("shazam", PowerCategory.MYSTIC, List.of(), 0, List.of(
            PowerAbility.SHAZAM_TRANSFORM, PowerAbility.SHAZAM_HERCULES,
            PowerAbility.SHAZAM_ZEUS, PowerAbility.SHAZAM_WISDOM), true, shazamForm(), 1.0),
    /**
     * Regeneration level 2 and a form scale of 1.5; the form modifiers come from hulkForm.
     */
    HULK("hulk", PowerCategory.GAMMA, List.of(), 2, List.of(
            PowerAbility.TRANSFORM, PowerAbility.HEAVY_BLOW, PowerAbility.LEAP, PowerAbility.TERRAIN_TEAR, PowerAbility.WORLDBREAKER), true, hulkForm(), 1.5),
    /**
     * Same form scale as HULK but regeneration level 1 and the redHulkForm modifiers, which add
     * armor where hulkForm adds jump and step height.
     */
    RED_HULK("red_hulk", PowerCategory.GAMMA, List.of(), 1, List.of(
            PowerAbility.TRANSFORM, PowerAbility.SCORCHING_STRIKE, PowerAbility.LEAP, PowerAbility.HEAT_VENT, PowerAbility.GAMMA_BOMB), true, redHulkForm(), 1.5),
    /**
     * Regeneration level 2 with the abominationForm modifiers, whose knockback resistance of 1.0
     * is the highest of the three GAMMA forms.
     */
    ABOMINATION("abomination", PowerCategory.GAMMA, List.of(), 2, List.of(
            PowerAbility.TRANSFORM, PowerAbility.BRUTAL_COMBO, PowerAbility.JUGGERNAUT_CHARGE, PowerAbility.BONE_SPIKES, PowerAbility.APEX_PREDATOR), true, abominationForm(), 1.5),
    /**
     * One of the constants that sets both a passive list and a form list; the two lists are
     * returned by separate accessors, so whether they stack is decided by the code that reads
     * them. Regeneration level 3, form scale 1.3.
     */
    SYMBIOTE("symbiote", PowerCategory.SYMBIOTE,
            List.of(attr(Attributes.ARMOR, 15, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.ATTACK_DAMAGE, 4, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.MOVEMENT_SPEED, 0.25, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
                    attr(Attributes.JUMP_STRENGTH, 0.2, AttributeModifier.Operation.ADD_VALUE)),
            3, List.of(PowerAbility.TRANSFORM), true,
            List.of(attr(Attributes.MAX_HEALTH, 10, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.ATTACK_DAMAGE, 4, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.ARMOR_TOUGHNESS, 4, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.MOVEMENT_SPEED, 0.2, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)),
            1.3),
    /**
     * All stat gains sit in the form list with scale 1.0, so transforming changes stats but not
     * size.
     */
    LANTERN("lantern", PowerCategory.LANTERN, List.of(), 0, List.of(
            PowerAbility.LANTERN_SUIT, PowerAbility.LANTERN_CONSTRUCT,
            PowerAbility.LANTERN_WALL, PowerAbility.LANTERN_BEAM), true, List.of(
            attr(Attributes.MAX_HEALTH, 6, AttributeModifier.Operation.ADD_VALUE),
            attr(Attributes.ATTACK_DAMAGE, 3, AttributeModifier.Operation.ADD_VALUE),
            attr(Attributes.ARMOR, 15, AttributeModifier.Operation.ADD_VALUE)), 1.0),
    /**
     * Form modifiers only: 40 armor and 30 toughness while transformed, nothing passive.
     */
    BLACK_PANTHER("black_panther", PowerCategory.BLACK_PANTHER, List.of(), 0, List.of(
            PowerAbility.BLACK_PANTHER_SUIT,
            PowerAbility.KINETIC_BURST), true, List.of(
            attr(Attributes.ARMOR, 40, AttributeModifier.Operation.ADD_VALUE),
            attr(Attributes.ARMOR_TOUGHNESS, 30, AttributeModifier.Operation.ADD_VALUE),
            attr(Attributes.ATTACK_DAMAGE, 2, AttributeModifier.Operation.ADD_VALUE),
            attr(Attributes.MOVEMENT_SPEED, 0.15, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
            attr(Attributes.KNOCKBACK_RESISTANCE, 0.4, AttributeModifier.Operation.ADD_VALUE)), 1.0),
    /**
     * No passive modifiers and no form; five abilities and regeneration level 0.
     */
    KRYPTONIAN("kryptonian", PowerCategory.KRYPTONIAN, List.of(), 0, List.of(
            PowerAbility.LASER_VISION, PowerAbility.FROST_BREATH,
            PowerAbility.KRYPTONIAN_MOBILITY, PowerAbility.UNBOUND_STRENGTH,
            PowerAbility.SOLAR_FLARE), false, List.of(), 1.0),
    /**
     * No modifiers, no regeneration, no abilities and no form, so isPassive returns true and every
     * list accessor returns an empty list.
     */
    VILTRUMITE("viltrumite", PowerCategory.VILTRUMITE, List.of(), 0, List.of(
    ), false, List.of(), 1.0),
    /**
     * The largest passive health bonus among the non-form constants, 36, with regeneration level
     * 1.
     */
    KREE_HYBRID("kree_hybrid", PowerCategory.KREE,
            List.of(attr(Attributes.MAX_HEALTH, 36, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.ATTACK_DAMAGE, 11, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.ARMOR, 12, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.ARMOR_TOUGHNESS, 7, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.MOVEMENT_SPEED, 0.24, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)),
            1, List.of(PowerAbility.PHOTON_BLAST, PowerAbility.COSMIC_VELOCITY,
                    PowerAbility.PHOTON_SHOCKWAVE, PowerAbility.ENERGY_FISTS,
                    PowerAbility.BINARY), false, List.of(), 1.0),
    /**
     * THOR and WORTHY share the THOR category, so byCategory returns both; WORTHY's list is the
     * first two entries of this one.
     */
    THOR("thor", PowerCategory.THOR, List.of(), 0, List.of(
            PowerAbility.ELECTROKINESIS, PowerAbility.ASGARDIAN_BRAWLER,
            PowerAbility.BIFROST, PowerAbility.GOD_OF_THUNDER), false, List.of(), 1.0),
    /**
     * Holds a subset of THOR's abilities and no modifiers.
     */
    WORTHY("worthy", PowerCategory.THOR, List.of(), 0, List.of(
            PowerAbility.ELECTROKINESIS, PowerAbility.ASGARDIAN_BRAWLER), false, List.of(), 1.0),
    /**
     * The form flag is set with an empty form list and scale 1.0, as with HUMAN_TORCH.
     */
    GHOST_RIDER("ghost_rider", PowerCategory.GHOST_RIDER, List.of(), 0, List.of(
            PowerAbility.TRANSFORM, PowerAbility.HELLFIRE_PROJECTION,
            PowerAbility.HELL_STEED, PowerAbility.DEMONIC_INFUSION,
            PowerAbility.PENANCE_STARE), true, List.of(), 1.0),
    /**
     * Four abilities, no modifiers, no form.
     */
    SENTRY("sentry", PowerCategory.SENTRY, List.of(), 0, List.of(
            PowerAbility.MOLECULAR_STRIKE, PowerAbility.GOLDEN_REPEL,
            PowerAbility.VITALITY_AURA, PowerAbility.SENTRY_BEAM), false, List.of(), 1.0),
    /**
     * The form flag is set without form modifiers or a scale change.
     */
    ONE_FOR_ALL("one_for_all", PowerCategory.QUIRK, List.of(), 0, List.of(
            PowerAbility.MIGHT_FORM, PowerAbility.LINEAR_PRESSURE,
            PowerAbility.SYMBOL_MOBILITY, PowerAbility.SMASH_CONTROL,
            PowerAbility.UNITED_STATES_SMASH), true, List.of(), 1.0),
    /**
     * The first of many QUIRK constants with a single ability and no modifiers; byCategory(QUIRK)
     * returns these in declaration order.
     */
    SOUL_STONE("soul_stone", PowerCategory.QUIRK, List.of(), 0,
            List.of(PowerAbility.SOUL_SIGHT), false, List.of(), 1.0),
    /**
     * Two abilities, no modifiers, no form, regeneration 0.
     */
    INFINITY_GAUNTLET("infinity_gauntlet", PowerCategory.QUIRK, List.of(), 0,
            List.of(PowerAbility.GAUNTLET_CHOOSE, PowerAbility.GAUNTLET_INVOKE),
            false, List.of(), 1.0),
    /**
     * The same four abilities are also listed by REALITY_MANIPULATION, so one ability id can
     * belong to several powers.
     */
    REALITY_STONE("reality_stone", PowerCategory.QUIRK, List.of(), 0,
            List.of(PowerAbility.REALITY_UNSEEN, PowerAbility.REALITY_SIZE,
                    PowerAbility.REALITY_BUBBLES, PowerAbility.REALITY_COPY), false, List.of(), 1.0),
    /**
     * Four time-related ability ids and nothing else.
     */
    TIME_STONE("time_stone", PowerCategory.QUIRK, List.of(), 0,
            List.of(PowerAbility.TIME_STOP, PowerAbility.TIME_SHIFT,
                    PowerAbility.TIME_OF_DAY, PowerAbility.TIME_LOOP), false, List.of(), 1.0),
    /**
     * Four abilities, no modifiers or form.
     */
    SPACE_STONE("space_stone", PowerCategory.QUIRK, List.of(), 0,
            List.of(PowerAbility.SPACE_GRAB, PowerAbility.SPACE_SHIELD,
                    PowerAbility.SPACE_BLINK, PowerAbility.SPACE_PORTAL), false, List.of(), 1.0),
    /**
     * Three abilities, no modifiers or form.
     */
    MIND_STONE("mind_stone", PowerCategory.QUIRK, List.of(), 0,
            List.of(PowerAbility.MIND_BOLT, PowerAbility.MIND_BREAK,
                    PowerAbility.MIND_CONTROL), false, List.of(), 1.0),
    /**
     * Three abilities, no modifiers or form.
     */
    POWER_STONE("power_stone", PowerCategory.QUIRK, List.of(), 0,
            List.of(PowerAbility.POWER_BEAM, PowerAbility.POWER_SMASH,
                    PowerAbility.POWER_REINFORCE), false, List.of(), 1.0),
    /**
     * A single ability; isPassive returns false because the list is not empty.
     */
    TRANSFERENCE("transference", PowerCategory.QUIRK, List.of(), 0,
            List.of(PowerAbility.TRANSFER_HAND), false, List.of(), 1.0),
    /**
     * The power and its single ability share the name SMOKESCREEN, but they are constants of
     * different enums.
     */
    SMOKESCREEN("smokescreen", PowerCategory.QUIRK, List.of(), 0,
            List.of(PowerAbility.SMOKESCREEN), false, List.of(), 1.0),
    /**
     * Three abilities, no modifiers or form.
     */
    GEARSHIFT("gearshift", PowerCategory.QUIRK, List.of(), 0,
            List.of(PowerAbility.PROJECTILE_SHIFT, PowerAbility.ITEM_RECALL,
                    PowerAbility.MINOR_ADJUST), false, List.of(), 1.0),
    /**
     * Four abilities, no modifiers or form.
     */
    BLACKWHIP("blackwhip", PowerCategory.QUIRK, List.of(), 0,
            List.of(PowerAbility.TENDRIL_STRIKE, PowerAbility.DARK_TRAVERSAL,
                    PowerAbility.ENTITY_MANIPULATION, PowerAbility.CROWD_CONTROL), false, List.of(), 1.0),
    /**
     * Five abilities with no passive or form modifiers.
     */
    HALF_COLD_HALF_HOT("half_cold_half_hot", PowerCategory.QUIRK, List.of(), 0,
            List.of(PowerAbility.HALF_ICE_SLIDE, PowerAbility.HC_GLACIAL, PowerAbility.HC_HELLFIRE,
                    PowerAbility.HC_SHOCK, PowerAbility.HC_ULTIMATE), false, List.of(), 1.0),
    /**
     * Passive +5% speed always; the form list adds armor but also -0.2, so while transformed both
     * speed multipliers may apply, for example 1.05 × 0.8 = 0.84 of the base if both are active.
     */
    ICE("ice", PowerCategory.QUIRK,
            List.of(attr(Attributes.MOVEMENT_SPEED, 0.05, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)),
            0, List.of(PowerAbility.ICE_ARMOUR, PowerAbility.ICE_SLIDE, PowerAbility.GLACIER,
                    PowerAbility.AVALANCHE, PowerAbility.DEEP_FREEZE), true, List.of(
                    attr(Attributes.ARMOR, 16, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.ARMOR_TOUGHNESS, 8, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.KNOCKBACK_RESISTANCE, 0.6, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.MOVEMENT_SPEED, -0.2, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)), 1.0),
    /**
     * The form gives attack, speed and armor at scale 1.0; nothing is passive.
     */
    FLAME("flame", PowerCategory.QUIRK, List.of(), 0,
            List.of(PowerAbility.FLASHFIRE, PowerAbility.FL_MOBILITY, PowerAbility.FL_OFFENSE,
                    PowerAbility.FL_HAZE, PowerAbility.FL_ULTIMATE), true, List.of(
                    attr(Attributes.ATTACK_DAMAGE, 6, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.MOVEMENT_SPEED, 0.15, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
                    attr(Attributes.ARMOR, 6, AttributeModifier.Operation.ADD_VALUE)), 1.0),
    /**
     * Two abilities, no modifiers or form.
     */
    SEARCH("search", PowerCategory.QUIRK, List.of(), 0,
            List.of(PowerAbility.HOSTILE_SCAN, PowerAbility.POWERED_SCAN),
            false, List.of(), 1.0),
    /**
     * The constant name differs from its id: byId must be given "explosion", not
     * "explosion_quirk", to find it.
     */
    EXPLOSION_QUIRK("explosion", PowerCategory.QUIRK, List.of(), 0,
            List.of(PowerAbility.EXP_MOBILITY, PowerAbility.EXP_CLOSE, PowerAbility.EXP_AP,
                    PowerAbility.EXP_GRAPPLE, PowerAbility.EXP_ULTIMATE), false, List.of(), 1.0),
    /**
     * A knockback resistance of 1.0 is the attribute's usual maximum, so this passive list alone
     * gives full resistance.
     */
    SHOCK_ABSORPTION("shock_absorption", PowerCategory.QUIRK,
            List.of(attr(Attributes.KNOCKBACK_RESISTANCE, 1.0, AttributeModifier.Operation.ADD_VALUE)),
            0, List.of(PowerAbility.SA_PUNCH, PowerAbility.SA_CRATER, PowerAbility.DISCHARGE),
            false, List.of(), 1.0),
    /**
     * The power and its only ability share the name ERASURE.
     */
    ERASURE("erasure", PowerCategory.QUIRK, List.of(), 0,
            List.of(PowerAbility.ERASURE), false, List.of(), 1.0),
    /**
     * The power and its only ability share the name FLOAT.
     */
    FLOAT("float", PowerCategory.QUIRK, List.of(), 0,
            List.of(PowerAbility.FLOAT), false, List.of(), 1.0),
    /**
     * Half a block of passive step height plus five abilities.
     */
    ENGINE("engine", PowerCategory.QUIRK,
            List.of(attr(Attributes.STEP_HEIGHT, 0.5, AttributeModifier.Operation.ADD_VALUE)), 0,
            List.of(PowerAbility.ENG_GEAR, PowerAbility.ENG_EXHAUST, PowerAbility.ENG_DASH,
                    PowerAbility.ENG_CROWD, PowerAbility.ENG_ULTIMATE), false, List.of(), 1.0),
    /**
     * Empty ability list, so isPassive returns true; it also has no modifiers, regeneration or
     * form.
     */
    DANGER_SENSE("danger_sense", PowerCategory.QUIRK, List.of(), 0,
            List.of(), false, List.of(), 1.0),
    /**
     * Three abilities, no modifiers or form.
     */
    FA_JIN("fa_jin", PowerCategory.QUIRK, List.of(), 0,
            List.of(PowerAbility.KINETIC_PUNCH, PowerAbility.KINETIC_LEAP, PowerAbility.KINETIC_BODY),
            false, List.of(), 1.0),
    /**
     * SMASH and LEAP also appear in other powers' lists; ability ids are not unique to one power.
     */
    STOCKPILE("stockpile", PowerCategory.QUIRK, List.of(), 0,
            List.of(PowerAbility.STOCKPILE_CHARGE, PowerAbility.SMASH, PowerAbility.AIR_FORCE,
                    PowerAbility.LEAP), false, List.of(), 1.0),
    /**
     * Three abilities and nothing else; this is the last QUIRK constant.
     */
    ALL_FOR_ONE("all_for_one", PowerCategory.QUIRK, List.of(), 0,
            List.of(PowerAbility.STEAL, PowerAbility.TRANSFER, PowerAbility.POWER_VAULT),
            false, List.of(), 1.0),
    // ---- X-Gene group ----
    BONE_CLAWS("bone_claws", PowerCategory.X_GENE,
            List.of(attr(Attributes.ATTACK_KNOCKBACK, 0.5, AttributeModifier.Operation.ADD_VALUE)),
            0, List.of(PowerAbility.CLAWS, PowerAbility.CLAW_MASTERY, PowerAbility.BRUTAL_TRAVERSAL,
                    PowerAbility.UNSTOPPABLE_FORCE, PowerAbility.BERSERKER_BARRAGE), true,
            List.of(attr(Attributes.ATTACK_DAMAGE, 5, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.ATTACK_SPEED, 1, AttributeModifier.Operation.ADD_VALUE)), 1.0),
    /**
     * One ability and no modifiers.
     */
    CYCLOPS("cyclops", PowerCategory.X_GENE, List.of(), 0,
            List.of(PowerAbility.CLOSE_EYES), false, List.of(), 1.0),
    /**
     * Small passive health and damage bonuses plus a single ability.
     */
    INTANGIBILITY("intangibility", PowerCategory.X_GENE,
            List.of(attr(Attributes.MAX_HEALTH, 6, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.ATTACK_DAMAGE, 2, AttributeModifier.Operation.ADD_VALUE)),
            0, List.of(PowerAbility.PHASE), false, List.of(), 1.0),
    /**
     * Form-only modifiers with a form scale of 1.3, the same as SYMBIOTE.
     */
    STEEL_SKIN("steel_skin", PowerCategory.X_GENE, List.of(), 0,
            List.of(PowerAbility.STEEL_FORM, PowerAbility.HEAVY_BRAWLER, PowerAbility.SEISMIC_IMPACT,
                    PowerAbility.VANGUARD, PowerAbility.KINETIC_TRAVERSAL), true,
            List.of(attr(Attributes.ATTACK_DAMAGE, 9, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.ARMOR_TOUGHNESS, 10, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.KNOCKBACK_RESISTANCE, 1.0, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, 0.9, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.MAX_HEALTH, 10, AttributeModifier.Operation.ADD_VALUE)), 1.3),
    /**
     * Regeneration level 3, the same as SYMBIOTE and SOLDIER_BOY.
     */
    WEATHER("weather", PowerCategory.X_GENE,
            List.of(attr(Attributes.MAX_HEALTH, 14, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.ATTACK_DAMAGE, 6, AttributeModifier.Operation.ADD_VALUE)),
            3, List.of(PowerAbility.STORM_ELECTRO, PowerAbility.AEROKINESIS,
                    PowerAbility.THERMAL_MANIPULATION, PowerAbility.SKY_CONTROL,
                    PowerAbility.OMEGA_LEVEL), false, List.of(), 1.0),
    /**
     * Empty ability list, so isPassive returns true; its effect is passive health, toughness and
     * regeneration level 1.
     */
    ADAPTATION("adaptation", PowerCategory.X_GENE,
            List.of(attr(Attributes.MAX_HEALTH, 8, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.ARMOR_TOUGHNESS, 4, AttributeModifier.Operation.ADD_VALUE)),
            1, List.of(), false, List.of(), 1.0),
    /**
     * Same passive +5% speed as ICE, but no form.
     */
    CRYOKINESIS("cryokinesis", PowerCategory.X_GENE,
            List.of(attr(Attributes.MOVEMENT_SPEED, 0.05, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)),
            0, List.of(PowerAbility.CRYO_BOLT, PowerAbility.CRYO_BEAM, PowerAbility.ICE_FORM,
                    PowerAbility.CRYO_SLIDE, PowerAbility.CRYO_GLACIER), false, List.of(), 1.0),
    /**
     * Five abilities, no modifiers or form.
     */
    MAGNETO("magneto", PowerCategory.X_GENE, List.of(), 0, List.of(
            PowerAbility.FERROUS_OFFENSE, PowerAbility.BATTLEFIELD_MANIPULATION,
            PowerAbility.METAL_SHAPE, PowerAbility.EMP_PULSE,
            PowerAbility.MAGNETIC_FIELD), false, List.of(), 1.0),
    /**
     * Regeneration level 2 with passive health and damage bonuses.
     */
    ROGUE("rogue", PowerCategory.X_GENE,
            List.of(attr(Attributes.MAX_HEALTH, 10, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.ATTACK_DAMAGE, 5, AttributeModifier.Operation.ADD_VALUE)),
            2, List.of(PowerAbility.SIPHON_TOUCH, PowerAbility.BRAWLERS_STRIKE,
                    PowerAbility.AERIAL_ASSAULT, PowerAbility.COGNITIVE_SIPHON,
                    PowerAbility.ABSORB_POWER), false, List.of(), 1.0),
    /**
     * Regeneration level 2 and two abilities.
     */
    NIGHTCRAWLER("nightcrawler", PowerCategory.X_GENE,
            List.of(attr(Attributes.ATTACK_DAMAGE, 5, AttributeModifier.Operation.ADD_VALUE)),
            2, List.of(PowerAbility.BLINK, PowerAbility.GROUP_BLINK), false, List.of(), 1.0),
    /**
     * This is the id that migrate returns for "deadpool", so lookups of that stored id land here;
     * it has no abilities and is therefore passive.
     */
    CELLULAR_REGENERATION("cellular_regeneration", PowerCategory.X_GENE,
            List.of(attr(Attributes.ATTACK_DAMAGE, 7, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.ARMOR, 10, AttributeModifier.Operation.ADD_VALUE)),
            0, List.of(), false, List.of(), 1.0),
    /**
     * Regeneration level 1, a small damage bonus and four abilities.
     */
    ELECTRICITY("electricity", PowerCategory.X_GENE,
            List.of(attr(Attributes.ATTACK_DAMAGE, 3, AttributeModifier.Operation.ADD_VALUE)),
            1, List.of(PowerAbility.VOLTAGE_PROJECTION, PowerAbility.STATIC_TRAVERSAL,
                    PowerAbility.ENERGY_SIPHON, PowerAbility.MAGNETIC_POLARITY), false, List.of(), 1.0),
    /**
     * Shares its ability list contents with REALITY_STONE but sits in X_GENE with a damage bonus
     * and regeneration level 1.
     */
    REALITY_MANIPULATION("reality_manipulation", PowerCategory.X_GENE,
            List.of(attr(Attributes.ATTACK_DAMAGE, 3, AttributeModifier.Operation.ADD_VALUE)),
            1, List.of(PowerAbility.REALITY_UNSEEN, PowerAbility.REALITY_SIZE,
                    PowerAbility.REALITY_BUBBLES, PowerAbility.REALITY_COPY), false, List.of(), 1.0),
    /**
     * Regeneration level 4, the highest in the table; 1.5 multiplied on attack speed gives 2.5
     * times the computed value.
     */
    SPEEDFORCE("speedforce", PowerCategory.METAHUMAN,
            List.of(attr(Attributes.ATTACK_DAMAGE, 2, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.ATTACK_SPEED, 1.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)),
            4, speedAbilities(), false, List.of(), 1.0),
    /**
     * Builds its ability list with a separate speedAbilities call, so both speed powers hold equal
     * but distinct lists; it differs only in damage and a regeneration level of 2.
     */
    NEGATIVE_SPEEDFORCE("negative_speedforce", PowerCategory.METAHUMAN,
            List.of(attr(Attributes.ATTACK_DAMAGE, 3, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.ATTACK_SPEED, 1.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)),
            2, speedAbilities(), false, List.of(), 1.0),
    /**
     * Health and damage gains apply only in the form.
     */
    FIRE_STORM("fire_storm", PowerCategory.METAHUMAN, List.of(), 0, List.of(
            PowerAbility.FUSE, PowerAbility.FLAME_BEAM,
            PowerAbility.FLAME_BLAST, PowerAbility.FIRE_WALL), true, List.of(
            attr(Attributes.MAX_HEALTH, 10, AttributeModifier.Operation.ADD_VALUE),
            attr(Attributes.ATTACK_DAMAGE, 5, AttributeModifier.Operation.ADD_VALUE)), 1.0),
    /**
     * Regeneration level 1 and a single ability.
     */
    CICADA("cicada", PowerCategory.METAHUMAN,
            List.of(attr(Attributes.ATTACK_DAMAGE, 6, AttributeModifier.Operation.ADD_VALUE)),
            1, List.of(PowerAbility.SWORD_THROW), false, List.of(), 1.0),
    /**
     * Filed under X_GENE; regeneration level 3 with large passive damage and armor.
     */
    SOLDIER_BOY("soldier_boy", PowerCategory.X_GENE,
            List.of(attr(Attributes.MAX_HEALTH, 10, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.ATTACK_DAMAGE, 12, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.ARMOR, 20, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.KNOCKBACK_RESISTANCE, 0.6, AttributeModifier.Operation.ADD_VALUE)),
            3, List.of(PowerAbility.CHEST_BLAST), false, List.of(), 1.0),
    /**
     * Three abilities, no modifiers or form.
     */
    OSMOSIAN("osmosian", PowerCategory.OSMOSIAN, List.of(), 0, List.of(
            PowerAbility.MATTER_ABSORPTION, PowerAbility.BIOMELD_WEAPONRY,
            PowerAbility.MATTER_PROJECTION), false, List.of(), 1.0),
    /**
     * Regeneration level 1 with passive health and damage.
     */
    SANDMAN("sandman", PowerCategory.SANDMAN,
            List.of(attr(Attributes.MAX_HEALTH, 10, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.ATTACK_DAMAGE, 3, AttributeModifier.Operation.ADD_VALUE)),
            1, List.of(PowerAbility.SAND_CONSTRUCTS, PowerAbility.PARTICLE_DISPLACEMENT,
                    PowerAbility.MASS_MANIPULATION, PowerAbility.ENVIRONMENTAL_CONTROL,
                    PowerAbility.LIVING_SANDBOX), false, List.of(), 1.0),
    /**
     * Regeneration level 1 with passive health and armor.
     */
    ATLANTEAN("atlantean", PowerCategory.ATLANTEAN,
            List.of(attr(Attributes.MAX_HEALTH, 10, AttributeModifier.Operation.ADD_VALUE),
                    attr(Attributes.ARMOR, 4, AttributeModifier.Operation.ADD_VALUE)),
            1, List.of(PowerAbility.TRIDENT_MASTERY, PowerAbility.HYDROKINESIS,
                    PowerAbility.AQUATIC_MOBILITY, PowerAbility.MARINE_TELEPATHY,
                    PowerAbility.SEVEN_SEAS), false, List.of(), 1.0),
    /**
     * Five abilities, no modifiers or form.
     */
    TELEPATH("telepath", PowerCategory.X_GENE, List.of(), 0, List.of(
            PowerAbility.TELEPATHIC_ASSAULT, PowerAbility.COGNITIVE_MANIPULATION,
            PowerAbility.ASTRAL_PROJECTION, PowerAbility.MIND_OVER_MATTER,
            PowerAbility.CEREBRO), false, List.of(), 1.0),
    /**
     * A small damage bonus plus five abilities.
     */
    GAMBIT("gambit", PowerCategory.X_GENE,
            List.of(attr(Attributes.ATTACK_DAMAGE, 2, AttributeModifier.Operation.ADD_VALUE)),
            0, List.of(PowerAbility.KINETIC_PROJECTION, PowerAbility.BO_STAFF,
                    PowerAbility.ENVIRONMENTAL_SABOTAGE, PowerAbility.SLEIGHT_OF_HAND,
                    PowerAbility.ROYAL_FLUSH), false, List.of(), 1.0),
    /**
     * Five abilities, no modifiers or form.
     */
    TELEKINESIS("telekinesis", PowerCategory.X_GENE, List.of(), 0, List.of(
            PowerAbility.TK_GRIP, PowerAbility.PSIONIC_PROJECTION,
            PowerAbility.ENVIRONMENTAL_TK, PowerAbility.PSIONIC_SHIELDS,
            PowerAbility.TELEPATHIC_NETWORK), false, List.of(), 1.0),
    /**
     * The semicolon after this constant ends the constant list; it is the only PHOENIX constant.
     */
    PHOENIX_FORCE("phoenix_force", PowerCategory.PHOENIX,
            List.of(attr(Attributes.MAX_HEALTH, 20, AttributeModifier.Operation.ADD_VALUE)),
            0, List.of(PowerAbility.COSMIC_TELEKINESIS,
                    PowerAbility.IGNITE_ATMOSPHERE, PowerAbility.TELEPATHIC_DOMINATION,
                    PowerAbility.AVATAR_FLIGHT, PowerAbility.DARK_PHOENIX), false, List.of(), 1.0);

    /**
     * Lookup key matched by byId and the suffix of nameKey and iconPath.
     */
    private final String id;
    /**
     * Compared by identity in byCategory.
     */
    private final PowerCategory category;
    /**
     * Modifiers the table marks as passive, read through attributes().
     */
    private final List<AttrSpec> attributes;
    /**
     * Regeneration level; the table uses values from 0 to 4.
     */
    private final int regenLevel;
    /**
     * An empty list marks the power as passive.
     */
    private final List<PowerAbility> abilities;
    /**
     * Set independently of formAttributes, so a power can have a form with no form modifiers.
     */
    private final boolean hasForm;
    /**
     * Modifiers the table pairs with the transformed state, read through formAttributes().
     */
    private final List<AttrSpec> formAttributes;
    /**
     * Size multiplier for the form; 1.0 keeps the normal size.
     */
    private final double formScale;

    /**
     * Returns a fresh immutable list on each call with the same four abilities, which both speed
     * powers use.
     */
    private static List<PowerAbility> speedAbilities() {
        return List.of(PowerAbility.SPEED_TOGGLE, PowerAbility.SPEED_PHASE,
                PowerAbility.SPEED_STOP, PowerAbility.SPEEDFORCE_TRAVEL);
    }

    /**
     * Builds an immutable list of three abilities shared by name with several powers.
     */
    private static List<PowerAbility> gammaAbilities() {
        return List.of(PowerAbility.TRANSFORM, PowerAbility.SMASH, PowerAbility.LEAP);
    }

    /**
     * Titan form: health +180, and a 0.45 speed multiplier giving 1.45 times the computed speed;
     * fall and reach values are flat additions.
     */
    private static List<AttrSpec> attackTitanForm() {
        return List.of(
                attr(Attributes.MAX_HEALTH, 180, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.ATTACK_DAMAGE, 20, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.ATTACK_SPEED, 0.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
                attr(Attributes.MOVEMENT_SPEED, 0.45, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
                attr(Attributes.KNOCKBACK_RESISTANCE, 1.0, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.SAFE_FALL_DISTANCE, 60, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.STEP_HEIGHT, 2, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.ENTITY_INTERACTION_RANGE, 8, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.BLOCK_INTERACTION_RANGE, 8, AttributeModifier.Operation.ADD_VALUE));
    }

    /**
     * Trades speed for defense compared with attackTitanForm: +260 health and only a 0.15 speed
     * multiplier.
     */
    private static List<AttrSpec> armoredTitanForm() {
        return List.of(
                attr(Attributes.MAX_HEALTH, 260, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.ARMOR, 30, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.ARMOR_TOUGHNESS, 20, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.ATTACK_DAMAGE, 18, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.MOVEMENT_SPEED, 0.15, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
                attr(Attributes.KNOCKBACK_RESISTANCE, 1.0, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.SAFE_FALL_DISTANCE, 60, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.STEP_HEIGHT, 2, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.ENTITY_INTERACTION_RANGE, 8, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.BLOCK_INTERACTION_RANGE, 8, AttributeModifier.Operation.ADD_VALUE));
    }

    /**
     * Movement speed -0.4 with ADD_MULTIPLIED_TOTAL leaves 0.6 of the computed speed, and the -1.0
     * jump multiplier leaves 0.
     */
    private static List<AttrSpec> colossalTitanForm() {
        return List.of(
                attr(Attributes.MAX_HEALTH, 600, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.ATTACK_DAMAGE, 40, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.ARMOR, 20, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.KNOCKBACK_RESISTANCE, 1.0, AttributeModifier.Operation.ADD_VALUE),
                // -100% jump strength: the colossal form cannot jump
                attr(Attributes.JUMP_STRENGTH, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
                attr(Attributes.MOVEMENT_SPEED, -0.4, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
                attr(Attributes.SAFE_FALL_DISTANCE, 200, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.STEP_HEIGHT, 4, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.ENTITY_INTERACTION_RANGE, 20, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.BLOCK_INTERACTION_RANGE, 20, AttributeModifier.Operation.ADD_VALUE));
    }

    /**
     * Form modifiers for SHAZAM; the step height and jump values are flat additions to the base.
     */
    private static List<AttrSpec> shazamForm() {
        return List.of(
                attr(Attributes.MAX_HEALTH, 40, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.ATTACK_DAMAGE, 14, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.ARMOR, 12, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.ARMOR_TOUGHNESS, 8, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.KNOCKBACK_RESISTANCE, 0.9, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.MOVEMENT_SPEED, 0.35, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
                attr(Attributes.JUMP_STRENGTH, 0.25, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.STEP_HEIGHT, 0.5, AttributeModifier.Operation.ADD_VALUE)
        );
    }

    /**
     * Form modifiers for HULK, including jump and step-height bonuses the other two GAMMA forms
     * omit.
     */
    private static List<AttrSpec> hulkForm() {
        return List.of(
                attr(Attributes.MAX_HEALTH, 30, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.ATTACK_DAMAGE, 8, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.ARMOR_TOUGHNESS, 8, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.KNOCKBACK_RESISTANCE, 0.8, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.JUMP_STRENGTH, 0.3, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.STEP_HEIGHT, 1.4, AttributeModifier.Operation.ADD_VALUE));
    }

    /**
     * Form modifiers for RED_HULK: the same health, damage and toughness as hulkForm, plus 10
     * armor.
     */
    private static List<AttrSpec> redHulkForm() {
        return List.of(
                attr(Attributes.MAX_HEALTH, 30, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.ATTACK_DAMAGE, 8, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.ARMOR, 10, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.ARMOR_TOUGHNESS, 8, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.KNOCKBACK_RESISTANCE, 0.8, AttributeModifier.Operation.ADD_VALUE));
    }

    /**
     * Form modifiers for ABOMINATION, with the largest health and damage values of the GAMMA
     * forms.
     */
    private static List<AttrSpec> abominationForm() {
        return List.of(
                attr(Attributes.MAX_HEALTH, 34, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.ATTACK_DAMAGE, 11, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.ARMOR, 16, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.ARMOR_TOUGHNESS, 12, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.KNOCKBACK_RESISTANCE, 1.0, AttributeModifier.Operation.ADD_VALUE));
    }

    /**
     * Builds four modifiers matching hulkForm's first three values but with knockback resistance
     * 1.0.
     */
    private static List<AttrSpec> gammaForm() {
        return List.of(
                attr(Attributes.MAX_HEALTH, 30, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.ATTACK_DAMAGE, 8, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.ARMOR_TOUGHNESS, 8, AttributeModifier.Operation.ADD_VALUE),
                attr(Attributes.KNOCKBACK_RESISTANCE, 1.0, AttributeModifier.Operation.ADD_VALUE));
    }

    /**
     * Parameter order matches every constant's argument order.
     */
    Power(String id, PowerCategory category, List<AttrSpec> attributes, int regenLevel,
          List<PowerAbility> abilities, boolean hasForm, List<AttrSpec> formAttributes,
          double formScale) {
        // Each field keeps the list it is given; the constants pass List.of results, which are
        // immutable, so the accessors hand out lists that reject changes.
        this.id = id;
        this.category = category;
        this.attributes = attributes;
        this.regenLevel = regenLevel;
        this.abilities = abilities;
        this.hasForm = hasForm;
        this.formAttributes = formAttributes;
        this.formScale = formScale;
    }

    /**
     * Stable string id, suitable for storing a selection and resolving it later with byId.
     */
    public String id() { return id; }
    /**
     * Returns the category that byCategory matches against.
     */
    public PowerCategory category() { return category; }
    /**
     * The translation key is derived from the id, for example "power.galriria.hulk".
     */
    public String nameKey() { return "power.galriria." + id; }
    /**
     * Builds a resource path from the id, for example "textures/gui/power/ice.png" for ICE.
     */
    public String iconPath() { return "textures/gui/power/" + id + ".png"; }
    /**
     * Returns the stored list itself, which is immutable for every constant.
     */
    public List<AttrSpec> attributes() { return attributes; }
    /** Attributes applied while transformed. */
    public List<AttrSpec> formAttributes() { return formAttributes; }
    /** Scale while transformed (1.0 = unchanged player size). */
    public double formScale() { return formScale; }
    /**
     * Returns the raw level; this enum assigns no meaning to it beyond the stored number.
     */
    public int regenLevel() { return regenLevel; }
    /**
     * Returns the stored list itself, immutable for every constant.
     */
    public List<PowerAbility> abilities() { return abilities; }
    /** Passive powers have no abilities. */
    public boolean isPassive() { return abilities.isEmpty(); }
    /**
     * Reports the flag alone, without checking formAttributes or formScale.
     */
    public boolean hasForm() { return hasForm; }

    /** Maps retired power ids to their replacement; the retired "deadpool" id resolves to cellular_regeneration. */
    public static String migrate(String id) {
        // Calling equals on the literal keeps this null-safe: a null id is returned unchanged.
        return "deadpool".equals(id) ? "cellular_regeneration" : id;
    }

    /**
     * Runs migrate on the id before matching, so an old stored id still resolves; a null id
     * returns empty at once.
     */
    public static Optional<Power> byId(String id) {
        if (id == null) return Optional.empty();
        id = migrate(id);
        // Linear scan in declaration order over a fresh values() array on each call; ids are
        // distinct, so at most one constant matches.
        for (Power p : values()) {
            if (p.id.equals(id)) return Optional.of(p);
        }
        // Unknown ids give an empty Optional rather than an exception.
        return Optional.empty();
    }

    /**
     * Returns a new mutable ArrayList in declaration order; the caller may change it without
     * affecting the enum.
     */
    public static List<Power> byCategory(PowerCategory category) {
        List<Power> out = new ArrayList<>();
        for (Power p : values()) {
            // Every constant has a non-null category, so passing null or a category with no
            // constants yields an empty list.
            if (p.category == category) out.add(p);
        }
        return out;
    }

    /**
     * One modifier description: which attribute, how much, and how the amount combines with the
     * base value. It holds no modifier id; building an actual AttributeModifier is left to the
     * caller.
     */
    public record AttrSpec(Holder<Attribute> attribute, double amount,
                           AttributeModifier.Operation operation) {
    }

    /**
     * Short factory that keeps the constant tables compact; it only wraps the three values in an
     * AttrSpec.
     */
    private static AttrSpec attr(Holder<Attribute> attribute, double amount,
                                 AttributeModifier.Operation operation) {
        return new AttrSpec(attribute, amount, operation);
    }
}
