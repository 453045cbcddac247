/*
 * Implementing Equipable and naming HEAD as the slot marks the visor as headwear. use equips it
 * with Equipable's shared swap helper, so wearing it takes no code of its own.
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

/** Cyclops' visor. Worn on the head it switches his beam to its dialled mode. */
public class VisorItem extends Item implements Equipable {
    public VisorItem(Properties props) {
        super(props);
    }

    @Override
    public EquipmentSlot getEquipmentSlot() {
        // HEAD is the slot that swapWithEquipmentSlot fills in use below.
        return EquipmentSlot.HEAD;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Right-click puts it on, swapping out whatever the head slot held.
        return swapWithEquipmentSlot(this, level, player, hand);
    }
}
