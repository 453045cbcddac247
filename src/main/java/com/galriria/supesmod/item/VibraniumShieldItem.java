/*
 * Extends the vanilla shield, so a plain use still raises it to block and only a crouching use is
 * taken over. On the server, the crouching use spawns a ThrownShieldEntity from the held stack,
 * empties the hand and plays the throw sound.
 */
package com.galriria.supesmod.item;

import com.galriria.supesmod.entity.ThrownShieldEntity;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.level.Level;

/**
 * A vibranium shield: the plain one and the three painted ones. It blocks like any shield, and a
 * crouching use throws it; the thrown shield bounces off walls and comes back to the thrower.
 */
public class VibraniumShieldItem extends ShieldItem {
    public VibraniumShieldItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Not crouching: vanilla shield behaviour, which starts blocking.
        if (!player.isShiftKeyDown()) return super.use(level, player, hand);
        if (!level.isClientSide) {
            // The entity copies the stack before the hand is emptied, so the shield exists in one
            // place only.
            level.addFreshEntity(new ThrownShieldEntity(level, player, player.getItemInHand(hand)));
            player.setItemInHand(hand, ItemStack.EMPTY);
            level.playSound(null, player.blockPosition(), SoundEvents.TRIDENT_THROW.value(),
                    SoundSource.PLAYERS, 1.0F, 1.2F);
        }
        // Read after the hand was emptied, so on the server this is the empty stack; the client's
        // hand still holds the shield until the server syncs.
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }
}
