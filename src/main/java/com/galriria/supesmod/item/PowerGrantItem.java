/*
 * Each instance is bound to one Power, an optional variant and an optional container item; a
 * non-null container is what makes it drinkable. Using a drinkable one starts the drink, and when
 * the use duration runs out finishUsingItem grants the power through give. give is also called by
 * MatrixVialItem. Using any other only shows a hint on the action bar. give checks
 * PowerManager.canOwnAlongside first, then picks the grant call by the power's slot and by whether
 * a variant is set.
 */
package com.galriria.supesmod.item;

import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.PowerManager;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * An injection, serum or brew that grants one power. One that comes in a container, such as the
 * heart brew's bowl, is drunk and gives the container back; the others are given in the genetic
 * chamber.
 */
public class PowerGrantItem extends Item {
    /** Ticks a drink takes, the same as a potion. */
    private static final int DRINK_TICKS = 32;

    /**
     * Fixed at construction: every use of this item grants this one power.
     */
    private final Power power;
    /**
     * When non-null, the item is drinkable, and this is the item handed back after drinking.
     */
    private final @Nullable Item container;
    private final @Nullable String variant;

    /**
     * Shorthand for an item whose grant carries no variant.
     */
    public PowerGrantItem(Properties props, Power power, @Nullable Item container) {
        this(props, power, container, null);
    }

    public PowerGrantItem(Properties props, Power power, @Nullable Item container, @Nullable String variant) {
        super(props);
        this.power = power;
        this.container = container;
        this.variant = variant;
    }

    public Power power() {
        return power;
    }

    /** The variant granted with the power; null leaves the choice to the grant. */
    public @Nullable String variant() {
        return variant;
    }

    /** What is left once the contents are used, or null. */
    public @Nullable Item container() {
        return container;
    }

    /** Only what comes in a container is drunk; the chamber takes everything else. */
    public boolean drinkable() {
        return container != null;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // startUsingInstantly starts the hold-to-use. The grant waits for finishUsingItem, after
        // DRINK_TICKS.
        if (drinkable()) return ItemUtils.startUsingInstantly(level, player, hand);
        if (!level.isClientSide) {
            // The hint is sent from the server alone, so it shows once.
            player.displayClientMessage(Component.translatable("item.galriria.basic_injection.use_chamber"), true);
        }
        // pass leaves the stack untouched and lets the use fall through.
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return drinkable() ? UseAnim.DRINK : UseAnim.NONE;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // With a zero duration, no hold-to-use runs for a non-drink.
        return drinkable() ? DRINK_TICKS : 0;
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // A refused grant keeps the drink, as the chamber keeps a serum it refuses.
        if (level.isClientSide || !(entity instanceof ServerPlayer player) || !give(player, power, variant)) {
            return stack;
        }
        // A creative player gets the power but keeps the whole drink and receives no container.
        if (player.getAbilities().instabuild) return stack;
        stack.shrink(1);
        // For a drink started by use, container is set, since use starts a drink only when
        // drinkable() is true.
        ItemStack left = new ItemStack(container);
        // With one drink left, the emptied slot takes the container; a stack of 1 becomes the bowl
        // in hand.
        if (stack.isEmpty()) return left;
        // From a larger stack, say 3, two drinks stay in hand and the container goes into the
        // inventory. It is dropped when the inventory has no room.
        if (!player.getInventory().add(left)) player.drop(left, false);
        return stack;
    }

    /**
     * Grants the power the way the genetic chamber does: refused, with a message, when it cannot
     * be owned beside what the player has; a primary power by a plain grant, any other beside the
     * rest.
     */
    static boolean give(ServerPlayer player, Power power, @Nullable String variant) {
        // The message sets a symbiote refusal apart from the general already-has-a-power case.
        // Either way nothing is granted and the caller keeps its item.
        if (!PowerManager.canOwnAlongside(player, power)) {
            player.displayClientMessage(Component.translatable(power == Power.SYMBIOTE
                    ? "power.galriria.symbiote_refuses" : "power.galriria.already_has_power"), true);
            return false;
        }
        // A power in any slot other than PRIMARY goes through grantAlongside, which takes the
        // variant even when it is null.
        if (PowerManager.slotOf(power) != PowerManager.Slot.PRIMARY) {
            PowerManager.grantAlongside(player, power, variant);
        } else if (variant != null) {
            PowerManager.grant(player, power, variant);
        } else {
            PowerManager.grant(player, power);
        }
        // True tells the caller to spend its item.
        return true;
    }
}
