package com.galriria.supesmod.power;

import com.galriria.supesmod.registry.GalririaAttachments;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Stockpile — toggle to build up charge with a spark storm, and every stored
 * percent hardens the wielder: more attack, more speed (on the total), more
 * health and toughness, more armour and jump. Spending charge on an ability
 * drains it, and the attributes fall back off as it drains.
 */
public final class Stockpile {
    private Stockpile() {}

    // Charge added per tick while the toggle runs.
    private static final float CHARGE_PER_TICK = 0.00018F;

    // Drain per spent ability at 100%. The real spend scales with intensity —
    // see spend().
    private static final float COST_SMASH = 0.20F;
    private static final float COST_AIR_FORCE = 0.10F;
    private static final float COST_LEAP = 0.12F;

    // The attribute swing at a full stockpile.
    private static final float FULL_ATTACK = 9.5F;
    private static final float FULL_SPEED = 0.20F;
    private static final float FULL_HEALTH = 30.0F;
    private static final float FULL_TOUGHNESS = 6.0F;
    private static final float FULL_ARMOR = 10.0F;
    private static final float FULL_JUMP = 0.20F;

    private static ResourceLocation id(String what) {
        return ResourceLocation.fromNamespaceAndPath("galriria", "stockpile_" + what);
    }

    private static final ResourceLocation SP_ATK = id("attack");
    private static final ResourceLocation SP_SPD = id("speed");
    private static final ResourceLocation SP_HP = id("health");
    private static final ResourceLocation SP_TOUGH = id("toughness");
    private static final ResourceLocation SP_ARMOR = id("armor");
    private static final ResourceLocation SP_JUMP = id("jump");

    /** Full-stockpile cost of an ability (0 for non-costed ones). */
    public static float costOf(PowerAbility ability) {
        return switch (ability) {
            case SMASH -> COST_SMASH;
            case AIR_FORCE -> COST_AIR_FORCE;
            case LEAP -> COST_LEAP;
            default -> 0.0F;
        };
    }

