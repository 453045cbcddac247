/*
 * Keeps Infinity Stone powers and stat bonuses in step with what the player wears, and tick must
 * run every server tick. It reads the socket bit mask from the worn gauntlet. It grants or removes
 * each stone's Power to match, counting the Time socket as set when an Eye of Agamotto is in the
 * chest slot. It grants the Infinity Gauntlet power for a full mask. The Soul Stone's variant
 * records the mask so soulAbilities can decide whether Soul Cure is offered. With stones present
 * it ticks the Space, Time and Reality stones and applies attribute bonuses, Soul regeneration and
 * Reinforce particles. With none it clears everything. Reinforce stacks live in PowerData and
 * become armour through applyReinforce. All attribute changes go through set, which replaces a
 * modifier by id.
 */
package com.galriria.supesmod.power;

import com.galriria.supesmod.item.EyeOfAgamottoItem;
import com.galriria.supesmod.item.InfinityGauntletItem;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

public final class GauntletPowers {

    private GauntletPowers() {}

    // --- colours -----------------------------------------------------------
    public static final int SOUL_COLOR = -1539014;
    public static final int POWER_COLOR = -7726872;
    public static final int MIND_COLOR = -864221;

    private static Power powerFor(InfinityGauntletItem.Socket socket) {
        // Returns null for any socket with no matching stone power. tick skips such sockets.
        return switch (socket) {
            case SOUL -> Power.SOUL_STONE;
            case POWER -> Power.POWER_STONE;
            case MIND -> Power.MIND_STONE;
            case SPACE -> Power.SPACE_STONE;
            case TIME -> Power.TIME_STONE;
            case REALITY -> Power.REALITY_STONE;
            default -> null;
        };
    }
    public static final int SPACE_COLOR = -13990406;
    public static final int TIME_COLOR = -12590998;
    public static final int REALITY_COLOR = -2351299;
    public static final int COLOR = -7726872;

    /** Highest number of Reinforce stacks. */
    public static final int MAX_REINFORCE = 5;

    // bonuses at full strength
    private static final double MAX_ARMOUR = 60;
    private static final double MAX_TOUGHNESS = 50;
    private static final double SOUL_HEALTH = 1000;
    private static final double POWER_DAMAGE = 500;

    /** Health restored per tick by the Soul Stone. */
    private static final float SOUL_REGEN = 1.0f;

    // --- abilities ---------------------------------------------------------

    /** Soul Cure needs the Soul, Reality and Mind stones together; the variant is the stone mask. */
    public static List<PowerAbility> soulAbilities(String variant) {
        int mask;
        try {
            // The variant is the decimal mask written by tick. Text that is not a number becomes
            // mask 0, which offers only Soul Sight.
            mask = Integer.parseInt(variant);
        } catch (NumberFormatException e) {
            mask = 0;
        }
        int needed = InfinityGauntletItem.Socket.SOUL.bit()
                | InfinityGauntletItem.Socket.REALITY.bit()
                | InfinityGauntletItem.Socket.MIND.bit();
        // All three bits must be present. For example, a mask with only Soul and Mind fails the
        // test and gets Soul Sight alone.
        return (mask & needed) == needed
                ? List.of(PowerAbility.SOUL_SIGHT, PowerAbility.SOUL_CURE)
                : List.of(PowerAbility.SOUL_SIGHT);
    }

    /** Whether the power is granted by a stone or the whole gauntlet. */
    public static boolean isStonePower(String id) {
        // Used by GeneticStability so stone-granted powers cost no stability.
        return Power.SOUL_STONE.id().equals(id)
                || Power.POWER_STONE.id().equals(id)
                || Power.MIND_STONE.id().equals(id)
                || Power.SPACE_STONE.id().equals(id)
                || Power.TIME_STONE.id().equals(id)
                || Power.REALITY_STONE.id().equals(id)
                || Power.INFINITY_GAUNTLET.id().equals(id);
    }

    /**
     * For example, id("soul_health") gives galriria:stone_soul_health.
     */
    private static ResourceLocation id(String what) {
        return ResourceLocation.fromNamespaceAndPath("galriria", "stone_" + what);
    }

    private static final ResourceLocation SOUL_HP = id("soul_health");
    private static final ResourceLocation POWER_ATK = id("power_damage");
    private static final ResourceLocation REINFORCE_ARMOUR = id("reinforce_armour");
    private static final ResourceLocation REINFORCE_TOUGH = id("reinforce_toughness");

