/*
 * On the server a use either throws the axe, when crouching, or tries to bind an unbound axe to a
 * worthy player through PowerManager.bindThor. Worthiness uses the same check as
 * MjolnirItem.isWorthy. Every server inventory tick also drops the axe from an unworthy player's
 * inventory. The client always passes, so the server alone decides the outcome.
 */
package com.galriria.supesmod.item;

import com.galriria.supesmod.power.HammerThrow;
import com.galriria.supesmod.power.PowerManager;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Stormbreaker — Thor's second weapon, bound and thrown like Mjolnir and gated by the same worthiness. */
public class StormbreakerItem extends Item {

    public StormbreakerItem(Properties props) {
        super(props);
    }

    /**
     * Matches by class, so any subclass of StormbreakerItem counts as well.
     */
    public static boolean isStormbreaker(ItemStack stack) {
        return stack.getItem() instanceof StormbreakerItem;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            // Sneak-use throws before any binding or worthiness check.
            if (player.isShiftKeyDown()) {
                HammerThrow.throwWeapon(sp);
                // The hand is read again after the throw, since throwWeapon may have changed what
                // it holds.
                return InteractionResultHolder.success(sp.getItemInHand(hand));
            }
            // An axe bound to anyone is never rebound here.
            if (ThorWeapon.bound(stack)) return InteractionResultHolder.pass(stack);
            // Reached only for an unbound axe. An unworthy player gets a message, and the axe
            // stays unbound.
            if (!MjolnirItem.isWorthy(sp)) {
                sp.displayClientMessage(Component.translatable("item.galriria.stormbreaker.not_worthy"), true);
                return InteractionResultHolder.pass(stack);
            }
            PowerManager.bindThor(sp, stack);
            // The gain message is skipped when PowerManager.worthyOnly is true for the player; the
            // binding above has happened either way.
            if (!PowerManager.worthyOnly(sp)) sp.displayClientMessage(Component.translatable("power.galriria.thor_gained"), true);
            return InteractionResultHolder.success(sp.getItemInHand(hand));
        }
        return InteractionResultHolder.pass(stack);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (level.isClientSide || !(entity instanceof ServerPlayer player)) return;
        // As with Mjolnir, an unworthy holder drops the axe on the first tick.
        if (!MjolnirItem.isWorthy(player)) {
            // A copy is dropped and the original set to zero, so the slot empties and the dropped
            // copy is the axe's only instance.
            player.drop(stack.copy(), false);
            stack.setCount(0);
        }
    }
}
