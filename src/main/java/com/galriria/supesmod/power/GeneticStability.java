/*
 * Turns the set of owned powers into a stability score and applies penalties when it is low. The
 * score starts at 100, and each owned power's cost is subtracted. Vestige variants, the Lantern
 * and stone powers cost nothing, and an All For One owner pays only for that power. tick runs per
 * player: at or above SAFE_FLOOR it only removes the health modifier. Below the floor it scales a
 * fray factor from 0 to 1 that drives timed effects, random episodes and a max-health cut. costsOf
 * gives the per-power numbers shown to players.
 */
package com.galriria.supesmod.power;

import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Genetic stability: every owned power costs stability, and below the safe
 * floor the body starts to fray.
 */
public final class GeneticStability {

    private GeneticStability() {}

    /** Stability with no powers. */
    private static final int START = 100;

    /** Below this the player suffers fraying effects. */
    public static final int SAFE_FLOOR = 55;

    /** Stability cost of each power. */
    public static int cost(Power power) {
        // The switch has no default, so every Power constant must appear in one of these cases or
        // it does not compile.
        return switch (power) {
            case DANGER_SENSE, FLOAT, SEARCH, FA_JIN, SMOKESCREEN,
                 SOUL_STONE, POWER_STONE, MIND_STONE, SPACE_STONE, TIME_STONE, REALITY_STONE,
                 INFINITY_GAUNTLET, NIGHTCRAWLER, MAGNETO, WORTHY -> 5;
            case SUPER_SOLDIER, HEART_HERB, ARACHNID, ENGINE, ERASURE, STOCKPILE, SHOCK_ABSORPTION,
                 INVISIBLE_WOMAN, MR_FANTASTIC, GEARSHIFT, BLACKWHIP, ELECTRICITY,
                 REALITY_MANIPULATION -> 10;
            case HUMAN_TORCH, THING, EXPLOSION_QUIRK, FLAME, ICE, HALF_COLD_HALF_HOT, SYMBIOTE,
                 LANTERN, KREE_HYBRID, BLACK_PANTHER, GHOST_RIDER, SPEEDFORCE, NEGATIVE_SPEEDFORCE,
                 FIRE_STORM, CICADA, HULK, RED_HULK, ABOMINATION, TRANSFERENCE, BONE_CLAWS, CYCLOPS,
                 INTANGIBILITY, STEEL_SKIN, CRYOKINESIS, ROGUE, OSMOSIAN, SANDMAN, ATLANTEAN,
                 TELEPATH, TELEKINESIS, PHOENIX_FORCE, GAMBIT -> 18;
            case ONE_FOR_ALL, KRYPTONIAN, VILTRUMITE, THOR, SHAZAM, ATTACK_TITAN, ARMORED_TITAN,
                 COLOSSAL_TITAN, SENTRY, ALL_FOR_ONE, WEATHER, ADAPTATION, SOLDIER_BOY,
                 CELLULAR_REGENERATION -> 28;
        };
    }

    public static int stability(PowerData data) {
        int spent = 0;
        // An All For One owner pays 28 in total however many powers they collect, leaving a
        // stability of 72.
        if (collector(data)) {
            // a collector only pays for All For One itself
            spent = cost(Power.ALL_FOR_ONE);
        } else {
            for (String id : data.ownedPowerIds()) {
                if (fromVestige(data, id)) {
                    continue;
                }
                Power power = Power.byId(id).orElse(null);
                if (power != null) {
                    spent += cost(power);
                }
            }
        }
        // Worked example: owning KRYPTONIAN (28) and HULK (18) gives 100 − 46 = 54, just below the
        // floor. The result is clamped at 0 when costs exceed 100.
        return Math.max(0, START - spent);
    }

    /** Cost of each owned power, in owned order, for display. */
    public static List<Integer> costsOf(PowerData data) {
        boolean free = collector(data);
        return data.ownedPowerIds().stream()
                .map(id -> fromVestige(data, id) ? 0 : Power.byId(id)
                .map(p -> free && p != Power.ALL_FOR_ONE ? 0 : cost(p)).orElse(0))
                .toList();
    }

    /** Vestige variants, the Lantern and stone powers cost no stability. */
    private static boolean fromVestige(PowerData data, String id) {
        // A power counts as free if its stored variant is "vestige" or its id is the Lantern or a
        // stone power.
        return "vestige".equals(data.getVariantFor(id).orElse(""))
                || Power.LANTERN.id().equals(id)
                || GauntletPowers.isStonePower(id);
    }

    public static boolean collector(PowerData data) {
        return data.hasPowerId(Power.ALL_FOR_ONE.id());
    }

    private static final ResourceLocation FRAY_HEALTH =
            ResourceLocation.fromNamespaceAndPath("galriria", "genetic_fray");

    /** Below the safe floor: weakness, slowness, random sickness and reduced max health. */
    public static void tick(ServerPlayer player, PowerData data) {
        int stability = stability(data);
        if (stability >= SAFE_FLOOR) {
            clear(player);
            return;
        }

        // 0 at the floor, 1 at zero stability
        float fray = (SAFE_FLOOR - stability) / (float) SAFE_FLOOR;

        // weakness and slowness - constant
        if (player.tickCount % 20 == 0) {
            player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60,
                    fray > 0.55f ? 1 : 0, false, false, true));
            if (fray > 0.2f) {
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60,
                        fray > 0.7f ? 1 : 0, false, false, true));
            }
        }

        // random episodes, harsher ones only past half fray
        if (player.tickCount % 40 == 0 && player.getRandom().nextFloat() < 0.1f + 0.55f * fray) {
            // Up to fray 0.5 only cases 0 and 1 (nausea and poison) can occur. Above it, blindness
            // and wither are possible too.
            switch (player.getRandom().nextInt(fray > 0.5f ? 4 : 2)) {
                case 0 -> player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 100 + Math.round(180 * fray), 0, false, true, true));
                case 1 -> player.addEffect(new MobEffectInstance(MobEffects.POISON, 60 + Math.round(120 * fray), fray > 0.6f ? 1 : 0, false, true, true));
                case 2 -> player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60 + Math.round(100 * fray), 0, false, true, true));
                default -> player.addEffect(new MobEffectInstance(MobEffects.WITHER, 60 + Math.round(100 * fray), 0, false, true, true));
            }
        }

        // max health loss, capped at 60%
        AttributeInstance health = player.getAttribute(Attributes.MAX_HEALTH);
        if (health != null) {
            // The modifier is removed every tick and then rebuilt, so the amount follows the
            // current fray. At fray 0.35 or below it stays off.
            health.removeModifier(FRAY_HEALTH);
            if (fray > 0.35f) {
                // Health loss starts at stability 35 or lower. Worked example: fray 0.5 gives a
                // 21% cut, and fray 0.8 gives (0.45 × 1.4) = 0.63, capped to 0.6, which leaves 40%
                // of max health.
                double lost = -Math.min(0.6, (fray - 0.35f) * 1.4);
                health.addTransientModifier(new AttributeModifier(FRAY_HEALTH,
                        lost, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                if (player.getHealth() > player.getMaxHealth()) {
                    player.setHealth(player.getMaxHealth());
                }
            }
        }
    }

    public static void clear(ServerPlayer player) {
        AttributeInstance health = player.getAttribute(Attributes.MAX_HEALTH);
        if (health != null) {
            health.removeModifier(FRAY_HEALTH);
        }
    }

    public static boolean failing(Player player) {
        // Uses the same threshold as tick, so this returns true exactly when fraying effects
        // apply.
        return stability(player.getData(GalririaAttachments.POWER.get())) < SAFE_FLOOR;
    }
}