    // --- gauntlet ----------------------------------------------------------

    public static void tick(ServerPlayer player) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        ItemStack glove = InfinityGauntletItem.worn(player);
        // No gauntlet counts as mask 0, which leads to the cleanup branch below.
        int mask = glove.isEmpty() ? 0 : InfinityGauntletItem.stones(glove);
        boolean eye = player.getItemBySlot(EquipmentSlot.CHEST).getItem() instanceof EyeOfAgamottoItem;

        // each stone's power follows whether it is socketed
        for (InfinityGauntletItem.Socket socket : InfinityGauntletItem.Socket.values()) {
            Power granted = powerFor(socket);
            if (granted == null) {
                continue;
            }
            // The Eye of Agamotto supplies the Time Stone power even when the Time socket is empty
            // or no gauntlet is worn.
            boolean set = (mask & socket.bit()) != 0
                    || (eye && socket == InfinityGauntletItem.Socket.TIME);
            boolean has = data.hasPowerId(granted.id());
            // Only the Soul Stone carries a variant, so the regrant branch never applies to other
            // stones.
            String variant = granted == Power.SOUL_STONE ? String.valueOf(mask) : null;

            if (set && !has) {
                PowerManager.addOwnedPower(player, granted.id(), variant, false, false);
            } else if (!set && has) {
                PowerManager.removeOwnedPower(player, granted.id());
            } else if (set && variant != null && !variant.equals(data.getVariantFor(granted.id()).orElse(""))) {
                // stone set changed - grant the Soul Stone again with the new mask
                PowerManager.removeOwnedPower(player, granted.id());
                // If no variant is stored for the Soul Stone, that also counts as a change and the
                // power is granted again.
                PowerManager.addOwnedPower(player, granted.id(), variant, false, false);
            }
        }

        // Infinity: the complete gauntlet
        boolean whole = mask == 0b111111;
        boolean hasWhole = data.hasPowerId(Power.INFINITY_GAUNTLET.id());
        if (whole && !hasWhole) {
            PowerManager.addOwnedPower(player, Power.INFINITY_GAUNTLET.id(), null, false, false);
            player.displayClientMessage(Component.translatable("gauntlet.galriria.complete"), false);
        } else if (!whole && hasWhole) {
            PowerManager.removeOwnedPower(player, Power.INFINITY_GAUNTLET.id());
        }

        // Eye of Agamotto - time works without the gauntlet too
        if (eye) {
            TimeStone.tick(player, data);
        }
        // With no stones, every stone state and modifier is cleared and the per-stone ticks are
        // skipped. The Time Stone is left alone while the Eye is worn, since the Eye keeps time
        // running.
        if (mask == 0) {
            if (!eye) {
                TimeStone.clear(player);
            }
            clear(player);
            SpaceStone.clear(player);
            RealityStone.clear(player);
            MindStone.clear(player);
            return;
        }

        if ((mask & InfinityGauntletItem.Socket.SPACE.bit()) != 0) {
            SpaceStone.tick(player, data);
        }
        if ((mask & InfinityGauntletItem.Socket.TIME.bit()) != 0) {
            TimeStone.tick(player, data);
        }
        if ((mask & InfinityGauntletItem.Socket.REALITY.bit()) != 0) {
            RealityStone.tick(player, data);
        }

