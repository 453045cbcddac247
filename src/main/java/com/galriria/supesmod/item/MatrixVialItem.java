/*
 * On the server, using the vial decides who receives the Firestorm matrix, grants the power when
 * that receiver is a player, then implants the matrix and spends one vial. A user without
 * Firestorm is the receiver himself. A user with it asks Firestorm.partnerFor for one, and the use
 * fails with an action-bar message when none is found. The grant runs before the implant, so a
 * refused grant leaves both the vial and the matrix as they were.
 */
package com.galriria.supesmod.item;

import com.galriria.supesmod.power.Firestorm;
import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.PowerManager;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A vial of the Firestorm matrix; the mixer makes them in pairs, one for each half. Taken by a
 * player without Firestorm it gives him the power and the matrix. Used by a Firestorm, it implants
 * the matrix in the partner Firestorm finds for him, which needs the splicer on one of the two; a
 * player partner gets the power too, since a player carrier without it loses the matrix.
 */
public class MatrixVialItem extends Item {
    public MatrixVialItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only the server acts. The client passes and predicts nothing, so the server's result is
        // the one that counts.
        if (level.isClientSide || !(player instanceof ServerPlayer sp)) return InteractionResultHolder.pass(stack);
        LivingEntity taker = sp;
        if (PowerManager.hasPower(sp, Power.FIRE_STORM)) {
            // The partner may be any LivingEntity; only a player partner goes through the grant
            // below.
            taker = Firestorm.partnerFor(sp.serverLevel(), sp);
            if (taker == null) {
                sp.displayClientMessage(Component.translatable("power.galriria.firestorm.alone"), true);
                return InteractionResultHolder.fail(stack);
            }
        }
        // partnerFor only offers a player who has no power, so the grant cannot be refused there.
        if (taker instanceof ServerPlayer who && !PowerGrantItem.give(who, Power.FIRE_STORM, null)) {
            return InteractionResultHolder.fail(stack);
        }
        // Reached when the receiver is not a player, or when its grant succeeded.
        Firestorm.implant(taker);
        // A creative player keeps the vial.
        if (!sp.getAbilities().instabuild) stack.shrink(1);
        // The sound is centred on the receiver, who for a partner is not where the user stands.
        sp.serverLevel().playSound(null, taker.blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.0F, 0.8F);
        return InteractionResultHolder.success(stack);
    }
}
