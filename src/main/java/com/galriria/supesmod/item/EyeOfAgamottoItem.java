/*
 * An equippable item for the chest slot. An ordinary use puts it on, while a crouching use is left
 * for other code to handle.
 */
package com.galriria.supesmod.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The Eye of Agamotto. Worn in the chest slot it counts as a socketed Time Stone; a crouching use
 * prises the stone out instead, which GalririaEvents handles.
 */
public class EyeOfAgamottoItem extends Item implements Equipable {
    public EyeOfAgamottoItem(Properties props) {
        super(props);
    }

    @Override
    public EquipmentSlot getEquipmentSlot() {
        // Declaring CHEST is what makes swapWithEquipmentSlot and other equipping paths put the
        // Eye in that slot.
        return EquipmentSlot.CHEST;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // A crouching use belongs to the prising, so it must not also put the Eye on.
        if (player.isShiftKeyDown()) return InteractionResultHolder.pass(player.getItemInHand(hand));
        // Reached only when the player is not crouching; it swaps the Eye with whatever the chest
        // slot holds.
        return swapWithEquipmentSlot(this, level, player, hand);
    }
}