        // passives passes 0 for a missing stone, and set then only removes that bonus. This way
        // taking out Soul or Power removes its bonus while other stones stay.
        passives(player, mask);
        soulRegen(player, mask);
        reinforceParticles(player, data);
    }

    private static void passives(ServerPlayer player, int mask) {
        set(player, Attributes.MAX_HEALTH, SOUL_HP,
                (mask & InfinityGauntletItem.Socket.SOUL.bit()) != 0 ? SOUL_HEALTH : 0);

        set(player, Attributes.ATTACK_DAMAGE, POWER_ATK,
                (mask & InfinityGauntletItem.Socket.POWER.bit()) != 0 ? POWER_DAMAGE : 0);
    }

    private static void soulRegen(ServerPlayer player, int mask) {
        if ((mask & InfinityGauntletItem.Socket.SOUL.bit()) == 0) {
            return;
        }
        // Heals at most the missing amount, up to SOUL_REGEN each tick, which is 20 health per
        // second at 20 ticks per second.
        float missing = player.getMaxHealth() - player.getHealth();
        if (missing > 0 && player.isAlive()) {
            player.heal(Math.min(SOUL_REGEN, missing));
        }
    }

    private static void reinforceParticles(ServerPlayer player, PowerData data) {
        int stacks = data.getReinforce();
        // Particles appear on every fourth tick only. Their size is 0.9 + 0.15 × stacks and their
        // count is 2 + stacks, so 5 stacks give size 1.65 and 7 particles.
        if (stacks <= 0 || player.tickCount % 4 != 0) {
            return;
        }
        ServerLevel level = player.serverLevel();
        level.sendParticles(new DustParticleOptions(
                new Vector3f(0.62f, 0.16f, 0.91f), 0.9f + stacks * 0.15f),
                player.getX(), player.getY() + 1.0, player.getZ(),
                2 + stacks, 0.4, 0.8, 0.4, 0.01);
    }

    // --- actives -----------------------------------------------------------

    public static boolean soulSight(ServerPlayer player) {
        return SoulSight.reveal(player);
    }

    /** Adds a Reinforce stack, or removes one while sneaking. */
    public static boolean reinforce(ServerPlayer player, PowerData data) {
        int stacks = data.getReinforce();
        // Sneaking lowers the stack count, and otherwise it rises.
        int next = player.isShiftKeyDown() ? stacks - 1 : stacks + 1;

        // Stacks stay within 0 to MAX_REINFORCE. For example, at 5 stacks without sneaking, next
        // is 6, so the "full" message shows, nothing changes and false is returned.
        if (next < 0 || next > MAX_REINFORCE) {
            player.displayClientMessage(Component.translatable(
                    next < 0 ? "power.galriria.stone.reinforce_none"
                            : "power.galriria.stone.reinforce_full"), true);
            return false;
        }

        data.setReinforce(next);
        // The changed PowerData is written back to the attachment so the new count is stored.
        player.setData(GalririaAttachments.POWER.get(), data);
        applyReinforce(player, next);

        ServerLevel level = player.serverLevel();
        level.sendParticles(new DustParticleOptions(
                new Vector3f(0.62f, 0.16f, 0.91f), 1.6f),
                player.getX(), player.getY() + 1.0, player.getZ(),
                40, 0.5, 1.0, 0.5, 0.03);
        // The pitch rises with stacks, from 0.76 at 1 stack to 1.4 at 5.
        level.playSound(null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                SoundSource.PLAYERS, 1.0f, 0.6f + next * 0.16f);

        player.displayClientMessage(Component.translatable(
                "power.galriria.stone.reinforce", next, MAX_REINFORCE), true);
        return true;
    }

    /** Armour and toughness scale with the stack count. */
    public static void applyReinforce(ServerPlayer player, int stacks) {
        // Worked example: 3 stacks give a fraction of 0.6, which is 36 armour and 30 toughness. 0
        // stacks remove both modifiers.
        double fraction = stacks / (double) MAX_REINFORCE;
        set(player, Attributes.ARMOR, REINFORCE_ARMOUR, MAX_ARMOUR * fraction);
        set(player, Attributes.ARMOR_TOUGHNESS, REINFORCE_TOUGH, MAX_TOUGHNESS * fraction);
    }

    // --- cleanup -----------------------------------------------------------

    public static void clear(ServerPlayer player) {
        set(player, Attributes.MAX_HEALTH, SOUL_HP, 0);
        set(player, Attributes.ATTACK_DAMAGE, POWER_ATK, 0);
        set(player, Attributes.ARMOR, REINFORCE_ARMOUR, 0);
        set(player, Attributes.ARMOR_TOUGHNESS, REINFORCE_TOUGH, 0);

        // Reinforce stacks are lost with the gauntlet
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        // The attachment is written only when the count actually changes.
        if (data.getReinforce() != 0) {
            data.setReinforce(0);
            player.setData(GalririaAttachments.POWER.get(), data);
        }

        // Removing the max-health bonus can leave current health above the new maximum, so it is
        // clamped.
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }

    private static void set(ServerPlayer player, Holder<Attribute> attr,
                            ResourceLocation rl, double amount) {
        AttributeInstance inst = player.getAttribute(attr);
        if (inst == null) {
            return;
        }
        inst.removeModifier(rl);
        // Amounts of 0.001 or less, including zero and negatives, only remove the modifier.
        // Because of this, set with 0 is how bonuses are switched off.
        if (amount > 0.001) {
            inst.addTransientModifier(new AttributeModifier(rl, amount, AttributeModifier.Operation.ADD_VALUE));
        }
    }
}