    /**
     * Spends an ability's share of the stockpile, scaled by the intensity set in
     * its hint slider, and returns the intensity factor so the caller can scale
     * the effect to match. Returns 0 for abilities without a cost, and refuses
     * with a message when the stockpile holds less than the cost.
     */
    public static float spend(ServerPlayer player, PowerAbility ability, int slot) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        float have = data.getStockpile();
        // The percent is floored at 1, so a slider at 0 still spends 1%. For example, SMASH at 50%
        // costs 0.20 × 0.5 = 0.10 of the stockpile.
        float frac = Math.max(1, data.getPercent(slot)) / 100.0F;
        float cost = costOf(ability) * frac;
        // Uncosted abilities return here before the charge check, so they never show the empty
        // message. The caller gets 0 both for "no cost" and for "refused".
        if (cost <= 0.0F) return 0.0F;
        if (have < cost) {
            player.displayClientMessage(Component.translatable("power.galriria.stockpile.empty"), true);
            return 0.0F;
        }
        // The boosts are reapplied and synced right after the drain, so they fall off on the same
        // tick the charge is spent, not on the next one.
        data.setStockpile(have - cost);
        applyStoredAttributes(player, data);
        PowerManager.sync(player);
        return frac;
    }

    /** Charges while the ability is toggled, visuals, and keeps the stored attributes true. */
    public static void tick(ServerPlayer player, PowerData data) {
        // The slot is the position of STOCKPILE_CHARGE in the resolved ability list. It is -1 when
        // absent, and then nothing charges.
        int slot = SymbioteAbilities.resolve(Power.STOCKPILE, false, "")
                .indexOf(PowerAbility.STOCKPILE_CHARGE);
        // Charging stops once the stockpile reaches 1.0. At 0.00018 per tick, filling from empty
        // takes about 5556 ticks, roughly 4.6 minutes at 20 ticks per second.
        if (slot >= 0 && data.getToggle(slot) && data.getStockpile() < 1.0F) {
            data.addStockpile(CHARGE_PER_TICK);
            // Sparks show every 4th tick and the hum plays every 20th, about once a second, so the
            // effects don't flood every tick.
            if (player.tickCount % 4 == 0) {
                ServerLevel level = player.serverLevel();
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                        player.getX(), player.getY() + 1.0, player.getZ(),
                        4, 0.35, 0.7, 0.35, 0.02);
            }
            if (player.tickCount % 20 == 0) {
                player.level().playSound(null, player.blockPosition(),
                        SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 0.25F, 1.6F);
            }
            PowerManager.sync(player); // percent climbs live on the HUD / sliders
        }
        // This runs every tick, charging or not, so the modifiers always match the stored charge.
        applyStoredAttributes(player, data);
    }

    /** Writes the current stockpile as the six attribute modifiers (removing them when empty). */
    public static void applyStoredAttributes(ServerPlayer player, PowerData data) {
        // The stockpile is a 0–1 fraction. A player without Stockpile counts as 0, which strips
        // all six modifiers. At 0.5 the player gets +4.75 attack, +15 health and +5 armour.
        float p = data.hasPowerId(Power.STOCKPILE.id()) ? data.getStockpile() : 0.0F;
        set(player, Attributes.ATTACK_DAMAGE, SP_ATK, FULL_ATTACK * p, AttributeModifier.Operation.ADD_VALUE);
        set(player, Attributes.MOVEMENT_SPEED, SP_SPD, FULL_SPEED * p, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        set(player, Attributes.MAX_HEALTH, SP_HP, FULL_HEALTH * p, AttributeModifier.Operation.ADD_VALUE);
        set(player, Attributes.ARMOR_TOUGHNESS, SP_TOUGH, FULL_TOUGHNESS * p, AttributeModifier.Operation.ADD_VALUE);
        set(player, Attributes.ARMOR, SP_ARMOR, FULL_ARMOR * p, AttributeModifier.Operation.ADD_VALUE);
        set(player, Attributes.JUMP_STRENGTH, SP_JUMP, FULL_JUMP * p, AttributeModifier.Operation.ADD_VALUE);
    }

    public static void clearStoredAttributes(ServerPlayer player) {
        for (ResourceLocation rl : new ResourceLocation[]{SP_ATK, SP_SPD, SP_HP, SP_TOUGH, SP_ARMOR, SP_JUMP}) {
            AttributeInstance inst = player.getAttribute(attributeFor(rl));
            if (inst != null) inst.removeModifier(rl);
        }
    }

    /**
     * The ids are compared by identity, so only the SP_ constants map correctly. Any other id
     * falls through to jump strength.
     */
    private static Holder<Attribute> attributeFor(ResourceLocation rl) {
        if (rl == SP_ATK) return Attributes.ATTACK_DAMAGE;
        if (rl == SP_SPD) return Attributes.MOVEMENT_SPEED;
        if (rl == SP_HP) return Attributes.MAX_HEALTH;
        if (rl == SP_TOUGH) return Attributes.ARMOR_TOUGHNESS;
        if (rl == SP_ARMOR) return Attributes.ARMOR;
        return Attributes.JUMP_STRENGTH;
    }

    private static void set(ServerPlayer player, Holder<Attribute> attr, ResourceLocation rl,
                            double amount, AttributeModifier.Operation op) {
        AttributeInstance inst = player.getAttribute(attr);
        if (inst == null) return;
        // The old modifier is removed first, because the same id cannot be added twice and the
        // amount changes as the charge moves.
        inst.removeModifier(rl);
        // Amounts of 0.001 or less leave no modifier, so an empty stockpile carries no leftover
        // boost.
        if (amount > 0.001)
            inst.addTransientModifier(new AttributeModifier(rl, amount, op));
    }
}
