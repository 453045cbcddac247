/*
 * A single-use item bound to one player through data components, which turns its signer into a
 * Ghost Rider. Using it checks the signer, grants the power through PowerGrantItem.give, flags the
 * player as awaiting the Rider, and then consumes the contract. The tooltip shows the stored
 * signer name.
 */
package com.galriria.supesmod.item;

import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaDataComponents;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Mephisto's contract, made out to the player who took the deal. Only that player can use it: the
 * contract is spent, he becomes a Ghost Rider, and the Rider awaits the first night.
 */
public class ContractItem extends Item {
    public ContractItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client does nothing, and only a ServerPlayer can be checked against the stored
        // signer.
        if (level.isClientSide || !(player instanceof ServerPlayer sp)) return InteractionResultHolder.pass(stack);
        // A contract with no signer, or someone else's, does nothing in this player's hand. A
        // signer who can't take the power (one already held, say) is told so and keeps it.
        if (!sp.getStringUUID().equals(stack.get(GalririaDataComponents.CONTRACT_OWNER.get()))
                || !PowerGrantItem.give(sp, Power.GHOST_RIDER, null)) {
            // Either failure leaves the contract in hand. The power check runs only when the UUIDs
            // match, so nobody else's use can grant anything.
            return InteractionResultHolder.fail(stack);
        }
        // The awaiting flag is set only after the power is granted, so a refused grant never
        // leaves the flag behind.
        sp.setData(GalririaAttachments.GHOST_RIDER_AWAITING.get(), true);
        // The contract is used up only on success.
        stack.shrink(1);
        // Passing null as the player means everyone nearby hears it, including the user.
        sp.serverLevel().playSound(null, sp.blockPosition(), SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 0.6F, 1.4F);
        return InteractionResultHolder.success(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        // The tooltip shows the signer's name as it was when the deal was made.
        String name = stack.get(GalririaDataComponents.CONTRACT_OWNER_NAME.get());
        // A contract with no stored name, or a blank one, shows no signer line.
        if (name != null && !name.isEmpty()) {
            tip.add(Component.translatable("item.galriria.contract.signed", name).withStyle(ChatFormatting.DARK_RED));
        }
    }
}
