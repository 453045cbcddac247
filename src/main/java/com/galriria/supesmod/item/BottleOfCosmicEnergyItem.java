/*
 * A single-use item that starts a CosmicStorm at the user's position, then replaces one bottle of
 * energy with a glass bottle, unless the user is in creative mode.
 */
package com.galriria.supesmod.item;

import com.galriria.supesmod.power.CosmicStorm;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * Cosmic energy bottled near a cosmic-ray storm. Opening it releases a small storm round the user,
 * which gives every powerless player in reach a cosmic power, and leaves an empty glass bottle.
 */
public class BottleOfCosmicEnergyItem extends Item {
    public BottleOfCosmicEnergyItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Nothing happens on the client; the server runs the storm and handles the item.
        if (level.isClientSide || !(player instanceof ServerPlayer sp)) return InteractionResultHolder.pass(stack);
        // The energy is spent whether or not anyone in reach takes a power; CosmicStorm says so.
        CosmicStorm.activate(sp.serverLevel(), sp.position(), sp);
        // Creative players keep the full stack and get no empty bottle.
        if (!sp.getAbilities().instabuild) {
            stack.shrink(1);
            ItemStack bottle = new ItemStack(Items.GLASS_BOTTLE);
            // When the last one is used, the glass bottle becomes the held stack, replacing the
            // empty one in hand.
            if (stack.isEmpty()) return InteractionResultHolder.success(bottle);
            // With more still in the stack, the bottle goes into the inventory, or is dropped at
            // the player's feet if there is no room.
            if (!sp.getInventory().add(bottle)) sp.drop(bottle, false);
        }
        return InteractionResultHolder.success(stack);
    }
}
