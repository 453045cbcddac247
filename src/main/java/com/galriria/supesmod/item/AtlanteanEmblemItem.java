/*
 * A usable item that asks Atlantean.awaken to grant the power and reports success or failure back
 * to the game.
 */
package com.galriria.supesmod.item;

import com.galriria.supesmod.power.Atlantean;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The Atlantean emblem. Used deep under a deep ocean it awakens the Atlantean power and is used up;
 * anywhere else it only tells the player why not.
 */
public class AtlanteanEmblemItem extends Item {
    public AtlanteanEmblemItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only the server decides. On success the hand is read again, because awaken may have used
        // up the emblem, and the stack returned must reflect that.
        if (level.isClientSide || !(player instanceof ServerPlayer sp)) return InteractionResultHolder.pass(stack);
        // awaken does every check and uses the emblem up only when it succeeds.
        return Atlantean.awaken(sp, hand)
                ? InteractionResultHolder.success(sp.getItemInHand(hand))
                : InteractionResultHolder.fail(stack);
    }
}
