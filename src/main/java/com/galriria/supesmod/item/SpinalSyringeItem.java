/*
 * Using the syringe on the server spends one, unless the player is in creative, and calls
 * PureTitan.become on the user. The client side passes and does nothing.
 */
package com.galriria.supesmod.item;

import com.galriria.supesmod.power.PureTitan;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A syringe of Titan spinal fluid. Injected into oneself it turns the user into a Pure Titan. */
public class SpinalSyringeItem extends Item {
    public SpinalSyringeItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client passes, so the stack change and the transformation happen once, on the
        // server.
        if (level.isClientSide || !(player instanceof ServerPlayer sp)) return InteractionResultHolder.pass(stack);
        // A Pure Titan can use no items (TitanEvents), so a second injection never reaches here.
        if (!sp.getAbilities().instabuild) stack.shrink(1);
        // The stack is shrunk before become runs, so the syringe is already spent whatever become
        // does.
        PureTitan.become(sp);
        // The shrunken stack is returned as the hand's new contents.
        return InteractionResultHolder.success(stack);
    }
}
