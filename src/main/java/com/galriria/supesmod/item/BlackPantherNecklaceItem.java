/*
 * An equippable item that goes in the chest slot; it holds no power logic itself and only puts
 * itself on when used.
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
 * The Black Panther necklace. Worn in the chest slot it grants the Black Panther power alongside
 * whatever the wearer has; BlackPanther watches the slot.
 */
public class BlackPantherNecklaceItem extends Item implements Equipable {
    public BlackPantherNecklaceItem(Properties props) {
        super(props);
    }

    @Override
    public EquipmentSlot getEquipmentSlot() {
        // Declaring CHEST means both equipping actions and swapWithEquipmentSlot put the necklace
        // into that slot.
        return EquipmentSlot.CHEST;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Right-click puts it on, swapping out whatever the chest slot held.
        return swapWithEquipmentSlot(this, level, player, hand);
    }
}
